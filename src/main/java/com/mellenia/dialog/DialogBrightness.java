/*
 * A brightness picker dialog with a seek bar, a percentage label and OK/Cancel buttons chosen by
 * type. init inflates the layout, attaches the seek listener when the progress view is a SeekBar,
 * and removes buttons per type. The label is rebuilt in three places with the same formula, using
 * the range constants of DialogBrightnessActivity, and turns red at positions 2 and below. OK
 * passes the view to the callback, which can read getProgress. Cancel and Back only dismiss.
 */
package com.mellenia.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mellenia.backup.R;

/**
 * 该组件是一个提示组件
 * @class 	DialogBrightness
 * @brief 	用于提示用户信息的一个提示组件
 */
public class DialogBrightness extends Dialog implements View.OnClickListener {
	public static final int ID_OK		= 0;	// 只有OK按钮
	public static final int ID_CANCEL	= 1;	// 只有取消按钮(或什么都没有)
	public static final int ID_OKCANCEL = 2;	// OK和取消按钮都有
	
	/**
	 * Called only for the OK button. Cancel and Back close the dialog without notifying it.
	 */
	private final OnDialogBrightListener mCallback;
	
	private LinearLayout mLayout;
	private ProgressBar mProgressBar = null;
	private TextView mProgress = null;
	/**
	 * Acts only as a guard for label updates. The label text itself is reloaded from resources on
	 * every update.
	 */
	private String mProgressValue = null;
	private Button mCancel = null;
	private Button mOK = null;
	
	
	private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener(){
		@Override
		public void onProgressChanged(SeekBar seekBar, 
				int progress, 
				boolean fromUser){
			// Only user drags refresh the label here. Programmatic changes go through setProgress,
			// which refreshes it itself.
			if(fromUser){
				// 通知亮度改变
				if(mProgressValue!=null){
					String summary = getContext().getResources().getString(R.string.setting_brightness_current);
					// Integer percentage of the 0–255 range, truncated: position 128 gives 12800 /
					// 255 = 50, shown as "50%", and 255 gives "100%".
					summary += (progress + DialogBrightnessActivity.BRIGHTNESS_MIN) * 100 / DialogBrightnessActivity.BRIGHTNESS_MAX + "%";
				    mProgress.setText(summary);
				    // Positions 0 to 2 all compute to "0%" (200 / 255 = 0) and are highlighted in
				    // red.
				    if(progress <= 2)
				    	mProgress.setTextColor(Color.RED);
				    else
				    	mProgress.setTextColor(Color.BLACK);
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		
		}
	
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// 通知亮度改变
			int progress = mProgressBar.getProgress();
			if(mProgressValue!=null){
				String summary = getContext().getResources().getString(R.string.setting_brightness_current);
				summary += (progress + DialogBrightnessActivity.BRIGHTNESS_MIN) * 100 / DialogBrightnessActivity.BRIGHTNESS_MAX + "%";
			    mProgress.setText(summary);
			    if(progress <= 2)
			    	mProgress.setTextColor(Color.RED);
			    else
			    	mProgress.setTextColor(Color.BLACK);
			}
		}
	};
			
	public DialogBrightness(Context context, OnDialogBrightListener callBack, int theme){
		super(context, theme);
		
		setTitle(R.string.setting_brightness);
		mCallback = callBack;
		init(ID_OKCANCEL);
	}
	/**
	 * Same setup as the short constructor, but with a caller-supplied title and button type.
	 */
	public DialogBrightness(Context context, OnDialogBrightListener callBack, int theme, int type, String strTitle){
		super(context, theme);
		setTitle(strTitle);
		mCallback = callBack;
		init(type);
	}
	//加载布局
	public void init(int type){
		// 加载布局文件
		setContentView(R.layout.dialog_brightness);
		
		mLayout = (LinearLayout)findViewById(R.id.LinearLayout04);
		mProgressBar = (ProgressBar)findViewById(R.id.pbProgressBar);
	    mProgress = (TextView)findViewById(R.id.tvProgress);
		mOK = (Button) findViewById(R.id.ok);
		mCancel = (Button) findViewById(R.id.cancel);
		mProgressValue = getContext().getString(R.string.setting_brightness_current);
		// With a plain ProgressBar no listener is attached, so the label only changes through
		// setProgress.
		if (mProgressBar instanceof SeekBar) {
            SeekBar seeker = (SeekBar) mProgressBar;
            seeker.setOnSeekBarChangeListener(mSeekListener);
        }
		// 绑定事件
		mOK.setOnClickListener(this);
		mCancel.setOnClickListener(this);
		
		setDialogType(type);
	}
	//设置对话框样式
	public void setDialogType(int type){
		switch(type){
		case ID_OK:
			mLayout.removeView(mCancel);
			break;
		case ID_OKCANCEL:
			break;
		case ID_CANCEL:	
			mLayout.removeView(mOK);	
			break;
		}
	}
	//设置对话框标题
	public void setDialogTitle(String strTitle){
		setTitle(strTitle);
		
	}
	//设置进度条位置
	public void setProgress(int value){
		// A SeekBar reports this change with fromUser false, which the listener ignores. That is
		// why the label is rebuilt here.
		mProgressBar.setProgress(value);
		if(mProgressValue!=null){
			String summary = getContext().getResources().getString(R.string.setting_brightness_current);
			summary += (value + DialogBrightnessActivity.BRIGHTNESS_MIN) * 100 / DialogBrightnessActivity.BRIGHTNESS_MAX + "%";
		    if(value <= 2)
		    	mProgress.setTextColor(Color.RED);
		    else
		    	mProgress.setTextColor(Color.BLACK);
		    mProgress.setText(summary);
		}
	}
	//获取进度条位置
	public int getProgress(){
		// Returns the raw bar position, not the percentage shown; the OK callback reads it from
		// here.
		return mProgressBar.getProgress();
	}
	/**
	 * 设置系列按钮皮肤
	 * @param resId
	 */
	public void setDialogButton(int resId){
		mOK.setBackgroundResource(resId);
		mCancel.setBackgroundResource(resId);
	}
	//获取返回键
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		if(KeyEvent.KEYCODE_BACK == keyCode)
		{
			switch(event.getAction()){
			case KeyEvent.ACTION_DOWN:
			// Both the press and the release dismiss and are consumed, so Back never reaches the
			// default cancel handling.
			case KeyEvent.ACTION_UP:
				dismiss();
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}
	//关闭对话框
	@Override
	public void dismiss() {
		super.dismiss();
	}
	//设置回调接口
	public interface OnDialogBrightListener{
		public void onClickOk(View view);
	}
	//区分击按钮的事件
	@Override
	public void onClick(View view){
		switch(view.getId()){
		case R.id.ok:
			{
				// The dialog stays open after OK. Closing it is up to the callback.
				mCallback.onClickOk(view);
			}
			break;
		case R.id.cancel:
			{
				dismiss();
			}
			break;
		}
	}
}
