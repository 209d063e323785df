/*
 * Scans the installed applications on a worker thread and feeds each one to the list held by
 * BackupApplicationActivity, with its label, icon, size and backup state. The worker posts one
 * UPDATE_UI message per app to mHandler, which appends the item to the activity's mLists under
 * that list's lock and updates the third-party and backed-up counters. When the scan ends,
 * THREAD_MESSAGE refreshes the list and queues HIDE_PROGRESS, which broadcasts PROGRESS_ACTION.
 * The static helpers build a backup file name from the configured backup path, the app label and
 * the version name, then compare it with the installed APK to classify the backup or delete it.
 */
package com.mellenia.backup.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.PackageStats;
import android.content.res.Resources;
import android.content.res.Resources.NotFoundException;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.mellenia.backup.BackupUtils;
import com.mellenia.backup.R;
import com.mellenia.backup.app.BackupApplicationActivity.AppsInfo;
import com.mellenia.backup.preference.BackupSettingConfig;
import com.mellenia.taskmanager.proference.TaskManagerConfig;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class BackupApplicationThread implements Runnable, BackupSettingConfig.Defs, BackupUtils.Defs {
    private static final boolean DBG = false;
    private static final String TAG = "BackupApplicationThread";
    private static final int THREAD_MESSAGE = 0;
    private static final int HIDE_PROGRESS = 1;
    private static final int UPDATE_UI = 2;
    private static final long SLEEP_TIME_100 = 100;
    private static final long SLEEP_TIME_10 = 10;
    public static final String PROGRESS_ACTION = "com.china.backup.application.progress.action";
    public static final String PROGRESS_HIDE = "progress.hide";
    /**
     * Set by startWorker and reused by wakeUp, so it stays null until the first startWorker call.
     */
    private Context mContext = null;
    private BackupApplicationActivity mActivity = null;
    /**
     * Set to true by stopWorker and checked by the scan loop before each app, so a stop takes
     * effect between apps.
     */
    private boolean mIsStop = false;
    /**
     * Cleared by stopWorker, so the next startWorker builds a new Thread; a Thread object can be
     * started only once.
     */
    private Thread mRunnable = null;
    /**
     * Used only for the short timed waits in the worker; setNotifyAll cuts any of those waits
     * short.
     */
    private Object mLock = new Object();
    /**
     * Counts every entry returned by the package manager, including system apps skipped by the
     * only-app setting.
     */
    private int mAppCount = 0;

    /**
     * Created without a Looper argument, so it binds to the Looper of the thread that constructs
     * this object, and every case below runs on that thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case THREAD_MESSAGE:
                // Drops any duplicate THREAD_MESSAGE already queued, so the list is refreshed once
                // per finished scan.
                mHandler.removeMessages(THREAD_MESSAGE);
                mActivity.updateListView();
                BackupApplicationActivity.setAppMsg(mActivity);

                // Removes any pending HIDE_PROGRESS before queuing one carrying true, so only one
                // hide broadcast goes out.
                mHandler.removeMessages(HIDE_PROGRESS);
                Message msgHideProgress = mHandler.obtainMessage();
                msgHideProgress.obj = true;
                msgHideProgress.what = HIDE_PROGRESS;
                mHandler.sendMessage(msgHideProgress);
                break;
            case HIDE_PROGRESS:
                // obj must be a Boolean; the only sender in this class sets true.
                boolean bHide = (Boolean) msg.obj;
                Intent intent = new Intent(PROGRESS_ACTION);
                intent.putExtra(PROGRESS_HIDE, bHide);
                mContext.sendBroadcast(intent);
                // When BackupUtils.isAvailable holds, shows lladLayout and starts a timer thread
                // that hides it later through the activity's handler.
                if (BackupUtils.isAvailable(mContext)) {
                    mActivity.findViewById(R.id.lladLayout).setVisibility(View.VISIBLE);

                    // Waits two minutes off the UI thread, then messages the activity's own handler.
                    Thread td = new Thread(new Runnable() {
                        public void run() {
                            try {
                                Thread.sleep(SLEEP_TIME_2MIN);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // Sent even when the sleep was interrupted, so the activity still gets
                            // MSG_HIDE_ADS.
                            mActivity.mHandler.sendEmptyMessage(BackupApplicationActivity.MSG_HIDE_ADS);
                        }
                    });
                    td.start();
                }

            break;
            case UPDATE_UI:
                BackupApplicationActivity.AppsInfo item = (BackupApplicationActivity.AppsInfo) msg.obj;
                // Takes the same lock as wakeUp, so the counters are updated together with the
                // list and always match it.
                synchronized (mActivity.mLists) {
                    mActivity.mLists.add(item);
                    if (item.bThird) {
                        mActivity.mThirdCount++;
                    }
                    // Only BACKUP_APP_NORMAL is counted; a BACKUP_APP_BAD item adds to the list
                    // but not to mBackupCount.
                    if (item.nBackupType == BACKUP_APP_NORMAL) {
                        mActivity.mBackupCount++;
                    }
                }
                // Copies the full installed count, so the activity can show it even when system
                // apps were skipped.
                mActivity.mAppsCount = mAppCount;
                mActivity.getListView().invalidateViews();
                BackupApplicationActivity.setAppMsg(mActivity);
                break;
            }
        }
    };

    public BackupApplicationThread(BackupApplicationActivity activity) {
        mActivity = activity;
    }

    public void startWorker(Context context) {
        // stopWorker nulls mRunnable, so the check below always creates a fresh thread. The old
        // thread, now interrupted, stops at its next per-app check.
        stopWorker();
        mContext = context;
        // Resets the flag that stopWorker just set; without this, run would return immediately.
        mIsStop = false;
        if (mRunnable == null) {
            mRunnable = new Thread(this);
        }
        if (!mRunnable.isAlive()) {
            mRunnable.start();
        }
    }

    public void stopWorker() {
        // Wakes any timed wait first, so an interrupted worker reaches its stop check without
        // sitting out the timeout.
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

    /**
     * Scans the applications again after a package was added or removed. A scan still running is
     * only woken.
     */
    public void wakeUp() {
        // While a scan is running, its pause is only cut short; the list is not cleared and no new
        // scan starts.
        if (mRunnable != null && mRunnable.isAlive()) {
            setNotifyAll();
            return;
        }
        synchronized (mActivity.mLists) {
            mActivity.mLists.clear();
            mActivity.mThirdCount = 0;
            mActivity.mBackupCount = 0;
        }
        startWorker(mContext);
    }

    /**
     * notifyAll needs the monitor, which the synchronized block holds, so the catch is not
     * expected to run.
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
     * Returns after the timeout, on notifyAll, or on interrupt; an interrupt leaves the thread's
     * interrupt status set, so callers must recheck mIsStop and that status.
     */
    private void waitForTime(long time) {
        try {
            synchronized (mLock) {
                mLock.wait(time);
            }
        } catch (IllegalMonitorStateException e) {
        } catch (InterruptedException e) {
            // Restores the interrupt flag that wait cleared, so the loop in getApplicationList
            // sees it at its next check.
            Thread.currentThread().interrupt();
        }
    }

    public void run() {
        if(!mIsStop) {
        	// Short pause before scanning; it ends early if setNotifyAll is called.
        	waitForTime(SLEEP_TIME_100);
            getApplicationList();
            // Sent even when the scan broke off early, so the list is refreshed and the progress
            // is hidden in every case.
            mHandler.removeMessages(THREAD_MESSAGE);
            Message msg = mHandler.obtainMessage();
            msg.what = THREAD_MESSAGE;
            mHandler.sendMessage(msg);
        }
    }

    private void getApplicationList() {
        // Package Manager
        PackageManager pm = mContext.getPackageManager();
        // GET_UNINSTALLED_PACKAGES also returns packages that were uninstalled but kept their
        // data.
        List<ApplicationInfo> installedAppList = pm.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
        ApplicationInfo info;
        int index;
        index = 0;
        mAppCount = installedAppList.size();
        for (ApplicationInfo app : installedAppList) {
            if (this.mIsStop || Thread.currentThread().isInterrupted()) {
                break;
            }
            info = app;
            if (info != null) {
                index++;
                // Third-party means not a system app, or a system app that was updated. For
                // example, an updated preinstalled app has both flags set and counts as
                // third-party.
                boolean bIsThreeApp = (((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0) || ((info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0));
                if ((!bIsThreeApp) && TaskManagerConfig.getOnlyApp()) {
                    continue;
                }
                BackupApplicationActivity.AppsInfo item = BackupApplicationThread.getAppInfo(mActivity, pm, app);
                // getAppInfo returns a partly filled item when interrupted during the size wait;
                // that item is dropped here.
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }

                Message msg = mHandler.obtainMessage();
                msg.obj = item;
                msg.what = UPDATE_UI;
                mHandler.sendMessage(msg);
                // The 10 ms pause paces the UI messages; a notifyAll ends it early.
                waitForTime(SLEEP_TIME_10);
            }
        }
    }

    /**
     * Builds an AppsInfo with label, icon, third-party flag, backup state and size. It blocks the
     * calling thread until the activity's size observer counts down the latch, then reads the
     * result from the observer's shared fields.
     */
    public static AppsInfo getAppInfo(BackupApplicationActivity activity, PackageManager pm, ApplicationInfo app) {
        if (pm == null || app == null) {
            return null;
        }
        AppsInfo item = new AppsInfo();
        if (((app.flags & ApplicationInfo.FLAG_SYSTEM) == 0) || ((app.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)) {
            item.bThird = true;
        }

        Resources res = null;
        try {
            res = pm.getResourcesForApplication(app);
        } catch (NameNotFoundException e) {
        }
        // The default icon is set first, so it is kept when the app's resources cannot be loaded.
        item.mResId = activity.getResources().getDrawable(R.drawable.icon_unknown);
        if (res != null) {
            try {
                // When labelRes is 0 or missing, getString throws NotFoundException and the label
                // comes from loadLabel instead.
                item.mAppName = res.getString(app.labelRes);
            } catch (NotFoundException e) {
                item.mAppName = app.loadLabel(pm).toString();
            }
        } else {
            item.mAppName = app.loadLabel(pm).toString();
        }
        if (res != null) {
            try {
                item.mResId = res.getDrawable(app.icon);
            } catch (NotFoundException e) {
                item.mResId = activity.getResources().getDrawable(R.drawable.icon_unknown);
            }
        }
        item.info = app;
        getBackupAppType(item, pm, app);
        CountDownLatch count = new CountDownLatch(1);
        String packageName = app.packageName;
        activity.mSizeObserver.invokeGetSize(packageName, count);
        try {
            count.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // Keeps the interrupt status for the caller and returns the item without size fields.
            return item;
        }
        PackageStats pStats = activity.mSizeObserver.stats;
        boolean succeeded = activity.mSizeObserver.succeeded;
        // On failure lSize and mAppSize keep their defaults.
        if (succeeded && pStats != null) {
            long size = activity.getTotalSize(pStats);
            String appSize = activity.getSizeStr(size).toString();
            item.lSize = size;
            item.mAppSize = appSize;
        }
        return item;
    }

    /**
     * Fills in mFileSize and nBackupType on item; the name it checks always ends in ".apk",
     * whatever the source file's extension.
     */
    public static void getBackupAppType(AppsInfo item, PackageManager pm, ApplicationInfo app) {
        if (pm == null || app == null) {
            item.nBackupType = BACKUP_APP_NOBACK;
            return;
        }
        String dstPath = BackupSettingConfig.getBackupPath();
        // Default name is the package name; replaced by "label_version.apk" when the package info
        // is found. For example, path "/sdcard/backup/", label "Notes" and version "1.2" give
        // "/sdcard/backup/Notes_1.2.apk".
        String dstName = dstPath + app.packageName + ".apk";
        String label;
        try {
            Resources res = pm.getResourcesForApplication(app);
            // A zero labelRes skips the resource lookup and uses loadLabel directly.
            label = app.labelRes != 0 ? res.getString(app.labelRes) : app.loadLabel(pm).toString();
        } catch (NameNotFoundException e) {
            label = app.loadLabel(pm).toString();
        } catch (NotFoundException e) {
            label = app.loadLabel(pm).toString();
        }
        try {
            PackageInfo pkgInfo;
            pkgInfo = pm.getPackageInfo(app.packageName, 0);
            // Separators in the label are replaced, so a label such as "A/B" gives "A_B_1.0.apk"
            // rather than a subfolder.
            dstName = dstPath + label.replace(File.separatorChar, '_') + "_" + pkgInfo.versionName + ".apk";
        } catch (NameNotFoundException e) {

        } catch (NotFoundException e) {

        }
        File srcFile = new File(app.sourceDir);
        File dstFile = new File(dstName);
        // Source length is passed in whole kilobytes by integer division; for example, 1536 bytes
        // gives 1.
        item.mFileSize = BackupUtils.getMemorySize(srcFile.length() / 1024);
        // 2: backed up and same size, 1: an older backup exists, 0: no backup
        if (srcFile != null && dstFile != null && srcFile.isFile() && dstFile.isFile() && (srcFile.length() == dstFile.length())) {
            item.nBackupType = BACKUP_APP_NORMAL;
        } else if (dstFile != null && dstFile.isFile()) {
            item.nBackupType = BACKUP_APP_BAD;
        } else {
            item.nBackupType = BACKUP_APP_NOBACK;
        }
    }
    
    /**
     * Same 0/1/2 result as the overload above.
     */
    public static int getBackupAppType(PackageManager pm, ApplicationInfo app) {
        if (pm == null || app == null) {
            return BACKUP_APP_NOBACK;
        }
        String ext = ".apk";
        int dotIndex = app.sourceDir.lastIndexOf(".");
        if (dotIndex != -1 && dotIndex < app.sourceDir.length()) {
            ext = app.sourceDir.substring(dotIndex);
        }
        String backApk = app.sourceDir;
        String dstPath = BackupSettingConfig.getBackupPath();
        String dstName = dstPath + app.packageName + ext;
        Resources res = null;
        try {
            res = pm.getResourcesForApplication(app);
        } catch (NameNotFoundException e) {
        }
        String label;
        if (res != null) {
            try {
                label = res.getString(app.labelRes);
            } catch (NotFoundException e) {
                label = app.loadLabel(pm).toString();
            }
        } else {
            label = app.loadLabel(pm).toString();
        }
        PackageInfo pkgInfo;
        try {
            pkgInfo = pm.getPackageInfo(app.packageName, 0);
            // If the package info is missing, dstName keeps the package-name form built above.
            dstName = dstPath + label.replace(File.separatorChar, '_') + "_" + pkgInfo.versionName + ext;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        File srcFile = new File(backApk);
        File dstFile = new File(dstName);
        if (srcFile != null && dstFile != null && srcFile.isFile() && dstFile.isFile() && (srcFile.length() == dstFile.length())) {
            return BACKUP_APP_NORMAL;
        } else if (dstFile != null && dstFile.isFile()) {
            return BACKUP_APP_BAD;
        } else {
            return BACKUP_APP_NOBACK;
        }
    }
    
    /**
     * Works out the same backup name as the int overload of getBackupAppType, and returns true
     * only when that name is a regular file and delete succeeds.
     */
    public static boolean deleteBackupApp(PackageManager pm, ApplicationInfo app) {
    	if (pm == null || app == null) {
			return false;
		}
		boolean bRet = false;
		String ext = ".apk";
        int dotIndex = app.sourceDir.lastIndexOf(".");
        if (dotIndex != -1 && dotIndex < app.sourceDir.length()) {
            ext = app.sourceDir.substring(dotIndex);
        }
        String dstPath = BackupSettingConfig.getBackupPath();
        String dstName = dstPath + app.packageName + ext;
        Resources res = null;
        try {
            res = pm.getResourcesForApplication(app);
        } catch (NameNotFoundException e) {
        	e.printStackTrace();
        }
        String label;
        if (res != null) {
            try {
                label = res.getString(app.labelRes);
            } catch (NotFoundException e) {
                label = app.loadLabel(pm).toString();
            }
        } else {
            label = app.loadLabel(pm).toString();
        }
        PackageInfo pkgInfo;
        try {
            pkgInfo = pm.getPackageInfo(app.packageName, 0);
            // Must match the name used by getBackupAppType, or this call would look for a
            // different file than the one reported as backed up.
            dstName = dstPath + label.replace(File.separatorChar, '_') + "_" + pkgInfo.versionName + ext;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        File dstFile = new File(dstName);
        if (dstFile != null && dstFile.isFile()) {
			if (dstFile.delete()) {
				bRet = true;
			}
		}
		return bRet;
    }
}
