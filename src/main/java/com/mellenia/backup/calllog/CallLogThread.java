package com.mellenia.backup.calllog;

import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.view.View;
import android.widget.TextView;

import com.mellenia.backup.R;
import com.mellenia.backup.calllog.CallLogSortActivity.StructCallLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the numbers of the call log with their call counts on a background thread and posts each
 * one to the UI. mHandler binds to the looper of the thread that builds this object, so it must be
 * built on the UI thread.
 */
public class CallLogThread implements Runnable {
	private static final int THREAD_MESSAGE = 0;
	private static final int HIDE_PROGRESS = 1;
	private static final int UPDATE_UI = 2;

	private static final long SLEEP_TIME_10 = 10;

	private CallLogSortActivity mActivity = null;
	private boolean mIsStop = false;
	private Thread mRunnable = null;
	private Object mLock = new Object();

	public CallLogThread(CallLogSortActivity activity) {
		mActivity = activity;
	}

	public boolean isStop() {
		return this.mIsStop;
	}

	public void startWorker(CallLogSortActivity activity) {
		stopWorker();
		mActivity = activity;
		mIsStop = false;
		if(mRunnable == null) mRunnable = new Thread(this);
		if(!mRunnable.isAlive()) mRunnable.start();
	}

	public void stopWorker() {
		setNotifyAll();
		mIsStop = true;
		if(mRunnable != null) {
			if(mRunnable.isAlive()) mRunnable.interrupt();
			mRunnable = null;
		}
	}

	private void setNotifyAll() {
		synchronized (mLock) {
			mLock.notifyAll();
		}
	}

	private void waitForTime(long time) {
		try {
			synchronized (mLock) {
				mLock.wait(time);
			}
		} catch (InterruptedException e) {
		}
	}

	@Override
	public void run() {
		if(mIsStop) return;

		// Show the progress dialog first
		Message msg = mHandler.obtainMessage(HIDE_PROGRESS, false);
		mHandler.sendMessage(msg);

		// The call log's numbers, newest call first, each once
		List<String> numbers = new ArrayList<String>();
		Cursor cursor = mActivity.getContentResolver().query(CallLog.Calls.CONTENT_URI,
				new String[] { CallLog.Calls.NUMBER }, null, null, CallLog.Calls.DEFAULT_SORT_ORDER);
		if(cursor != null) {
			while(cursor.moveToNext()) {
				String number = cursor.getString(0);
				if(number != null && !numbers.contains(number)) numbers.add(number);
			}
			cursor.close();
		}

		for(String number : numbers) {
			if(mIsStop) break;
			StructCallLog calllog = CallLogSortActivity.getCallLog(mActivity, number);
			if(calllog != null) {
				mHandler.sendMessage(mHandler.obtainMessage(UPDATE_UI, calllog));
			}
			waitForTime(SLEEP_TIME_10);
		}

		// Sent even after a stop, so the list is sorted and the dialog is dismissed.
		mHandler.sendEmptyMessage(THREAD_MESSAGE);
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The activity drops its list in onDestroy; messages still queued then are ignored.
			if(mActivity.mLists == null) return;
			switch (msg.what) {
			case UPDATE_UI:
				mActivity.mLists.add((StructCallLog) msg.obj);
				mActivity.mListView.invalidateViews();
				break;
			case HIDE_PROGRESS:
				if((Boolean) msg.obj) {
					if(mActivity.mDialog != null) mActivity.mDialog.dismiss();
				} else {
					mActivity.showDialog(CallLogSortActivity.DLG_SHOW_PROGRESS);
				}
				break;
			case THREAD_MESSAGE:
				CallLogSortActivity.sortCollection(mActivity.mLists);

				TextView tvPrompt = (TextView) mActivity.findViewById(R.id.tvPrompt);
				if(mActivity.mLists.size() <= 0) {
					tvPrompt.setText(R.string.backup_no_calllog);
					tvPrompt.setVisibility(View.VISIBLE);
					mActivity.findViewById(R.id.id_main).setVisibility(View.INVISIBLE);
				} else {
					tvPrompt.setVisibility(View.INVISIBLE);
					mActivity.findViewById(R.id.id_main).setVisibility(View.VISIBLE);
					mActivity.mListView.invalidateViews();
				}
				// Hide the progress dialog
				mHandler.sendMessage(mHandler.obtainMessage(HIDE_PROGRESS, true));
				break;
			}
		}
	};
}
