/*
 * Runs one background pass over the running app processes and hands each accepted one to
 * ProcessManagerActivity through a Handler, which adds it to the activity's list, re-sorts the
 * list and refreshes the view. startWorker stops any earlier worker and starts a fresh thread;
 * stopWorker sets a stop flag, wakes waiters on mLock, interrupts the thread and clears mRunnable,
 * and the loop watches the flag and mRunnable. When the pass ends, the Handler refreshes the list
 * and sends a broadcast with the progress-hide extra set to true.
 */
package com.mellenia.taskmanager;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;

import com.mellenia.taskmanager.tools.ProcessMemoryUtil;

import java.util.List;

public class ProcessThread implements Runnable{
	
	public static final String PROGRESS_ACTION = "com.china.taskmanager.process.progress.action";
	public static final String PROGRESS_HIDE = "progress.hide";
	
	/** 最小间隔，毫秒 */
	private static final long SLEEP_TIME_10 = 10;
	/** 最大间隔，毫秒 */
	private static final long SLEEP_TIME_40 = 40;
	
	private Context mContext = null;
	private ProcessManagerActivity mActivity = null;
	private ProcessMemoryUtil mCpuMemUtil = null;
	
	/** 中断标志 */
	private boolean mIsStop = false;
	
	/**
	 * The thread currently allowed to do the work; the scan loop compares the running thread with
	 * this field, so clearing or replacing it makes an older thread stop at its next check.
	 */
	private volatile Thread mRunnable = null;
	
	/** MessageId - 更新UI */
	private static final int MSG_UPDATE_UI 	= 0;
	/** MessageId - 增加到mLists */
	private static final int MSG_ADD_LIST 	= 1;
	/** MessageId - 进度条 */
	private static final int MSG_PROGRESS 	= 2;
	
	private Object mLock = new Object();
	
	public ProcessThread(ProcessManagerActivity activity) {
		mActivity = activity;
	}
	
	/**
	 * stopWorker runs first, so mRunnable is always null here and a new Thread is created on each
	 * call; the ProcessMemoryUtil is built once and reused on later starts.
	 */
	public void startWorker(Context context) {
		stopWorker();
		
		mContext = context;
		mIsStop = false;
		
		if (mCpuMemUtil == null) {
			mCpuMemUtil = new ProcessMemoryUtil(mContext);
		}
		if (mRunnable == null) {
			mRunnable = new Thread(this);
		}
		if (!mRunnable.isAlive()) {
			mRunnable.start();
		}
	}
	
	/**
	 * notifyAll wakes a thread blocked in waitForTime, the flag ends the scan loop, and interrupt
	 * covers any other blocking wait.
	 */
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
	
	public boolean isStop() {
		return mIsStop;
	}
	
	private void setNotifyAll() {
		try {
			synchronized (mLock) {
				mLock.notifyAll();
			}
		} catch (IllegalMonitorStateException e) {
		}
	}
	
	/**
	 * A timed wait on mLock works as a sleep that notifyAll or an interrupt can end early; both
	 * exceptions are swallowed, so the caller always moves on and relies on the stop checks.
	 */
	private void waitForTime(long time) {
		try {
			synchronized (mLock) {
				mLock.wait(time);
			}
		} catch (IllegalMonitorStateException e) {
		} catch (InterruptedException e) {
		}
	}
	
