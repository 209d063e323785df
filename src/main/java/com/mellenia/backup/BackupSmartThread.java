package com.mellenia.backup;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import com.mellenia.backup.history.BackupHistoryUtils;
import com.mellenia.backup.preference.BackupSettingConfig;
import com.mellenia.backup.provider.MySQLiteHelper;
import com.mellenia.backup.tools.CipherUtil;
import com.mellenia.backup.xmlparse.BackupXmlUtils;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class BackupSmartThread extends Thread implements BackupUtils.Defs, BackupSettingConfig.Defs, BackupXmlUtils.Defs {

    private static final String TAG = "BackupSmartThread";
    private static final boolean DBG = true;
    private static final int apiLevel = Build.VERSION.SDK_INT;
    private static final int SLEEP_TIME_8 = 8;

    private Context  mContext = null;
    private boolean  mStoped = true;

    private ContentResolver mResolver = null;
    private RandomAccessFile mInputStream = null;
    private RandomAccessFile mOutputStream = null;
    private RandomAccessFile mHistoryStream = null;

    // 读取的文件信息
    private String mReadKey = null;
    private int mReadVersion = 1;
    private int mReadTotal = 0;

    private int mBackupCurrent = 0;
    private int mBackupTotal = 0;

    private int mWriteTotal = 0;
    private long mWriteTotalPos = -1;
    private long mWriteDate = System.currentTimeMillis();

    private boolean mbFirstBackup = false;
    private long[] mHistoryPos = new long[17];

    public BackupSmartThread(Context context) {
        mContext = context;
        mResolver = mContext.getContentResolver();
    }

    private void sendBroadcast(String backup_name, float progress) {
        Intent intent = new Intent("com.mellenia.android.Backup.action");
        intent.putExtra("Command", "refreshui");
        intent.putExtra("backup_name", backup_name);
        intent.putExtra("progress", (int)progress);
        intent.putExtra("current_progress", mBackupCurrent);
        intent.putExtra("total_progress", mBackupTotal);
        mContext.sendBroadcast(intent);
    }

    private void sendBroadcast(String command) {
        Intent intent = new Intent("com.mellenia.android.Backup.action");
        intent.putExtra("Command", command);
        mContext.sendBroadcast(intent);
    }

    public void sendSmartBroadcast(String backup_name) {
        Intent intent = new Intent("com.mellenia.android.backup.smart.action");
        intent.putExtra("Command", "refreshui");
        intent.putExtra("backup_name", backup_name);
        intent.putExtra("current_progress", mBackupCurrent);
        intent.putExtra("total_progress", mBackupTotal);
        mContext.sendBroadcast(intent);
    }

    public void startWorker() {
        if (DBG) Log.v(TAG, "startWorker() client...");
        MySQLiteHelper.init(mContext);

        int history_index = 0;
        for (history_index = 0; history_index < 17; history_index++) {
            mHistoryPos[history_index] = -1;
        }

        mBackupCurrent = 0;
        mBackupTotal = 0;
        mWriteDate = System.currentTimeMillis();

        if (BackupSettingConfig.getContacts()) {
            mBackupTotal++;
        }
        if (BackupSettingConfig.getCallLog()) {
            mBackupTotal++;
        }
        if (BackupSettingConfig.getSms()) {
            mBackupTotal++;
        }
        if (BackupSettingConfig.getCalendar()) {
            mBackupTotal++;
        }
        if (BackupSettingConfig.getBrowser()) {
            mBackupTotal++;
        }
        if (BackupSettingConfig.getAlarm()) {
            mBackupTotal++;
        }
        if (BackupSettingConfig.getSetting()) {
            mBackupTotal++;
        }
        if (mBackupTotal == 0) {
            return;
        }
        mWriteTotal = mBackupTotal;

        mbSms = false;
        mbCalendar = false;
        mbBrowser = false;

        try {
            String copyToPath = BackupSettingConfig.getFilePath();
            if (copyToPath == null) {
                copyToPath = "/" + BackupSettingConfig.Defs.sdcard
                        + BackupSettingConfig.Defs.BACKUP_PATH;
                BackupSettingConfig.setFilePath(copyToPath);
            }
            String copyToFileName = copyToPath + "/"
                    + BackupSettingConfig.getFilePrefix() + ".hcr";
            String copyToFileTmpName = copyToPath + "/" + ".backup.tmp";
            String copyToXmlFileTmpName = copyToPath + "/" + ".backup.xml.tmp";

            File file = new File(copyToPath);
            if (file == null || !file.exists() || !file.isDirectory()) {
                file.mkdirs();
            }
            deleteTempBackupFile();

            int version = BackupHistoryUtils.getHistoryVersion();
            if (version < 4) {
                BackupHistoryUtils.clearHistoryFile();
            }
            mbFirstBackup = true;
            File ifile = new File(copyToFileName);
            if (ifile != null && ifile.isFile()) {
                mbFirstBackup = false;

                try {
                    mInputStream = new RandomAccessFile(copyToFileName, "rw");
                    String readString = mInputStream.readUTF();
                    if ("hchinabackup".equals(readString)) {
                        mReadVersion = mInputStream.readInt();
                        mReadTotal = mInputStream.readInt();
                        if (mReadVersion >= 3) {
                            String userName = mInputStream.readUTF();
                            String userPass = mInputStream.readUTF();
                            String deviceId = mInputStream.readUTF();
                            String phoneNumber = mInputStream.readUTF();
                            int androidLevel = mInputStream.readInt();
                            double latitude = mInputStream.readDouble();
                            double longitude = mInputStream.readDouble();
                        }
                    }
                }
                catch (IOException e) {
                    try {
                        if (mInputStream != null) {
                            mInputStream.close();
                        }
                    } catch (IOException ex) {
                    }
                    mInputStream = null;
                }
            }

            File file_tmp = new File(copyToFileTmpName);
            if (file_tmp == null || !file_tmp.isFile()) {
                file_tmp.createNewFile();
            }
            mOutputStream = new RandomAccessFile(copyToFileTmpName, "rw");
            BackupDataStream.writeString(mOutputStream, "hchinabackup");
            BackupDataStream.writeInt(mOutputStream, 4);
            mWriteTotalPos = BackupDataStream.getCurrentPosition(mOutputStream);
            BackupDataStream.writeInt(mOutputStream, mBackupTotal);

            // the user information
            String username = BackupSettingConfig.getUserName();
            BackupDataStream.writeString(mOutputStream, username);
            String userpass = BackupSettingConfig.getPassword();
            if (!TextUtils.isEmpty(userpass)) {
                userpass = CipherUtil.encodeByMD5(userpass);
            } else {
                userpass = "";
            }
            BackupDataStream.writeString(mOutputStream, userpass);
            String deviceid = BackupUtils.getDeviceId(mContext);
            String phoneNumber = BackupUtils.getPhoneNumber(mContext);
            BackupDataStream.writeString(mOutputStream, deviceid);
            BackupDataStream.writeString(mOutputStream, phoneNumber);
            BackupDataStream.writeInt(mOutputStream, apiLevel);
            BackupDataStream.writeDouble(mOutputStream, 0f);
            BackupDataStream.writeDouble(mOutputStream, 0f);

            if (!mbFirstBackup) {
                mHistoryStream = BackupHistoryUtils.getHistoryFile();
            }

            mStoped = false;
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
            stopWorker();
        } catch (IOException e) {
            e.printStackTrace();
            stopWorker();
        }
    }

    public void stopWorker() {
        if (DBG) Log.v(TAG, "stopWorker() client...");
        mStoped = true;
        if (mInputStream != null) {
            try {
                mInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (mOutputStream != null) {
            try {
                mOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (mHistoryStream != null) {
            try {
                mHistoryStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        mInputStream = null;
        mOutputStream = null;
        mHistoryStream = null;

        deleteTempBackupFile();
    }

    public static void deleteTempBackupFile() {
        if (DBG) Log.v(TAG, "deleteTempBackupFile()...");
        String copyToFileTmpName = BackupSettingConfig.getFilePath() + "/" + ".backup.tmp";
        String copyToXmlFileTmpName = BackupSettingConfig.getFilePath() + "/" + ".backup.xml.tmp";
        String copyToSQLFileName = BackupSettingConfig.getFilePath() + "/" + BackupSettingConfig.getFilePrefix() + ".db";
        String copyToIndexFileTmpName = BackupSettingConfig.getFilePath() + "/" + BackupSettingConfig.getFilePrefix() + ".idx";
        String copyToUpdateFileTmpName = BackupSettingConfig.getFilePath() + "/" + BackupSettingConfig.getFilePrefix() + ".upt";
        String copyToSQLTmpFileShm = BackupSettingConfig.getFilePath() + "/" + BackupSettingConfig.getFilePrefix() + ".db-shm";
        String copyToSQLTmpFileWal = BackupSettingConfig.getFilePath() + "/" + BackupSettingConfig.getFilePrefix() + ".db-wal";
        File file = new File(copyToFileTmpName);
        if (file != null && file.isFile()) {
            file.delete();
        }
        File xml_file = new File(copyToXmlFileTmpName);
        if (xml_file != null && xml_file.isFile()) {
            xml_file.delete();
        }
    }

    // cover new backup file to the old backup file.
    public static void changeTempFileToBackupFile() {
        if (DBG) Log.v(TAG, "changeTempFileToBackupFile()...");
        String copyToFileName = BackupSettingConfig.getFilePath() + "/" + BackupSettingConfig.getFilePrefix() + ".hcr";
        String copyToXmlFileName = BackupSettingConfig.getFilePath() + "/" + BackupSettingConfig.getFilePrefix() + ".xml";
        String copyToFileTmpName = BackupSettingConfig.getFilePath() + "/" + ".backup.tmp";
        String copyToXmlFileTmpName = BackupSettingConfig.getFilePath() + "/" + ".backup.xml.tmp";

        File file = new File(copyToFileName);
        File fileTmp = new File(copyToFileTmpName);
        if (file != null && file.isFile()) {
            file.delete();
        }
        if (fileTmp != null && fileTmp.isFile()) {
            fileTmp.renameTo(new File(copyToFileName));
        }

        File xml_file = new File(copyToXmlFileName);
        File xml_file_tmp = new File(copyToXmlFileTmpName);
        if (xml_file != null && xml_file.isFile()) {
            xml_file.delete();
        }
        if (xml_file_tmp != null && xml_file_tmp.isFile()) {
            xml_file_tmp.renameTo(new File(copyToXmlFileName));
        }
    }

    private boolean mbSms = false;
    private boolean mbCalendar = false;
    private boolean mbBrowser = false;

    private void SleepTime(int time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
        }
    }

    private String getReadKey() {
        if (mInputStream == null) {
            return null;
        }
        String key = null;
        if (DBG) Log.v(TAG, "getReadKey(), position: " + BackupDataStream.getCurrentPosition(mInputStream));
        try {
            key = mInputStream.readUTF();
        } catch (EOFException e) {
            if (DBG) e.printStackTrace();
        } catch (IOException e) {
            if (DBG) e.printStackTrace();
        }
        if (DBG) Log.v(TAG, "getReadKey(), key: " + key + ", position: " + BackupDataStream.getCurrentPosition(mInputStream));
        return key;
    }

    public void run() {
        if (mContext == null || mStoped || mOutputStream == null) {
            return;
        }
        if (DBG) Log.v(TAG, "run()");
        mReadKey = getReadKey();
        if (DBG) Log.v(TAG, "run() mReadKey: " + mReadKey);

        while (true) {
            if (mStoped) {
                stopWorker();
                return;
            }
            if (BackupSettingConfig.getContacts()) {
                mBackupCurrent++;
                backup(0);
            } else {
                backupSmartContact("contacts", null);
            }
            if (mStoped) {
                stopWorker();
                return;
            }
            if (BackupSettingConfig.getCallLog()) {
                mBackupCurrent++;
                backup(2);
            } else {
                backupSmartCallLog(".calllogcalls", null);
            }
            if (mStoped) {
                stopWorker();
                return;
            }
            if (BackupSettingConfig.getSms()) {
                mBackupCurrent++;
                backup(3);
            } else {
                backupSmartSmsInbox(".smsinbox", null);
                backupSmartSmsFailed(".smsfailed", null);
                backupSmartSmsSent(".smssend", null);
                backupSmartSmsOutbox(".smsoutbox", null);
            }
            if (mStoped) {
                stopWorker();
                return;
            }
            if (BackupSettingConfig.getCalendar()) {
                mBackupCurrent++;
                backup(4);
            } else {
                backupCalendarSmartCalendar(".cal_calendars", null);
                backupCalendarSmartAttendees(".cal_attendees", null);
                backupCalendarSmartEvent(".cal_event", null);
                backupCalendarSmartReminder(".cal_remindars", null);
                backupCalendarSmartAlerts(".cal_alerts", null);
                backupCalendarSmartExtends(".cal_extendedproperties", null);
            }
            if (mStoped) {
                stopWorker();
                return;
            }
            if (BackupSettingConfig.getBrowser()) {
                mBackupCurrent++;
                backup(5);
            } else {
                backupSmartBrowserBookmark(".browser_bookmark", null);
                backupSmartBrowserSearch(".browser_search", null);
            }
            if (mStoped) {
                stopWorker();
                return;
            }
            if (BackupSettingConfig.getAlarm()) {
                mBackupCurrent++;
                backup(6);
            } else {
                backupSmartAlarm(".alarm", null);
            }
            if (mStoped) {
                stopWorker();
                return;
            }
            if (BackupSettingConfig.getSetting()) {
                mBackupCurrent++;
                backup(7);
            } else {
                backupSmartSetting(".setting", false);
            }

            if (mWriteTotalPos != -1) {
                try {
                    mOutputStream.seek(mWriteTotalPos);
                    mOutputStream.writeInt(mWriteTotal);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (DBG) Log.v(TAG, "run(), mbFirstBackup: " + mbFirstBackup);
            if (!mbFirstBackup) {
                RandomAccessFile inputStream = BackupHistoryUtils.getHistoryIdxFile();
                if (inputStream != null) {
                    BackupHistoryUtils.writeHistoryIdxData(inputStream, "", mWriteDate, mHistoryPos);
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            sendBroadcast("finish");
            return;
        }
    }
}
