/*
 * Runs one cleanup pass on a background thread: it records free memory and the running process
 * count, then calls ActivityManager.restartPackage on the first package of each running process,
 * pausing briefly between calls. startWorker stops any earlier pass, waits for it to end and
 * starts a new thread. stopWorker raises mIsStop, wakes the waits on mLock and interrupts the
 * thread. When a pass finishes, mHandler compares fresh readings with the saved ones on the main
 * thread, writes a summary into the activity's tvPrompt and broadcasts UPDATE_CONTENT so the
 * activity redraws its gauges.
 */
package com.mellenia.taskmanager;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.mellenia.backup.R;
import com.mellenia.taskmanager.event.MemeryProcessListener;
import com.mellenia.taskmanager.tools.DeviceSize;

import java.util.List;

public class CleanupThread implements Runnable {
	/**
	 * Broadcast after each completed pass; ClearupActivity listens for it with mUpdateReceiver and
	 * calls updateUI.
	 */
	public final static String UPDATE_CONTENT = "com.mellenia.systemcleanup.updateui";
	private final static int CLEANUP_END = 1;
	private final static long SLEEP_TIME_10 = 10;
	private final static long SLEEP_TIME_50 = 50;
	private Context mContext = null;
	private ClearupActivity mActivity = null;
	/**
	 * Free memory and process count taken at the start of a pass; mHandler subtracts these from
	 * fresh readings to get what the pass freed.
	 */
	private long mMemNoUse = 0;
	private int mProcessCount = 0;
	/**
	 * Read before the loop and again at each iteration, so a stop ends the pass at the next
	 * process and skips the final report.
	 */
	private boolean mIsStop = false;
	private Thread mRunnable = null;
	private Object mLock = new Object();
	
	public CleanupThread(ClearupActivity activity) {
		mActivity = activity;
	}
	
	public void startWorker(Context context) {
		// Kept before stopWorker clears mRunnable, so the old thread can still be joined.
		Thread previous = mRunnable;
		stopWorker();
		if(previous != null && previous.isAlive()) {
			// Waits for the earlier pass to end and drops its result, so only the new pass reports.
			try {
				previous.join();
			}
			catch (InterruptedException e) {
			}
			mHandler.removeMessages(CLEANUP_END);
		}
		mContext = context;
		mIsStop = false;
		// stopWorker has just set mRunnable to null, so a new thread starts on every call.
		if(mRunnable == null) {
			mRunnable = new Thread(this);
			mRunnable.start();
		}
	}
	
	public void stopWorker() {
		setNotifyAll();
		mIsStop = true;
		if(mRunnable != null) {
			if(mRunnable.isAlive()) {
				// The interrupt ends a pending mLock.wait early; waitForTime swallows the
				// exception and the loop then sees mIsStop.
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
		}
		catch (IllegalMonitorStateException e) {
		}
	}
	
	/**
	 * Pauses up to the given milliseconds; a notifyAll from setNotifyAll or an interrupt ends the
	 * pause early.
	 */
	private void waitForTime(long time) {
		try {
			synchronized (mLock) {
				mLock.wait(time);
			}
		}
		catch (IllegalMonitorStateException e) {
		}
		catch (InterruptedException e) {
		}
	}
	
	@Override
    public void run() {
		cleanupProcess();
    }
	
	/**
	 * Created with no Looper argument, so it binds to the thread that builds this object;
	 * ClearupActivity builds it in onClick, so messages run on the main thread where views can be
	 * changed.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case CLEANUP_END:
				ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
				List<ActivityManager.RunningAppProcessInfo> lists = am.getRunningAppProcesses();
				long memTotal = DeviceSize.getMemoryTotal();
				long memNoUse = DeviceSize.getMemoryNoUse(mContext);
				long processCount = lists.size();
				
				// memory freed by the cleanup
				long noUse = memNoUse - mMemNoUse;
				// Example: 40 processes before the pass and 32 now gives 8 reported as freed.
				processCount = mProcessCount - processCount;
				
				// Free memory can be lower after the pass than before it; the freed amount is then
				// shown as 0.
				if(noUse < 0) noUse = 0;
				
				String process = mContext.getString(R.string.task_free_process);
				
				StringBuffer message = new StringBuffer();
				TextView tvPrompt = (TextView)mActivity.findViewById(R.id.tvPrompt);
				message.append(MemeryProcessListener.getPrompt(mContext, memNoUse, memTotal));
				message.append(", ");
				message.append(mContext.getString(R.string.task_free_memory));
				message.append(DeviceSize.getFileSize(noUse));
				message.append(", ");
				message.append(String.format(process, processCount));
				
				tvPrompt.setText(message.toString());
				
				mHandler.removeMessages(CLEANUP_END);
				
				Intent intent = new Intent(UPDATE_CONTENT);
				mContext.sendBroadcast(intent);
				
				break;
			}
		};
	};
	
	/**
	 * 清理内存中的进程
	 */
	private void cleanupProcess() {
		PackageManager pm = mContext.getPackageManager();
		ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> lists = am.getRunningAppProcesses();
		// Taken before any package is restarted, so the comparison in mHandler covers the whole
		// pass.
		mMemNoUse = DeviceSize.getMemoryNoUse(mContext);
		mProcessCount = lists.size();
		
		if (!mIsStop) {
			for (ActivityManager.RunningAppProcessInfo process : lists) {
				if (mIsStop) {
					break;
				}
				waitForTime(SLEEP_TIME_10);
				try {
					// Only the first package of each process is used; an unknown name is logged
					// and the loop moves on to the next process.
					ApplicationInfo appInfo = pm.getApplicationInfo(process.pkgList[0], PackageManager.GET_META_DATA);
					am.restartPackage(appInfo.packageName);
				}
				catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
			// Short pause before the report, then the result is handed to the main thread.
			waitForTime(SLEEP_TIME_50);
			mHandler.sendEmptyMessage(CLEANUP_END);
		}
	}
}