	/**
	 * Created with the no-argument constructor, so messages run on the looper of the thread that
	 * built this ProcessThread, and the activity's list and views are only changed from there.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
			case MSG_UPDATE_UI:
				mActivity.getListView().invalidateViews();
				mActivity.getListView().setSelection(0);
				mActivity.showMsg();
				
				// A scan that completes leads to a second message that broadcasts hide=true, so
				// listeners can hide their progress indicator.
				Message msg1 = mHandler.obtainMessage();
				msg1.obj = true;
				msg1.what = MSG_PROGRESS;
				mHandler.sendMessage(msg1);
				break;
			case MSG_ADD_LIST:
				ProcessManagerActivity.AppProcessInfo object2 = (ProcessManagerActivity.AppProcessInfo)msg.obj;
				// The add is synchronized on mLists so it does not overlap other code that locks
				// the same list.
				synchronized (mActivity.mLists) {
					mActivity.mLists.add(object2);
				}
				mActivity.sortCollect(mActivity.mLists, mActivity.mSort, true);
				mActivity.showMsg();
				mActivity.getListView().invalidateViews();
				break;
			case MSG_PROGRESS:
				boolean hide = (Boolean)msg.obj;
				Intent broadcast = new Intent(PROGRESS_ACTION);
				broadcast.putExtra(PROGRESS_HIDE, hide);
				mContext.sendBroadcast(broadcast);
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	public void run() {
		// The body runs a single time rather than in a loop; MSG_UPDATE_UI is still sent when the
		// scan loop stopped early.
		if (!mIsStop) {
			waitForTime(SLEEP_TIME_40);
			mCpuMemUtil.initPMUtil();
			
			waitForTime(SLEEP_TIME_40);
			getProcessList();
			
			mHandler.sendEmptyMessage(MSG_UPDATE_UI);
		}
	}
	
	private void getProcessList() {
        PackageManager pm = mContext.getPackageManager();  
        ActivityManager am = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);  
		List<ActivityManager.RunningAppProcessInfo> process = am.getRunningAppProcesses(); // 获得运行里正在运行的Application
		
		// For each running process, the loop checks for a stop first, then skips excluded names,
		// builds an AppProcessInfo and posts it as MSG_ADD_LIST.
		for (ActivityManager.RunningAppProcessInfo app : process) {  
        	if (mIsStop || Thread.currentThread() != mRunnable) break;
        	
            // Skips unnamed entries, "system", the phone process, and the process named
            // com.mellenia.backup.
            if (app != null && app.processName != null
            		&& app.processName.length() > 0
            		&& !app.processName.equals("system")
            		&& !app.processName.equals("com.android.phone")
            		&& !app.processName.equals("com.mellenia.backup") 
            		) { 
	            try {  
	                // Only the first package in pkgList is used to look up the application; a
	                // NameNotFoundException is caught below, and that process is skipped.
	                ApplicationInfo appInfo = pm.getApplicationInfo(app.pkgList[0], PackageManager.GET_META_DATA);
	                
	                if (appInfo == null) {
	                    continue;  
	                }
	                
	                // If loading the label resource throws Resources.NotFoundException, the catch
	                // below skips the process before it is posted.
	                Resources resources = pm.getResourcesForApplication(appInfo);
	                @SuppressWarnings("unused")
	                CharSequence text = resources.getString(appInfo.labelRes);
	                
	                boolean ignore = false;
	                
	                ProcessManagerActivity.AppProcessInfo object = new ProcessManagerActivity.AppProcessInfo();
	                
	                // An app counts as third-party when it lacks FLAG_SYSTEM or is an updated
	                // system app; because ignore is false here, third-party entries get bSelect
	                // and system entries keep their default flags.
	                if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0
	                		|| (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
	                	object.bThird = true;
	                	if (ignore) {
	                		object.bGray = true;
	                	} else {
	                		object.bSelect = true;
	                	}
	                } else {
	                	if (ignore) {
	                		object.bGray = true;
	                	}
	                }
	                
	                // The CPU figure is cast to int, so any fractional part is dropped.
	                object.cpuInfo = (int)ProcessMemoryUtil.getCpuSizeByPid(app.pid);
	                object.memInfo = ProcessMemoryUtil.getMemSizeByPid(app.pid);
	                
	                object.info = app;
	                Message msg = mHandler.obtainMessage();
	                msg.obj = object;
	                msg.what = MSG_ADD_LIST;
	                mHandler.sendMessage(msg);
	                
	                // Each posted entry waits 10 ms here, and every loop pass waits another 10 ms,
	                // so entries reach the UI a little at a time.
	                waitForTime(SLEEP_TIME_10);
	            } catch (PackageManager.NameNotFoundException e) {  
	                e.printStackTrace();  
	            } catch (Resources.NotFoundException e) {  
	                e.printStackTrace();  
	            }
            }
            
            waitForTime(SLEEP_TIME_10);
        }  
	}

}
