/*
 * Samples CPU counters on a background thread, turns them into a usage percentage and broadcasts
 * it from the main thread. Each cycle reads counters through SystemInfo, waits 1.5 s, reads again,
 * and derives each of the first five counters' share of their summed deltas. It then posts the
 * first three shares to a Handler, which broadcasts them, and waits 4.5 s. startWorker must run
 * first because sendNotifyCpu uses the context it stores. stopWorker wakes the waiting thread
 * through mLock and makes the loop stop.
 */
package com.mellenia.taskmanager.event;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.mellenia.taskmanager.tools.SystemInfo;

/**
 * Cpu的使用占用
 * 
 */
public class CpuRateListener implements Runnable {
	private static final int HANDLER_CPUINFO = 0;
	private static final long SLEEP_TIME_1 = 3 * 500;
	private static final long SLEEP_TIME_4 = 9 * 500;
	private Context mContext = null;
	private volatile boolean mIsStop = false;
	private Thread mRunnable = null;
	private Object mLock = new Object();
	private SystemInfo mSystemInfo = null;

	/**
	 * getCpuStatFromFile fills these ten-slot arrays; only indices 0 to 4 enter the calculation.
	 */
	long prev_cpu[] = new long[10]; //上一次的CPU信息
	long cur_cpu[] = new long[10]; //更新时的CPU信息
	long calc_cpu[] = new long[5]; //换算后的CPU信息
	double value[] = new double[5]; //从0到100的百分比

	/**
	 * A no-argument Handler binds to the looper of the thread that builds this object, so
	 * broadcasts happen there and not on the worker.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case HANDLER_CPUINFO:
				long value = (Long) msg.obj;
				// Drops any queued older reading so only the newest value is broadcast.
				mHandler.removeMessages(HANDLER_CPUINFO);
				sendNotifyCpu(value);
				break;
			}
		}
	};

	public void startWorker(Context context) {
		// 先停止
		Thread oldWorker = mRunnable;
		// stopWorker clears mRunnable, so the old thread reference is kept first and joined before
		// a new worker starts.
		stopWorker();
		if (oldWorker != null) {
			try {
				oldWorker.join();
			} catch (InterruptedException e) {
			}
		}

		mContext = context;
		mIsStop = false;

		if (mSystemInfo == null) {
			mSystemInfo = new SystemInfo();
		}

		if (mRunnable == null) {
			mRunnable = new Thread(this);
			mRunnable.start();
		}
	}

	public void stopWorker() {
		// Waking the lock cuts a pending wait short, so the worker reaches its stop checks without
		// sleeping out the full timeout.
		setNotifyAll();
		mIsStop = true;

		if (mSystemInfo != null) {
			// A null SystemInfo makes getCpuRate skip its whole body.
			mSystemInfo = null;
		}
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
		while (!mIsStop) {
			getCpuRate();
		}
	}

	private void getCpuRate() {
		if (mSystemInfo != null) {
			long sumtot_cpu = 0;

			// Get SystemInfo
			if (mSystemInfo != null) {
				mSystemInfo.getCpuStatFromFile(prev_cpu);
			}

			// 1500ms
			waitForTime(SLEEP_TIME_1);

			if (mSystemInfo != null) {
				mSystemInfo.getCpuStatFromFile(cur_cpu);
			}

			for (int i = 0; i < 5; i++) {
				if (mIsStop) {
					return;
				}
				// Example: deltas 30, 10, 20, 40, 0 sum to 100, giving shares 30, 10, 20, 40, 0
				// and a broadcast value of 60.
				calc_cpu[i] = cur_cpu[i] - prev_cpu[i];
				sumtot_cpu += calc_cpu[i];
			}

			for (int i = 0; i < 5; i++) {
				if (mIsStop) {
					return;
				}
				// With a zero sum, a zero delta yields NaN, which the later cast to long turns
				// into 0.
				value[i] = (100 * calc_cpu[i] / (double) sumtot_cpu);
			}

			// 前三项之和为CPU占用率
			Message msg = mHandler.obtainMessage();
			// The cast truncates, so 59.9 is sent as 59.
			msg.obj = (long) (value[0] + value[1] + value[2]);
			msg.what = HANDLER_CPUINFO;
			mHandler.sendMessage(msg);

			// 4.5 seconds wait
			waitForTime(SLEEP_TIME_4);
		}
	}

	private void sendNotifyCpu(long value) {
		Intent intent = new Intent("com.mellenia.mellenia.clearup.action");
		intent.putExtra("command", "command.cpu");
		intent.putExtra("value", value);
		mContext.sendBroadcast(intent);
	}
}
