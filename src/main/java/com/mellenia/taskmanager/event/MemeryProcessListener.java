/*
 * Polls memory and process figures on a background thread every six seconds and broadcasts them
 * from the main thread. Each cycle counts running app processes, reads total memory once and free
 * memory each time through DeviceSize, and derives a prompt string and a score. It then posts an
 * empty message, and the Handler broadcasts UPDATE_MEMPROCESS with these values as extras. The
 * worker writes the fields and the handler reads them. getPrompt and getScore are static and share
 * the same free-percentage-plus-ten formula.
 */
package com.mellenia.taskmanager.event;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.mellenia.backup.R;
import com.mellenia.taskmanager.tools.DeviceSize;

import java.util.List;

public class MemeryProcessListener implements Runnable {
	private static final int HANDLER_MEMPROCESS = 0;
	private static final long SLEEP_TIME_500 = 500;
	private static final long SLEEP_TIME_6 = 6 * 1000;
	/**
	 * Extra keys under which receivers of UPDATE_MEMPROCESS find each value.
	 */
	public static final String MEMERY_TOTAL = "memeryTotal";
	public static final String MEMERY_USE = "memeryUse";
	public static final String MEMERY_NOUSE = "memeryNoUse";
	public static final String MEMERY_PROCESS = "process";
	public static final String PROMPT = "prompt";
	public static final String SCORE = "score";
	public static final String UPDATE_MEMPROCESS = "com.mellenia.systemcleanup.updateui.memprocess";
	private Context mContext = null;
	private boolean mIsStop = false;
	/**
	 * run compares this reference with its own thread, so a thread replaced by a restart leaves
	 * its loop.
	 */
	private volatile Thread mRunnable = null;
	private Object mLock = new Object();

	/**
	 * Zero means total memory has not been read yet; it is then fetched once and cached.
	 */
	private long mMemoryTotal = 0;
	private long mMemoryNoUse = 0;
	private long mProcessCount = 0;
	private long mSorce = 0;
	private String mPrompt = null;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case HANDLER_MEMPROCESS:
				mHandler.removeMessages(HANDLER_MEMPROCESS);
				sendNotifyCpu();
				break;
			}
		}
	};

	public void startWorker(Context context) {
		// 先停止
		stopWorker();

		mContext = context;
		mIsStop = false;

		if (mRunnable == null) {
			mRunnable = new Thread(this);
			mRunnable.start();
		}
	}

	public void stopWorker() {
		setNotifyAll();
		mIsStop = true;

		if (mRunnable != null) {
			if (mRunnable.isAlive()) {
				mRunnable.interrupt();
			}
			mRunnable = null;
		}
	}

	private void setNotifyAll() {
		try {
			synchronized (mLock) {
				mLock.notifyAll();
			}
		} catch (IllegalMonitorStateException ex) {
		}
	}

	private void waitForTime(long timeout) {
		try {
			synchronized (mLock) {
				mLock.wait(timeout);
			}
		} catch (IllegalMonitorStateException ex) {
		} catch (InterruptedException e) {
		}
	}

	@Override
	public void run() {
		while (!mIsStop && mRunnable == Thread.currentThread()) {
			getMemeryProcess();
		}
	}

	private void getMemeryProcess() {
		ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> process = am.getRunningAppProcesses();
		// The count of running app processes, as reported by ActivityManager.
		mProcessCount = process.size();

		// 只获取一次
		if (mMemoryTotal == 0) {
			mMemoryTotal = DeviceSize.getMemoryTotal();
		}

		// 每次获取
		mMemoryNoUse = DeviceSize.getMemoryNoUse(mContext);
		mPrompt = getPrompt(mContext, mMemoryNoUse, mMemoryTotal);
		mSorce = getScore(mMemoryNoUse, mMemoryTotal);

		// 主线程更新数据
		mHandler.sendEmptyMessage(HANDLER_MEMPROCESS);

		// 6 seconds wait
		waitForTime(SLEEP_TIME_6);
	}

	private void sendNotifyCpu() {
		// Clamps to 0 in case the free reading exceeds the cached total.
		long useMemory = mMemoryTotal - mMemoryNoUse;
		if (useMemory < 0) {
			useMemory = 0;
		}
		Intent intent = new Intent(UPDATE_MEMPROCESS);
		intent.putExtra(MEMERY_TOTAL, mMemoryTotal);
		intent.putExtra(MEMERY_USE, useMemory);
		intent.putExtra(MEMERY_NOUSE, mMemoryNoUse);
		intent.putExtra(MEMERY_PROCESS, mProcessCount);
		intent.putExtra(PROMPT, mPrompt);
		intent.putExtra(SCORE, mSorce);
		mContext.sendBroadcast(intent);
	}

	public static String getPrompt(Context context, long noUseMemory, long totalMemory) {
		// totalMemory must be nonzero, or the integer division throws ArithmeticException.
		// Example: 300 free of 1000 gives 30 + 10 = 40, which falls in the 30 band and yields the
		// low prompt.
		long percent = (noUseMemory * 100 / totalMemory) + 10;
		String strValue = null;
		// 100 – 85
		if (percent >= 85) {
			strValue = context.getString(R.string.task_prompt_very_good);
		}
		// 84 – 75
		else if (percent >= 75) {
			strValue = context.getString(R.string.task_prompt_well);
		}
		// 74 – 60
		else if (percent >= 60) {
			strValue = context.getString(R.string.task_prompt_normal);
		}
		// 59 – 45
		else if (percent >= 45) {
			strValue = context.getString(R.string.task_prompt_normal);
		}
		// 44 – 30
		else if (percent >= 30) {
			strValue = context.getString(R.string.task_prompt_low);
		}
		// 29 – 15
		else if (percent >= 15) {
			strValue = context.getString(R.string.task_prompt_low);
		}
		// 14 – 0
		else {
			strValue = context.getString(R.string.task_prompt_low);
		}
		return strValue;
	}

	public static long getScore(long noUseMemory, long totalMemory) {
		// Same formula as getPrompt, capped at 100 but not floored. Example: 950 free of 1000
		// gives 105, returned as 100.
		long percent = (noUseMemory * 100 / totalMemory) + 10;
		if (percent > 100) {
			percent = 100;
		}
		return percent;
	}
}
