package com.mellenia.backup.history;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.mellenia.backup.BackupUtils;
import com.mellenia.backup.R;
import com.mellenia.backup.preference.BackupSettingConfig;
import com.mellenia.backup.provider.TableHistory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class BackupHistoryThread implements Runnable, BackupUtils.Defs, BackupSettingConfig.Defs {
    private static final String TAG = "BackupHistoryThread";

    private static final boolean DBG = false;// Debug model.

    private static final long SLEEP_TIME_10 = 10;// sleep time 10 milliseconds.
    private static final long SLEEP_TIME_100 = 100;// sleep time 100 milliseconds.

    private Context mContext = null;
    private BackupHistoryListActivity mActivity = null;

    private volatile boolean mIsStop = false;

    private volatile Thread mRunnable = null;
    private Object mLock = new Object();

    private static final int HIDE_PROGRESS = 1;// Show or hide the progress dialog.
    private static final int UPDATE_UI = 2;// Update user interface.
    private static final int THREAD_MESSAGE = 0;// Loading of the history list finished.

    /**
     * Constructor. Create a instance.
     */
    public BackupHistoryThread(BackupHistoryListActivity activity) {
        mActivity = activity;
    }

    /**
     * Whether the worker thread is stopped.<br>
     *
     * @return if true is stop , else not stop.
     */
    public boolean isStop() {
        return mIsStop;
    }


    /**
     * Set the history list activity.<br>
     *
     * @param activity BackupHistoryListActivity.
     */
    public void setActivity(BackupHistoryListActivity activity) {
        mActivity = activity;
    }


    /**
     * Call this function to start the worker thread.<br>
     * The thread reads the history index file and fills the history list.
     *
     * @param context the context.
     */
    public void startWorker(Context context) {
        // Stopping first sets mRunnable to null, so a new Thread is always created below. A Thread
        // that has finished cannot be started again.
        stopWorker();

        // Save context.
        mContext = context;

        // mIsStop.
        mIsStop = false;

        // Create mRunnable.
        if (mRunnable == null) {
            mRunnable = new Thread(this);
        }
        // start mRunnable.
        if (!mRunnable.isAlive()) {
            mRunnable.start();
        }
    }

    /**
     * Call this function to stop the worker thread.<br>
     */
    public void stopWorker() {
        // This wakes a thread paused in waitForTime so it rechecks mIsStop without waiting out the
        // full time.
        mIsStop = true;
        setNotifyAll();

        if (mRunnable != null) {
            if (mRunnable.isAlive()) {
                mRunnable.interrupt();
            }

            mRunnable = null;
        }
    }

    /**
     * Set the lock notify all.<br>
     */
    private void setNotifyAll() {
        try {
            synchronized (mLock) {
                mLock.notifyAll();
            }
        } catch (IllegalMonitorStateException e) {

        }
    }

    /**
     * Wait on the lock for a period of time.
     *
     * @param time the time to wait in milliseconds.
     */
    private void waitForTime(long time) {
        // An interrupt or notifyAll only ends the pause early. Callers check mIsStop themselves.
        try {
            synchronized (mLock) {
                mLock.wait(time);
            }
        } catch (IllegalMonitorStateException e) {

        } catch (InterruptedException e) {

        }
    }

    // Handler message.
    private Handler mHandler = new Handler() {
        // This handler uses the looper of the thread that constructs this object, so list changes
        // and view updates run there and not on the worker thread.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case HIDE_PROGRESS: {
                    // msg.obj must be a non-null Boolean. True dismisses the dialog; false shows
                    // the progress dialog.
                    boolean bHide = (Boolean) msg.obj;
                    if (bHide) {
                        if (mActivity.mDialog != null) {
                            mActivity.mDialog.dismiss();
                        }
                    } else {
                        // Show the progress dialog.
                        mActivity.showDialog(BackupHistoryListActivity.DLG_SHOW_PROGRESS);
                    }
                    break;
                }
                case UPDATE_UI: {
                    BackupHistoryParcel item = (BackupHistoryParcel) msg.obj;
                    synchronized (mActivity.mLists) {
                        mActivity.mLists.add(item);
                    }

                    mActivity.updateList();
                    break;
                }
                case THREAD_MESSAGE: {
                    if (mActivity != null && mActivity.mLists != null) {
                        if (mActivity.mLists.size() <= 0) {
                            mActivity.findViewById(R.id.llPopupMessage).setVisibility(
                                    View.VISIBLE);
                            mActivity.findViewById(R.id.id_main).setVisibility(
                                    View.INVISIBLE);
                        } else {
                            mActivity.findViewById(R.id.llPopupMessage).setVisibility(
                                    View.INVISIBLE);
                            mActivity.findViewById(R.id.id_main).setVisibility(View.VISIBLE);

                            mActivity.updateList();

                            // Long list: show the popup and notify the activity after 5 seconds.
                            if (mActivity.mLists.size() > 60) {
                                mActivity.findViewById(R.id.llPopupMsg).setVisibility(
                                        View.VISIBLE);

                                // This timer does not check mIsStop. It sends MSG_HIDE_POPUP to
                                // the activity's handler after 5 seconds, even when interrupted.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Thread.sleep(SLEEP_TIME_5);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }

                                        mActivity.mHandler.sendEmptyMessage(BackupHistoryListActivity.MSG_HIDE_POPUP);
                                    }
                                }).start();
                            }
                        }
                    }

                    // Any queued show request is removed first so it cannot reopen the dialog
                    // after this hide.
                    mHandler.removeMessages(HIDE_PROGRESS);
                    Message m1 = mHandler.obtainMessage();
                    m1.obj = Boolean.valueOf(true);
                    m1.what = HIDE_PROGRESS;
                    mHandler.sendMessage(m1);

                    break;
                }

                default:
                    break;
            }
        }
    };


    @Override
    public void run() {
        if (mIsStop) {
            return;
        }

        // Any earlier hide still queued is removed, so the dialog is shown for this run.
        mHandler.removeMessages(HIDE_PROGRESS);
        Message m = mHandler.obtainMessage();
        m.obj = Boolean.valueOf(false);
        m.what = HIDE_PROGRESS;
        mHandler.sendMessage(m);

        waitForTime(SLEEP_TIME_100);

        // Get file path.
        String pathFile = BackupSettingConfig.getFilePath();
        String historyFileName = pathFile + "/" + BackupSettingConfig.getFilePrefix() + ".idx";
        String mUpdateFileName = pathFile + "/" + BackupSettingConfig.getFilePrefix() + ".upt";
        RandomAccessFile mIndexFile = null;

        int nVersion = BackupHistoryUtils.getHistoryVersion();
        // getHistoryVersion returns 0 when the upt file is missing or no longer than the flag.
        // That case also deletes the idx, upt and db files before anything is read.
        if (nVersion < 4) {
            // Remove idx and upt file.
            BackupHistoryUtils.clearHistoryFile();
        }

        File fileHistory = new File(historyFileName);

        // With no idx file, nothing can point into the upt file or the 17 tables, so they are
        // cleared as well.
        if (fileHistory == null || !fileHistory.isFile()) {
            // Remove upt file.
            (new File(mUpdateFileName)).delete();

            // Clear idx table.
            for (int i = 0; i < MAX_BACKUP_COUNT; i++) {
                TableHistory.deleteAll(i);
            }
        } else {
            try {
                // Layout: a header of flag, version int and 17 longs, then entries of name, date
                // and 17 longs each. The writers in BackupHistoryUtils must keep this layout.
                mIndexFile = new RandomAccessFile(historyFileName, "rw");

                int i = 0;

                // Read flag.
                String strFlag = mIndexFile.readUTF();

                if (!"hchinabackup".equals(strFlag)) {
                    throw new IOException("IDX file is invalid");
                }

                nVersion = mIndexFile.readInt();
                for (i = 0; i < MAX_BACKUP_COUNT; i++) {
                    mIndexFile.readLong();
                }

                // Read entries until the end of the file.
                while (!mIsStop && mRunnable == Thread.currentThread()) {

                    // Read name.
                    String name = mIndexFile.readUTF();

                    // Read date time.
                    long datetime = mIndexFile.readLong();

                    // This is the offset of the entry's 17 positions. readHistoryIdxDataPosition
                    // later seeks here to read them.
                    long position = mIndexFile.getFilePointer();

                    // Read every index position.
                    for (i = 0; i < MAX_BACKUP_COUNT; i++) {
                        mIndexFile.readLong();
                    }

                    BackupHistoryParcel item = new BackupHistoryParcel(0, name,
                            datetime, position);

                    // Update UI.
                    Message msg = mHandler.obtainMessage();
                    msg.obj = item;
                    msg.what = UPDATE_UI;
                    mHandler.sendMessage(msg);

                    // There is a 10 ms pause per entry, so 60 entries take at least 0.6 s.
                    // stopWorker's notifyAll ends the pause early.
                    waitForTime(SLEEP_TIME_10);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            } finally {
                if (mIndexFile != null) {
                    try {
                        mIndexFile.close();
                        mIndexFile = null;
                    } catch (IOException exx) {
                        exx.printStackTrace();
                    }
                }
            }
        }

        // Send the message to the handler, notify the list updates.
        mHandler.removeMessages(THREAD_MESSAGE);
        // This is sent on every path: normal end, stop, a bad flag or a read error. The handler
        // therefore always hides the progress dialog.
        Message msg = mHandler.obtainMessage();
        msg.what = THREAD_MESSAGE;
        mHandler.sendMessage(msg);
    }
}
