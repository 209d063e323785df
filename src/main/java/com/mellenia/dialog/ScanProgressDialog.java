/*
 * Shows a progress dialog with a percentage label, a progress bar capped at 1000 and a header
 * title that animates trailing dots. startThread launches a worker that posts a TITLE message
 * every 800 ms to mHandler, which runs refreshTitle on the thread that built the dialog.
 * stopThread ends that loop by clearing mScanThread and interrupting it. Callers push progress
 * through setDialogPosition. The cancel button or the back key reports to the listener and then
 * dismisses, and dismiss stops the thread first.
 */
package com.mellenia.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mellenia.backup.R;
import com.mellenia.backup.preference.BackupSettingConfig;
import com.mellenia.backup.preference.BackupSkinUtils;

public class ScanProgressDialog extends Dialog implements View.OnClickListener {
    private static final String TAG = "ScanProgressDialog";
    private static final boolean DBG = false;

    public static final int TYPE_CUT = 1;
    public static final int TYPE_COPY = 2;
    public static final int TYPE_DEL = 3;
    public static final int TYPE_ZIP = 4;
    public static final int TYPE_OTHER = 5;
    /**
     * Handler message codes: TICK redraws the bar from mPos, TITLE advances the title dots.
     */
    protected static final int TITLE = 0x2;
    protected static final int TICK = 0x1;

    /**
     * Dot count cycles from 0 up to this value, so with 3 the title shows at most three dots.
     */
    public static final int MAX_TITLE_POINT = 3;

    /**
     * Scale of setDialogPosition, where 1000 is full, so every 10 units is one percent.
     */
    public static final int MAX_PROGRESSBAR = 1000;

    private ProgressBar mProgressBar;
    private View mHeaderIcon;
    private Button mCancel;
    private TextView mMessage, mProgress,mTotalValue, mHeaderTitle;
    private ImageView mMsgIcon;

    /**
     * Base title without dots; refreshTitle rebuilds the header text from it on each step.
     */
    private String mTitle = "";
    private int mTitleIndex =0;
    private int mType = TYPE_OTHER;
    private int mMax = MAX_PROGRESSBAR;
    /**
     * Interval between TITLE messages posted by the worker thread, and so the speed of the dot
     * animation.
     */
    private int mSleepTime = 800; // sleep time (ms)
    private int mPos = 0;
    
    private Thread mScanThread ;
    private final OnDialogScanProgressListener mCallback;

    public interface OnDialogScanProgressListener {
        void onClickOk(View view) ;
    }

    /**
     * init must run before setDialogTitle, because setDialogTitle writes into the header view that
     * init looks up.
     */
    public ScanProgressDialog(Context context, OnDialogScanProgressListener callBack, int theme) {
        super(context, theme);
        init();
        mCallback = callBack;

        setDialogTitle(context.getString(R.string.backup_name));
    }

    public ScanProgressDialog(Context context, OnDialogScanProgressListener callBack, int theme, String strTitle) {
        super(context, theme);
        init();
        mCallback = callBack;
        setDialogTitle(strTitle);
    }

    // 初始化
    public void init() {
        setContentView(R.layout.dialog_progress_activity);

        mProgressBar = (ProgressBar) findViewById(R.id.ScanProgressBar);
        mHeaderIcon = findViewById(R.id.header_title);
        mMsgIcon = (ImageView) findViewById(R.id.ivIcon);
        
        mCancel = (Button) findViewById(R.id.CancelScanButton);

        mMessage = (TextView) findViewById(R.id.tvProgressTitle);
        mTotalValue = (TextView) findViewById(R.id.TotalValue);

        mProgress = (TextView) findViewById(R.id.ProgressValue);
        mHeaderTitle = (TextView) findViewById(R.id.tvHeaderTitle);
        
        mCancel.setOnClickListener(this);
    }
    
    public int getDialogType(){
    	return mType;
    }
    
    /**
     * The skin index is added to the first drawable id, so each skin's icon and button drawables
     * must have consecutive resource ids in skin order.
     */
    public void setDialogSkin() {
    	int index = BackupSettingConfig.getSkin();
        BackupSkinUtils.setHeaderTitle(getContext(),mHeaderIcon,index);
        mMsgIcon.setImageResource(R.drawable.head_icon_01+index);
        mCancel.setBackgroundResource(R.drawable.btn_backup_01+index);

    }

