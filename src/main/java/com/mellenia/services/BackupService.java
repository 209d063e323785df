/*
 * Runs a backup on request and shows its progress in an ongoing status-bar notification. A start
 * intent whose action is "backup" checks external storage, then backup() picks BackupSmartThread
 * or BackupThread by the configured prefix type and starts a notification-refresh thread alongside
 * it. Progress reaches the service through mReceiver: "refreshui" broadcasts fill mName, mPosition
 * and mProgress, which the refresh thread reposts every two seconds. "finish", "failed", "stop"
 * and "invalid" end the run, clear the running flag in BackupSettingConfig, cancel the
 * notification and stop the service; that flag is what refuses a second backup while one is
 * active.
 */
package com.mellenia.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.mellenia.backup.BackupActivity;
import com.mellenia.backup.BackupSmartThread;
import com.mellenia.backup.BackupThread;
import com.mellenia.backup.BackupUtils;
import com.mellenia.backup.R;
import com.mellenia.backup.preference.BackupSettingConfig;

import java.io.File;
import java.util.Date;

public class BackupService extends Service
    implements BackupUtils.Defs, BackupSettingConfig.Defs {
	
	/** Debug */
	private static final boolean DBG = false;
	/** Debug tag */
	private static final String TAG = "BackupService";
	/** Action */
	public static final String ACTION = "backup";
	/** Notification id */
	public static final int ID_NOTFICATION = R.layout.backup_status_bar;
	/** Interval between notification refreshes, in milliseconds */
	private static final int UPDATE_NOTIFY_TIME = 2000;
	
	/**
	 * Reused across backups: created on first use in backup() and stopped through
	 * interruptTBackup; mTSBackup follows the same pattern for smart mode.
	 */
	private BackupThread mTBackup = null;
	private BackupSmartThread mTSBackup = null;
	
	private NotificationManager mNManager = null;
	
	/**
	 * Monitor the refresh thread waits on; NotifyAll wakes it early so stopping does not have to
	 * wait out the full interval.
	 */
	private Object mLock = new Object();
	/**
	 * Set by stopWorker to end the refresh loop and cleared by startWorker before a new loop
	 * begins.
	 */
	private boolean mIsStop = false;
	private Thread mThread = null;
	
	/**
	 * Notification text fields written by the "refreshui" branch; mProgress is in tenths of a
	 * percent, 0 to 1000.
	 */
	private String mName = null;
	private String mPosition = null;
	private long mProgress = 0;

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter();			
		filter.addAction("com.mellenia.android.Backup.action");
		filter.addAction("com.mellenia.android.backup.smart.action");
		// Both actions go to mReceiver, which tells progress, completion and failure apart by the
		// "Command" extra rather than by action.
		BackupUtils.registerLocalReceiver(this, mReceiver, filter);
		BackupSettingConfig.initPreferences(this);
		mNManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if(mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
		
		// Backup threads are stopped before the refresh thread so no backup work continues once
		// the service is gone.
		interruptTBackup();
		interruptTSBackup();
		stopWorker();
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if(action == null)
				return(super.onStartCommand(intent, flags, startId));
			
			if(action.equals(ACTION)) {				
				// Only MEDIA_MOUNTED reaches backup(); a removed card gives the no_sdcard toast
				// and any other state, such as read-only, gives the failed message.
				if(Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)) {
					Toast.makeText(getApplicationContext(), getText(R.string.no_sdcard), Toast.LENGTH_LONG).show();
				} else if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					Toast.makeText(getApplicationContext(), getText(R.string.failed_sdcard_message), Toast.LENGTH_LONG).show();
				} else {
					backup();
				}
			}
		}
		return(super.onStartCommand(intent, flags, startId));
	}
	
	public void startWorker() {
		// A Thread can be started only once, so the old loop is stopped and mThread nulled first,
		// making the null check below create a fresh Thread every time.
		stopWorker();
		mIsStop = false;		
		mProgress = 0;
		// Posts the notification at 0% at once instead of waiting for the first two-second tick.
		openNotify((int)mProgress);
		if(mThread == null)
			mThread = new Thread(mRunnable);
		mThread.start();
	}
	
	public void stopWorker() {
		
		// Flag is set before waking the loop so the woken thread sees it and exits without posting
		// again.
		mIsStop = true;
		NotifyAll();
		if(mThread != null) {
			if(mThread.isAlive())
				mThread.interrupt();
			mThread = null;
		}
		mNManager.cancel(ID_NOTFICATION);
	}
	
	private void NotifyAll() {
		try {
			synchronized(mLock) {
				mLock.notifyAll();
			}
		} catch (IllegalMonitorStateException e) {
		}		
	}

	/**
	 * Ends after time milliseconds, on NotifyAll or on interrupt; the interrupt is swallowed,
	 * leaving the caller to recheck mIsStop.
	 */
	private void waitTime(long time) {
		try {
			synchronized(mLock) {
				mLock.wait(time);
			}
		} catch (IllegalMonitorStateException e) {
		} catch (InterruptedException e) {
		}
	}
	
	/**
	 * The bar's maximum is 1000, so a progress of 455 fills 45.5% of it while the text shows 455 /
	 * 10 = 45%.
	 */
	private void openNotify(int progress) {
		RemoteViews views = new RemoteViews(getPackageName(), R.layout.backup_status_bar);
        views.setImageViewResource(R.id.icon, R.drawable.icon);
        views.setProgressBar(R.id.pbScanProgressBar, 1000, progress, false);
        views.setTextViewText(R.id.tvPosition, mPosition);
        views.setTextViewText(R.id.tvProgress, String.valueOf(mProgress / 10) + "%");
        views.setTextViewText(R.id.tvName, mName);
        
        Intent intent = new Intent();
		ComponentName comp = new ComponentName(this, BackupActivity.class);
		intent.setComponent(comp);
		intent.setAction("android.intent.action.MAIN");
		// NEW_TASK is needed because the activity is launched from a notification, outside any
		// existing task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Notification status = new Notification();
        status.contentView = views;
        // Ongoing keeps the user from dismissing it; stopWorker's cancel is what removes it.
        status.flags |= Notification.FLAG_ONGOING_EVENT;
        status.icon = R.drawable.icon;
        status.contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
        status.when = System.currentTimeMillis();
        mNManager.notify(ID_NOTFICATION, status);
	}
	
	public Runnable mRunnable = new Runnable() {
		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run() {
			// Wakes every UPDATE_NOTIFY_TIME or on NotifyAll, and rechecks mIsStop while holding
			// mLock before reposting.
			while(!mIsStop) {
				waitTime(UPDATE_NOTIFY_TIME);
				synchronized(mLock) {
					if(!mIsStop)
						openNotify((int)mProgress);
				}
		    }
		}
	};
	
	public BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	String command = intent.getStringExtra("Command");
        	// The "Command" extra selects the branch; a missing or unknown command does nothing.
        	if("finish".equals(command))  {
        		/** 智能备份 */
        		if("com.mellenia.android.Backup.action".equals(action)) {
	        		// In smart mode the new backup is written to .backup.tmp and then takes the
	        		// place of the prefix file; with path /sdcard/bk and prefix data,
	        		// /sdcard/bk/.backup.tmp becomes /sdcard/bk/data.hcr.
	        		if(BackupSettingConfig.getPrefixType() == PREFIX_TYPE_SMART) {
	        			
	        			String oldName = new StringBuilder()
		        			.append(BackupSettingConfig.getFilePath())
		        			.append("/")
		        			.append(BackupSettingConfig.getFilePrefix())
		        			.append(".hcr").toString();
		        		String newName = new StringBuilder()
		    				.append(BackupSettingConfig.getFilePath())
		    				.append("/")
		    				.append(".backup.tmp").toString();
		        		
		        		File oldFile = new File(oldName);
		        		File newfile = new File(newName);
		        		// The old file is deleted only when the temp file exists, so a run that
		        		// produced no temp file keeps the previous backup.
		        		if(oldFile != null && oldFile.isFile() && newfile.isFile()) {
		        			oldFile.delete();
		        		}
		        		if(newfile != null && newfile.isFile()) {
		        			newfile.renameTo(new File(oldName));
		        		}
	        		}
        		}
        		Date date = new Date();
        		// Recorded in milliseconds since the epoch on every finish, smart or not.
        		BackupSettingConfig.setBackupLastTime(date.getTime());
        		BackupSettingConfig.setBackupRunning(false);
        		stopWorker();
        		stopSelf();	
        	}
        	else if("refreshui".equals(command)) {
        		String name = intent.getStringExtra("backup_name");
        		int curProg = intent.getIntExtra("current_progress", 0);
        		int totalProg = intent.getIntExtra("total_progress", 0);
        		/** 获取当前进度值 */
        		int progress = intent.getIntExtra("progress", 1000);
        		if(progress > 1000)
        			progress = 1000;
        		mName = name;
        		// Current 3 of total 10 gives "3/10"; missing extras give "0/0".
        		mPosition = new StringBuilder().append(curProg).append("/").append(totalProg).toString();
        		// Only stored here; the refresh thread shows it on its next tick, within about two
        		// seconds.
        		mProgress = progress;
        	}
        	else if("failed".equals(command)) {
        		String message = intent.getStringExtra("message");
        		// An empty message skips the toast but the run still ends.
        		if(!TextUtils.isEmpty(message)) {
        			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        		}
        		BackupSettingConfig.setBackupRunning(false);
				stopWorker();
        		stopSelf();	
        	}
        	else if("stop".equals(command)) {
        		BackupSettingConfig.setBackupRunning(false);
        		stopWorker();
        		stopSelf();
        	}
        	else if("invalid".equals(command)) {
        		Toast.makeText(context, context.getString(R.string.backup_invalid), Toast.LENGTH_LONG).show();
        		BackupSettingConfig.setBackupRunning(false);
        		stopWorker();
        		stopSelf();
        	}
        }
    };
    
	public void backup() {
		// Both threads are stopped whichever mode runs next, so a mode switch between runs leaves
		// nothing running.
		interruptTBackup();
		interruptTSBackup();
		
		boolean bContact = BackupSettingConfig.getContacts();
		boolean bCalllog = BackupSettingConfig.getCallLog();
		boolean bSms = BackupSettingConfig.getSms();
		boolean bCalendar = BackupSettingConfig.getCalendar();
		boolean bBrowser = BackupSettingConfig.getAlarm();
		boolean bAlarm = BackupSettingConfig.getBrowser();		
		
		/**解决备份过程中再进行一次备份 */
		if(BackupSettingConfig.getBackupRunning()) {
			Toast.makeText(this, getText(R.string.backup_is_running), Toast.LENGTH_LONG).show();
			return;
		}
		
		// With all six options off no thread is started and the running flag stays false.
		if(!bContact && !bCalllog 
			&& !bSms && !bCalendar 
			&& !bBrowser && !bAlarm) {
			Toast.makeText(this, getText(R.string.backup_no_message), Toast.LENGTH_LONG).show();
			return;
		}
		
		if(BackupSettingConfig.getPrefixType() == PREFIX_TYPE_SMART) {
			// The refresh thread and notification start before the backup thread, so the first
			// progress broadcast already has a notification to update.
			startWorker();
			if(mTSBackup == null) {
				mTSBackup = new BackupSmartThread(this);
			}
			
			/** 正在备份 */
			BackupSettingConfig.setBackupRunning(true);
			mTSBackup.startWorker();
			mTSBackup.start();
		} else {
			startWorker();
			if(mTBackup == null) {
				mTBackup = new BackupThread(this);
			}
			/** 正在备份 */
			BackupSettingConfig.setBackupRunning(true);
			mTBackup.startWorker();
			mTBackup.start();
		}
	}
	
	private void interruptTBackup() {
		if(mTBackup != null) {
			
			mTBackup.stopWorker();
			
			if(mTBackup.isAlive()) {
				mTBackup.interrupt();
			}
		}
	}
	
	private void interruptTSBackup() {
		if(mTSBackup != null) {
			
			mTSBackup.stopWorker();
			
			if(mTSBackup.isAlive()) {
				mTSBackup.interrupt();
			}
		}
	}

}
