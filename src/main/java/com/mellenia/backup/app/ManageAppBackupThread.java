/*
 * Backs up installed applications on a worker thread by copying each one's package file into a
 * backup folder, and reports progress to the rest of the app through broadcasts. startWorker stops
 * and joins any earlier worker, resets the counters and starts run. run calls backupApp and then
 * copyFile for each list entry in order, and stops at the first failure. The worker never
 * broadcasts itself: it posts messages to mHandler, which reads the shared name, length, position
 * and count fields and sends the intents. stopWorker sets the stop flag and wakes the worker's
 * throttling wait, so a copy in progress ends at its next chunk.
 */
package com.mellenia.backup.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.mellenia.backup.app.BackupApplicationActivity.AppsInfo;
import com.mellenia.backup.preference.BackupSettingConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class ManageAppBackupThread implements Runnable {
	private final static boolean DBG = false;
	private final static String TAG = "ManageAppBackupThread";
	public static final String ACTION = "com.mellenia.taskmanger.app.backup.action";
	public static final String COMMAND = "command";
	public static final String LIST_POSITION = "list_position";
	public static final String CMD_START = "start";
	public static final String CMD_STOP = "stop";
	public static final String CMD_PROGRESS = "progress";
	public static final String CMD_FINISH = "finish";
	public static final String CMD_FINISH_SINGLE = "finish_single";
	public static final String NAME = "name";
	public static final String PROGRESS_VALUE = "value";
	public static final String PROGRESS_TOTAL = "total";
	public static final String CURRENT_POSITION = "current_position";
	public static final String TOTAL_COUNT = "total_count";
	/**
	 * Chunk size for each read: 49 KiB, i.e. 50176 bytes.
	 */
	private final static int BUFFER_LEN = 49 * 1024;
	/**
	 * Milliseconds the worker waits before the first app and after each chunk; the notifyAll in
	 * stopWorker cuts this wait short.
	 */
	private final static long SLEEP_TIME_20 = 20;
	
	private static final int MSG_UPDATEUI = 0;
	private static final int MSG_COMMAND = 1;
	private static final int MSG_PROGRESS = 2;

	/**
	 * Checked by run between apps and by copyFile before each chunk is written.
	 */
	private boolean mbStop = false;
	private Thread mRunnable = null;
	private Object mLock = new Object();
	
	private Context mContext = null;
	private List<AppsInfo> mAppList = null;
	private PackageManager mPManager = null;
	
	private String mFileName = "";
	/**
	 * Bytes copied so far and the size of the current package file; the handler reads both when it
	 * builds a progress broadcast.
	 */
	private long mFileReadPos = 0;
	private long mFileLength = 0;
	
	/**
	 * One-based index of the app being copied, raised before its backup begins, out of
	 * mTotalCount.
	 */
	private int mCurrentPos = 0;
	private int mTotalCount = 0;
	
	public ManageAppBackupThread () {
		mbStop = false;
		mRunnable = null;
	}
	
	/**
	 * Waits for the old worker to end before reusing the shared fields, so it cannot keep writing
	 * counters for the new run. Because stopWorker sets mRunnable to null, a fresh Thread is
	 * always created here.
	 */
	public void startWorker (Context context, List<AppsInfo> appInfo) {
		Thread oldWorker = mRunnable;
		stopWorker ();
		if (null != oldWorker) {
			try {
				oldWorker.join ();
			} catch (InterruptedException e) {
			}
		}
		mbStop = false;
		mContext = context;
		mAppList = appInfo;
		mFileReadPos = 0;
		mFileLength = 0;
		mCurrentPos = 0;
		mTotalCount = mAppList.size ();
		
		mPManager = mContext.getPackageManager ();
		
		if (null == mRunnable) mRunnable = new Thread (this);
		if (!mRunnable.isAlive ()) mRunnable.start ();
	}
	
	public void stopWorker () {
		mbStop = true;
		setNotifyAll ();
		if (null != mRunnable) {
			// Interrupting also breaks a wait that began after the notifyAll above.
			if (mRunnable.isAlive ()) mRunnable.interrupt ();
			mRunnable = null;
		}
	}
	
	private void setNotifyAll () {
		try {
			synchronized (mLock) {
				mLock.notifyAll ();
			}
		}catch (IllegalMonitorStateException e) {
			
		}
	}
	
	private void waitForTime (long time) {
		try {
			synchronized (mLock) {
				mLock.wait (time);
			}
		} catch (IllegalMonitorStateException e) {
			
		} catch (InterruptedException e) {
			
		}
	}
	
	@Override
	public void run() {
		if (mbStop || mAppList == null) {
			return;
		}
		waitForTime (SLEEP_TIME_20);
		boolean bRet = false;
		AppsInfo appInfo = null;
		for (AppsInfo appItem : mAppList) {
			if (mbStop) {
				bRet = false;
				appInfo = null;
				break;
			}
			mCurrentPos++;
			bRet = backupApp (mContext, appItem.info);
			// The first failed app ends the run, and later entries are not attempted.
			if (!bRet) {
				appInfo = appItem;
				break;
			}else {
				Message msg = mHandler.obtainMessage ();
				msg.what = MSG_COMMAND;
				msg.obj = CMD_FINISH_SINGLE;
				msg.arg1 = appItem.nIndexPos;
				mHandler.sendMessage (msg);
			}
		}
		Message msg = mHandler.obtainMessage ();
		msg.what = MSG_COMMAND;
		// bRet is true only when the last app tried succeeded, which after the loop means every
		// app did. An empty list or a stop leaves it false and reports CMD_STOP, with arg1 set
		// only when a copy failed.
		if (bRet) {
			msg.obj = CMD_FINISH;
		}else {
			msg.obj = CMD_STOP;
			if (null != appInfo) msg.arg1 = appInfo.nIndexPos;
		}
		mHandler.sendMessage (msg);
	}

	  /**
	   * Copies the application's package file into the backup folder,
	   * named after its label and version.
	   **/
	  public boolean backupApp(Context context, ApplicationInfo appInfo)
	  {
		  String ext = ".apk";
		  // Takes the extension from the last dot of the source path, e.g. /data/app/x/base.apk
		  // gives .apk; a path with no dot keeps .apk.
		  int pos = appInfo.sourceDir.lastIndexOf (".");
		  if(pos != -1 && pos < appInfo.sourceDir.length()){
		  	ext = appInfo.sourceDir.substring(pos);
		  }
	    String backApk = null;
	    backApk = appInfo.sourceDir;
	    String dstPath = BackupSettingConfig.getBackupPath();
	    File file = new File(dstPath);
	    file.mkdirs();
	    File srcFile = new File(backApk);
	    // Fallback name from the package name, used only if the version lookup below fails;
	    // dstPath is joined without adding a separator.
	    String dstName = dstPath + appInfo.packageName + ext;

		Resources res = null;
		try {
			res = mPManager.getResourcesForApplication (appInfo);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace ();
		}
		
		CharSequence appName = null;
		// The label comes from the app's own resources through labelRes, falling back to loadLabel
		// when the resources or the string are missing.
		if (null != res) {
			try {
				appName = res.getString (appInfo.labelRes);
			}catch (Resources.NotFoundException e) {
				appName = appInfo.loadLabel (mPManager);
			}
		}else {
			appName = appInfo.loadLabel (mPManager);
		}
		mFileName = appName.toString ();
		
		try {
			mFileLength = srcFile.length ();
		} catch (SecurityException e) {
		}
		
		// CMD_START is posted after mFileName and mFileLength are set, because the handler reads
		// those fields when it sends the broadcast.
		Message msg = mHandler.obtainMessage ();
		msg.what = MSG_COMMAND;
		msg.obj = CMD_START;
		mHandler.sendMessage (msg);
		
	    try{
	    	
	    	PackageInfo pkgInfo = mPManager.getPackageInfo(appInfo.packageName, 0);
	    	String novername = pkgInfo.versionName;
	    	// Separators in the label become underscores so the label stays one file name, e.g.
	    	// label My/App with version 1.2 gives My_App_1.2.apk.
	    	dstName = dstPath + mFileName.replace (File.separatorChar, '_') + "_" + novername + ext;
	    	
	    }catch(PackageManager.NameNotFoundException e){
	    	e.printStackTrace();
	    }
	    
	    file = new File(dstName);
	    return copyFile(srcFile, file);
	  }
	  
	  public boolean copyFile(File src, File dst) {
			boolean bRet = true;
			InputStream in = null;
			FileOutputStream out = null;
			try {
				// Returns false on a stop or on an I/O, security or null error, and in that case
				// deletes the partial copy.
				if (!dst.isFile()) dst.createNewFile();
				in = new FileInputStream(src);
				out = new FileOutputStream(dst);

				byte[] buffer = new byte[BUFFER_LEN];
				int len = 0;
				int bytesum = 0;
				while ((len = in.read(buffer)) != -1) {
					// A stop discards the chunk just read without writing it.
					if (mbStop) {
						bRet = false;
						break;
					}
					bytesum += len;
					mFileReadPos = bytesum;
					out.write(buffer, 0, len);
					// Removing any queued progress message before posting a new one keeps at most
					// one pending, and the handler reads the newest mFileReadPos when it runs.
					mHandler.removeMessages (MSG_PROGRESS);
					Message msg = mHandler.obtainMessage ();
					msg.what = MSG_PROGRESS;
					mHandler.sendMessage (msg);
					waitForTime (SLEEP_TIME_20);
				}

				out.flush();

			} catch (IOException ioe) {
				bRet = false;
				ioe.printStackTrace();
			} catch (SecurityException se) {
				bRet = false;
				se.printStackTrace();
			} catch (NullPointerException npe) {
				bRet = false;
				npe.printStackTrace();
			} finally {
				if (null != in) {
					try {
						in.close();
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
				}
				if (null != out) {
					try {
						out.close();
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
					// The partial file is deleted only when the output stream was opened.
					if (!bRet) dst.delete ();
				}
			}
			return bRet;
		}
		
		/**
		 * Only CMD_START carries the app name, file size and counters; other commands sent here
		 * carry just the command.
		 */
		private void sendBroastBackup (String command) {
			Intent intent = new Intent (ACTION);
			intent.putExtra (COMMAND, command);
			if (CMD_START.equals (command)) {
				intent.putExtra (NAME, mFileName);
				intent.putExtra (PROGRESS_TOTAL, mFileLength);
				intent.putExtra (CURRENT_POSITION, mCurrentPos);
				intent.putExtra (TOTAL_COUNT, mTotalCount);
			}
			mContext.sendBroadcast (intent);
		}
		
		/**
		 * Used for CMD_FINISH_SINGLE and CMD_STOP to tell receivers which list entry finished or
		 * failed.
		 */
		private void sendBroastBackup (String command, int nIndexPos) {
			Intent intent = new Intent (ACTION);
			intent.putExtra (COMMAND, command);
			intent.putExtra (LIST_POSITION, nIndexPos);
			mContext.sendBroadcast (intent);
		}
		
		private void sendBroastBackupProgress (long current, long total) {
			Intent intent = new Intent (ACTION);
			intent.putExtra (COMMAND, CMD_PROGRESS);
			intent.putExtra (PROGRESS_VALUE, current);
			intent.putExtra (PROGRESS_TOTAL, total);
			intent.putExtra (CURRENT_POSITION, mCurrentPos);
			intent.putExtra (TOTAL_COUNT, mTotalCount);
			mContext.sendBroadcast (intent);
		}
		
		/**
		 * Built with the no-argument constructor, so it runs on the Looper of the thread that
		 * constructed this object, and every broadcast is sent from that thread.
		 */
		private Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case MSG_COMMAND:
					String cmd = (String) msg.obj;
					if (CMD_FINISH_SINGLE.equals (cmd) || CMD_STOP.equals (cmd)){
						int lastPos = msg.arg1;
						sendBroastBackup (cmd, lastPos);
					}else {
						sendBroastBackup (cmd);	
					}
					break;
				case MSG_PROGRESS:
					mHandler.removeMessages (MSG_PROGRESS);
					sendBroastBackupProgress (mFileReadPos, mFileLength);
					break;
				case MSG_UPDATEUI:
					mHandler.removeMessages (MSG_UPDATEUI);
					Toast.makeText (mContext, "sucess", Toast.LENGTH_SHORT).show ();
					break;
				default:
					break;
				}
			}
		};
}