    //设置标题
    public void setDialogTitle(String strTitle) {
        mTitle = strTitle;
        mHeaderTitle.setText(strTitle);
    }

    //设置信息
    public void setDialogMessage(String strMessage) {
        mMessage.setText(strMessage);
    }

    public void setMessageSingle() {
        mMessage.setSingleLine();
    }

    //设置总数
    public void setDialogCurrentTotal(String value) {
        mTotalValue.setText(value);
    }

    //设置进度条
    public void setDialogPosition(int position) {
        // Integer math truncates, so position 505 gives 505*100/1000 = 50%. The bar is clamped in
        // refreshProgress, but this text is not.
        String strValue = position*100/MAX_PROGRESSBAR +"%";
        mPos = position;
        mProgress.setText(strValue);
        refreshProgress();
    }

    /**
     * Empties the bar and blanks the percentage text instead of showing 0%.
     */
    public void setDialogPositionNull() {
        mPos = 0;

        mProgress.setText("");
        refreshProgress();
    }

    // 设置类型
    public void setDialogType(int type) {
        mType = type;
    }

    // 按键事件
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean retValue = true;

        // The back key, on press and on release, goes through the cancel path and is consumed. The
        // listener is therefore notified before dismissing, instead of the default dialog cancel.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                switch (event.getAction()) {
                    case KeyEvent.ACTION_DOWN:
                    case KeyEvent.ACTION_UP:
                        onClick(mCancel);
                        retValue = true;
                        break;
                    default:
                        retValue = super.dispatchKeyEvent(event);
                        break;
                }
                break;
            default:
                retValue = super.dispatchKeyEvent(event);
                break;
        }

        return retValue;
    }

    @Override
    public void dismiss() {
        stopThread();
        super.dismiss();
    }

    
    @Override
    public void onClick(View v) {
        // Only the cancel button id reaches the callback, but every click dismisses the dialog.
        switch (v.getId()) {
            case R.id.CancelScanButton: // 取消
                mCallback.onClickOk(v);
                break;
        }
        this.dismiss();
    }

    /**
     * Starts at most one worker; a second call while mScanThread is set does nothing.
     */
    public void startThread() {

        if (mScanThread == null) {
            mScanThread = new Thread(null, mUpdateProgressTask, "TimeUpdater");
            mScanThread.start();
        }
    }

    public void stopThread() {
        // Drops title updates already queued so none arrive after the dialog is gone.
        mHandler.removeMessages(TICK);
        mHandler.removeMessages(TITLE);

        if (mScanThread != null) {
            // Clearing the field before interrupting makes the worker's identity check fail. The
            // worker then exits once the interrupt cuts its sleep short.
            Thread moribund = mScanThread;
            mScanThread = null;
            moribund.interrupt();
        }
    }

    /**
     * Created without a Looper argument, so it binds to the thread that constructs the dialog, and
     * the view updates run there rather than on the worker.
     */
    final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TICK:
                    refreshProgress();
                    break;
                case TITLE:
                    refreshTitle();
                    break;
            }
        }
    };
    
    private Runnable mUpdateProgressTask = new Runnable() {
        public void run() {
            // Loops only while this thread is still the registered worker. An interrupted sleep is
            // caught here, and the check then ends the loop.
            while (Thread.currentThread() == mScanThread) {
                mHandler.sendEmptyMessage(TITLE);

                try {
                    Thread.sleep(mSleepTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }
    };

    private void refreshProgress() {
        // Keeps the bar within mMax, for example position 1200 draws as 1000.
        if (mPos < mMax) {
            mProgressBar.setProgress(mPos);
        } else {
            mProgressBar.setProgress(mMax);
        }
    }

    private void refreshTitle() {
        // The index runs 1, 2, 3, 0, 1, and so on, so a title "Scan" shows "Scan.", "Scan..",
        // "Scan...", then "Scan" again.
        mTitleIndex++;
        if (mTitleIndex > MAX_TITLE_POINT) {
            mTitleIndex = 0;
        }

        StringBuffer strBuffer = new StringBuffer();
        strBuffer.append(mTitle);

        for (int i = 0; i < mTitleIndex;i++) {
            strBuffer.append(".");
        }

        mHeaderTitle.setText(strBuffer.toString());
    }
}
