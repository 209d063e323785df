/*
 * Builds a new backup file by merging the previous backup file with current device data, section
 * by section, and reports progress through broadcasts. startWorker must run before start(): it
 * opens the previous file for forward reading and writes the new header into a temp file. run()
 * then walks a fixed key order: contacts, call log, four SMS boxes, six calendar tables,
 * bookmarks, searches, alarms, settings. For each key it merges old records with a provider
 * cursor, copies old records when there is no cursor data, or writes the cursor alone when the
 * previous file's next key (mReadKey) differs. In merges, records found only in the old file are
 * written with backupType 2, and a history stream gets matching entries whose key offsets
 * mHistoryPos collects for the index written at the end. stopWorker sets a volatile flag that
 * every loop polls, and changeTempFileToBackupFile moves the finished temp file over the real one.
 */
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
import android.database.Cursor;
import android.net.Uri;
import android.provider.Browser;
import android.provider.CallLog;
import android.provider.ContactsContract;
import com.mellenia.backup.alarm.BackupAlarm;
import com.mellenia.backup.browser.BackupBrowser;
import com.mellenia.backup.calendar.BackupCalendarAlerts;
import com.mellenia.backup.calendar.BackupCalendarAttendees;
import com.mellenia.backup.calendar.BackupCalendarEvents;
import com.mellenia.backup.calendar.BackupCalendarEvents14;
import com.mellenia.backup.calendar.BackupCalendarExtendedProperties;
import com.mellenia.backup.calendar.BackupCalendarReminders;
import com.mellenia.backup.calllog.BackupCallLog;
import com.mellenia.backup.contact.BackupContact;
import com.mellenia.backup.history.BackupHistoryData;
import com.mellenia.backup.parse.StructBase;
import com.mellenia.backup.parse.StructContact;
import com.mellenia.backup.sms.BackupSmsFailed;
import com.mellenia.backup.sms.BackupSmsInbox;
import com.mellenia.backup.sms.BackupSmsOutbox;
import com.mellenia.backup.sms.BackupSmsSent;
import java.util.List;
import com.mellenia.backup.contact.BackupContactGroup;
import com.mellenia.backup.contact.BackupSmartContact;
import com.mellenia.backup.parse.StructCallLog;
import com.mellenia.backup.parse.StructContactGroup;
import java.util.ArrayList;
import com.mellenia.backup.parse.StructSmsFailed;
import com.mellenia.backup.parse.StructSmsInbox;
import com.mellenia.backup.parse.StructSmsSent;
import com.mellenia.backup.sms.BackupSms;
import com.mellenia.backup.sms.BackupSmsConversations;
import com.mellenia.backup.sms.BackupSmsDraft;
import com.mellenia.backup.sms.BackupSmsQueued;
import com.mellenia.backup.sms.BackupSmsUndelivered;
import com.mellenia.backup.calendar.BackupCalendar;
import com.mellenia.backup.calendar.BackupCalendar11;
import com.mellenia.backup.calendar.BackupCalendar14;
import com.mellenia.backup.calendar.BackupCalendarByInstances;
import com.mellenia.backup.calendar.BackupCalendarEventEntities;
import com.mellenia.backup.parse.StructCalendarCalendars;
import com.mellenia.backup.parse.StructSmsOutbox;
import com.mellenia.backup.parse.StructCalendarAttendees;
import com.mellenia.backup.parse.StructCalendarEvent;
import com.mellenia.backup.parse.StructCalendarRemindars;
import com.mellenia.backup.browser.BackupBrowser14;
import com.mellenia.backup.parse.StructAlarm;
import com.mellenia.backup.parse.StructCalendarAlerts;
import com.mellenia.backup.parse.StructCalendarExtendedProperties;
import com.mellenia.backup.parse.StructBaseTime;
import com.mellenia.backup.parse.StructBrowserBookmark;
import com.mellenia.backup.parse.StructBrowserSearch;
import com.mellenia.backup.setting.BackupSettings;
import java.util.Collections;
import java.util.Comparator;

/**
 * The implemented Defs interfaces supply the constants used here without qualification, such as
 * the ID_, IDX_, URI_, VERSION_ and CLOCK_TYPE_ names and MAX_BACKUP_COUNT.
 */
public class BackupSmartThread extends Thread implements BackupUtils.Defs, BackupSettingConfig.Defs, BackupXmlUtils.Defs {

    private static final String TAG = "BackupSmartThread";
    /**
     * Debug switch: when true, getReadKey logs each key with the input offset and prints the stack
     * traces of the read exceptions it swallows; many other Log.v calls below log whatever its
     * value.
     */
    private static final boolean DBG = true;
    /**
     * Platform API level, read once. It picks the older calendar URIs (level 7 and below) and the
     * calendar, event and browser column sets and writers (below 11, 11 to 13, 14 and up) used
     * throughout.
     */
    private static final int apiLevel = Build.VERSION.SDK_INT;
    /**
     * Pause in milliseconds after each record or settings group, which throttles every copy and
     * merge loop; 1000 records add at least 8 seconds.
     */
    private static final int SLEEP_TIME_8 = 8;

    private Context  mContext = null;
    /**
     * Starts true so run() exits at once unless startWorker completed. It is volatile because
     * stopWorker sets it from another thread while every record loop on the worker thread polls
     * it.
     */
    private volatile boolean  mStoped = true;
    // True while run() may still write to the streams.
    private volatile boolean  mWorking = false;

    private ContentResolver mResolver = null;
    /**
     * Previous backup file, opened in startWorker and read forward section by section, except that
     * the contact merge seeks back inside its own section. It is null on a first backup and after
     * a failed header read.
     */
    private RandomAccessFile mInputStream = null;
    /**
     * Temp file the new backup is written to; every backup method returns at once while it is
     * null.
     */
    private RandomAccessFile mOutputStream = null;
    /**
     * History file stream, opened only when a previous backup exists; it is passed, possibly null,
     * to every BackupHistoryData call together with mbFirstBackup.
     */
    private RandomAccessFile mHistoryStream = null;

    // 读取的文件信息
    private String mReadKey = null;
    /**
     * Version from the previous file's header, 1 if none was read. Above 1, every stored record
     * has an int backupType right after its id. From VERSION_3 on, the header carries user fields
     * and the contact group part is merged instead of rewritten.
     */
    private int mReadVersion = 1;
    private int mReadTotal = 0;

    /**
     * One-based index of the enabled category in progress, incremented in run() just before
     * backup(). With mBackupTotal it fixes the progress slice: category 2 of 4 covers 250 to 500
     * on the 0-1000 scale.
     */
    private int mBackupCurrent = 0;
    /**
     * Number of categories enabled in settings, counted in startWorker. It divides the 0-1000
     * progress scale, and a value of 1 switches every progress formula to its whole-scale variant.
     */
    private int mBackupTotal = 0;

    /**
     * Section count finally stored in the new header. It starts at mBackupTotal and grows when an
     * old section of a disabled category is copied; run() writes it at mWriteTotalPos.
     */
    private int mWriteTotal = 0;
    /**
     * Offset of the header's section count in the temp file; it stays -1 until the header is
     * written, so run() patches it only when startWorker got that far.
     */
    private long mWriteTotalPos = -1;
    /**
     * Timestamp of this run, reset in startWorker and passed with every history entry and to the
     * history index.
     */
    private long mWriteDate = System.currentTimeMillis();

    /**
     * True when no previous .hcr file exists; then no history file is opened and run() writes no
     * history index.
     */
    private boolean mbFirstBackup = false;
    /**
     * History-file offsets of each section key, one slot per IDX_ constant, reset to -1 in
     * startWorker so sections not written this run stay -1 in the index.
     */
    private long[] mHistoryPos = new long[MAX_BACKUP_COUNT];

    /**
     * Only caches the context and its ContentResolver; no file is opened until startWorker.
     */
    public BackupSmartThread(Context context) {
        mContext = context;
        mResolver = mContext.getContentResolver();
    }

    /**
     * Sends per-record progress to this app's own package. The progress is on a 0-1000 scale and
     * truncated to int, so 666.67 arrives as 666; the category counters travel with it.
     */
    private void sendBroadcast(String backup_name, float progress) {
        Intent intent = new Intent("com.mellenia.android.Backup.action");
        intent.putExtra("Command", "refreshui");
        intent.putExtra("backup_name", backup_name);
        intent.putExtra("progress", (int)progress);
        intent.putExtra("current_progress", mBackupCurrent);
        intent.putExtra("total_progress", mBackupTotal);
        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);
    }

    /**
     * Sends a bare command, such as finish, on the same action, with no name, progress or
     * counters.
     */
    private void sendBroadcast(String command) {
        Intent intent = new Intent("com.mellenia.android.Backup.action");
        intent.putExtra("Command", command);
        mContext.sendBroadcast(intent);
    }

    /**
     * Progress message for phases that copy old records without a device cursor. It uses a
     * different action and carries only a label and the category counters, because those loops
     * compute no per-record fraction.
     */
    public void sendSmartBroadcast(String backup_name) {
        Intent intent = new Intent("com.mellenia.android.backup.smart.action");
        intent.putExtra("Command", "refreshui");
        intent.putExtra("backup_name", backup_name);
        intent.putExtra("current_progress", mBackupCurrent);
        intent.putExtra("total_progress", mBackupTotal);
        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);
    }

    /**
     * Must run before start(). It prepares the files and header and clears mStoped only when every
     * step succeeded. On an early return mStoped stays true, and on an I/O failure stopWorker sets
     * it, so run() then does nothing.
     */
    public void startWorker() {
        if (DBG) Log.v(TAG, "startWorker() client...");
        // Initialises the app's database helper with this context before any backup work.
        MySQLiteHelper.init(mContext);

        int history_index = 0;
        for (history_index = 0; history_index < MAX_BACKUP_COUNT; history_index++) {
            mHistoryPos[history_index] = -1;
        }

        mBackupCurrent = 0;
        mBackupTotal = 0;
        mWriteDate = System.currentTimeMillis();

        // Each enabled category counts once, so contacts, SMS and calendar give mBackupTotal 3,
        // even though SMS and calendar each write several keyed sections.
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
        // With nothing enabled no file is touched and mStoped stays true, so a later run() returns
        // at once.
        if (mBackupTotal == 0) {
            return;
        }
        // The header total starts equal to the enabled count; copy-only sections of disabled
        // categories raise it during run().
        mWriteTotal = mBackupTotal;

        // These flags make the copy-only SMS, calendar and browser sections raise mWriteTotal at
        // most once per category per run.
        mbSms = false;
        mbCalendar = false;
        mbBrowser = false;

        try {
            // Falls back to the default folder built from the settings constants and stores it, so
            // the static helpers below build the same paths.
            String copyToPath = BackupSettingConfig.getFilePath();
            if (copyToPath == null) {
                copyToPath = "/" + BackupSettingConfig.Defs.sdcard
                        + BackupSettingConfig.Defs.BACKUP_PATH;
                BackupSettingConfig.setFilePath(copyToPath);
            }
            // The finished backup is prefix.hcr. New data goes to the hidden .backup.tmp first and
            // replaces the old file only through changeTempFileToBackupFile.
            String copyToFileName = copyToPath + "/"
                    + BackupSettingConfig.getFilePrefix() + ".hcr";
            String copyToFileTmpName = copyToPath + "/" + ".backup.tmp";
            String copyToXmlFileTmpName = copyToPath + "/" + ".backup.xml.tmp";

            // Creates the backup folder when it is missing.
            File file = new File(copyToPath);
            if (file == null || !file.exists() || !file.isDirectory()) {
                file.mkdirs();
            }
            // Removes temp files left by an interrupted run, so the new temp file starts empty.
            deleteTempBackupFile();

            // History written by a history version below 4 is cleared before this run appends to
            // it.
            int version = BackupHistoryUtils.getHistoryVersion();
            if (version < 4) {
                BackupHistoryUtils.clearHistoryFile();
            }
            // Assumed to be a first backup until an existing .hcr file shows otherwise.
            mbFirstBackup = true;
            File ifile = new File(copyToFileName);
            if (ifile != null && ifile.isFile()) {
                mbFirstBackup = false;

                try {
                    // Opens the previous backup and reads its header. If the leading string is not
                    // the expected marker, the rest of the header is not read and mReadVersion
                    // stays 1.
                    mInputStream = new RandomAccessFile(copyToFileName, "rw");
                    String readString = mInputStream.readUTF();
                    if ("hchinabackup".equals(readString)) {
                        mReadVersion = mInputStream.readInt();
                        mReadTotal = mInputStream.readInt();
                        // Version 3 and later headers carry user fields and a location. They are
                        // read only to move past them, which leaves the stream at the first
                        // section key that run() reads through getReadKey.
                        if (mReadVersion >= VERSION_3) {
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
                    // A failed header read is treated as having no previous data: the stream is
                    // closed and nulled, so getReadKey returns null and every section is written
                    // from the device alone; mbFirstBackup still stays false.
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
            // Writes the new header in the same order startWorker reads one: marker, VERSION_FILE,
            // section count, user name, encoded password, device id, phone number, API level and
            // two doubles.
            mOutputStream = new RandomAccessFile(copyToFileTmpName, "rw");
            BackupDataStream.writeString(mOutputStream, "hchinabackup");
            BackupDataStream.writeInt(mOutputStream, VERSION_FILE);
            // Remembers where the count sits, because the final count, mWriteTotal, is known only
            // after run() has copied sections of disabled categories.
            mWriteTotalPos = BackupDataStream.getCurrentPosition(mOutputStream);
            BackupDataStream.writeInt(mOutputStream, mBackupTotal);

            // the user information
            String username = BackupSettingConfig.getUserName();
            BackupDataStream.writeString(mOutputStream, username);
            String userpass = BackupSettingConfig.getPassword();
            // A non-empty password is stored through CipherUtil.encodeByMD5; an empty or null one
            // is stored as an empty string.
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
            // Zeros fill the latitude and longitude slots that the header reader reads as doubles.
            BackupDataStream.writeDouble(mOutputStream, 0f);
            BackupDataStream.writeDouble(mOutputStream, 0f);

            // History is appended to only when a previous backup exists.
            if (!mbFirstBackup) {
                mHistoryStream = BackupHistoryUtils.getHistoryFile();
            }

            // Reached only after the whole header was written; this arms run().
            mStoped = false;
        }
        catch (FileNotFoundException e) {
            // stopWorker closes whatever was opened and deletes the temp files; mStoped is true
            // afterwards, so run() does nothing.
            e.printStackTrace();
            stopWorker();
        } catch (IOException e) {
            e.printStackTrace();
            stopWorker();
        }
    }

    /**
     * Requests a stop and, when it can, releases the files. It may be called from any thread, and
     * also from the worker thread through run() and finishWorking.
     */
    public void stopWorker() {
        if (DBG) Log.v(TAG, "stopWorker() client...");
        // Set first so every record loop ends at its next poll.
        mStoped = true;
        // While run() is still writing, it closes the streams itself once it sees the flag.
        if (mWorking && Thread.currentThread() != this) {
            return;
        }
        // Cleared so that any later call, from any thread, closes the streams immediately.
        mWorking = false;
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

        // Nulling the fields makes later stopWorker calls skip the closes and makes getReadKey
        // return null.
        mInputStream = null;
        mOutputStream = null;
        mHistoryStream = null;

        // This also deletes .backup.tmp, so a finished backup has to be moved into place with
        // changeTempFileToBackupFile before stopWorker runs, or it is lost.
        deleteTempBackupFile();
    }

    /**
     * Static, so callers can clear temp files without a thread instance. Paths come from the
     * current settings, and only .backup.tmp and .backup.xml.tmp are deleted, each only when it is
     * a regular file.
     */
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
        // Replaces the previous backup with the finished temp file: the existing prefix.hcr is
        // deleted first, then .backup.tmp is renamed to that name. The .xml pair is handled the
        // same way.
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

    /**
     * Once-per-run markers for the multi-key categories. The first copy-only SMS, calendar or
     * browser section sets its flag, so four SMS keys, six calendar keys or two browser keys add
     * at most one each to mWriteTotal.
     */
    private boolean mbSms = false;
    private boolean mbCalendar = false;
    private boolean mbBrowser = false;

    /**
     * Pauses the worker between records. An interrupt only cuts the pause short and is swallowed,
     * so stopping relies on mStoped, not on interruption.
     */
    private void SleepTime(int time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Reads the next section key from the previous file. It returns null when there is no input
     * stream or when the read fails at end of file or otherwise. Because no key equals null, every
     * later section is then written from device data alone.
     */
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

    /**
     * Ends a run. mWorking is cleared before mStoped is read, while stopWorker sets mStoped before
     * reading mWorking; with both fields volatile, at least one of the two calls sees the other's
     * write and closes the streams.
     */
    private void finishWorking() {
        mWorking = false;
        if (mStoped) {
            stopWorker();
        }
    }

    /**
     * Requires a successful startWorker. Each category in turn is either backed up from the device
     * through backup() or, when disabled, given a null cursor. The null cursor still copies a
     * matching old section, which keeps the old file's read position in step with mReadKey.
     */
    public void run() {
        // Marked before the checks, so a concurrent stopWorker leaves closing the streams to this
        // thread.
        mWorking = true;
        if (mContext == null || mStoped || mOutputStream == null) {
            finishWorking();
            return;
        }
        if (DBG) Log.v(TAG, "run()");
        // The input stands just after the old header, so this is the first old section key, or
        // null on a first backup.
        mReadKey = getReadKey();
        if (DBG) Log.v(TAG, "run() mReadKey: " + mReadKey);

        // The loop body runs exactly once; every path through it ends in return.
        while (true) {
            if (mStoped) {
                stopWorker();
                return;
            }
            // An enabled category advances mBackupCurrent before backup() uses it for progress; a
            // disabled one does not, yet its old section is still carried over by the null-cursor
            // call.
            if (BackupSettingConfig.getContacts()) {
                mBackupCurrent++;
                backup(ID_CONTACT);
            } else {
                // The contact key is "contacts" with no leading dot, unlike every other section
                // key.
                backupSmartContact("contacts", null);
            }
            if (mStoped) {
                stopWorker();
                return;
            }
            if (BackupSettingConfig.getCallLog()) {
                mBackupCurrent++;
                backup(ID_CALLLOG);
            } else {
                // Disabled call log: an old .calllogcalls section is copied if it is the next old
                // key; otherwise nothing is written, because the cursor is null.
                backupSmartCallLog(".calllogcalls", null);
            }
            if (mStoped) {
                stopWorker();
                return;
            }
            if (BackupSettingConfig.getSms()) {
                mBackupCurrent++;
                backup(ID_SMS);
            } else {
                // The four SMS keys follow the order used in backup(ID_SMS). Each call only
                // matches the key currently read, so the order has to match the order in which the
                // sections were stored.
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
                backup(ID_CALENDAR);
            } else {
                // The six calendar keys, in the order backup(ID_CALENDAR) also uses.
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
                backup(ID_BROWSER);
            } else {
                // Bookmarks come before searches, as in backup(ID_BROWSER).
                backupSmartBrowserBookmark(".browser_bookmark", null);
                backupSmartBrowserSearch(".browser_search", null);
            }
            if (mStoped) {
                stopWorker();
                return;
            }
            if (BackupSettingConfig.getAlarm()) {
                mBackupCurrent++;
                backup(ID_ALARM);
            } else {
                // Disabled alarms: only an old .alarm section, if next, is carried over.
                backupSmartAlarm(".alarm", null);
            }
            if (mStoped) {
                stopWorker();
                return;
            }
            if (BackupSettingConfig.getSetting()) {
                mBackupCurrent++;
                backup(ID_SETTING);
            } else {
                // With bOption false, the settings code copies an old .setting section instead of
                // reading the device.
                backupSmartSetting(".setting", false);
            }

            // Patches the header count with the final mWriteTotal: 2 enabled categories plus an
            // old call log section copied for a disabled category gives 3. The file pointer is
            // left at the count, since run() writes nothing after it.
            if (mWriteTotalPos != -1) {
                try {
                    mOutputStream.seek(mWriteTotalPos);
                    mOutputStream.writeInt(mWriteTotal);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (DBG) Log.v(TAG, "run(), mbFirstBackup: " + mbFirstBackup);
            // Only a backup that had a predecessor records a history index, built from mWriteDate
            // and the section offsets in mHistoryPos.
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

            // Tells the UI the run is complete. The streams stay open unless a stop was requested,
            // in which case finishWorking closes them.
            sendBroadcast("finish");
            finishWorking();
            return;
        }
    }

	/**
	 * Backs up one enabled category. It sends a start broadcast at the beginning of the category's
	 * progress slice, queries the provider, runs the smart method for each key, and sends a finish
	 * broadcast at the slice end. With mBackupTotal 4 and mBackupCurrent 3, the start is 500 and
	 * the finish 750.
	 */
	private void backup(int index) {
		
		String promptMessage = "";
		
		Cursor cursor = null;

		switch (index) {
			case ID_CONTACT:
				promptMessage = mContext.getString(R.string.backup_start) + mContext.getString(R.string.backup_contacts);
				sendBroadcast(promptMessage, (mBackupCurrent-1)*1000.0f/mBackupTotal);
				// Contacts are queried without a sort order; the merge in backupSmartContact walks
				// this cursor alongside the id-sorted list from the old file. The cursor is closed
				// by the check at the end of this method.
				cursor = mResolver.query(
						ContactsContract.Contacts.CONTENT_URI, 
						BackupContact.mContactCols, null, null, null);
				backupSmartContact("contacts", cursor);
				promptMessage = mContext.getString(R.string.backup_finish) + mContext.getString(R.string.backup_contacts);
				sendBroadcast(promptMessage, mBackupCurrent*1000.0f/mBackupTotal);
				break;
			case ID_CALLLOG:
				promptMessage = mContext.getString(R.string.backup_start) + mContext.getString(R.string.backup_calllog);
				sendBroadcast(promptMessage, (mBackupCurrent-1)*1000.0f/mBackupTotal);
				// An IllegalArgumentException from the query or the merge skips the rest of the
				// call log, but the finish broadcast is still sent.
				try {
					// Ascending date order matters because backupSmartCallLog pairs old and
					// current calls by date.
					String order = "date ASC";
					cursor = mResolver.query(CallLog.Calls.CONTENT_URI, BackupCallLog.mCallCols, null, null, order);
					backupSmartCallLog(".calllogcalls", cursor);
					if (cursor != null) {
						cursor.close();
						cursor = null;
					}
				} catch (IllegalArgumentException e) {
				}
				promptMessage = mContext.getString(R.string.backup_finish) + mContext.getString(R.string.backup_calllog);
				sendBroadcast(promptMessage, mBackupCurrent*1000.0f/mBackupTotal);
				break;
			case ID_SMS:
				{
					// All four SMS boxes report the same start progress; the per-record broadcasts
					// inside the merges split the slice into quarters.
					promptMessage = mContext.getString(R.string.backup_start) + mContext.getString(R.string.backup_smart_sms_inbox);
					sendBroadcast(promptMessage, (mBackupCurrent-1)*1000.0f/mBackupTotal);
					String order = "date ASC";
					// Each box is sorted by date because the SMS merges compare dates.
					cursor = mResolver.query(URI_SMSINBOX, BackupSmsInbox.mSmsCols, null, null, order);
					backupSmartSmsInbox(".smsinbox", cursor);
					if (cursor != null) {
						cursor.close();
					}
					
					promptMessage = mContext.getString(R.string.backup_start) + mContext.getString(R.string.backup_smart_sms_failed);
					sendBroadcast(promptMessage, (mBackupCurrent-1)*1000.0f/mBackupTotal);
					
					order = "date ASC";
					cursor = mResolver.query(URI_SMSFAILED, BackupSmsFailed.mSmsCols, null, null, order);
					backupSmartSmsFailed(".smsfailed", cursor);
					if (cursor != null) {
						cursor.close();
					}
					
					promptMessage = mContext.getString(R.string.backup_start) + mContext.getString(R.string.backup_smart_sms_sent);
					sendBroadcast(promptMessage, (mBackupCurrent-1)*1000.0f/mBackupTotal);
					
					order = "date ASC";
					cursor = mResolver.query(URI_SMSSENT, BackupSmsSent.mSmsCols, null, null, order);
					backupSmartSmsSent(".smssend", cursor);
					if (cursor != null) {
						cursor.close();
					}
					
					promptMessage = mContext.getString(R.string.backup_start) + mContext.getString(R.string.backup_smart_sms_outbox);
					sendBroadcast(promptMessage, (mBackupCurrent-1)*1000.0f/mBackupTotal);
					
					order = "date ASC";
					cursor = mResolver.query(URI_SMSOUTBOX, BackupSmsOutbox.mSmsCols, null, null, order);
					backupSmartSmsOutbox(".smsoutbox", cursor);
					if (cursor != null) {
						cursor.close();
						cursor = null;
					}
					
					promptMessage = mContext.getString(R.string.backup_finish) + mContext.getString(R.string.backup_sms);
					sendBroadcast(promptMessage, mBackupCurrent*1000.0f/mBackupTotal);					
				}
				break;
			case ID_CALENDAR:
				promptMessage = mContext.getString(R.string.backup_start) + mContext.getString(R.string.backup_calendar);
				sendBroadcast(promptMessage, (mBackupCurrent-1)*1000.0f/mBackupTotal);
				try {
					// Level 7 and below use the older calendar URIs. Each calendar table is
					// queried in its own try, so a failure on one table still lets the later ones
					// run.
					Uri uri = URI_CALENDARS;
					String[] columns = null;
					String[] cols = null;
					String where = null;
					String[] selectArgs = null;
					String order = null;
					if (apiLevel <= 7) {
						uri = URI_CALENDARS_07;
					}
					if (apiLevel < 11) {
						columns = cols;
					}					
					cursor = mResolver.query(uri, columns, where, selectArgs, order);
					backupCalendarSmartCalendar(".cal_calendars", cursor);
					if (cursor != null) {
						cursor.close();
						cursor = null;
					}
				} catch (IllegalArgumentException e) {
				}
				
				try {
					Uri uri = URI_CALENDAR_ATTENDEES;
					if (apiLevel <= 7) {
						uri = URI_CALENDAR_ATTENDEES_07;
					}
					String[] projection = BackupCalendarAttendees.mCalendarsCols;
					String[] selectArgs = null;
					String selection = null;
					String sortOrder = null;
					cursor = mResolver.query(uri, projection, selection, selectArgs, sortOrder);
					backupCalendarSmartAttendees(".cal_attendees", cursor);
					if (cursor != null) {
						cursor.close();
						cursor = null;
					}
				} catch (IllegalArgumentException e) {
				}
				
				try {
					// Events use the BackupCalendarEvents14 columns from level 14 on, matching the
					// writers chosen by backupCalendarSmartEvent and backupCalendarCalendars at
					// the same levels.
					Uri uri = URI_CALENDAR_EVENT;
					String[] columns = BackupCalendarEvents.mCalendarsCols;
					String[] cols = BackupCalendarEvents14.mCalendarsCols;
					String where = null;
					String[] selectArgs = null;
					String order = null;
					if (apiLevel <= 7) {
						uri = URI_CALENDAR_EVENT_07;
					}
					if (apiLevel >= 14) {
						columns = cols;
					}
					cursor = mResolver.query(uri, columns, where, selectArgs, order);
					backupCalendarSmartEvent(".cal_event", cursor);
					if (cursor != null) {
						cursor.close();
						cursor = null;
					}
				} catch (IllegalArgumentException e) {
				}
				
				try {
					Uri uri = URI_CALENDAR_REMINDARS;
					if (apiLevel <= 7) {
						uri = URI_CALENDAR_REMINDARS_07;
					}
					String[] projection = BackupCalendarReminders.mCalendarsCols;
					String selection = null;
					String[] selectArgs = null;
					String sortOrder = null;
					cursor = mResolver.query(uri, projection, selection, selectArgs, sortOrder);
					backupCalendarSmartReminder(".cal_remindars", cursor);					
					if (cursor != null) {
						cursor.close();
						cursor = null;
					}
				} catch (IllegalArgumentException e) {
				}
				
				try {
					Uri uri = URI_CALENDAR_ALERTS;
					if (apiLevel <= 7) {
						uri = URI_CALENDAR_ALERTS_07;
					}
					String[] projection = BackupCalendarAlerts.mCalendarsCols;
					String selection = null;
					String[] selectArgs = null;
					String sortOrder = null;
					cursor =  mResolver.query(uri, projection, selection, selectArgs, sortOrder);
					backupCalendarSmartAlerts(".cal_alerts", cursor);
					if (cursor != null) {
						cursor.close();
						cursor = null;
					}					
				} catch (IllegalArgumentException e) {
				}
				
				try {
					Uri uri = URI_CALENDAR_EXTENDEDPROPERTIES;
					if (apiLevel <= 7) {
						uri = URI_CALENDAR_EXTENDEDPROPERTIES_07;
					}
					String[] projection = BackupCalendarExtendedProperties.mCalendarsCols;
					String selection = null;
					String[] selectArgs = null;
					String sortOrder = null;
					cursor = mResolver.query(uri, projection, selection, selectArgs, sortOrder);
					backupCalendarSmartExtends(".cal_extendedproperties", cursor);
					if (cursor != null) {
						cursor.close();
						cursor = null;
					}
				} catch (IllegalArgumentException e) {
				}
				promptMessage = mContext.getString(R.string.backup_finish) + mContext.getString(R.string.backup_calendar);
				sendBroadcast(promptMessage, mBackupCurrent*1000.0f/mBackupTotal);
				break;
			case ID_BROWSER:
				{
					promptMessage = mContext.getString(R.string.backup_start) + mContext.getString(R.string.backup_browser);
					sendBroadcast(promptMessage, (mBackupCurrent-1)*1000.0f/mBackupTotal);					
					// From level 14 the combined browser URI is queried with all columns; below
					// it, the bookmarks URI with BackupBrowser's columns. The url order matters
					// because the bookmark merge pairs records by URL.
					Uri uri = URI_BROWSER_COMBINED14;
					String[] projection = null;
					if (apiLevel < 14) {
						uri = Browser.BOOKMARKS_URI;
						projection = BackupBrowser.mBrowserCols;					
					}
					String sortOrder = "url ASC";
					cursor = mResolver.query(uri, projection, null, null, sortOrder);
					backupSmartBrowserBookmark(".browser_bookmark", cursor);
					if (cursor != null) {
						cursor.close();
					}
					
					// Searches are queried with no projection or order; their merge pairs records
					// by id.
					cursor = mResolver.query(Browser.SEARCHES_URI, null, null, null, null);
					backupSmartBrowserSearch(".browser_search", cursor);					
					if (cursor != null) {
						cursor.close();
						cursor = null;
					}
				}
				
				promptMessage = mContext.getString(R.string.backup_finish) + mContext.getString(R.string.backup_browser);
				sendBroadcast(promptMessage, mBackupCurrent*1000.0f/mBackupTotal);
				break;
			case ID_ALARM:
				{
					promptMessage = mContext.getString(R.string.backup_start) + mContext.getString(R.string.backup_alarm);
					sendBroadcast(promptMessage, (mBackupCurrent-1)*1000.0f/mBackupTotal);					
					boolean bRet;
					// Probes alarm clock packages in a fixed order and uses the URI of the first
					// one installed: if only the Google desk clock is present, URI_ALARMGOOGLE is
					// queried.
					int nAlarmType = CLOCK_TYPE_DESK;
					// Try the known alarm clock packages in turn until one is installed
					bRet = BackupUtils.checkApkExist(mContext, "com.android.deskclock");
					if (!bRet) {
						nAlarmType = CLOCK_TYPE_ALARM;
						bRet = BackupUtils.checkApkExist(mContext, "com.android.alarmclock");
					}
					if (!bRet) {
						nAlarmType = CLOCK_TYPE_GOOGLE;
						bRet = BackupUtils.checkApkExist(mContext, "com.google.android.deskclock");
					}	
					if (!bRet) {
						nAlarmType = CLOCK_TYPE_HTC;
						bRet = BackupUtils.checkApkExist(mContext, "com.htc.android.alarmclock");
					}
					if (!bRet) {
						nAlarmType = CLOCK_TYPE_MOTO;
						bRet = BackupUtils.checkApkExist(mContext, "com.motorola.blur.alarmclock");
					}
					// With none of the packages installed, nothing is written for alarms and no
					// finish broadcast is sent.
					if (bRet) {
						if (nAlarmType == CLOCK_TYPE_DESK) {
							cursor = mResolver.query(URI_ALARMCLOCK, BackupAlarm.mAlarmCols, null, null, null);	
						} else if (nAlarmType == CLOCK_TYPE_ALARM) {
							cursor = mResolver.query(URI_ALARMCLOCK2, BackupAlarm.mAlarmCols, null, null, null);	
						} else if (nAlarmType == CLOCK_TYPE_GOOGLE){
							cursor = mResolver.query(URI_ALARMGOOGLE, BackupAlarm.mAlarmCols, null, null, null);
						} else if (nAlarmType == CLOCK_TYPE_HTC) {
							cursor = mResolver.query(URI_ALARMHTC, BackupAlarm.mAlarmCols, null, null, null);
						} else if (nAlarmType == CLOCK_TYPE_MOTO) {
							cursor = mResolver.query(URI_ALARMMOTO, BackupAlarm.mAlarmCols, null, null, null);
						}
						backupSmartAlarm(".alarm", cursor);
						
						promptMessage = mContext.getString(R.string.backup_finish) + mContext.getString(R.string.backup_alarm);
						sendBroadcast(promptMessage, mBackupCurrent*1000.0f/mBackupTotal);	
					}
				}
				break;
			case ID_SETTING:
				promptMessage = mContext.getString(R.string.backup_start) + mContext.getString(R.string.backup_setting);
				sendBroadcast(promptMessage, (mBackupCurrent-1)*1000.0f/mBackupTotal);
				// Enabled settings are rewritten from the device; the old settings section is not
				// read.
				backupSmartSetting(".setting", true);
				promptMessage = mContext.getString(R.string.backup_finish) + mContext.getString(R.string.backup_setting);
				sendBroadcast(promptMessage, mBackupCurrent*1000.0f/mBackupTotal);		
				break;
		}
		
		// Closes a cursor that a case left open, such as the contacts and alarm cursors.
		if (cursor != null) {
			cursor.close();
		}
	}
	
	/********************************************************************************
	 * 
	 * 备份数据
	 * 
	********************************************************************************/
	
	private void backupContact(String key, Cursor cursor) {
		
		// Writes the whole contact section from the device when the old file offers no contact
		// section to merge. The layout is key, contact groups, count, one record per row, then -1.
		// Nothing at all is written for a null or empty cursor.
		if (mOutputStream != null && 
			!TextUtils.isEmpty(key) && cursor != null && cursor.getCount() > 0) {
			Log.v("BackupSmartThread", "backupContact(), count() = " + cursor.getCount() + ", key: " + key + ", mReadKey: " + mReadKey + ", position: " + BackupDataStream.getCurrentPosition(mInputStream));

			// value is this category's share of the 1000-point scale, and currentpos is where the
			// share starts.
			float value = 1000.0f/mBackupTotal;
			float currentpos = (mBackupCurrent-1)*1000.0f/mBackupTotal;
			
			BackupDataStream.writeString(mOutputStream, key);
			Log.v("BackupSmartThread", "backupContact(), position: " + BackupDataStream.getCurrentPosition(mOutputStream));
			backupContactGroup();
			// Records where this key begins in the history file.
			mHistoryPos[IDX_CONTACT] = BackupHistoryData.backupKey(mbFirstBackup, mHistoryStream, key);
			
			BackupDataStream.writeLong(mOutputStream, cursor.getCount());
			cursor.moveToFirst();
			do {
				if (mStoped) {
					// On a stop the -1 terminator and the history end are still written, so the
					// section stays well formed.
					BackupDataStream.writeLong(mOutputStream, -1);
					BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
					return ;
				}
				BackupContact.backupCursor(mContext, mOutputStream, cursor);
				String display_name = cursor.getString(1);
				if (mBackupTotal == 1) {
					// With one category the fraction fills the whole scale, so row 50 of 200 shows
					// 250.
					sendBroadcast(display_name, cursor.getPosition()*1000.0f/cursor.getCount());
				} else {
					// Otherwise the fraction is scaled into the slice: with mBackupTotal 2 and
					// mBackupCurrent 2, value is 500 and currentpos 500, and row 30 of 60 gives
					// 0.5 x 500 + 500 = 750.
					int progress = (int)(((float) cursor.getPosition()/cursor.getCount())*value + currentpos);
					sendBroadcast(display_name, progress);
				}
				SleepTime(SLEEP_TIME_8);
			} while (cursor.moveToNext());
			if (!mStoped) {
				BackupDataStream.writeLong(mOutputStream, -1);
				// The normal end: terminator for the backup file and end marker for the history.
				BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
			}
		}
	}
	
	/**
	 * Decides how contacts are written. If the old file's next section is this key, its groups and
	 * records are merged with the device data, or copied when the device has none. Otherwise
	 * backupContact writes the section fresh, and writes nothing at all when the cursor is null.
	 */
	private void backupSmartContact(String key, Cursor cursor) {
		
		if (mOutputStream != null && 
			key != null && !key.equals("")) {
			Log.v("BackupSmartThread", "backupSmartContact(), key: " + key + ", mReadKey: " + mReadKey + ", position: " + BackupDataStream.getCurrentPosition(mInputStream));
			if (key.equals(mReadKey)) {		
				BackupDataStream.writeString(mOutputStream, key);
				// Old files from VERSION_3 on carry a group part that is merged. For older files,
				// the device groups are written without reading any old group data.
				if (mReadVersion >= VERSION_3) {
					backupSmartContactGroup();
				} else {
					backupContactGroup();
				}
				// Reads the old record count that follows the group part.
				long lReadCount = BackupDataStream.readLong(mInputStream);
				// Goes on when the old section has records or the cursor has rows. getCount is
				// reached only when lReadCount <= 0 and the cursor is non-null, so it is never
				// called on null.
				if ((lReadCount > 0 || cursor != null) && (lReadCount > 0 || cursor.getCount() > 0)) {
					Log.v("BackupSmartThread", "backupSmartContact(), lReadCount: " + lReadCount);
					float value = 1000.0f/mBackupTotal;
					float currentpos = (mBackupCurrent-1)*1000.0f/mBackupTotal;
					// History offset of the key, recorded only when a record section actually
					// follows.
					mHistoryPos[IDX_CONTACT] = BackupHistoryData.backupKey(mbFirstBackup, mHistoryStream, key);
					if (cursor != null && cursor.getCount() > 0) {
						int total = cursor.getCount();
						// Offset of the count written next, kept so the count can be corrected
						// once the merge knows how many records it wrote.
						long srcPos = BackupDataStream.getCurrentPosition(mOutputStream);
						BackupDataStream.writeLong(mOutputStream, total);
						// Indexes the old records by id and offset and reads the next section key,
						// leaving the input past this whole section.
						List<StructBase> mList = parseContact();
						// The merge seeks back into the old records, so the position after the
						// next key is saved here and restored afterwards for the following
						// section.
						long position = BackupDataStream.getCurrentPosition(mInputStream);
						backupSmartContact(cursor, mList, srcPos, total, value, currentpos);						
						BackupDataStream.seekPosition(mInputStream, position);
					} else {
						// No contacts on the device: copy the previously backed up contacts as they are
						BackupDataStream.writeLong(mOutputStream, lReadCount);
						// The old section is copied into the new file even when contacts are
						// disabled, so it counts toward the header total.
						if (!BackupSettingConfig.getContacts()) {
							mWriteTotal++;
						}
						String buffer = mContext.getString(R.string.backup_smart_start) + mContext.getString(R.string.backup_contacts);
						sendSmartBroadcast(buffer);
						// Copies old records one by one until parseContact returns null or a stop
						// is requested. The type int follows the id only for versions above 1 and
						// positive ids.
						while (!mStoped) {
							int backupType = -1;
							long lReadContactId = BackupDataStream.readLong(mInputStream);
							if (mReadVersion > 1 && lReadContactId > 0) {
								backupType = BackupDataStream.readInt(mInputStream);
							}
							StructContact object = BackupContact.parseContact(mReadVersion, mInputStream, lReadContactId);
							if (object == null) {
								break;
							}
							// Copied records keep the backupType read from the old file.
							object.backupType = backupType;
							BackupContact.backupStructContact(true, mOutputStream, object);
							sendSmartBroadcast(object.display_name);
							SleepTime(SLEEP_TIME_8);
						}
						BackupDataStream.writeLong(mOutputStream, -1);
						BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
						// Moves on to the next old section key before returning.
						mReadKey = getReadKey();
						return;
					}
				}
			} else {
				// No matching old section: a device-only write, which needs a non-empty cursor.
				backupContact(key, cursor);
			}
		}
	}

	/**
	 * Merges device contacts with the old ones. items holds old id and offset pairs sorted by id,
	 * and the cursor is walked alongside; each pass writes at most one record. Old-only contacts
	 * are copied with backupType 2, device-only ones are written from the cursor, and equal ids
	 * are merged. Old ids 3, 5, 8 against device ids 5, 6, 8, 9 write 3, 5, 6, 8, 9.
	 */
	private void backupSmartContact(Cursor cursor, List<StructBase> items, long srcPos, int totalSize, float Precent, float currentpos)
	{
		Log.v("BackupSmartThread", "backupSmartContact(), , position: " + BackupDataStream.getCurrentPosition(mInputStream));
		// bRead false keeps the same old item for the next pass while smaller device ids are
		// written ahead of it.
		boolean bRead = true;
		StructBase itemBase = null;
		int mTotalSize = 0;
		int mReadIndex = 0;
		int mReadSize = items.size();
		cursor.moveToFirst();
		while (!mStoped)
		{

			long contactId = -1;
			// Both sides are exhausted: updateLong receives the count written at srcPos and
			// mTotalSize, the number of passes made, and the loop ends.
			if (mReadIndex >= mReadSize && cursor.isAfterLast()) // 已经读完了
			{
				BackupDataStream.updateLong(mOutputStream, srcPos, cursor.getCount(), mTotalSize);
				break;
			}
			
			// 可以继续读文件
			if(mReadIndex >= mReadSize)
			{
				itemBase = null;
			}else if(bRead)
			{
				itemBase = items.get(mReadIndex);
			}
			
			String display_name = null;
			// Once the cursor is past its last row, contactId stays -1. Column 0 is the contact id
			// and column 1 the display name.
			if(!cursor.isAfterLast())
			{
				contactId = cursor.getLong(0);
				display_name = cursor.getString(1);
			}
			
			if(itemBase == null)
			{
				// Old list exhausted: each remaining device contact is new and goes to both the
				// backup and the history.
				BackupContact.backupCursor(mContext, mOutputStream, cursor);
				BackupHistoryData.backupContact(mContext, mbFirstBackup, mHistoryStream, cursor, mWriteDate);
				cursor.moveToNext();
				
			}else if(contactId == -1)
			{
				// Device rows exhausted: the old record at its stored offset is re-read, skipping
				// its id and, for versions above 1, its type, then copied with backupType 2. If
				// the offset is not positive or the seek fails, the record is skipped but the
				// index still advances.
				if (itemBase.position > 0
						&& BackupDataStream.seekPosition(mInputStream, itemBase.position))
				{
					// skip the stored id
					BackupDataStream.readLong(mInputStream);
					int backuptype = -1;
					if (mReadVersion > 1)
					{
						backuptype = BackupDataStream.readInt(mInputStream);
					}
					
					// Parses the body with the id taken from the index rather than re-reading it
					// from the file.
					StructContact object = BackupContact.parseContact(mReadVersion, mInputStream, itemBase.id);
					if(object != null)
					{
						object.backupType = 2;
						BackupContact.backupStructContact(true, mOutputStream, object);
						BackupHistoryData.backupContact(mContext, mbFirstBackup, backuptype, mHistoryStream, object, mWriteDate);
					}
				}
				
				mReadIndex ++;
				bRead = true;
				
			}else if(itemBase.id < contactId)
			{
				// The old id is smaller than the current device id, so that contact is no longer
				// on the device; it is copied from the old file with backupType 2, as above.
				if (itemBase.position > 0
						&& BackupDataStream.seekPosition(mInputStream, itemBase.position))
				{
					// skip the stored id
					BackupDataStream.readLong(mInputStream);
					int backuptype = -1;
					if (mReadVersion > 1)
					{
						backuptype = BackupDataStream.readInt(mInputStream);
					}
					
					StructContact object = BackupContact.parseContact(mReadVersion, mInputStream, itemBase.id);
					if(object != null)
					{
						object.backupType = 2;
						BackupContact.backupStructContact(true, mOutputStream, object);
						BackupHistoryData.backupContact(mContext, mbFirstBackup, backuptype, mHistoryStream, object, mWriteDate);
					}
				}
				
				mReadIndex ++;
				bRead = true;
			}else if(itemBase.id > contactId)
			{
				// The device id is smaller, so this device contact is new; it is written, and the
				// same old item is compared again on the next pass.
				BackupContact.backupCursor(mContext, mOutputStream, cursor);
				BackupHistoryData.backupContact(mContext, mbFirstBackup, mHistoryStream, cursor, mWriteDate);
				cursor.moveToNext();
				bRead = false;
			}else
			{
				// Same id on both sides: the device row and the old object, whose backupType is
				// the one stored in the old file, go together to BackupSmartContact.backupContact
				// and to the history; both sides then advance.
				if (itemBase.position > 0
						&& BackupDataStream.seekPosition(mInputStream, itemBase.position))
				{
					// skip the stored id
					BackupDataStream.readLong(mInputStream);
					int backuptype = -1;
					if (mReadVersion > 1)
					{
						backuptype = BackupDataStream.readInt(mInputStream);
					}
					
					StructContact object = BackupContact.parseContact(mReadVersion, mInputStream, itemBase.id);
					if(object != null)
					{
						object.backupType = backuptype;
						BackupSmartContact.backupContact(mContext, mReadVersion, mOutputStream, cursor, object);
						BackupHistoryData.backupContact(mContext, mReadVersion, mbFirstBackup, mHistoryStream, cursor, object, mWriteDate);
					}
				}

				mReadIndex ++;
				cursor.moveToNext();
				bRead = true;
			}
			
			// Progress is sent only when a device row was current this pass; totalSize is the
			// cursor count.
			if(mBackupTotal == 1)
			{
				if(contactId > 0)
				{
					sendBroadcast(display_name, cursor.getPosition() * 1000.0F / totalSize);
				}
				
			}else
			{
				if(contactId > 0)
				{
					// With mBackupTotal 3 and mBackupCurrent 1, Precent is 333.3 and currentpos 0,
					// so cursor position 10 of 40 gives 0.25 x 333.3 = 83.
					int progress = (int)((float)cursor.getPosition() / totalSize * Precent + currentpos);
					sendBroadcast(display_name, progress);
				}
			}
			
			SleepTime(SLEEP_TIME_8);

			// Counts each pass; the total corrects the count stored at srcPos.
			++ mTotalSize;
		}
		// The terminator and history end are written even when the loop stopped early; the count
		// correction is then skipped.
		BackupDataStream.writeLong(mOutputStream, -1);
		BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
		Log.v("BackupSmartThread", "backupSmartContact(), position: " + BackupDataStream.getCurrentPosition(mInputStream));
	}
	
	/**
	 * Indexes the old contact section from its first record. For each record it stores the offset
	 * of its id and the id, and parses the body only to move past it. It stops at id -1 or on a
	 * stop request, reads the next section key, and returns the list sorted by id.
	 */
	private List<StructBase>  parseContact()
	{
		Log.v("BackupSmartThread", "parseContact()");
		List<StructBase> mList = new ArrayList<StructBase>();
		while (!mStoped)
		{
			// Offset before the id; backupSmartContact seeks back here and re-reads the id.
			long lSrcPos = BackupDataStream.getCurrentPosition(mInputStream);
			long lReadId = BackupDataStream.readLong(mInputStream);
			// An id of -1 is the section terminator.
			if (lReadId == -1)
				break;
			
			if (mReadVersion > 1)
			{
				// Skips the type that versions above 1 store after the id.
				BackupDataStream.readInt(mInputStream);
			}
			
			// Parsed only to advance the stream past this record's body; the result is discarded.
			BackupContact.parseContact(mReadVersion, mInputStream, lReadId);
			StructBase item = new StructBase();
			item.position = lSrcPos;
			item.id = lReadId;
			// An item the list already holds, by StructBase equality, is not added again.
			if(!mList.contains(item))
			{
				mList.add(item);
			}
			SleepTime(SLEEP_TIME_8);
		}
		// Reading the next key here leaves the input after it, which is why the caller restores
		// the position after the merge.
		mReadKey = getReadKey();
		// The merge needs the old records in ascending id order.
		sortCollect(mList);
		return mList;
	}

	/**
	 * Writes the device's contact groups without reading the old file: the count, then each group,
	 * then -1. With no groups or a null cursor, only a count of 0 is written and no terminator
	 * follows.
	 */
	private void backupContactGroup()
	{
		if (null == mOutputStream)
			return;

		Log.v("BackupSmartThread", "backupContactGroup()");

		long count = 0;
		Cursor cursor = mResolver.query(ContactsContract.Groups.CONTENT_URI,
				BackupContactGroup.mGroupCols, null, null, null);
		if (null != cursor)
		{
			count = cursor.getCount();
		}
		BackupDataStream.writeLong(mOutputStream, count);
		try
		{
			// count > 0 implies that a cursor exists, so moveToFirst is never called on null.
			if (count > 0 && cursor.moveToFirst())
			{
				boolean bRet = true;
				do
				{
					if (mStoped)
					{
						// On a stop the terminator is written here, and the check after the loop
						// skips a second one.
						BackupDataStream.writeLong(mOutputStream, -1);
						break;
					}

					bRet = BackupContactGroup.backupCursor(mOutputStream, cursor);
					// A failed group write ends the loop early; the terminator is still written
					// below unless stopped.
					if (!bRet)
						break;
					
					SleepTime(SLEEP_TIME_8);

				} while (cursor.moveToNext());

				if(!mStoped)
				{
					BackupDataStream.writeLong(mOutputStream, -1);
				}
			}
		} finally
		{
			// The cursor is closed on every path, including exceptions from the writer.
			if (cursor != null)
				cursor.close();
		}
	}
	
	/**
	 * Merges the old group part of VERSION_3-and-later files with the device groups. Only old
	 * groups: copied unchanged. Both sides: merged by id. Only device groups: written fresh.
	 * Neither: a count of 0 with no terminator, the same empty form backupContactGroup writes.
	 */
	private void backupSmartContactGroup()
	{

		if (null == mOutputStream)
			return;
		
		Log.v("BackupSmartThread", "backupSmartContactGroup()");

		int mTotalSize = 0;
		int mReadIndex = 0;

		Cursor cursor = mResolver.query(ContactsContract.Groups.CONTENT_URI,
				BackupContactGroup.mGroupCols, null, null, null);

		// The old count is read first because it decides which case applies and whether any old
		// group records follow.
		long lGroupCnt = BackupDataStream.readLong(mInputStream);
		long lCursorCount = 0;
		if(cursor != null)
			lCursorCount = cursor.getCount();
		if(lGroupCnt > 0 || lCursorCount > 0)
		{

			// No device groups: old groups are copied with their stored backupType until parse
			// returns null or a stop is requested.
			if(lCursorCount <= 0)
			{
				BackupDataStream.writeLong(mOutputStream, lGroupCnt);
				String buffer = mContext.getString(R.string.backup_smart_start) + mContext.getString(R.string.backup_contacts_group);
				sendSmartBroadcast(buffer);
				while (!mStoped)
				{
					long lReadId = BackupDataStream.readLong(mInputStream);
					StructContactGroup object = BackupContactGroup.parse(mInputStream, lReadId);
					if (object == null)
						break;
					
					BackupContactGroup.backupStructGroup(true, mOutputStream, object);

					SleepTime(SLEEP_TIME_8);
				}
				BackupDataStream.writeLong(mOutputStream, -1);
				
			}else if(lGroupCnt > 0)
			{
				// Both sides have groups: the device count is written and its offset kept for
				// correction.
				long srcPos = BackupDataStream.getCurrentPosition(mOutputStream);
				BackupDataStream.writeLong(mOutputStream, lCursorCount);
				cursor.moveToFirst();
				
				boolean bRead = true;
				long lReadId = -1;
				while (!mStoped)
				{

					long lCursId = -1;
					// Only the next old id is read ahead; its body is parsed when that group is
					// written. Keeping bRead false therefore leaves the stream just after the id
					// until the group's turn comes.
					if (bRead)
					{
						lReadId = BackupDataStream.readLong(mInputStream);
					}
					// Both sides done: the count at srcPos is corrected using mTotalSize.
					if(lReadId == -1 && cursor.isAfterLast()) // 已经读完了
					{
						BackupDataStream.updateLong(mOutputStream, srcPos, lCursorCount, mTotalSize);
						break;
					}else if(lReadId == -1)
					{
						// Old groups exhausted: reading stops, so the terminator is not read
						// twice, and the remaining device groups are written below.
						bRead = false;
					}
					
					if(!cursor.isAfterLast())
					{
						lCursId = cursor.getLong(0);
					}
					
					if(lReadId == -1)
					{
						// With no old groups left, each device group is new.
						BackupContactGroup.backupCursor(mOutputStream, cursor);
						cursor.moveToNext();
					}
					else if(lCursId == -1)
					{
						// Device groups exhausted: the old group body is parsed now and copied
						// with backupType 2.
						StructContactGroup object = BackupContactGroup.parse(mInputStream, lReadId);
						if(object != null)
						{
							object.backupType = 2;
							BackupContactGroup.backupStructGroup(true, mOutputStream, object);
						}
						bRead = true;
						
					}else if(lReadId < lCursId)
					{
						// The old id is smaller than the device id, so the group is gone from the
						// device and is copied with backupType 2.
						StructContactGroup object = BackupContactGroup.parse(mInputStream, lReadId);
						if(object != null)
						{
							object.backupType = 2;
							BackupContactGroup.backupStructGroup(true, mOutputStream, object);
						}
						bRead = true;
					}else if(lReadId > lCursId)
					{
						// The device id is smaller: a new group, written from the cursor while the
						// read-ahead old id waits.
						BackupContactGroup.backupCursor(mOutputStream, cursor);
						cursor.moveToNext();
						bRead = false;
						
					}else
					{
						// Equal ids: the old body is parsed, and the cursor row and the old object
						// go to backupSmartGroup; both sides advance.
						StructContactGroup object = BackupContactGroup.parse(mInputStream, lReadId);
						if(object != null)
						{
							BackupContactGroup.backupSmartGroup(mOutputStream, cursor, object);
						}

						mReadIndex ++;
						cursor.moveToNext();
						bRead = true;
					}

					SleepTime(SLEEP_TIME_8);

					++ mTotalSize;
				}
				
				BackupDataStream.writeLong(mOutputStream, -1);
				
			}else 
			{
				// Only device groups: they are written fresh after a smart-start broadcast, and
				// the terminator follows even when a stop interrupts the loop.
				BackupDataStream.writeLong(mOutputStream, lCursorCount);
				String buffer = mContext.getString(R.string.backup_smart_start) + mContext.getString(R.string.backup_contacts_group);
				sendSmartBroadcast(buffer);
				if(cursor.moveToFirst())
				{
					do
					{
						if(mStoped)
						{
							break;
						}
						
						BackupContactGroup.backupCursor(mOutputStream, cursor);
						SleepTime(SLEEP_TIME_8);
						
					}while(cursor.moveToNext());
				}
				
				BackupDataStream.writeLong(mOutputStream, -1);
			}
			
			if(cursor != null)
				cursor.close();
		}else
		{
			// Neither side has groups: only a zero count is written.
			BackupDataStream.writeLong(mOutputStream, 0);
			if(cursor != null)
				cursor.close();
		}

	}

	/**
	 * Writes the whole call log from the device when the old file offers no call log section to
	 * merge; nothing is written for a null or empty cursor.
	 */
	private void backupCallLog(String key, Cursor cursor)
	{
		if (null == mOutputStream)
			return;
		
		if (TextUtils.isEmpty(key) || cursor == null || cursor.getCount() <= 0)
			return;
		
		Log.v("BackupSmartThread", "backupCallLog(), count() = " + cursor.getCount() + ", key: " + key + ", mReadKey: " + mReadKey + ", position: " + BackupDataStream.getCurrentPosition(mInputStream));

		float Precent = 1000.0F / mBackupTotal;
		float currentpos = (mBackupCurrent - 1) * 1000.0F / mBackupTotal;
		
		BackupDataStream.writeString(mOutputStream, key);
		
		Log.v("BackupSmartThread", "backupCallLog(), position: " + BackupDataStream.getCurrentPosition(mOutputStream));
		
		// Offset of the key in the history file.
		mHistoryPos[IDX_CALLLOG] = BackupHistoryData.backupKey(mbFirstBackup, mHistoryStream, key);
		
		// Count of rows, then one record per row. The -1 terminator comes after the loop, or
		// inside it when a stop interrupts.
		BackupDataStream.writeLong(mOutputStream, cursor.getCount());
		cursor.moveToFirst();
		do
		{
			if (mStoped)
			{
				BackupDataStream.writeLong(mOutputStream, -1);
				BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
				return;
			}
			
			BackupCallLog.backupCursor(mOutputStream, cursor);
			// Column 6 supplies the name shown in progress.
			String name = cursor.getString(6);
			
			if(mBackupTotal == 1)
			{
				sendBroadcast(name, cursor.getPosition() * 1000.0F / cursor.getCount());
			}else
			{
				// With mBackupTotal 2 and mBackupCurrent 1, Precent is 500 and currentpos 0, so
				// row 20 of 80 shows 125.
				int progress = (int)((float)cursor.getPosition() / cursor.getCount() * Precent + currentpos);
				sendBroadcast(name, progress);
			}
			
			SleepTime(SLEEP_TIME_8);

		} while (cursor.moveToNext());
		
		if(!mStoped)
		{
			BackupDataStream.writeLong(mOutputStream, -1); // 写到文件的最后的标记
			BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
		}
	}

	/**
	 * Decides how the call log is written. When .calllogcalls is the old file's next key, old
	 * calls are merged with the cursor by date, or copied when there is no device data. Otherwise
	 * backupCallLog writes the device calls alone.
	 */
	private void backupSmartCallLog(String key, Cursor cursor)
	{

		if (null == mOutputStream)
			return;
		
		if (null == key || key.equals(""))
			return;

		Log.v("BackupSmartThread", "backupSmartCallLog(), key: " + key + ", mReadKey: " + mReadKey + ", position: " + BackupDataStream.getCurrentPosition(mInputStream));
		if(key.equals(mReadKey))
		{
			int mTotalSize = 0;
			int mReadIndex = 0;
			// Count of old calls; with neither old calls nor device rows, the method returns
			// without writing this section.
			long lCallCnt = BackupDataStream.readLong(mInputStream);
			
			// && binds tighter than ||. getCount runs only when the first clause failed; a null
			// cursor there means lCallCnt > 0, which short-circuits first.
			if(lCallCnt <= 0 && cursor == null || lCallCnt <= 0 && cursor.getCount() <= 0)
			{
				return;
			}
			
			float Precent = 1000.0F / mBackupTotal;
			float currentpos = (mBackupCurrent - 1) * 1000.0F / mBackupTotal;
			
			BackupDataStream.writeString(mOutputStream, key);
			
			mHistoryPos[IDX_CALLLOG] = BackupHistoryData.backupKey(mbFirstBackup, mHistoryStream, key);
			if(cursor != null && cursor.getCount() > 0)
			{
				// Offset of the count, corrected after the merge.
				long srcPos = BackupDataStream.getCurrentPosition(mOutputStream);
				BackupDataStream.writeLong(mOutputStream, cursor.getCount());
				cursor.moveToFirst();
				
				boolean bRead = true;
				long lReadId = -1;
				int backuptype = -1;
				StructCallLog object = null;
				long date = 0;
				
				Log.v("BackupSmartThread", "lReadCount: " + lCallCnt);
				// Merge by date: old calls are parsed as soon as their id is read, both sides are
				// taken in ascending date order, and one record is written per pass. Old dates
				// 100, 200, 300 against device dates 200, 250 write old 100 with type 2, merged
				// 200, device 250, then old 300 with type 2.
				while(!mStoped)
				{

					long calllogId = -1;
					if (bRead)
					{
						// A new old call is read only after the previous one was written.
						lReadId = BackupDataStream.readLong(mInputStream);
						if (lReadId != -1)
						{
							backuptype = -1;
							if (mReadVersion > 1)
							{
								backuptype = BackupDataStream.readInt(mInputStream);
							}
							object = BackupCallLog.parse(mInputStream, lReadId);
						}else
						{
							// After the old terminator, no more old data is read.
							bRead = false;
							object = null;
						}
					}
					
					if(object == null && cursor.isAfterLast()) // 已经读完了
					{
						BackupDataStream.updateLong(mOutputStream, srcPos, cursor.getCount(), mTotalSize);
						break;
					}

					String name = null;
					if(!cursor.isAfterLast())
					{
						// Columns 0, 3 and 6 give the id, date and name; once the cursor is past
						// its end, the id stays -1.
						calllogId = cursor.getLong(0);
						date = cursor.getLong(3);
						name = cursor.getString(6);
					}

					if(object == null)
					{
						// Old calls exhausted: the device call is new.
						BackupCallLog.backupCursor(mOutputStream, cursor);
						BackupHistoryData.backupCallLog(mbFirstBackup, mHistoryStream, cursor, mWriteDate);
						cursor.moveToNext();
						
					}else if(calllogId == -1)
					{
						// Device calls exhausted: the remaining old calls are copied with
						// backupType 2, and the history gets their stored type.
						object.backupType = 2;
						BackupCallLog.backupStructCalllog(true, mOutputStream, object);
						BackupHistoryData.backupCalllog(mbFirstBackup, backuptype, mHistoryStream, object, mWriteDate);
						++ mReadIndex;
						bRead = true;
						
					}else if(object.date < date)
					{
						// An old call earlier than the current device call has no device match, so
						// it is copied with backupType 2.
						object.backupType = 2;
						BackupCallLog.backupStructCalllog(true, mOutputStream, object);
						BackupHistoryData.backupCalllog(mbFirstBackup, backuptype, mHistoryStream, object, mWriteDate);
						++ mReadIndex;
						bRead = true;
					}else if(object.date > date)
					{
						// The device call is earlier: it is new and written now, while the old
						// call waits.
						BackupCallLog.backupCursor(mOutputStream, cursor);
						BackupHistoryData.backupCallLog(mbFirstBackup, mHistoryStream, cursor, mWriteDate);
						cursor.moveToNext();
						bRead = false;
					}else
					{
						// Equal dates are treated as the same call: the device row and the old
						// object, with its stored backupType, go to backupSmartCalllog and to the
						// history.
						object.backupType = backuptype;
						BackupCallLog.backupSmartCalllog(mOutputStream, cursor, object);
						BackupHistoryData.backupCalllog(mbFirstBackup, mHistoryStream, cursor, object, mWriteDate);
						
						++ mReadIndex;
						cursor.moveToNext();
						bRead = true;
					}
					

					// Progress is sent only for passes that had a device row.
					if(mBackupTotal == 1)
					{
						if(calllogId > 0)
						{
							sendBroadcast(name, cursor.getPosition() * 1000.0F / cursor.getCount());
						}
					}else
					{
						if(calllogId > 0)
						{
							int progress = (int)((float)cursor.getPosition() / cursor.getCount() * Precent + currentpos);
							sendBroadcast(name, progress);
						}
					}
					
					SleepTime(SLEEP_TIME_8);

					++ mTotalSize;
				}
				
				BackupDataStream.writeLong(mOutputStream, -1);
				BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);

			}else
			{
				// No device rows: the old call log is copied as it stands.
				BackupDataStream.writeLong(mOutputStream, lCallCnt);
				// Counts the copied section in the header total when the call log is not enabled.
				if(!BackupSettingConfig.getCallLog())
					++ mWriteTotal;
				
				String buffer = mContext.getString(R.string.backup_smart_start) + mContext.getString(R.string.backup_calllog);
				sendSmartBroadcast(buffer);
				while (!mStoped)
				{

					long lReadId = BackupDataStream.readLong(mInputStream);
					int backuptype = -1;
					// The type int follows the id only for versions above 1 and positive ids, so
					// the terminator id is handed to parse directly.
					if (mReadVersion > 1 && lReadId > 0)
					{
						backuptype = BackupDataStream.readInt(mInputStream);
					}
					
					StructCallLog object = BackupCallLog.parse(mInputStream, lReadId);
					if (object == null)
						break;
					
					object.backupType = backuptype;
					BackupCallLog.backupStructCalllog(true, mOutputStream, object);
					sendSmartBroadcast(object.cachedname);

					SleepTime(SLEEP_TIME_8);
				}
				BackupDataStream.writeLong(mOutputStream, -1);
				BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
			}
			// Reads the next old key for the following section; this runs after either branch.
			mReadKey = getReadKey();
		}else
		{
			backupCallLog(key, cursor);
		}
	}

	/**
	 * Writes an SMS box from the device alone when the old file has no matching section: key,
	 * count, rows, -1. The four boxes share one category slice, a quarter each.
	 */
	private void backupSms(String key, Cursor cursor){
		if(mOutputStream != null && !TextUtils.isEmpty(key)
			&& cursor != null && cursor.getCount() > 0){
			Log.v("BackupSmartThread", "backupSms(), count() = " + cursor.getCount() +
						", key: " + key + ", mReadKey: " + mReadKey +
						", position: " + BackupDataStream.getCurrentPosition(mInputStream));
			// fStep is the SMS slice and fCur its start; each box uses fStep/4.
			float fTotal = cursor.getCount();
			float fStep = 1000f / mBackupTotal;
			float fCur = (mBackupCurrent - 1) * 1000f / mBackupTotal;
			BackupDataStream.writeString(mOutputStream, key);
	        // Each of the four known boxes records its key offset in its own history slot; other
	        // keys get none.
	        if(".smsinbox".equals(key)){
	        	mHistoryPos[IDX_SMS_INBOX] = BackupHistoryData.backupKey(mbFirstBackup, mHistoryStream, key);
	        } else if(".smsfailed".equals(key)) {
	        	mHistoryPos[IDX_SMS_FAILED] = BackupHistoryData.backupKey(mbFirstBackup, mHistoryStream, key);
			} else if(".smssend".equals(key)) {
				mHistoryPos[IDX_SMS_SENT] = BackupHistoryData.backupKey(mbFirstBackup, mHistoryStream, key);
			} else if(".smsoutbox".equals(key)) {
				mHistoryPos[IDX_SMS_OUTBOX] = BackupHistoryData.backupKey(mbFirstBackup, mHistoryStream, key);
			}
	        BackupDataStream.writeLong(mOutputStream, (long)fTotal);
	        cursor.moveToFirst();
	        do{
				if(mStoped){
					BackupDataStream.writeLong(mOutputStream, -1);
	        		BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
					return;
				}
	        	// Keys .sms, .smsqueued, .smsdraft, .smsundelivered and .smsconersations write
	        	// rows without progress. Inbox, failed, sent and outbox report progress in
	        	// quarters 0, 1, 2 and 3.
	        	if(".sms".equals(key)){
		        	BackupSms.backupCursor(mOutputStream, cursor);
				} else if(".smsinbox".equals(key)){
					BackupSmsInbox.backupCursor(mOutputStream, cursor);
					// Column 9 supplies the text shown in progress.
					String strMsg = cursor.getString(9);
					// With one category, the inbox covers 0 to 250 of the scale.
					if(mBackupTotal == 1)
						sendBroadcast(strMsg, cursor.getPosition() * 250f / fTotal);
					else
			        	sendBroadcast(strMsg, (int)(fCur + cursor.getPosition() / fTotal * (fStep/4)));
				} else if(".smsfailed".equals(key)){
					BackupSmsFailed.backupCursor(mOutputStream, cursor);
					String strMsg = cursor.getString(9);
					// Failed messages take the second quarter, 250 to 500.
					if(mBackupTotal == 1)
						sendBroadcast(strMsg, 250f + cursor.getPosition() * 250f / fTotal);
					else
						sendBroadcast(strMsg, (int)(fCur + (fStep/4) + cursor.getPosition() / fTotal * (fStep/4)));
				} else if(".smsqueued".equals(key)){
					BackupSmsQueued.backupCursor(mOutputStream, cursor);
				} else if(".smssend".equals(key)){
					BackupSmsSent.backupCursor(mOutputStream, cursor);
					String strMsg = cursor.getString(9);
					// With mBackupTotal 2 and mBackupCurrent 2, fStep is 500 and fCur 500, so sent
					// row 10 of 40 shows 500 + 250 + 0.25 x 125 = 781.
					if(mBackupTotal == 1)
						sendBroadcast(strMsg, 500f + cursor.getPosition() * 250f / fTotal);
					else
						sendBroadcast(strMsg, (int)(fCur + (fStep/4)*2 + cursor.getPosition() / fTotal * (fStep/4)));
				} else if(".smsdraft".equals(key)){
					BackupSmsDraft.backupCursor(mOutputStream, cursor);
				} else if(".smsoutbox".equals(key)){
					BackupSmsOutbox.backupCursor(mOutputStream, cursor);
					String strMsg = cursor.getString(9);
					if(mBackupTotal == 1)
						sendBroadcast(strMsg, 750f + cursor.getPosition() * 250f / fTotal);
					else
						sendBroadcast(strMsg, (int)(fCur + (fStep/4)*3 + cursor.getPosition() / fTotal * (fStep/4)));
				} else if(".smsundelivered".equals(key)){
					BackupSmsUndelivered.backupCursor(mOutputStream, cursor);
				} else if(".smsconersations".equals(key)){
					BackupSmsConversations.backupCursor(mOutputStream, cursor);
				} else {
					BackupDataStream.writeLong(mOutputStream, -1);
					return;
				}
				SleepTime(SLEEP_TIME_8);
			}while(cursor.moveToNext());
			if(!mStoped){
	        	BackupDataStream.writeLong(mOutputStream, -1);
        		BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
	        }
		}
	}
	/**
	 * Decides how the SMS inbox is written. If .smsinbox is the old file's next key, old messages
	 * are merged with the cursor by date, or copied when the device has none. Otherwise backupSms
	 * writes the device inbox alone.
	 */
	private void backupSmartSmsInbox(String key, Cursor cursor){
		if(mOutputStream != null && !TextUtils.isEmpty(key)){
			Log.v("BackupSmartThread", "backupSmartSmsInbox(), key: " + key + ", mReadKey: " + mReadKey +
					", position: " + BackupDataStream.getCurrentPosition(mInputStream));
			if(key.equals(mReadKey)){
				StructSmsInbox object = null;
				long lLastPos = -1;
				// Old message count; when neither side has messages, nothing is written for this
				// box.
				long lReadCount = BackupDataStream.readLong(mInputStream);
				int iReadVersion = -1;
				int iTotal = 0;
				int iChanged = 0;
				Log.v("BackupSmartThread", "backupSmartSmsInbox(), lReadCount: " + lReadCount);
				// && binds tighter: old messages exist, or the cursor is non-null and non-empty.
				if(lReadCount > 0 || cursor != null && cursor.getCount() > 0){
					float fStep = 1000f / mBackupTotal;
					float fCur = (mBackupCurrent - 1) * 1000f / mBackupTotal;
					boolean bRead = true;
				    BackupDataStream.writeString(mOutputStream, key);
				    mHistoryPos[IDX_SMS_INBOX] = BackupHistoryData
				            .backupKey(mbFirstBackup, mHistoryStream, key);
				    if(cursor != null && cursor.getCount() > 0){
				        //有备份记录数据
						lLastPos = BackupDataStream.getCurrentPosition(mOutputStream);
						// Count of device rows at lLastPos, corrected by updateLong once iTotal
						// passes are done.
						BackupDataStream.writeLong(mOutputStream, cursor.getCount());

				        // The same date merge as the call log: one record per pass, old-only
				        // messages written with backupType 2, device-only ones fresh, equal dates
				        // merged.
				        cursor.moveToFirst();
				        while(!mStoped){
							long lId = -1;
							long lDate = -1;
							String strMsg = null;
							if(bRead){
								// A new old record is read only after the previous one was
								// written; the type int follows the id in versions above 1.
								long lReadId = BackupDataStream.readLong(mInputStream);
								if(lReadId != -1){
									iReadVersion = -1;
									if(mReadVersion > 1)
										iReadVersion = BackupDataStream.readInt(mInputStream);
									object = BackupSmsInbox.parse(mInputStream, lReadId);
								} else
									object = null;
							}
							if(object == null && cursor.isAfterLast()){
								//文件记录跟数据库记录都到结尾了
								BackupDataStream.updateLong(mOutputStream, lLastPos, cursor.getCount(), iTotal);
								break;
							} else if(cursor.isAfterLast() == false){
								// Columns 0, 3 and 9 give the id, date and text.
								lId = cursor.getLong(0);
								lDate = cursor.getLong(3);
								strMsg = cursor.getString(9);
							}
							if(object == null){
								//文件记录到结尾
								BackupSmsInbox.backupCursor(mOutputStream, cursor);
								// The device message also goes to history; bRead turns false, so
								// the old terminator is not read again.
								BackupHistoryData.backupSmsInbox(mbFirstBackup, mHistoryStream, cursor, mWriteDate);
								cursor.moveToNext();
								bRead = false;
							} else if(lId == -1){
								//数据库记录到结尾
								object.backupType = 2;
								BackupSmsInbox.backupStructInbox(true, mOutputStream, object);
					        	// The history gets the old message with the type stored in the old
					        	// file.
					        	BackupHistoryData.backupSmsInbox(mbFirstBackup, iReadVersion, mHistoryStream, object, mWriteDate);
								bRead = true;
							} else if(object.date < lDate){
								//先有新记录后有老记录
								object.backupType = 2;
								BackupSmsInbox.backupStructInbox(true, mOutputStream, object);
					        	BackupHistoryData.backupSmsInbox(mbFirstBackup, iReadVersion, mHistoryStream, object, mWriteDate);
								bRead = true;
							} else if(object.date > lDate){
								//先有老记录后有新记录
								BackupSmsInbox.backupCursor(mOutputStream, cursor);
					        	BackupHistoryData.backupSmsInbox(mbFirstBackup, mHistoryStream, cursor, mWriteDate);
								cursor.moveToNext();
								bRead = false;
							} else {
								//新老记录完全相同(以日期为筛选条件, 如果不相同无法同步)
								object.backupType = iReadVersion;
								// Equal dates pair the message: the merged record keeps the old
								// backupType, and iChanged counts such pairs.
								BackupSmsInbox.backupSmartInbox(mOutputStream, cursor, object);
					        	BackupHistoryData.backupSmsInbox(mbFirstBackup, mHistoryStream, cursor, object, mWriteDate);
								iChanged ++;
								cursor.moveToNext();
								bRead = true;
							}
				        	if(mBackupTotal == 1){
				        		// Single-category progress for the inbox covers 0 to 250 and sends
				        		// no text.
				        		if(lId > 0)
					        		sendBroadcast(null, cursor.getPosition() * 250f / cursor.getCount());
				        	} else{
				        		// With mBackupTotal 4 and mBackupCurrent 3, fStep is 250 and fCur
				        		// 500, so position 8 of 16 gives 500 + 0.5 x 62.5 = 531.
				        		if(lId > 0)
					        		sendBroadcast(strMsg, (int)(fCur + cursor.getPosition() / (float)cursor.getCount() * (fStep/4)));
				        	}
				        	SleepTime(SLEEP_TIME_8);
				        	iTotal ++;
				        }
					    BackupDataStream.writeLong(mOutputStream, -1);
		        		BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
				    } else {
				        //没有备份记录数据
						BackupDataStream.writeLong(mOutputStream, lReadCount);
				        String strSmsInbox = mContext.getString(R.string.backup_smart_start) +
				        					 mContext.getString(R.string.backup_smart_sms_inbox);
				        sendSmartBroadcast(strSmsInbox);
				        // The first copy-only SMS box adds one section to the header total when
				        // SMS is disabled; later boxes see mbSms set.
				        if(mbSms == false){
				            mbSms = true;
				            if(BackupSettingConfig.getSms() == false){
				            	mWriteTotal ++;
				            }
				        }
				        // Copies old messages with their stored type until parse returns null or a
				        // stop is requested.
				        while(!mStoped){
							iReadVersion = -1;
							long lId = BackupDataStream.readLong(mInputStream);
					        if(mReadVersion > 1 && lId > 0)
					        	iReadVersion = BackupDataStream.readInt(mInputStream);
							object = BackupSmsInbox.parse(mInputStream, lId);
				            if(object != null){
				                object.backupType = iReadVersion;
								BackupSmsInbox.backupStructInbox(true, mOutputStream, object);
			            		sendSmartBroadcast(object.subject);
			            		SleepTime(SLEEP_TIME_8);
				            } else
				                break;
				        }
					    BackupDataStream.writeLong(mOutputStream, -1);
		        		BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
				    }
					// Advances to the next old key; reached only when this box was written.
					mReadKey = getReadKey();
				}
		    } else
		        //非上次同步结束数据
		        backupSms(key, cursor);
		}
	}
	/**
	 * The same flow as backupSmartSmsInbox, for .smsfailed: a date merge with the device rows, a
	 * copy when the device has none, and a fresh write through backupSms when the old file's next
	 * key differs.
	 */
	private void backupSmartSmsFailed(String key, Cursor cursor){
		if(mOutputStream != null && !TextUtils.isEmpty(key)){
			Log.v("BackupSmartThread", "backupSmartSmsFailed(), key: " + key + ", mReadKey: " + mReadKey +
					", position: " + BackupDataStream.getCurrentPosition(mInputStream));
			if(key.equals(mReadKey)){
				StructSmsFailed object = null;
				long lLastPos = -1;
				// Old failed-message count, read right after the key.
				long lReadCount = BackupDataStream.readLong(mInputStream);
				int iReadVersion = -1;
				int iTotal = 0;
				int iChanged = 0;
				if(lReadCount > 0 || cursor != null && cursor.getCount() > 0){
					float fStep = 1000f / mBackupTotal;
					float fCur = (mBackupCurrent - 1) * 1000f / mBackupTotal;
					boolean bRead = true;
				    BackupDataStream.writeString(mOutputStream, key);
				    mHistoryPos[IDX_SMS_FAILED] = BackupHistoryData
				            .backupKey(mbFirstBackup, mHistoryStream, key);
				    if(cursor != null && cursor.getCount() > 0){
				        //有备份记录数据
						lLastPos = BackupDataStream.getCurrentPosition(mOutputStream);
						// Count written at lLastPos and corrected with iTotal after the merge.
						BackupDataStream.writeLong(mOutputStream, cursor.getCount());
				        cursor.moveToFirst();
				        // Date-ordered merge with one record per pass, so iTotal equals the
				        // records written.
				        while(!mStoped){
							long lId = -1;
							long lDate = -1;
							String strMsg = null;
							if(bRead){
								long lReadId = BackupDataStream.readLong(mInputStream);
								if(lReadId != -1){
									iReadVersion = -1;
									if(mReadVersion > 1)
										iReadVersion = BackupDataStream.readInt(mInputStream);
									object = BackupSmsFailed.parse(mInputStream, lReadId);
								} else
									object = null;
							}
							if(object == null && cursor.isAfterLast()){
								//文件记录跟数据库记录都到结尾了
								BackupDataStream.updateLong(mOutputStream, lLastPos, cursor.getCount(), iTotal);
								break;
							} else if(cursor.isAfterLast() == false){
								// The id, date and text come from columns 0, 3 and 9 and stay -1,
								// -1 and null once the cursor is exhausted.
								lId = cursor.getLong(0);
								lDate = cursor.getLong(3);
								strMsg = cursor.getString(9);
							}
							if(object == null){
								//文件记录到结尾
								BackupSmsFailed.backupCursor(mOutputStream, cursor);
					        	// Old failed messages exhausted: each device message is new.
					        	BackupHistoryData.backupSmsFailed(mbFirstBackup, mHistoryStream, cursor, mWriteDate);
								cursor.moveToNext();
								bRead = false;
							} else if(lId == -1){
								//数据库记录到结尾
								object.backupType = 2;
								BackupSmsFailed.backupStructFailed(true, mOutputStream, object);
					        	// Device rows exhausted: old messages are copied with backupType 2
					        	// and logged with their stored type.
					        	BackupHistoryData.backupSmsFailed(mbFirstBackup, iReadVersion, mHistoryStream, object, mWriteDate);
								bRead = true;
							} else if(object.date < lDate){
								//先有新记录, 后有老记录
								object.backupType = 2;
								BackupSmsFailed.backupStructFailed(true, mOutputStream, object);
					        	// An old date earlier than the device date has no device match and
					        	// is copied with backupType 2.
					        	BackupHistoryData.backupSmsFailed(mbFirstBackup, iReadVersion, mHistoryStream, object, mWriteDate);
								bRead = true;
							} else if(object.date > lDate){
								//先有老记录, 后有新记录
								BackupSmsFailed.backupCursor(mOutputStream, cursor);
					        	// The device date is earlier: a new message, written while the old
					        	// one waits.
					        	BackupHistoryData.backupSmsFailed(mbFirstBackup, mHistoryStream, cursor, mWriteDate);
								cursor.moveToNext();
								bRead = false;
							} else {
								//新老记录完全相同(以日期为筛选条件, 如果不相同无法同步)
								object.backupType = iReadVersion;
								// Equal dates merge, and the merged record keeps the old type.
								BackupSmsFailed.backupSmartFailed(mOutputStream, cursor, object);
					        	BackupHistoryData.backupSmsFailed(mbFirstBackup, mHistoryStream, cursor, object, mWriteDate);
								iChanged ++;
								cursor.moveToNext();
								bRead = true;
							}
				        	if(mBackupTotal == 1){
				        		// Single category: failed messages cover the second quarter, 250
				        		// to 500.
				        		if(lId > 0)
					        		sendBroadcast(strMsg, 250f + cursor.getPosition() * 250f / cursor.getCount());
				        	} else{
				        		// Slice form fCur + fStep/4 + fraction x fStep/4: with fStep 500
				        		// and fCur 0, row 5 of 10 gives 125 + 62.5 = 187.
				        		if(lId > 0)
					        		sendBroadcast(
					        				strMsg, (int)(fCur + (fStep/4) +
					        						cursor.getPosition() / (float)cursor.getCount() * (fStep/4)));
				        	}
				        	SleepTime(SLEEP_TIME_8);
				        	iTotal ++;
				        }
					    BackupDataStream.writeLong(mOutputStream, -1);
		        		BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
				    } else {
				        //没有备份记录数据
						BackupDataStream.writeLong(mOutputStream, lReadCount);
				        String strSmsFailed = mContext.getString(R.string.backup_smart_start) +
				        					  mContext.getString(R.string.backup_smart_sms_failed);
				        sendSmartBroadcast(strSmsFailed);
				        // Shares mbSms with the other boxes, so the header total rises only once
				        // for SMS.
				        if(mbSms == false){
				            mbSms = true;
				            if(BackupSettingConfig.getSms() == false){
				            	mWriteTotal ++;
				            }
				        }
				        // Copies old failed messages unchanged, with their stored type.
				        while(!mStoped){
							iReadVersion = -1;
							long lId = BackupDataStream.readLong(mInputStream);
					        if(mReadVersion > 1 && lId > 0)
					        	iReadVersion = BackupDataStream.readInt(mInputStream);
							object = BackupSmsFailed.parse(mInputStream, lId);
				            if(object != null){
				                object.backupType = iReadVersion;
								BackupSmsFailed.backupStructFailed(true, mOutputStream, object);
			            		sendSmartBroadcast(object.subject);
			            		SleepTime(SLEEP_TIME_8);
				            } else
				                break;
				        }
					    BackupDataStream.writeLong(mOutputStream, -1);
		        		BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
				    }
					// Next old key.
					mReadKey = getReadKey();
				}
		    } else
		        //非上次同步结束数据
		        backupSms(key, cursor);
		}
	}
	/**
	 * The sent-box version of the same merge, for .smssend; its progress takes the third quarter
	 * of the SMS slice.
	 */
	private void backupSmartSmsSent(String key, Cursor cursor){
		if(mOutputStream != null && !TextUtils.isEmpty(key)){
			Log.v("BackupSmartThread", "backupSmartSmsSent(), key: " + key + ", mReadKey: " + mReadKey +
					", position: " + BackupDataStream.getCurrentPosition(mInputStream));
			if(key.equals(mReadKey)){
				StructSmsSent object = null;
				long lLastPos = -1;
				long lReadCount = BackupDataStream.readLong(mInputStream);
				int iReadVersion = -1;
				int iTotal = 0;
				int iChanged = 0;
				if(lReadCount > 0 || cursor != null && cursor.getCount() > 0){
					float fCur = (mBackupCurrent - 1) * 1000f / mBackupTotal;
					float fStep = 1000f / mBackupTotal;
					boolean bRead = true;
					BackupDataStream.writeString(mOutputStream, key);
				    mHistoryPos[IDX_SMS_SENT] = BackupHistoryData
				            .backupKey(mbFirstBackup, mHistoryStream, key);
				    if(cursor != null && cursor.getCount() > 0){
				        //有备份记录数据
						lLastPos = BackupDataStream.getCurrentPosition(mOutputStream);
						// Device count at lLastPos, rewritten with the pass count after the merge.
						BackupDataStream.writeLong(mOutputStream, cursor.getCount());
				        cursor.moveToFirst();
				        // Merges old and device sent messages by date.
				        while(!mStoped){
							long lId = -1;
							long lDate = -1;
							String strMsg = null;
							if(bRead){
								long lReadId = BackupDataStream.readLong(mInputStream);
								if(lReadId != -1){
									iReadVersion = -1;
									if(mReadVersion > 1)
										iReadVersion = BackupDataStream.readInt(mInputStream);
									object = BackupSmsSent.parse(mInputStream, lReadId);
								} else
									object = null;
							}
							if(object == null && cursor.isAfterLast()){
								//文件记录跟数据库记录都到结尾了
								BackupDataStream.updateLong(mOutputStream, lLastPos, cursor.getCount(), iTotal);
								break;
							} else if(cursor.isAfterLast() == false){
								// The id, date and text come from columns 0, 3 and 9.
								lId = cursor.getLong(0);
								lDate = cursor.getLong(3);
								strMsg = cursor.getString(9);
							}
							if(object == null){
								//文件记录到结尾
								BackupSmsSent.backupCursor(mOutputStream, cursor);
					        	// Old sent messages exhausted: the device message is written as
					        	// new.
					        	BackupHistoryData.backupSmsSent(mbFirstBackup, mHistoryStream, cursor, mWriteDate);
								cursor.moveToNext();
								bRead = false;
							} else if(lId == -1){
								//数据库记录到结尾
								object.backupType = 2;
								BackupSmsSent.backupStructSent(true, mOutputStream, object);
					        	// Device rows exhausted: the old message is copied with backupType
					        	// 2.
					        	BackupHistoryData.backupSmsSent(mbFirstBackup, iReadVersion, mHistoryStream, object, mWriteDate);
								bRead = true;
							} else if(object.date < lDate){
								//先有新记录, 后有老记录
								object.backupType = 2;
								BackupSmsSent.backupStructSent(true, mOutputStream, object);
					        	// An old message older than the device one and unmatched is copied
					        	// with backupType 2.
					        	BackupHistoryData.backupSmsSent(mbFirstBackup, iReadVersion, mHistoryStream, object, mWriteDate);
								bRead = true;
							} else if(object.date > lDate){
								//先有老记录, 后有新记录
								BackupSmsSent.backupCursor(mOutputStream, cursor);
					        	// The device message is older: it is new and written first.
					        	BackupHistoryData.backupSmsSent(mbFirstBackup, mHistoryStream, cursor, mWriteDate);
								cursor.moveToNext();
								bRead = false;
							} else {
								//新老记录完全相同(以日期为筛选条件, 如果不相同无法同步)
								object.backupType = iReadVersion;
								// Same date: merged, keeping the stored type.
								BackupSmsSent.backupSmartSent(mOutputStream, cursor, object);
					        	BackupHistoryData.backupSmsSent(mbFirstBackup, mHistoryStream, cursor, object, mWriteDate);
								iChanged ++;
								cursor.moveToNext();
								bRead = true;
							}
				        	if(mBackupTotal == 1){
				        		// Single category: sent messages cover 500 to 750.
				        		if(lId > 0)
					        		sendBroadcast(strMsg, 500f + cursor.getPosition() * 250f / cursor.getCount());
				        	} else{
				        		// The slice form adds two quarters: with fStep 500 and fCur 0, row
				        		// 3 of 4 shows 250 + 93.75 = 343.
				        		if(lId > 0)
					        		sendBroadcast(
					        				strMsg, (int)(fCur + (fStep/4)*2 +
					        						cursor.getPosition() / (float)cursor.getCount() * (fStep/4)));
				        	}
				        	SleepTime(SLEEP_TIME_8);
				        	iTotal ++;
				        }
					    BackupDataStream.writeLong(mOutputStream, -1);
		        		BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
				    } else {
				        //没有备份记录数据
						BackupDataStream.writeLong(mOutputStream, lReadCount);
				        String strSmsSent = mContext.getString(R.string.backup_smart_start) +
				        					mContext.getString(R.string.backup_smart_sms_sent);
				        sendSmartBroadcast(strSmsSent);
				        // Raises mWriteTotal once for SMS, if no earlier box did.
				        if(mbSms == false){
				            mbSms = true;
				            if(BackupSettingConfig.getSms() == false){
				            	mWriteTotal ++;
				            }
				        }
				        // Copies old sent messages until parse returns null.
				        while(!mStoped){
							iReadVersion = -1;
							long lId = BackupDataStream.readLong(mInputStream);
					        if(mReadVersion > 1 && lId > 0)
					        	iReadVersion = BackupDataStream.readInt(mInputStream);
							object = BackupSmsSent.parse(mInputStream, lId);
				            if(object != null){
				                object.backupType = iReadVersion;
								BackupSmsSent.backupStructSent(true, mOutputStream, object);
			            		sendSmartBroadcast(object.subject);
			            		SleepTime(SLEEP_TIME_8);
				            } else
				                break;
				        }
					    BackupDataStream.writeLong(mOutputStream, -1);
		        		BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
				    }
					// Next old key.
					mReadKey = getReadKey();
				}
		    } else
		        //非上次同步结束数据
		        backupSms(key, cursor);
		}
	}

	//---------------------------------------------------------------------------
	// 备份日历
	//---------------------------------------------------------------------------
	private void backupCalendarCalendars(String key, Cursor curCalendar) {
		// Writes one calendar table from the device alone, for whichever calendar key the old file
		// cannot supply; nothing is written for a null or empty cursor. Each of the six tables
		// takes a sixth of the calendar slice.
		if (mOutputStream == null || TextUtils.isEmpty(key) || curCalendar == null || curCalendar.getCount() <= 0) {
			return;
		}
		
		Log.v("BackupSmartThread", "backupCalendarCalendars(), count() = " + curCalendar.getCount() + ", key: " + key + ", "
				+ "mReadKey: " + mReadKey + ", position: " + BackupDataStream.getCurrentPosition(mInputStream));

		String name = null;
		float fCurrentTotal = (float)curCalendar.getCount();
		// 其他每部分所占百分比
		float value = 1000.0F / (float) mBackupTotal;
		// 之前备份的百分比
		float currentpos = 1000.0F * (float) (mBackupCurrent - 1) / (float) mBackupTotal;
		
		// Key, history slot chosen by key, count, rows, then -1.
		BackupDataStream.writeString(mOutputStream, key);
		
		// 记录每个Key的开始位置
		if (".cal_calendars".equals(key)) {
			mHistoryPos[IDX_CALENDAR] = BackupHistoryData.backupKey(mbFirstBackup, mHistoryStream, key);
		} else if (".cal_attendees".equals(key)) {
			mHistoryPos[IDX_CALENDAR_ATTENDEES] = BackupHistoryData.backupKey(mbFirstBackup, mHistoryStream, key);
		} else if (".cal_event".equals(key)) {
			mHistoryPos[IDX_CALENDAR_EVENT] = BackupHistoryData.backupKey(mbFirstBackup, mHistoryStream, key);
		} else if (".cal_remindars".equals(key)) {
			mHistoryPos[IDX_CALENDAR_REMINDER] = BackupHistoryData.backupKey(mbFirstBackup, mHistoryStream, key);
		} else if (".cal_alerts".equals(key)) {
			mHistoryPos[IDX_CALENDAR_ALERTS] = BackupHistoryData.backupKey(mbFirstBackup, mHistoryStream, key);
		} else if (".cal_extendedproperties".equals(key)) {
			mHistoryPos[IDX_CALENDAR_EXTENDS] = BackupHistoryData.backupKey(mbFirstBackup, mHistoryStream, key);
		}

		BackupDataStream.writeLong(mOutputStream, curCalendar.getCount());

		curCalendar.moveToFirst();
		do {
			if (mStoped) {
				BackupDataStream.writeLong(mOutputStream, -1);
				BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
				return;
			}
			
			// 备份日历
			if (".cal_calendars".equals(key)) {
				// Calendars: the writer and name column depend on the API level, with
				// BackupCalendar below 11, BackupCalendar11 from 11 to 13, and BackupCalendar14
				// with calendar_displayName from 14.
				if (apiLevel < 11) {
					BackupCalendar.backupCursor(mOutputStream, curCalendar);
					name = curCalendar.getString(curCalendar.getColumnIndex("name"));
				} else if (apiLevel >= 11 && apiLevel < 14) {
					BackupCalendar11.backupCursor(mOutputStream, curCalendar);
					name = curCalendar.getString(curCalendar.getColumnIndex("name"));
				} else {
					BackupCalendar14.backupCursor(mOutputStream, curCalendar);
					name = curCalendar.getString(curCalendar.getColumnIndex("calendar_displayName"));
				}
				if (mBackupTotal == 1) {
					// 166.66667 is 1000/6: with one category, the calendars table covers the first
					// sixth of the scale.
					sendBroadcast(name, curCalendar.getPosition() * 166.66667F / fCurrentTotal);
				} else {
					// 每部分占总共百分比，之前备份的百分比加上当前备份进度百分比
					int p = (int) ((float) curCalendar.getPosition() / fCurrentTotal * (value / 6) + currentpos);
					// With mBackupTotal 2 and mBackupCurrent 2, value is 500 and currentpos 500,
					// so row 6 of 12 gives 0.5 x 83.3 + 500 = 541.
					sendBroadcast(name, p);
				}
			} else if (".cal_attendees".equals(key)) {
				BackupCalendarAttendees.backupCursor(mOutputStream, curCalendar);
				// Attendees take the second sixth; column 2 is shown.
				name = curCalendar.getString(2);
				if (mBackupTotal == 1) {
					sendBroadcast(name, 166.66667F + curCalendar.getPosition() * 166.66667F / fCurrentTotal);
				} else {
					int p = (int) (value / 6 + currentpos + (float) curCalendar.getPosition() / fCurrentTotal * (value / 6));
					sendBroadcast(name, p);
				}
			} else if (".cal_event_entities".equals(key)) {
				// .cal_event_entities writes rows without progress, as does .cal_by_instance
				// below.
				BackupCalendarEventEntities.backupCursor(mOutputStream, curCalendar);
			} else if (".cal_event".equals(key)) {
				// Events show column 9 below level 14 and column 2 from 14, matching the column
				// sets queried in backup().
				if (apiLevel < 14) {
					BackupCalendarEvents.backupCursor(mOutputStream, curCalendar);
					name = curCalendar.getString(9);
				} else {
					BackupCalendarEvents14.backupCursor(mOutputStream, curCalendar);
					name = curCalendar.getString(2);
				}
				if (mBackupTotal == 1) {
					sendBroadcast(name, 333.33334F + curCalendar.getPosition() * 166.66667F / fCurrentTotal);
				} else {
					// Third sixth: with value 500 and currentpos 500, row 3 of 10 gives 166.7 +
					// 500 + 25 = 691.
					int p = (int) (value / 6 * 2 + currentpos + (float) curCalendar.getPosition() / fCurrentTotal * (value / 6));
					sendBroadcast(name, p);
				}
			} else if (".cal_remindars".equals(key)) {
				BackupCalendarReminders.backupCursor(mOutputStream, curCalendar);
				// Reminders take the fourth sixth and are sent without a name.
				if (mBackupTotal == 1) {
					sendBroadcast(null, 500.0F + curCalendar.getPosition() * 166.66667F / fCurrentTotal);
				} else {
					int p = (int) (value / 6 * 3 + currentpos + (float) curCalendar.getPosition() / fCurrentTotal * (value / 6));
					sendBroadcast(null, p);
				}
			} else if (".cal_alerts".equals(key)) {
				BackupCalendarAlerts.backupCursor(mOutputStream, curCalendar);
				// Alerts take the fifth sixth.
				if (mBackupTotal == 1) {
					sendBroadcast(null, 666.6667F + curCalendar.getPosition() * 166.66667F / fCurrentTotal);
				} else {
					int p = (int) (value / 6 * 4 + currentpos + (float) curCalendar.getPosition() / fCurrentTotal * (value / 6));
					sendBroadcast(null, p);
				}
			} else if (".cal_by_instance".equals(key)) {
				BackupCalendarByInstances.backupCursor(mOutputStream, curCalendar);
			} else if (".cal_extendedproperties".equals(key)) {
				BackupCalendarExtendedProperties.backupCursor(mOutputStream, curCalendar);
				name = curCalendar.getString(2);
				if (mBackupTotal == 1) {
					// Extended properties take the last sixth, starting at 833.33.
					sendBroadcast(name, 833.3334F + curCalendar.getPosition() * 166.66667F / fCurrentTotal);
				} else {
					int p = (int) (value / 6 * 5 + currentpos + (float) curCalendar.getPosition() / fCurrentTotal * (value / 6));
					sendBroadcast(name, p);
				}
			} else {
				// Unknown key: terminator and return, without a history end.
				BackupDataStream.writeLong(mOutputStream, -1);
				return;
			}
			
			SleepTime(SLEEP_TIME_8);
		} while (curCalendar.moveToNext());

		// 未被停止时写入结束标记
		if (mStoped == false) {
			BackupDataStream.writeLong(mOutputStream, -1);
			
			// 记录这部分的结尾
			BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
		}
	}

	/**
	 * Decides how the calendars table is written. If .cal_calendars is the old file's next key,
	 * old calendars are merged with the cursor by id, or copied when the device has none.
	 * Otherwise backupCalendarCalendars writes the device calendars alone.
	 */
	private void backupCalendarSmartCalendar(String key, Cursor curCalendar) {
		if (mOutputStream == null || TextUtils.isEmpty(key)) {
			return;
		}
		
		Log.v("BackupSmartThread", "backupCalendarSmartCalendar(), key: " + key + ", mReadKey: " + mReadKey + ", "
				+ "position: " + BackupDataStream.getCurrentPosition(mInputStream));
		
		if (key.equals(mReadKey)) {
			long newId = -1;
			long lRecordLength = -1;
			long srcPos = -1;
			int nReadCount = 0;
			int nWriteCount = 0;
			boolean bReadRecord = true;
			int nBackupType = -1;
			StructCalendarCalendars calendarSrc = null;
			
			// Old calendar count; nothing is written when neither side has calendars.
			lRecordLength = BackupDataStream.readLong(mInputStream);
			if (lRecordLength <= 0 && curCalendar == null) {
				return;
			} else if (lRecordLength <= 0 && curCalendar.getCount() <= 0) {
				return;
			}
			
			// 其他每部分所占百分比
			float value = 1000.0F / (float) mBackupTotal;
			// 之前备份的百分比
			float currentpos = 1000.0F * (float) (mBackupCurrent - 1) / (float) mBackupTotal;
			
			BackupDataStream.writeString(mOutputStream, key);
			
			// 记录每个Key的开始位置
			mHistoryPos[IDX_CALENDAR] = BackupHistoryData.backupKey(mbFirstBackup, mHistoryStream, key);

			// With device rows, the count is the cursor count and its offset is kept for
			// correction; otherwise the old count is copied.
			if (curCalendar != null && curCalendar.getCount() > 0) {
				// 记录写入记录数的位置
				srcPos = BackupDataStream.getCurrentPosition(mOutputStream);
				BackupDataStream.writeLong(mOutputStream, curCalendar.getCount());
				curCalendar.moveToFirst();
			} else {
				BackupDataStream.writeLong(mOutputStream, lRecordLength);
			}
			
			if (curCalendar == null || curCalendar.getCount() <= 0) {
				// 智能备份备份部分数据
				String bef = mContext.getString(R.string.backup_smart_start);
				String after = mContext.getString(R.string.backup_smart_calendar);
				sendSmartBroadcast(bef + after);

				// The first copy-only calendar table adds one to the header total when calendars
				// are disabled; mbCalendar blocks the other five.
				if (mbCalendar == false) {
					mbCalendar = true;
					// 等于false表示未要求备份日历
					if (BackupSettingConfig.getCalendar() == false) {
						mWriteTotal++;
					}
				}

				// Copies old calendars, keeping their stored type. The struct writer is
				// BackupCalendar below level 11 and BackupCalendar11 otherwise, while parsing
				// always uses BackupCalendar.
				while (!mStoped) {
					nBackupType = -1;
					
					long id = BackupDataStream.readLong(mInputStream);
					if (mReadVersion > 1 && id > 0) {
						nBackupType = BackupDataStream.readInt(mInputStream);
					}
					calendarSrc = BackupCalendar.parse(mInputStream, id);
					// 文件末尾置为空
					if (calendarSrc == null) {
						break;
					}
					
					calendarSrc.backupType = nBackupType;
					if (apiLevel < 11) {
						BackupCalendar.backupStructCalendar(true, mOutputStream, calendarSrc);
					} else {
						BackupCalendar11.backupStructCalendar(true, mOutputStream, calendarSrc);
					}
					
					sendSmartBroadcast(calendarSrc.name);
					
					SleepTime(SLEEP_TIME_8);
				}
				
				// 写入结束数据
				BackupDataStream.writeLong(mOutputStream, -1);
				
				// 记录这部分的结尾
				BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
			} else {
				// 按顺序合并备份文件中的记录与当前数据库记录
				while (!mStoped) {
					long id = -1;
					String name = null;
					
					// Reads the next old calendar only after the previous one was consumed.
					if (bReadRecord) {
						newId = BackupDataStream.readLong(mInputStream);
						if (newId != -1) {
							nBackupType = -1;
							if (mReadVersion > 1) {
								nBackupType = BackupDataStream.readInt(mInputStream);
							}
							calendarSrc = BackupCalendar.parse(mInputStream, newId);
						} else {
							calendarSrc = null;
						}
					}
	
					// Both sides done: the count at srcPos is corrected with nWriteCount.
					if (calendarSrc == null && curCalendar.isAfterLast()) {
						BackupDataStream.updateLong(mOutputStream, srcPos, curCalendar.getCount(), nWriteCount);
						break;
					}

					// Every level reads _id; the name column is name below 14 and
					// calendar_displayName from 14.
					if (curCalendar.isAfterLast() == false) {
						if (apiLevel < 11) {
							id = curCalendar.getLong(curCalendar.getColumnIndex("_id"));
							name = curCalendar.getString(curCalendar.getColumnIndex("name"));
						} else if (apiLevel >= 11 && apiLevel < 14) {
							id = curCalendar.getLong(curCalendar.getColumnIndex("_id"));
							name = curCalendar.getString(curCalendar.getColumnIndex("name"));
						} else {
							id = curCalendar.getLong(curCalendar.getColumnIndex("_id"));
							name = curCalendar.getString(curCalendar.getColumnIndex("calendar_displayName"));
						}
					}
					
					// Old calendars exhausted: the device calendar is written with the level's
					// cursor writer and logged in history.
					if (calendarSrc == null) {
						if (apiLevel < 11) {
							BackupCalendar.backupCursor(mOutputStream, curCalendar);
						} else if (apiLevel >= 11 && apiLevel < 14) {
							BackupCalendar11.backupCursor(mOutputStream, curCalendar);
						} else {
							BackupCalendar14.backupCursor(mOutputStream, curCalendar);
						}
						bReadRecord = false;

						BackupHistoryData.backupCalendars(mbFirstBackup, mHistoryStream, curCalendar, mWriteDate);
						
						curCalendar.moveToNext();
					} else if (id == -1) {
						// Device calendars exhausted: the old calendar is copied with backupType
						// 2.
						calendarSrc.backupType = 2;
						if (apiLevel < 11) {
							BackupCalendar.backupStructCalendar(true, mOutputStream, calendarSrc);
						} else {
							BackupCalendar11.backupStructCalendar(true, mOutputStream, calendarSrc);
						}
						bReadRecord = true;
						
						BackupHistoryData.backupCalendars(mbFirstBackup, nBackupType, mHistoryStream, calendarSrc, mWriteDate);
					} else if (calendarSrc.id < id) {
						// The old id is smaller: the calendar is no longer on the device and is
						// copied with backupType 2.
						calendarSrc.backupType = 2;
						if (apiLevel < 11) {
							BackupCalendar.backupStructCalendar(true, mOutputStream, calendarSrc);
						} else {
							BackupCalendar11.backupStructCalendar(true, mOutputStream, calendarSrc);
						}
						bReadRecord = true;
						
						BackupHistoryData.backupCalendars(mbFirstBackup, nBackupType, mHistoryStream, calendarSrc, mWriteDate);
					} else if (calendarSrc.id > id) {
						// The device id is smaller: a new calendar, written first, while the old
						// one is kept for the next pass.
						if (apiLevel < 11) {
							BackupCalendar.backupCursor(mOutputStream, curCalendar);
						} else if (apiLevel >= 11 && apiLevel < 14) {
							BackupCalendar11.backupCursor(mOutputStream, curCalendar);
						} else {
							BackupCalendar14.backupCursor(mOutputStream, curCalendar);
						}
						bReadRecord = false;
						
						BackupHistoryData.backupCalendars(mbFirstBackup, mHistoryStream, curCalendar, mWriteDate);
						
						curCalendar.moveToNext();
					} else {
						// Same id: merged by the level's backupSmartCalendar with the old type;
						// nReadCount counts the pairs.
						calendarSrc.backupType = nBackupType;
						if (apiLevel < 11) {
							BackupCalendar.backupSmartCalendar(mOutputStream, curCalendar, calendarSrc);
						} else if (apiLevel >= 11 && apiLevel < 14) {
							BackupCalendar11.backupSmartCalendar(mOutputStream, curCalendar, calendarSrc);
						} else {
							BackupCalendar14.backupSmartCalendar(mOutputStream, curCalendar, calendarSrc);
						}
						bReadRecord = true;
						nReadCount++;
						
						BackupHistoryData.backupCalendars(mbFirstBackup, mHistoryStream, curCalendar, calendarSrc, mWriteDate);
						
						curCalendar.moveToNext();
					}

					// Progress within the first sixth of the calendar slice, sent only when a
					// device row was current.
					if (mBackupTotal == 1) {
						if (id > 0) {
							sendBroadcast(name, curCalendar.getPosition() * 166.66667F / curCalendar.getCount());
						}
					} else {
						if (id > 0) {
							// 每部分占总共百分比，之前备份的百分比加上当前备份进度百分比
							int p = (int) ((float) curCalendar.getPosition() / (float) curCalendar.getCount() * (value / 6) + currentpos);
							sendBroadcast(name, p);
						}
					}

					SleepTime(SLEEP_TIME_8);
					
					nWriteCount++;
				}
				
				// 写入结束数据
				BackupDataStream.writeLong(mOutputStream, -1);
				
				// 记录这部分的结尾
				BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
			}
			
			// Next old key.
			mReadKey = getReadKey();
		} else {
			backupCalendarCalendars(key, curCalendar);
		}
	}

	/**
	 * The outbox counterpart of the SMS merges, for .smsoutbox: a date merge against the device
	 * outbox, a copy when the device has none, and a fresh write through backupSms when the old
	 * file's next key differs.
	 */
	private void backupSmartSmsOutbox(String key, Cursor curOutbox) {
		if (mOutputStream == null || TextUtils.isEmpty(key)) {
			return;
		}
		
		Log.v("BackupSmartThread", "backupSmartSmsOutbox(), key: " + key + ", mReadKey: " + mReadKey + ", "
				+ "position: " + BackupDataStream.getCurrentPosition(mInputStream));
		
		if (key.equals(mReadKey)) {
			long newId = -1;
			long lRecordLength = -1;
			long srcPos = -1;
			int nBackupType = -1;
			int nReadCount = 0;
			int nWriteCount = 0;
			boolean bReadRecord = true;
			StructSmsOutbox outboxSrc = null;
			
			// Old outbox count; nothing is written when both sides are empty.
			lRecordLength = BackupDataStream.readLong(mInputStream);
			if (lRecordLength <= 0 && curOutbox == null) {
				return;
			} else if (lRecordLength <= 0 && curOutbox.getCount() <= 0) {
				return;
			}
			
			// 其他每部分所占百分比
			float value = 1000.0F / (float) mBackupTotal;
			// 之前备份的百分比
			float currentpos = 1000.0F * (float) (mBackupCurrent - 1) / (float) mBackupTotal;

			BackupDataStream.writeString(mOutputStream, key);

			// 记录每个Key的开始位置
			mHistoryPos[IDX_SMS_OUTBOX] = BackupHistoryData.backupKey(mbFirstBackup, mHistoryStream, key);

			// 记录写入记录数的位置
			if (curOutbox != null && curOutbox.getCount() > 0) {
				// The offset is kept only when device rows exist, for the count correction after
				// the merge.
				srcPos = BackupDataStream.getCurrentPosition(mOutputStream);
				BackupDataStream.writeLong(mOutputStream, curOutbox.getCount());
				curOutbox.moveToFirst();
			} else {
				BackupDataStream.writeLong(mOutputStream, lRecordLength);
			}
			
			if (curOutbox == null || curOutbox.getCount() <= 0) {
				// 智能备份备份部分数据
				String bef = mContext.getString(R.string.backup_smart_start);
				String after = mContext.getString(R.string.backup_smart_sms_outbox);
				sendSmartBroadcast(bef + after);

				// The header total grows once for SMS, if no other box did it.
				if (mbSms == false) {
					mbSms = true;
					// 等于false表示未要求备份SMS
					if (BackupSettingConfig.getSms() == false) {
						mWriteTotal++;
					}
				}
				// Copies old outbox messages with their stored type.
				while (!mStoped) {
					nBackupType = -1;
					
					long id = BackupDataStream.readLong(mInputStream);
					if (mReadVersion > 1 && id > 0) {
						nBackupType = BackupDataStream.readInt(mInputStream);
					}
					
					outboxSrc = BackupSmsOutbox.parse(mInputStream, id);
					// 文件末尾置为空
					if (outboxSrc == null) {
						break;
					}
					
					outboxSrc.backupType = nBackupType;
					BackupSmsOutbox.backupStructOutbox(true, mOutputStream, outboxSrc);
					
					sendSmartBroadcast(outboxSrc.subject);
					
					SleepTime(SLEEP_TIME_8);
				}
				
				// 写入结束数据
				BackupDataStream.writeLong(mOutputStream, -1);
				
				// 记录这部分的结尾
				BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
			} else {
				// 按顺序合并备份文件中的记录与当前数据库记录
				while (!mStoped) {
					long id = -1;
					long outboxDate = -1;
					String name = null;
					
					// 上一条记录已处理完才从备份文件中读取下一条
					if (bReadRecord) {
						// The next old message is read only after the previous one was consumed.
						newId = BackupDataStream.readLong(mInputStream);
						if (newId != -1) {
							nBackupType = -1;
							if (mReadVersion > 1) {
								nBackupType = BackupDataStream.readInt(mInputStream);
							}
							outboxSrc = BackupSmsOutbox.parse(mInputStream, newId);
						} else {
							outboxSrc = null;
						}
					}
	
					// Ends when the old terminator was read and the cursor is past its end; the
					// count is corrected with nWriteCount.
					if (outboxSrc == null && curOutbox.isAfterLast()) {
						BackupDataStream.updateLong(mOutputStream, srcPos, curOutbox.getCount(), nWriteCount);
						break;
					}
					
					if (curOutbox.isAfterLast() == false) {
						// Columns 0, 3 and 9 give the id, date and text.
						id = curOutbox.getLong(0);
						outboxDate = curOutbox.getLong(3);
						name = curOutbox.getString(9);
					}

					if (outboxSrc == null) {
						// Old outbox exhausted: the device message is new.
						BackupSmsOutbox.backupCursor(mOutputStream, curOutbox);
						bReadRecord = false;
						
						BackupHistoryData.backupSmsOutbox(mbFirstBackup, mHistoryStream, curOutbox, mWriteDate);
						
						curOutbox.moveToNext();
					} else if (id == -1) {
						// Device rows exhausted: the old message is copied with backupType 2.
						outboxSrc.backupType = 2;
						BackupSmsOutbox.backupStructOutbox(true, mOutputStream, outboxSrc);
						bReadRecord = true;
						
						BackupHistoryData.backupSmsOutbox(mbFirstBackup, nBackupType, mHistoryStream, outboxSrc, mWriteDate);
					} else if (outboxSrc.date < outboxDate) {
						// An earlier old date is unmatched and copied with backupType 2.
						outboxSrc.backupType = 2;
						BackupSmsOutbox.backupStructOutbox(true, mOutputStream, outboxSrc);
						bReadRecord = true;
						
						BackupHistoryData.backupSmsOutbox(mbFirstBackup, nBackupType, mHistoryStream, outboxSrc, mWriteDate);
					} else if (outboxSrc.date > outboxDate) {
						// The device date is earlier: a new message, written now.
						BackupSmsOutbox.backupCursor(mOutputStream, curOutbox);
						bReadRecord = false;
						
						BackupHistoryData.backupSmsOutbox(mbFirstBackup, mHistoryStream, curOutbox, mWriteDate);
						
						curOutbox.moveToNext();
					} else {
						// Equal dates: merged with the old type.
						outboxSrc.backupType = nBackupType;
						BackupSmsOutbox.backupSmartOutbox(mOutputStream, curOutbox, outboxSrc);
						bReadRecord = true;
						nReadCount++;
						
						BackupHistoryData.backupSmsOutbox(mbFirstBackup, mHistoryStream, curOutbox, outboxSrc, mWriteDate);
						
						curOutbox.moveToNext();
					}
					
					if (mBackupTotal == 1) {
						if (id > 0) {
							// Single category: the outbox covers 750 to 1000.
							sendBroadcast(name, 750.0F + curOutbox.getPosition() * 250.0F / curOutbox.getCount());
						}
					} else {
						if (id > 0) {
							// 每部分占总共百分比，之前备份的百分比加上当前备份进度百分比
							int p = (int) (value / 4 * 3 + currentpos + ((float) curOutbox.getPosition() / (float) curOutbox.getCount() * (value / 4)));
							// With value 500, currentpos 0 and row 2 of 4: 375 + 62.5 = 437.
							sendBroadcast(name, p);
						}
					}
						
					SleepTime(SLEEP_TIME_8);
					
					nWriteCount++;
				}
				
				// 写入结束数据
				BackupDataStream.writeLong(mOutputStream, -1);
				
				// 记录这部分的结尾
				BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
			}
			
			// Next old key.
			mReadKey = getReadKey();
		} else {
			backupSms(key, curOutbox);
		}
	}

    /**
     * Attendees are merged by id, like calendars. They are copied when the device has no
     * attendees, and written fresh through backupCalendarCalendars when .cal_attendees is not the
     * old file's next key.
     */
    private void backupCalendarSmartAttendees(String key, Cursor cursorSrc) {
        if(mOutputStream == null || TextUtils.isEmpty(key))
            return;

        Log.v("BackupSmartThread", "backupCalendarSmartAttendees(), key: " + key + ", mReadKey: " + mReadKey + ", position: " + BackupDataStream.getCurrentPosition(mInputStream));
        if(key.equals(mReadKey)) {
            long lReadId = -1;
            // Old attendee count; when both sides are empty, nothing is written.
            long lReadCount = BackupDataStream.readLong(mInputStream);
            if(lReadCount <= 0 && cursorSrc == null) {
                return;
            } else if(lReadCount <= 0 && cursorSrc.getCount() <= 0) {
                return;
            }
            
            int     backupType = -1;
            int     pos = 0;
            int     readIndex = 0;
            String  name = null;
            float   lProgressMax = 1000.0F / mBackupTotal;
            float   lProgress = (mBackupCurrent - 1) * 1000.0F / mBackupTotal;
            StructCalendarAttendees object = null;
            
            BackupDataStream.writeString(mOutputStream, key);
            mHistoryPos[IDX_CALENDAR_ATTENDEES] = BackupHistoryData.backupKey(mbFirstBackup, mHistoryStream, key);
            
            if(cursorSrc == null || cursorSrc.getCount() <= 0) {
                // No device attendees: the old count is copied and the old records follow
                // unchanged.
                BackupDataStream.writeLong(mOutputStream, lReadCount);
                
                String msg = mContext.getString(R.string.backup_smart_start) + mContext.getString(R.string.backup_smart_calendar_attendees);
                sendSmartBroadcast(msg);
                
                // Only the first copy-only calendar table raises the header total.
                if(!mbCalendar) {
                    mbCalendar = true;
                    if(!BackupSettingConfig.getCalendar()) {
                        mWriteTotal++;
                    }
                }
                // Copies until parse returns null or a stop is requested.
                while(true) {
                    if(mStoped)
                        break;
                    
                    backupType = -1;
                    lReadId = BackupDataStream.readLong(mInputStream);
                    if(mReadVersion > 1 && lReadId > 0)
                        backupType = BackupDataStream.readInt(mInputStream);    //backupType
                    
                    object = BackupCalendarAttendees.parse(mInputStream, lReadId);
                    if(object == null)
                        break;
                    
                    object.backupType = backupType;
                    BackupCalendarAttendees.backupStructAttendees(true, mOutputStream, object);
                    sendSmartBroadcast(object.attendeeName);
                    SleepTime(SLEEP_TIME_8);
                }
                BackupDataStream.writeLong(mOutputStream, -1);
                BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
                
                // Reads the next key and returns, skipping the merge.
                mReadKey = getReadKey();
                return;
            }
            
            // Offset of the device count, corrected when the merge ends.
            long lPositionWrite = BackupDataStream.getCurrentPosition(mOutputStream);
            BackupDataStream.writeLong(mOutputStream, cursorSrc.getCount());
            cursorSrc.moveToFirst();
            
            boolean bRead = true;
            while(true) {
                if(mStoped)
                    break;
                
                long id = -1;
                if(bRead) {
                    // Reads the next old attendee only once the previous one was written.
                    lReadId = BackupDataStream.readLong(mInputStream);
                    if(lReadId != -1) {
                        backupType = -1;
                        if(mReadVersion > 1)
                            backupType = BackupDataStream.readInt(mInputStream);    //backupType
                        
                        Log.v("BackupSmartThread", "backupCalendarSmartAttendees(), " + lReadId + ", " + backupType + ", " + BackupDataStream.getCurrentPosition(mInputStream));
                        object = BackupCalendarAttendees.parse(mInputStream, lReadId);
                        Log.v("BackupSmartThread", "backupCalendarSmartAttendees(), " + lReadId + ", " + object.event_id + ", " + object.attendeeName + ", " + object.attendeeEmail);
                    } else {
                        object = null;
                    }
                }
                if(object == null && cursorSrc.isAfterLast()) {
                    // Both sides done: the count is corrected with pos, the number of passes.
                    BackupDataStream.updateLong(mOutputStream, lPositionWrite, cursorSrc.getCount(), pos);
                    break;
                }
                if(!cursorSrc.isAfterLast()) {
                    // Column 0 is the id and column 2 the name.
                    id = cursorSrc.getLong(0);
                    name = cursorSrc.getString(2);
                }
                
                if(object == null) {
                    // Old attendees exhausted: the device attendee is new.
                    BackupCalendarAttendees.backupCursor(mOutputStream, cursorSrc);
                    BackupHistoryData.backupCalendarAttendees(mbFirstBackup, mHistoryStream, cursorSrc, mWriteDate);
                    
                    cursorSrc.moveToNext();
                    bRead = false;
                } else if(id == -1) {
                    // Device rows exhausted: the old attendee is copied with backupType 2.
                    object.backupType = 2;
                    BackupCalendarAttendees.backupStructAttendees(true, mOutputStream, object);
                    BackupHistoryData.backupCalendarAttendees(mbFirstBackup, backupType, mHistoryStream, object, mWriteDate);
                    bRead = true;
                } else if(object.id < id) {
                    // The old id is smaller: the attendee is gone from the device and is copied
                    // with backupType 2.
                    object.backupType = 2;
                    BackupCalendarAttendees.backupStructAttendees(true, mOutputStream, object);
                    BackupHistoryData.backupCalendarAttendees(mbFirstBackup, backupType, mHistoryStream, object, mWriteDate);
                    bRead = true;
                } else if(object.id > id) {
                    // The device id is smaller: a new attendee, while the old one waits.
                    BackupCalendarAttendees.backupCursor(mOutputStream, cursorSrc);
                    BackupHistoryData.backupCalendarAttendees(mbFirstBackup, mHistoryStream, cursorSrc, mWriteDate);
                    
                    cursorSrc.moveToNext();
                    bRead = false;
                } else {
                    // Same id: merged with the stored type.
                    object.backupType = backupType;
                    BackupCalendarAttendees.backupSmartAttendees(mOutputStream, cursorSrc, object);
                    BackupHistoryData.backupCalendarAttendees(mbFirstBackup, mHistoryStream, cursorSrc, object, mWriteDate);
                    readIndex++;
                    
                    cursorSrc.moveToNext();
                    bRead = true;
                }
                // Single category: attendees take the second sixth, 166.67 to 333.33.
                if(mBackupTotal == 1) {
                    if(id > 0)
                        sendBroadcast(name, 166.66667F + cursorSrc.getPosition() * 166.66667F / cursorSrc.getCount());
                } else {
                    if(id > 0) {
                        // With lProgressMax 500, lProgress 0 and row 1 of 2: 83.3 + 41.7 = 125.
                        int total = (int)(lProgressMax / 6.0F + lProgress + (float)cursorSrc.getPosition() / cursorSrc.getCount() * (lProgressMax / 6.0F));
                        sendBroadcast(name, total);
                    }
                }
                SleepTime(SLEEP_TIME_8);
                pos++;
            }
            
            BackupDataStream.writeLong(mOutputStream, -1);
            BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
            
            // Next old key.
            mReadKey = getReadKey();
        } else {
            backupCalendarCalendars(key, cursorSrc);
        }
    }
    
    /**
     * Events are merged by id, with writers chosen by API level: BackupCalendarEvents below 14 and
     * BackupCalendarEvents14 from 14 for device rows, and BackupCalendarEvents for old records on
     * every level.
     */
    private void backupCalendarSmartEvent(String key, Cursor cursorSrc) {
        if(mOutputStream == null || TextUtils.isEmpty(key))
            return;

        Log.v("BackupSmartThread", "backupCalendarSmartEvent(), key: " + key + ", mReadKey: " + mReadKey + ", position: " + BackupDataStream.getCurrentPosition(mInputStream));
        if(key.equals(mReadKey)) {
            long lReadId = -1;
            // Old event count; when both sides are empty, nothing is written.
            long lReadCount = BackupDataStream.readLong(mInputStream);
            if(lReadCount <= 0 && cursorSrc == null) {
                return;
            } else if(lReadCount <= 0 && cursorSrc.getCount() <= 0) {
                return;
            }
            
            int     backupType = -1;
            int     pos = 0;
            int     readIndex = 0;
            String  name = null;
            float   lProgressMax = 1000.0F / mBackupTotal;
            float   lProgress = (mBackupCurrent - 1) * 1000.0F / mBackupTotal;
            StructCalendarEvent object = null;
            
            BackupDataStream.writeString(mOutputStream, key);
            mHistoryPos[IDX_CALENDAR_EVENT] = BackupHistoryData.backupKey(mbFirstBackup, mHistoryStream, key);

            if(cursorSrc == null || cursorSrc.getCount() <= 0) {
                // No device events: the old events are copied unchanged.
                BackupDataStream.writeLong(mOutputStream, lReadCount);
                
                String msg = mContext.getString(R.string.backup_smart_start) + mContext.getString(R.string.backup_smart_calendar_event);
                sendSmartBroadcast(msg);
                
                // The header total is raised once for calendars.
                if(!mbCalendar) {
                    mbCalendar = true;
                    if(!BackupSettingConfig.getCalendar()) {
                        mWriteTotal++;
                    }
                }
                // Copies old events with their stored type, broadcasting each title.
                while(true) {
                    if(mStoped)
                        break;
                    
                    backupType = -1;
                    lReadId = BackupDataStream.readLong(mInputStream);
                    if(mReadVersion > 1 && lReadId > 0)
                        backupType = BackupDataStream.readInt(mInputStream);    //backupType
                    
                    object = BackupCalendarEvents.parse(mInputStream, lReadId);
                    if(object == null)
                        break;
                    
                    object.backupType = backupType;
                    BackupCalendarEvents.backupStructEvent(true, mOutputStream, object);
                    sendSmartBroadcast(object.title);
                    SleepTime(SLEEP_TIME_8);
                }
                BackupDataStream.writeLong(mOutputStream, -1);
                BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
                
                mReadKey = getReadKey();
                return;
            }
            
            // Offset of the device count for the later correction.
            long lPositionWrite = BackupDataStream.getCurrentPosition(mOutputStream);
            BackupDataStream.writeLong(mOutputStream, cursorSrc.getCount());
            cursorSrc.moveToFirst();
            
            boolean bRead = true;
            while(true) {
                if(mStoped)
                    break;
                
                long id = -1;
                if(bRead) {
                    // Reads the next old event only when the previous one was written.
                    lReadId = BackupDataStream.readLong(mInputStream);
                    if(lReadId != -1) {
                        backupType = -1;
                        if(mReadVersion > 1)
                            backupType = BackupDataStream.readInt(mInputStream);    //backupType
                        
                        object = BackupCalendarEvents.parse(mInputStream, lReadId);
                    } else {
                        object = null;
                    }
                }
                if(object == null && cursorSrc.isAfterLast()) {
                    // Both sides done: the count is corrected with pos.
                    BackupDataStream.updateLong(mOutputStream, lPositionWrite, cursorSrc.getCount(), pos);
                    break;
                }
                if(!cursorSrc.isAfterLast()) {
                    // The id is column 0 on all levels; the name is column 9 below 14 and column 2
                    // from 14.
                    if(apiLevel < 14) {
                        id = cursorSrc.getLong(0);
                        name    = cursorSrc.getString(9);
                    } else {
                        id = cursorSrc.getLong(0);
                        name = cursorSrc.getString(2);
                    }
                }
                
                if(object == null) {
                    // Old events exhausted: the device event is written as new.
                    if(apiLevel < 14) {
                        BackupCalendarEvents.backupCursor(mOutputStream, cursorSrc);
                    } else {
                        BackupCalendarEvents14.backupCursor(mOutputStream, cursorSrc);
                    }
                    BackupHistoryData.backupCalendarEvent(mbFirstBackup, mHistoryStream, cursorSrc, mWriteDate);
                    
                    cursorSrc.moveToNext();
                    bRead = false;
                } else if(id == -1) {
                    // Device rows exhausted: the old event is copied with backupType 2.
                    object.backupType = 2;
                    BackupCalendarEvents.backupStructEvent(true, mOutputStream, object);
                    BackupHistoryData.backupCalendarEvent(mbFirstBackup, backupType, mHistoryStream, object, mWriteDate);
                    bRead = true;
                } else if(object.id < id) {
                    // The old id is smaller: the event is no longer on the device and is copied
                    // with backupType 2.
                    object.backupType = 2;
                    BackupCalendarEvents.backupStructEvent(true, mOutputStream, object);
                    BackupHistoryData.backupCalendarEvent(mbFirstBackup, backupType, mHistoryStream, object, mWriteDate);
                    bRead = true;
                } else if(object.id > id) {
                    // The device id is smaller: a new event, written first.
                    if(apiLevel < 14) {
                        BackupCalendarEvents.backupCursor(mOutputStream, cursorSrc);
                    } else {
                        BackupCalendarEvents14.backupCursor(mOutputStream, cursorSrc);
                    }
                    BackupHistoryData.backupCalendarEvent(mbFirstBackup, mHistoryStream, cursorSrc, mWriteDate);
                    
                    cursorSrc.moveToNext();
                    bRead = false;
                } else {
                    // Same id: merged with the stored type by the level's backupSmartEvent.
                    object.backupType = backupType;
                    if(apiLevel < 14) {
                        BackupCalendarEvents.backupSmartEvent(mOutputStream, cursorSrc, object);
                    } else {
                        BackupCalendarEvents14.backupSmartEvent(mOutputStream, cursorSrc, object);
                    }
                    BackupHistoryData.backupCalendarEvent(mbFirstBackup, mHistoryStream, cursorSrc, object, mWriteDate);
                    readIndex++;
                    
                    cursorSrc.moveToNext();
                    bRead = true;
                }
                if(mBackupTotal == 1) {
                    // Single category: events take the third sixth, 333.33 to 500.
                    if(id > 0)
                        sendBroadcast(name, 333.33334F + cursorSrc.getPosition() * 166.66667F / cursorSrc.getCount());
                } else {
                    if(id > 0) {
                        // With lProgressMax 500, lProgress 500 and row 4 of 8: 166.7 + 500 + 41.7
                        // = 708.
                        int total = (int)(lProgressMax / 6.0F * 2.0F + lProgress + (float)cursorSrc.getPosition() / cursorSrc.getCount() * (lProgressMax / 6.0F));
                        sendBroadcast(name, total);
                    }
                }
                SleepTime(SLEEP_TIME_8);
                pos++;
            }
            
            BackupDataStream.writeLong(mOutputStream, -1);
            BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
            
            // Next old key.
            mReadKey = getReadKey();
        } else {
            backupCalendarCalendars(key, cursorSrc);
        }
    }
    
    /**
     * Reminders are merged by id in the same way; no name is shown in progress.
     */
    private void backupCalendarSmartReminder(String key, Cursor cursorSrc) {
        if(mOutputStream == null || TextUtils.isEmpty(key))
            return;

        Log.v("BackupSmartThread", "backupCalendarSmartReminder(), key: " + key + ", mReadKey: " + mReadKey + ", position: " + BackupDataStream.getCurrentPosition(mInputStream));
        if(key.equals(mReadKey)) {
            long lReadId = -1;
            // Old reminder count; when both sides are empty, nothing is written.
            long lReadCount = BackupDataStream.readLong(mInputStream);
            if(lReadCount <= 0 && cursorSrc == null) {
                return;
            } else if(lReadCount <= 0 && cursorSrc.getCount() <= 0) {
                return;
            }
            
            int     backupType = -1;
            int     pos = 0;
            int     readIndex = 0;
            float   lProgressMax = 1000.0F / mBackupTotal;
            float   lProgress = (mBackupCurrent - 1) * 1000.0F / mBackupTotal;
            StructCalendarRemindars object = null;
            
            BackupDataStream.writeString(mOutputStream, key);
            mHistoryPos[IDX_CALENDAR_REMINDER] = BackupHistoryData.backupKey(mbFirstBackup, mHistoryStream, key);
            
            if(cursorSrc == null || cursorSrc.getCount() <= 0) {
                // No device reminders: the old ones are copied.
                BackupDataStream.writeLong(mOutputStream, lReadCount);
                
                String msg = mContext.getString(R.string.backup_smart_start) + mContext.getString(R.string.backup_smart_calendar_reminder);
                sendSmartBroadcast(msg);
                
                if(!mbCalendar) {
                    mbCalendar = true;
                    if(!BackupSettingConfig.getCalendar()) {
                        mWriteTotal++;
                    }
                }
                // Copies old reminders, with no smart broadcast per record.
                while(true) {
                    if(mStoped)
                        break;
                    
                    backupType = -1;
                    lReadId = BackupDataStream.readLong(mInputStream);
                    if(mReadVersion > 1 && lReadId > 0)
                        backupType = BackupDataStream.readInt(mInputStream);    //backupType
                    
                    object = BackupCalendarReminders.parse(mInputStream, lReadId);
                    if(object == null)
                        break;
                    
                    object.backupType = backupType;
                    BackupCalendarReminders.backupStructReminder(true, mOutputStream, object);
                    SleepTime(SLEEP_TIME_8);
                }
                BackupDataStream.writeLong(mOutputStream, -1);
                BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
                
                mReadKey = getReadKey();
                return;
            }
            
            // Offset of the device count for the correction.
            long lPositionWrite = BackupDataStream.getCurrentPosition(mOutputStream);
            BackupDataStream.writeLong(mOutputStream, cursorSrc.getCount());
            cursorSrc.moveToFirst();
            
            boolean bRead = true;
            while(true) {
                if(mStoped)
                    break;
                
                long id = -1;
                if(bRead) {
                    // The next old reminder is read only after the previous one was written.
                    lReadId = BackupDataStream.readLong(mInputStream);
                    if(lReadId != -1) {
                        backupType = -1;
                        if(mReadVersion > 1)
                            backupType = BackupDataStream.readInt(mInputStream);    //backupType
                        
                        object = BackupCalendarReminders.parse(mInputStream, lReadId);
                    } else {
                        object = null;
                    }
                }
                if(object == null && cursorSrc.isAfterLast()) {
                    // Both sides done: the count is corrected with pos.
                    BackupDataStream.updateLong(mOutputStream, lPositionWrite, cursorSrc.getCount(), pos);
                    break;
                }
                if(!cursorSrc.isAfterLast()) {
                    // Only the id, column 0, is needed.
                    id = cursorSrc.getLong(0);
                }
                
                if(object == null) {
                    // Old reminders exhausted: the device reminder is new.
                    BackupCalendarReminders.backupCursor(mOutputStream, cursorSrc);
                    BackupHistoryData.backupCalendarReminder(mbFirstBackup, mHistoryStream, cursorSrc, mWriteDate);
                    
                    cursorSrc.moveToNext();
                    bRead = false;
                } else if(id == -1) {
                    // Device rows exhausted: the old reminder is copied with backupType 2.
                    object.backupType = 2;
                    BackupCalendarReminders.backupStructReminder(true, mOutputStream, object);
                    BackupHistoryData.backupCalendarReminder(mbFirstBackup, backupType, mHistoryStream, object, mWriteDate);
                    bRead = true;
                } else if(object.id < id) {
                    // The old id is smaller: the reminder is gone from the device.
                    object.backupType = 2;
                    BackupCalendarReminders.backupStructReminder(true, mOutputStream, object);
                    BackupHistoryData.backupCalendarReminder(mbFirstBackup, backupType, mHistoryStream, object, mWriteDate);
                    bRead = true;
                } else if(object.id > id) {
                    // The device id is smaller: a new reminder.
                    BackupCalendarReminders.backupCursor(mOutputStream, cursorSrc);
                    BackupHistoryData.backupCalendarReminder(mbFirstBackup, mHistoryStream, cursorSrc, mWriteDate);
                    
                    cursorSrc.moveToNext();
                    bRead = false;
                } else {
                    // Same id: merged with the stored type.
                    object.backupType = backupType;
                    BackupCalendarReminders.backupSmartReminder(mOutputStream, cursorSrc, object);
                    BackupHistoryData.backupCalendarReminder(mbFirstBackup, mHistoryStream, cursorSrc, object, mWriteDate);
                    readIndex++;
                    
                    cursorSrc.moveToNext();
                    bRead = true;
                }
                // Single category: reminders take the fourth sixth, 500 to 666.67.
                if(mBackupTotal == 1) {
                    if(id > 0)
                        sendBroadcast(null, 500.0F + cursorSrc.getPosition() * 166.66667F / cursorSrc.getCount());
                } else {
                    if(id > 0) {
                        // With lProgressMax 250, lProgress 250 and row 1 of 4: 125 + 250 + 10.4 =
                        // 385.
                        int total = (int)(lProgressMax / 6.0F * 3.0F + lProgress + (float)cursorSrc.getPosition() / cursorSrc.getCount() * (lProgressMax / 6.0F));
                        sendBroadcast(null, total);
                    }
                }
                SleepTime(SLEEP_TIME_8);
                pos++;
            }
            
            BackupDataStream.writeLong(mOutputStream, -1);
            BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
            
            // Next old key.
            mReadKey = getReadKey();
        } else {
            backupCalendarCalendars(key, cursorSrc);
        }
    }

	/**
	 * 备份日历提醒信息数据
	 */
	private void backupCalendarSmartAlerts(String key, 
			Cursor calendarAlertCursor) {
		// Alerts are merged by id like the other calendar tables, under the key .cal_alerts; a key
		// mismatch writes the device alerts alone through backupCalendarCalendars.
		if(mOutputStream == null || TextUtils.isEmpty(key)) {
			return;
		}
		
		Log.v("BackupSmartThread", "backupCalendarSmartAlerts(), key: " + key 
				+ ", mReadKey: " + mReadKey 
				+ ", position: " + BackupDataStream.getCurrentPosition(mInputStream));
		
		if(key.equals(mReadKey)) {
			boolean bRead = true;
			
			// 读取信息计数
			int mReadIndex = 0;
			
			// 当前备份的总数
			int mTotalSize = 0;
			int backupType = -1;
			StructCalendarAlerts mCalendarAlerts = null;
			
			// Old alert count; with neither old alerts nor device rows, the empty branches below
			// skip the section.
			long lReadCount = BackupDataStream.readLong(mInputStream);
			if(lReadCount <= 0 && calendarAlertCursor == null) {
			} else if(lReadCount <= 0 && calendarAlertCursor.getCount() <= 0) {
			} else {
				long lReadId = -1;
				float fTotal = 1000F / mBackupTotal;
				float fRate = (mBackupCurrent - 1) * 1000F / mBackupTotal;
				
				// Writes the key, then records its history offset in the IDX_CALENDAR_ALERTS slot.
				BackupDataStream.writeString(mOutputStream, key);
				// backupAlarm and backupSmartAlarm share slot IDX_ALARM.
				mHistoryPos[IDX_CALENDAR_ALERTS] = BackupHistoryData
						.backupKey(mbFirstBackup, mHistoryStream, key);
				
				if(calendarAlertCursor != null && calendarAlertCursor.getCount() > 0) {
					// Offset of the device count, corrected when the merge ends.
					long srcPos = BackupDataStream.getCurrentPosition(mOutputStream);				
					BackupDataStream.writeLong(mOutputStream, calendarAlertCursor.getCount());
					
					calendarAlertCursor.moveToFirst();
					
					while(!mStoped) {
						if(bRead) {
							lReadId = BackupDataStream.readLong(mInputStream);
							
							if(lReadId != -1) {
								backupType = -1;
								
								if(mReadVersion > 1) {
									// 获取备份方式
									backupType = BackupDataStream.readInt(mInputStream);
								} 
								
								mCalendarAlerts = BackupCalendarAlerts.parse(mInputStream, lReadId);
							} else {
								mCalendarAlerts = null;
							}
						}
						
						// Both sides done: the count is corrected with mTotalSize.
						if(mCalendarAlerts == null && calendarAlertCursor.isAfterLast()) {
							BackupDataStream.updateLong(mOutputStream, 
									srcPos, calendarAlertCursor.getCount(), mTotalSize);
							
							break;
						}
						
						// 获取当前的ID
						long lCalendarId = -1;
						if(!calendarAlertCursor.isAfterLast()) {
							// Column 0 is the id.
							lCalendarId = calendarAlertCursor.getLong(0);
						}
						
						if(mCalendarAlerts == null) {
							// 需要备份当前游标最新数据
							BackupCalendarAlerts.backupCursor(mOutputStream, calendarAlertCursor);
							
							// Old alerts exhausted: the device alert is also logged in history.
							BackupHistoryData.backupCalendarAlert(mbFirstBackup, 
									mHistoryStream, calendarAlertCursor, mWriteDate);
							
							// 当前ID更新完成
							calendarAlertCursor.moveToNext();
							
							// 不需要读取新的备份数据
							bRead = false;
						} else if(lCalendarId == -1) {
							// 当游标数据已经到最后时
							mCalendarAlerts.backupType = 2;
							
							BackupCalendarAlerts.backupStructAlerts(true, 
									mOutputStream, mCalendarAlerts);
							
							// Device rows exhausted: the old alert is copied with backupType 2,
							// and the history gets its stored type.
							BackupHistoryData.backupCalendarAlert(mbFirstBackup, 
									backupType, mHistoryStream, mCalendarAlerts, mWriteDate);
							
							// 当前ID更新完成
							bRead = true;
						} else if(mCalendarAlerts.id < lCalendarId) {
							// The old id is smaller: the alert is gone from the device.
							mCalendarAlerts.backupType = 2;
							
							BackupCalendarAlerts.backupStructAlerts(true, 
									mOutputStream, mCalendarAlerts);
							
							BackupHistoryData.backupCalendarAlert(mbFirstBackup, 
									backupType, mHistoryStream, mCalendarAlerts, mWriteDate);
							
							// 当前ID更新完成
							bRead = true;
						} else if(mCalendarAlerts.id > lCalendarId) {
							// The device id is smaller: a new alert.
							BackupCalendarAlerts.backupCursor(mOutputStream, calendarAlertCursor);
							
							BackupHistoryData.backupCalendarAlert(mbFirstBackup, 
									mHistoryStream, calendarAlertCursor, mWriteDate);
							
							// 当前ID更新完成						
							calendarAlertCursor.moveToNext();
							
							// 不需要读取新的备份数据
							bRead = false;
						} else {
							// Same id: merged with the stored type; mReadIndex counts the pairs.
							mCalendarAlerts.backupType = backupType;
							
							BackupCalendarAlerts.backupSmartAlerts(mOutputStream, 
									calendarAlertCursor, mCalendarAlerts);
							
							BackupHistoryData.backupCalendarAlert(mbFirstBackup, 
									mHistoryStream, calendarAlertCursor, mCalendarAlerts, mWriteDate);
							
							mReadIndex++;
							
							calendarAlertCursor.moveToNext();
							
							// 需要读取新的备份数据
							bRead = true;
						}
						
						// 只有一种备份类型时, 直接按总进度计算
						if (mBackupTotal == 1) {
							if(lCalendarId > 0) {
								// Single category: alerts take the fifth sixth, from 1000/6 x 4 =
								// 666.67.
								sendBroadcast(null, 1000.0F / 6 * 4 
										+ (float)calendarAlertCursor.getPosition() * (1000.0F / 6) / 
										calendarAlertCursor.getCount());
							}
						} else {
							// 发送当前的进度
							if(lCalendarId > 0) {
								// With fTotal 500, fRate 0 and row 1 of 2: 333.3 + 41.7 = 375.
								sendBroadcast(null, (int)(fTotal / 6 * 4 + fRate 
										+ (float)calendarAlertCursor.getPosition() / 
										calendarAlertCursor.getCount() * (fTotal / 6)));
							}
						}
						
						// 线程睡眠
						SleepTime(SLEEP_TIME_8);
						
						// 当前备份的总数
						mTotalSize++;
					}
					
					BackupDataStream.writeLong(mOutputStream, -1);
					
					BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
				} else {
					// 备份数据的备份总数
					BackupDataStream.writeLong(mOutputStream, lReadCount);
					
					String buffer = mContext.getString(R.string.backup_smart_start) 
							+ mContext.getString(R.string.backup_smart_calendar_alert);
					sendSmartBroadcast(buffer);
					
					// The header total is raised once for calendars.
					if(!mbCalendar) {
						mbCalendar = true;
						
						if(!BackupSettingConfig.getCalendar()) {
							mWriteTotal++;
						}
					}
					
					// Copies old alerts, with no per-record broadcast.
					while(!mStoped) {
						backupType = -1;
						
						lReadId = BackupDataStream.readLong(mInputStream);
						if(mReadVersion > 1 && lReadId > 0) {
							// 获取备份方式
							backupType = BackupDataStream.readInt(mInputStream);
						}
						
						mCalendarAlerts = BackupCalendarAlerts.parse(mInputStream, lReadId);
						if(mCalendarAlerts == null) {
							break;
						}
						
						mCalendarAlerts.backupType = backupType;
						
						BackupCalendarAlerts.backupStructAlerts(true, mOutputStream, mCalendarAlerts);
						SleepTime(SLEEP_TIME_8);
					}
					
					BackupDataStream.writeLong(mOutputStream, -1);
					
					BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
				}
				
				// 读取下一个关键字
				mReadKey = getReadKey();
			}
		} else {
			backupCalendarCalendars(key, calendarAlertCursor);
		}
	}
	
	/**
	 * 备份日历备注信息数据
	 */
	private void backupCalendarSmartExtends(String key, 
			Cursor calendarExtendedPropertiesCursor) {
		// Extended properties are merged by id under .cal_extendedproperties, closing the calendar
		// group; a key mismatch writes the device rows alone through backupCalendarCalendars.
		if(mOutputStream == null || TextUtils.isEmpty(key)) {
			return;
		}
		
		Log.v("BackupSmartThread", "backupCalendarSmartExtends(), key: " + key 
				+ ", mReadKey: " + mReadKey
				+ ", position: " + BackupDataStream.getCurrentPosition(mInputStream));
		
		if(key.equals(mReadKey)) {
			boolean bRead = true;
			
			// 读取信息计数
			int mReadIndex = 0;
			
			// 当前备份的总数
			int mTotalSize = 0;
			int backupType = -1;
			StructCalendarExtendedProperties mCalendarExtended = null;
			
			// Old count; when both sides are empty, the section is skipped.
			long lReadCount = BackupDataStream.readLong(mInputStream);
			if(lReadCount <= 0 && calendarExtendedPropertiesCursor == null) {
			} else if(lReadCount <= 0 && calendarExtendedPropertiesCursor.getCount() <= 0) {
			} else {
				long lReadId = -1;
				float total = 1000.0F / mBackupTotal;
				float currentpos = (mBackupCurrent - 1) * 1000.0F / mBackupTotal;
				
				BackupDataStream.writeString(mOutputStream, key);
				mHistoryPos[IDX_CALENDAR_EXTENDS] = BackupHistoryData
						.backupKey(mbFirstBackup, mHistoryStream, key);
				
				if(calendarExtendedPropertiesCursor != null 
						&& calendarExtendedPropertiesCursor.getCount() > 0) {
					// Offset of the device count.
					long srcPos = BackupDataStream.getCurrentPosition(mOutputStream);				
					BackupDataStream.writeLong(mOutputStream, calendarExtendedPropertiesCursor.getCount());
					calendarExtendedPropertiesCursor.moveToFirst();
					
					while(!mStoped) {
						if(bRead) {
							lReadId = BackupDataStream.readLong(mInputStream);
							
							if(lReadId != -1) {
								backupType = -1;
								
								if(mReadVersion > 1) {
									// 获取备份方式
									backupType = BackupDataStream.readInt(mInputStream);
								}
								
								mCalendarExtended = BackupCalendarExtendedProperties
										.parse(mInputStream, lReadId);
							} else {
								mCalendarExtended = null;
							}
						}
						
						if(mCalendarExtended == null 
								&& calendarExtendedPropertiesCursor.isAfterLast()) {
							// Both sides done: the count is corrected with mTotalSize.
							BackupDataStream.updateLong(mOutputStream, 
									srcPos, calendarExtendedPropertiesCursor.getCount(), mTotalSize);
							break;
						}
						
						// 获取当前的ID
						long lCalendarId = -1;
						String detilString = null;
						if(!calendarExtendedPropertiesCursor.isAfterLast()) {
							// Column 0 is the id and column 2 the text shown in progress.
							lCalendarId = calendarExtendedPropertiesCursor.getLong(0);
							detilString = calendarExtendedPropertiesCursor.getString(2);
						}
						
						if(mCalendarExtended == null) {
							// 需要备份当前游标最新数据
							BackupCalendarExtendedProperties.backupCursor(
									mOutputStream, calendarExtendedPropertiesCursor);
							
							// Old records exhausted: the device row is new.
							BackupHistoryData.backupCalendarExtend(mbFirstBackup, 
									mHistoryStream, calendarExtendedPropertiesCursor, mWriteDate);
							
							// 当前ID更新完成
							calendarExtendedPropertiesCursor.moveToNext();
							
							// 不需要读取新的备份数据
							bRead = false;
						} else if(lCalendarId == -1) {
							// 当游标数据已经到最后时
							mCalendarExtended.backupType = 2;
							
							// Device rows exhausted: the old record is copied with backupType 2.
							BackupCalendarExtendedProperties.backupStructExtendedProperties(
									true, mOutputStream, mCalendarExtended);
							
							BackupHistoryData.backupCalendarExtend(mbFirstBackup, 
									backupType, mHistoryStream, mCalendarExtended, mWriteDate);
							
							// 当前ID更新完成
							bRead = true;
						} else if(mCalendarExtended.id < lCalendarId) {
							// The old id is smaller: the record is gone from the device.
							mCalendarExtended.backupType = 2;
							
							BackupCalendarExtendedProperties.backupStructExtendedProperties(
									true, mOutputStream, mCalendarExtended);
							
							BackupHistoryData.backupCalendarExtend(mbFirstBackup, 
									backupType, mHistoryStream, mCalendarExtended, mWriteDate);
							
							// 当前ID更新完成
							bRead = true;
						} else if(mCalendarExtended.id > lCalendarId) {
							// The device id is smaller: a new row.
							BackupCalendarExtendedProperties.backupCursor(
									mOutputStream, calendarExtendedPropertiesCursor);
							
							BackupHistoryData.backupCalendarExtend(mbFirstBackup, 
									mHistoryStream, calendarExtendedPropertiesCursor, mWriteDate);
							
							// 当前ID更新完成						
							calendarExtendedPropertiesCursor.moveToNext();
							
							// 不需要读取新的备份数据
							bRead = false;
						} else {
							// Same id: merged with the stored type.
							mCalendarExtended.backupType = backupType;
							
							BackupCalendarExtendedProperties.backupSmartExtendedProperties(
									mOutputStream, calendarExtendedPropertiesCursor, mCalendarExtended);
							
							BackupHistoryData.backupCalendarExtend(mbFirstBackup, 
									mHistoryStream, calendarExtendedPropertiesCursor, mCalendarExtended, mWriteDate);
							
							mReadIndex++;
							
							calendarExtendedPropertiesCursor.moveToNext();
							
							// 需要读取新的备份数据
							bRead = true;
						}
						
						// 只有一种备份类型时, 直接按总进度计算
						if (mBackupTotal == 1) {
							if(lCalendarId > 0) {								
								// Single category: the last sixth, from 833.33.
								sendBroadcast(detilString, 1000.0F / 6 * 5 
										+ (float)calendarExtendedPropertiesCursor.getPosition() * (1000.0F / 6) / 
										calendarExtendedPropertiesCursor.getCount());
							}
						} else {
							// 发送当前的进度
							if(lCalendarId > 0) {								
								// With total 500, currentpos 500 and row 3 of 6: 416.7 + 500 +
								// 41.7 = 958.
								sendBroadcast(detilString, (int)(total / 6 * 5 + currentpos 
										+ (float)calendarExtendedPropertiesCursor.getPosition() / 
										calendarExtendedPropertiesCursor.getCount() * (total / 6)));
							}
						}
						SleepTime(SLEEP_TIME_8);
						
						// 当前备份的总数
						mTotalSize++;
					}
					
					BackupDataStream.writeLong(mOutputStream, -1);
					
					BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
				} else {
					// 备份数据的备份总数
					BackupDataStream.writeLong(mOutputStream, lReadCount);
					
					String buffer = mContext.getString(R.string.backup_smart_start) 
							+ mContext.getString(R.string.backup_smart_calendar_extend);
					sendSmartBroadcast(buffer);
					
					// The header total is raised once for calendars.
					if(!mbCalendar) {
						mbCalendar = true;
						
						if(!BackupSettingConfig.getCalendar()) {
							mWriteTotal++;
						}
					}
					
					// Copies old records with their stored type.
					while(!mStoped) {
						backupType = -1;
						
						lReadId = BackupDataStream.readLong(mInputStream);
						if(mReadVersion > 1 && lReadId > 0) {
							// 获取备份方式
							backupType = BackupDataStream.readInt(mInputStream);
						}
						
						mCalendarExtended = BackupCalendarExtendedProperties
								.parse(mInputStream, lReadId);
						if(mCalendarExtended == null) {
							break;
						}
						
						mCalendarExtended.backupType = backupType;
						
						BackupCalendarExtendedProperties.backupStructExtendedProperties(
								true, mOutputStream, mCalendarExtended);
						sendSmartBroadcast(mCalendarExtended.name);
						SleepTime(SLEEP_TIME_8);
					}
					
					BackupDataStream.writeLong(mOutputStream, -1);
					
					BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
				}
				
				// 读取下一个关键字
				mReadKey = getReadKey();
			}
		} else {
			backupCalendarCalendars(key, calendarExtendedPropertiesCursor);
		}
	}
	
	/**
	 * 备份闹钟信息
	 * @param key
	 * @param alarmCursor
	 */
	private void backupAlarm(String key, Cursor alarmCursor) {
		// Writes the alarm section from the device alone: key, count, rows, then -1; nothing is
		// written for a null or empty cursor.
		if(mOutputStream == null || TextUtils.isEmpty(key) || alarmCursor == null
				|| alarmCursor.getCount() <= 0) {
			return;
		}
		
		Log.v("BackupSmartThread", "backupAlarm(), count() = " + alarmCursor.getCount() 
				+ ", key: " + key
				+ ", mReadKey: " + mReadKey
				+ ", position: " + BackupDataStream.getCurrentPosition(mInputStream));
		
		float totalLine = (float)alarmCursor.getCount();
		float total = 1000.0F / mBackupTotal;
		float currentpos = (mBackupCurrent - 1) * 1000.0F / mBackupTotal;
		
		// 备份闹钟关键字
		BackupDataStream.writeString(mOutputStream, key);
		Log.v("BackupSmartThread", "backupAlarm(), position: " + BackupDataStream
				.getCurrentPosition(mOutputStream));
		// History offset of the .alarm key.
		mHistoryPos[IDX_ALARM] = BackupHistoryData
				.backupKey(mbFirstBackup, mHistoryStream, key);
		
		// 备份闹钟总数
		BackupDataStream.writeLong(mOutputStream, alarmCursor.getCount());
		alarmCursor.moveToFirst();
		
		do {
			if(mStoped) {
				// 备份结束符
				BackupDataStream.writeLong(mOutputStream, -1);
				
				BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
				return;
			}
			
			// 备份闹钟数据
			BackupAlarm.backupCursor(mOutputStream, alarmCursor);
			
			// Column 8 supplies the progress text.
			String alarmString = alarmCursor.getString(8);
			if (mBackupTotal == 1) {
				// Single category: the whole scale, so row 3 of 6 shows 500.
				sendBroadcast(alarmString, alarmCursor.getPosition() * 1000.0F / totalLine);
			} else {
				// Slice form: with total 250 and currentpos 750, row 3 of 6 gives 875.
				sendBroadcast(alarmString, (int)(alarmCursor.getPosition() / totalLine * total 
						+ currentpos));
			}
			
			// 线程睡眠
			SleepTime(SLEEP_TIME_8);
		} while(alarmCursor.moveToNext());
		
		if(!mStoped) {
			// 备份结束符
			BackupDataStream.writeLong(mOutputStream, -1);
			
			BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
		}
	}
	
	/**
	 * 对闹钟数据进行智能备份 
	 * @param key
	 * @param alarmCursor
	 */
	private void backupSmartAlarm(String key, Cursor alarmCursor) {
		// Alarms are merged by id under .alarm, the same scheme as the calendar tables; a key
		// mismatch calls backupAlarm.
		if(mOutputStream == null || TextUtils.isEmpty(key)) {
			return;
		}
		
		Log.v("BackupSmartThread", "backupSmartAlarm(), key: " + key 
				+ ", mReadKey: " + mReadKey 
				+ ", position: " + BackupDataStream.getCurrentPosition(mInputStream));
		
		if(key.equals(mReadKey)) {
			boolean bRead = true;
			
			// 读取信息计数
			int mReadIndex = 0;
			
			// 当前备份的总数
			int mTotalSize = 0;
			int backupType = -1;
			StructAlarm mAlarm = null;
			
			// Old alarm count; when both sides are empty, the section is skipped.
			long lReadCount = BackupDataStream.readLong(mInputStream);
			if(lReadCount <= 0 && alarmCursor == null) {
			} else if(lReadCount <= 0 && alarmCursor.getCount() <= 0) {
			} else {
				long lAlarmId = -1;
				float total = 1000.0F / mBackupTotal;
				float currentpos = (mBackupCurrent - 1) * 1000.0F / mBackupTotal;
				
				BackupDataStream.writeString(mOutputStream, key);
				// History offset for .alarm, the same slot backupAlarm uses.
				mHistoryPos[IDX_ALARM] = BackupHistoryData
						.backupKey(mbFirstBackup, mHistoryStream, key);
				
				if(alarmCursor != null && alarmCursor.getCount() > 0) {
					// Offset of the device count.
					long srcPos = BackupDataStream.getCurrentPosition(mOutputStream);				
					BackupDataStream.writeLong(mOutputStream, alarmCursor.getCount());
					
					alarmCursor.moveToFirst();
					
					while(!mStoped) {
						if(bRead) {
							lAlarmId = BackupDataStream.readLong(mInputStream);
							
							if(lAlarmId != -1) {
								backupType = -1;
								
								if(mReadVersion > 1) {
									// 获取备份方式
									backupType = BackupDataStream.readInt(mInputStream);
								}
								
								mAlarm = BackupAlarm.parse(mInputStream, lAlarmId);
							} else {
								mAlarm = null;
							}
						}
						
						// Both sides done: the count is corrected with mTotalSize.
						if(mAlarm == null && alarmCursor.isAfterLast()) {
							BackupDataStream.updateLong(mOutputStream, 
									srcPos, alarmCursor.getCount(), mTotalSize);
							break;
						}
						
						// 获取当前的ID
						long lCalendarId = -1;
						String alarmAlert = null;
						if(!alarmCursor.isAfterLast()) {
							// Column 0 is the id and column 8 the text.
							lCalendarId = alarmCursor.getLong(0);
							alarmAlert = alarmCursor.getString(8);
						}
						
						if(mAlarm == null) {
							// 需要备份当前游标最新数据
							BackupAlarm.backupCursor(mOutputStream, 
									alarmCursor);
							
							// Old alarms exhausted: the device alarm is new.
							BackupHistoryData.backupAlarm(mbFirstBackup, 
									mHistoryStream, alarmCursor, mWriteDate);
							
							// 当前ID更新完成
							alarmCursor.moveToNext();
							
							// 不需要读取新的备份数据
							bRead = false;
						} else if(lCalendarId == -1) {
							// 当游标数据已经到最后时
							mAlarm.backupType = 2;
							
							BackupAlarm.backupStructAlarm(true, 
									mOutputStream, mAlarm);
							
							// Device rows exhausted: the old alarm is copied with backupType 2.
							BackupHistoryData.backupAlarm(mbFirstBackup, backupType, 
									mHistoryStream, mAlarm, mWriteDate);
							
							// 当前ID更新完成
							bRead = true;
						} else if(mAlarm.id < lCalendarId) {
							// The old id is smaller: the alarm is gone from the device.
							mAlarm.backupType = 2;
							
							BackupAlarm.backupStructAlarm(true, 
									mOutputStream, mAlarm);
							
							BackupHistoryData.backupAlarm(mbFirstBackup, backupType, 
									mHistoryStream, mAlarm, mWriteDate);
							
							// 当前ID更新完成
							bRead = true;
						} else if(mAlarm.id > lCalendarId) {
							// The device id is smaller: a new alarm.
							BackupAlarm.backupCursor(mOutputStream, 
									alarmCursor);
							
							BackupHistoryData.backupAlarm(mbFirstBackup, 
									mHistoryStream, alarmCursor, mWriteDate);
							
							// 当前ID更新完成						
							alarmCursor.moveToNext();
							
							// 不需要读取新的备份数据
							bRead = false;
						} else {
							// Same id: merged with the stored type.
							mAlarm.backupType = backupType;
							
							BackupAlarm.backupSmartAlarm(mOutputStream, 
									alarmCursor, mAlarm);
							
							BackupHistoryData.backupAlarm(mbFirstBackup, 
									mHistoryStream, alarmCursor, mAlarm, mWriteDate);
							
							mReadIndex++;
							
							alarmCursor.moveToNext();
							
							// 需要读取新的备份数据
							bRead = true;
						}
						
						// 只有一种备份类型时, 直接按总进度计算
						if (mBackupTotal == 1) {
							if(lCalendarId > 0) {
								// Single category: the progress covers 0 to 1000.
								sendBroadcast(alarmAlert, 
										(float)alarmCursor.getPosition() * 1000.0F / alarmCursor.getCount());
							}
						} else {
							// 发送当前的进度
							if(lCalendarId > 0) {
								// Slice form: with total 500, currentpos 500 and row 1 of 4, the
								// progress is 625.
								sendBroadcast(alarmAlert, (int)((float)alarmCursor.getPosition() 
										/ alarmCursor.getCount() * total + currentpos));
							}
						}
						SleepTime(SLEEP_TIME_8);
						
						// 当前备份的总数
						mTotalSize++;
					}
					
					BackupDataStream.writeLong(mOutputStream, -1);
					
					BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
				} else {
					// 备份数据的备份总数
					BackupDataStream.writeLong(mOutputStream, lReadCount);
					
					String buffer = mContext.getString(R.string.backup_smart_start) 
							+ mContext.getString(R.string.backup_alarm);
					sendSmartBroadcast(buffer);
					
					// Alarms have a single key, so no once-flag is needed: the copied section
					// counts in the header total when alarms are disabled.
					if(!BackupSettingConfig.getAlarm()) {
						mWriteTotal++;
					}
					
					while(!mStoped) {
						backupType = -1;
						
						// lReadCount is reused to hold each record id; the section count was
						// already written.
						lReadCount = BackupDataStream.readLong(mInputStream);
						if(mReadVersion > 1 && lReadCount > 0) {
							// 获取备份方式
							backupType = BackupDataStream.readInt(mInputStream);
						}
						
						mAlarm = BackupAlarm.parse(mInputStream, lReadCount);
						if(mAlarm == null) {
							break;
						}
						
						mAlarm.backupType = backupType;
						
						BackupAlarm.backupStructAlarm(true, mOutputStream, mAlarm);
						sendSmartBroadcast(mAlarm.alert);
						SleepTime(SLEEP_TIME_8);
					}
					
					BackupDataStream.writeLong(mOutputStream, -1);
					
					BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
				}
				
				// 读取下一个关键字
				mReadKey = getReadKey();
			}
		} else {
			backupAlarm(key, alarmCursor);
		}
	}
	
	/**
	 * 备份浏览器数据
	 * @param key
	 * @param browserCursor
	 */
	private void backupBrowser(String key, Cursor browserCursor) {
		// Writes bookmarks or searches from the device alone; bookmarks fill the first half of the
		// browser slice and searches the second.
		if(mOutputStream == null || TextUtils.isEmpty(key) || browserCursor == null 
				|| browserCursor.getCount() <= 0) {
			return;
		}
		
		Log.v("BackupSmartThread", "backupBrowser(), count() = " + browserCursor.getCount() 
				+ ", key: " + key
				+ ", mReadKey: " + mReadKey
				+ ", position: " + BackupDataStream.getCurrentPosition(mInputStream));
		
		float total = (float)browserCursor.getCount();
		float total_2 = 1000.0F / mBackupTotal;
		float currentpos = (mBackupCurrent - 1) * 1000.0F / mBackupTotal;
		
		// 备份浏览器关键字
		BackupDataStream.writeString(mOutputStream, key);
		// Each key has its own history slot.
		if(".browser_bookmark".equals(key)) {
			mHistoryPos[IDX_BROWSER] = BackupHistoryData
					.backupKey(mbFirstBackup, mHistoryStream, key);
		} else if(".browser_search".equals(key)) {
			mHistoryPos[IDX_BROWSER_SEARCH] = BackupHistoryData
					.backupKey(mbFirstBackup, mHistoryStream, key);
		}

		// 备份浏览器总数
		BackupDataStream.writeLong(mOutputStream, browserCursor.getCount());
		browserCursor.moveToFirst();
		
		do {
			if(mStoped) {
				// 备份结束符
				BackupDataStream.writeLong(mOutputStream, -1);
				
				BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);
				return;
			}
			
			if(".browser_bookmark".equals(key)) {
				// The bookmark writer is chosen by API level, like the URI queried in backup().
				if(apiLevel < 14) {
					BackupBrowser.backupBookCursor(mOutputStream, browserCursor);					
				} else {
					BackupBrowser14.backupBookCursor(mOutputStream, browserCursor);
				}
				
				int titleIdx = browserCursor.getColumnIndex("title");
				String title = browserCursor.getString(titleIdx);
				
				if (mBackupTotal == 1) {
					// Single category: bookmarks cover 0 to 500.
					sendBroadcast(title, total_2 / 2 
							* (float)browserCursor.getPosition() / total);
				} else {
					// With total_2 250 and currentpos 500, row 10 of 20 gives 500 + 62.5 = 562.
					sendBroadcast(title, (int)(currentpos 
							+ (total_2 / 2 * ((float)browserCursor.getPosition() / total))));
				}
			} else if(".browser_search".equals(key)) {
				BackupBrowser.backupSearchCursor(mOutputStream, browserCursor);
				
				// Column 1 supplies the search text.
				String searchs = browserCursor.getString(1);
				if (mBackupTotal == 1) {
					sendBroadcast(searchs, 1000.0F / 2 
							+ (total_2 / 2 * (float)browserCursor.getPosition() / total));
				} else {
					// Searches start at the slice midpoint: with total_2 250 and currentpos 500,
					// row 10 of 20 gives 687.
					sendBroadcast(searchs, (int)(currentpos + total_2 / 2 
							+ (total_2 / 2 * ((float)browserCursor.getPosition() / total))));
				}
			} else {
				// Unknown key: terminator and return.
				BackupDataStream.writeLong(mOutputStream, -1);
				return;
			}
			
			// 线程睡眠
			SleepTime(SLEEP_TIME_8);
		} while(browserCursor.moveToNext());
		
		if(!mStoped) {
			// 备份结束符
			BackupDataStream.writeLong(mOutputStream, -1);
			
			if(".browser_bookmark".equals(key) 
					|| ".browser_search".equals(key)) {
				BackupHistoryData.backupEndIdx(mbFirstBackup, mHistoryStream);					
			}
		}
	}

	/**
	 * The bookmark merge is keyed on URL, not id. With .browser_bookmark as the next old key, old
	 * bookmarks and cursor rows are merged in URL order, or the old ones are copied when the
	 * device has none. Otherwise backupBrowser writes the device bookmarks.
	 */
	private void backupSmartBrowserBookmark(String content, Cursor c) {
		if (null == mOutputStream || TextUtils.isEmpty(content)) {
			return;
		}

		Log.v("BackupSmartThread", "backupSmartBrowserBookmark(), key: "
				+ content + ", mReadKey: " + mReadKey + ", position: "
				+ BackupDataStream.getCurrentPosition(mInputStream));

		if (content.equals(mReadKey)) {
			int nReadTotal = 0;
			int nReadIndex = 0;

			// 读取当前备份中的总记录数
			long lReadCount = BackupDataStream.readLong(mInputStream);

			// Returns without writing when neither side has bookmarks.
			if (lReadCount <= 0 && c == null) {
				return;
			}

			if (lReadCount <= 0 && c.getCount() <= 0) {
				return;
			}

			Log.v("BackupSmartThread", "lReadCount: " + lReadCount
					+ ", getCount: " + (c != null ? c.getCount() : 0));

			float fStep = 1000.0f / mBackupTotal;
			float fBase = (mBackupCurrent - 1) * 1000.0f / mBackupTotal;

			BackupDataStream.writeString(mOutputStream, content);

			mHistoryPos[IDX_BROWSER] = BackupHistoryData
					.backupKey(mbFirstBackup, mHistoryStream, content);

			if (null != c && c.getCount() > 0) {

				long lStartPos = BackupDataStream
						.getCurrentPosition(mOutputStream);

				// Device count at lStartPos, corrected at the end with nReadTotal.
				BackupDataStream.writeLong(mOutputStream, c.getCount());

				c.moveToFirst();

				long nID = -1L;
				String url = null;
				String title = null;
				boolean bNext = true;

				int nBackupType = -1;
				StructBrowserBookmark st = null;

				// Each pass clears the row fields and writes one record.
				while (!mStoped) {

					nID = -1L;
					title = null;
					url = null;
					if (bNext) {
						// The next old bookmark is read only after the previous one was consumed.
						long id = BackupDataStream.readLong(mInputStream);
						if (id != -1L) {
							// 这里备份的类型必须在后面。
							nBackupType = -1;
							if (mReadVersion > 1) {
								nBackupType = BackupDataStream
										.readInt(mInputStream);
							}
							st = BackupBrowser.parseBookmark(mInputStream,
									id);
						} else {
							st = null;
						}
					}

					if (st == null && c.isAfterLast()) {
						// 真实个数和获取的可能不一致
						BackupDataStream.updateLong(mOutputStream,
								lStartPos, c.getCount(), nReadTotal);
						break;
					}

					if (!c.isAfterLast()) {
						// Columns are looked up by name: _id, title and url.
						nID = c.getLong(c.getColumnIndex("_id"));
						title = c.getString(c.getColumnIndex("title"));
						url = c.getString(c.getColumnIndex("url"));
					}

					if (st == null) {
						// 备份当前记录
						if (apiLevel < 14) {
							// Old bookmarks exhausted: the device bookmark is written with the
							// level's writer.
							BackupBrowser.backupBookCursor(mOutputStream, c);
						} else {
							BackupBrowser14.backupBookCursor(mOutputStream, c);
						}
						BackupHistoryData.backupBrowserBook(mbFirstBackup,
								mHistoryStream, c, mWriteDate);
						c.moveToNext();
						bNext = false;
					} else {
						if (nID == -1L) {
							if (st != null) {
								// 插入当前记录
								st.backupType = 2;
								// Device rows exhausted: the old bookmark is copied with
								// backupType 2.
								BackupBrowser.backupStructBookmark(true,
										mOutputStream, st);
								BackupHistoryData.backupBrowserBook(
										mbFirstBackup, nBackupType,
										mHistoryStream, st, mWriteDate);
							}
							bNext = true;
						} else {
							// URLs are compared with String.compareTo. An old URL sorting before
							// the device URL has no match and is copied with backupType 2; one
							// sorting after it makes the device row new; equal URLs merge. Old a,
							// c against device b, c write a, b, c.
							if (st.url.compareTo(url) < 0) {

								// 插入当前记录
								st.backupType = 2;
								BackupBrowser.backupStructBookmark(true,
										mOutputStream, st);
								BackupHistoryData.backupBrowserBook(
										mbFirstBackup, nBackupType,
										mHistoryStream, st, mWriteDate);
								bNext = true;
							} else if (st.url.compareTo(url) > 0) {
								// 备份当前记录
								if (apiLevel < 14) {
									BackupBrowser.backupBookCursor(mOutputStream, c);
								} else {
									BackupBrowser14.backupBookCursor(mOutputStream, c);
								}
								BackupHistoryData.backupBrowserBook(mbFirstBackup,
										mHistoryStream, c, mWriteDate);
								c.moveToNext();
								bNext = false;
							} else {
								// 更新书签操作
								st.backupType = nBackupType;
								if (apiLevel < 14) {
									BackupBrowser.backupSmartBookmark(
											mOutputStream, c, st);
								} else {
									BackupBrowser14.backupSmartBookmark(
											mOutputStream, c, st);
								}
								BackupHistoryData.backupBrowserBook(
										mbFirstBackup, mHistoryStream, c,
										st, mWriteDate);
								// nReadIndex counts the merged pairs.
								nReadIndex++;
								c.moveToNext();
								bNext = true;
							}
						}
					}

					if (mBackupTotal == 1) {
						if (nID > 0L) {
							// Single category: bookmarks cover 0 to 500.
							float dataProgress = 500.0f * c.getPosition()
									/ c.getCount();
							sendBroadcast(title, dataProgress);
						}
					} else {
						if (nID > 0L) {
							// Half the slice: with fStep 250 and fBase 500, row 10 of 20 gives
							// 562.
							float fDiff = 1.0f * c.getPosition()
									/ c.getCount() * fStep / 2;
							int nProgress = (int) (fBase + fDiff);
							sendBroadcast(title, nProgress);
						}
					}

					SleepTime(SLEEP_TIME_8);
					nReadTotal++;
				}
				BackupDataStream.writeLong(mOutputStream, -1L);

				// 写备份历史记录数据
				BackupHistoryData
						.backupEndIdx(mbFirstBackup, mHistoryStream);

			} else {
				BackupDataStream.writeLong(mOutputStream, lReadCount);

				StringBuilder sb = new StringBuilder();
				sb.append(mContext.getString(R.string.backup_smart_start));
				sb.append(mContext
						.getString(R.string.backup_smart_browser_bookmark));
				sendSmartBroadcast(sb.toString());

				// The header total is raised once for the browser category.
				if (!mbBrowser) {
					mbBrowser = true;
					if (!BackupSettingConfig.getBrowser()) {
						mWriteTotal++;
					}
				}

				// Copies old bookmarks with their stored type.
				while (!mStoped) {

					int nBackupType = -1;
					long id = BackupDataStream.readLong(mInputStream);
					if (mReadVersion > 1 && id > 0) {
						nBackupType = BackupDataStream.readInt(mInputStream);
					}
					StructBrowserBookmark st = BackupBrowser.parseBookmark(
							mInputStream, id);

					if (st == null) {
						break;
					}
					st.backupType = nBackupType;
					BackupBrowser.backupStructBookmark(true, mOutputStream,
							st);
					sendSmartBroadcast(st.title);
					SleepTime(SLEEP_TIME_8);
				}
				BackupDataStream.writeLong(mOutputStream, -1L);

				// 写备份历史记录数据
				BackupHistoryData
						.backupEndIdx(mbFirstBackup, mHistoryStream);
			}

			// Next old key.
			mReadKey = getReadKey();
		} else {
			// 整体备份
			backupBrowser(content, c);
		}
	}

	/**
	 * The search merge under .browser_search pairs records by id; otherwise it follows the
	 * bookmark scheme, in the second half of the browser slice.
	 */
	private void backupSmartBrowserSearch(String content, Cursor c) {
		if (null == mOutputStream || TextUtils.isEmpty(content)) {
			return;
		}

		Log.v("BackupSmartThread", "backupSmartBrowserSearch(), key: "
				+ content + ", mReadKey: " + mReadKey + ", position: "
				+ BackupDataStream.getCurrentPosition(mInputStream));

		if (content.equals(mReadKey)) {
			int nReadTotal = 0;
			int nReadIndex = 0;

			// 读取当前备份中的总记录数
			long lReadCount = BackupDataStream.readLong(mInputStream);

			// Returns without writing when neither side has searches.
			if (lReadCount <= 0 && c == null) {
				return;
			}

			if (lReadCount <= 0 && c.getCount() <= 0) {
				return;
			}

			float fStep = 1000.0f / mBackupTotal;
			float fBase = (mBackupCurrent - 1) * 1000.0f / mBackupTotal;

			BackupDataStream.writeString(mOutputStream, content);

			mHistoryPos[IDX_BROWSER_SEARCH] = BackupHistoryData
					.backupKey(mbFirstBackup, mHistoryStream, content);

			if (null != c && c.getCount() > 0) {

				long lStartPos = BackupDataStream
						.getCurrentPosition(mOutputStream);

				// Device count at lStartPos, corrected at the end.
				BackupDataStream.writeLong(mOutputStream, c.getCount());

				c.moveToFirst();

				long nID = -1L;
				String search = null;
				boolean bNext = true;

				int nBackupType = -1;
				StructBrowserSearch st = null;

				while (!mStoped) {

					nID = -1L;
					search = null;

					if (bNext) {
						// The next old search is read only after the previous one was consumed.
						long id = BackupDataStream.readLong(mInputStream);
						if (id != -1L) {
							// 这里备份的类型必须在后面。
							nBackupType = -1;
							if (mReadVersion > 1) {
								nBackupType = BackupDataStream
										.readInt(mInputStream);
							}
							st = BackupBrowser.parseSearch(mInputStream, id);
						} else {
							st = null;
						}
					}

					if (st == null && c.isAfterLast()) {
						// 真实个数和获取的可能不一致
						BackupDataStream.updateLong(mOutputStream,
								lStartPos, c.getCount(), nReadTotal);
						break;
					}

					if (!c.isAfterLast()) {
						nID = c.getLong(c.getColumnIndex("_id"));
						// search stays null if reading the column throws IllegalArgumentException;
						// the id is still used.
						try {
							search = c.getString(c.getColumnIndex("search"));
						} catch (IllegalArgumentException e) {
						}
					}

					if (st == null) {
						// 备份当前记录
						BackupBrowser.backupSearchCursor(mOutputStream, c);
						// Old searches exhausted: the device search is new.
						BackupHistoryData.backupBrowserSearch(mbFirstBackup,
								mHistoryStream, c, mWriteDate);
						c.moveToNext();
						bNext = false;
					} else {
						if (nID == -1L) {
							// 插入当前记录
							st.backupType = 2;
							// Device rows exhausted: the old search is copied with backupType 2.
							BackupBrowser.backupStructSearch(true,
									mOutputStream, st);
							BackupHistoryData.backupBrowserSearch(mbFirstBackup,
									nBackupType, mHistoryStream, st, mWriteDate);
							bNext = true;
						} else {
							// A smaller old id means the search is gone from the device; a greater
							// one makes the device search new; equal ids merge.
							if (st.id < nID) {

								// 插入当前记录
								st.backupType = 2;
								BackupBrowser.backupStructSearch(true,
										mOutputStream, st);
								BackupHistoryData.backupBrowserSearch(
										mbFirstBackup, nBackupType,
										mHistoryStream, st, mWriteDate);
								bNext = true;
							} else if (st.id > nID) {
								// 备份当前记录
								BackupBrowser.backupSearchCursor(
										mOutputStream, c);
								BackupHistoryData.backupBrowserSearch(
										mbFirstBackup, mHistoryStream, c,
										mWriteDate);
								c.moveToNext();
								bNext = false;
							} else {
								// 更新搜索记录
								st.backupType = nBackupType;
								BackupBrowser.backupSmartSearch(mOutputStream,
										c, st);
								BackupHistoryData.backupBrowserSearch(
										mbFirstBackup, mHistoryStream, c, st,
										mWriteDate);
								nReadIndex++;
								c.moveToNext();
								bNext = true;
							}
						}
					}

					if (mBackupTotal == 1) {
						if (nID > 0L) {
							// Single category: searches cover 500 to 1000.
							float dataProgress = 500.0f + 500.0f * c.getPosition()
									/ c.getCount();
							sendBroadcast(search, dataProgress);
						}
					} else {
						if (nID > 0L) {
							float fDiff = 1.0f * c.getPosition()
									/ c.getCount() * fStep / 2;
							// With fStep 250, fBase 500 and row 5 of 10: 500 + 125 + 62.5 = 687.
							int nProgress = (int) (fBase + fStep / 2 + fDiff);
							sendBroadcast(search, nProgress);
						}
					}

					SleepTime(SLEEP_TIME_8);
					nReadTotal++;
				}
				BackupDataStream.writeLong(mOutputStream, -1L);

				// 写备份历史记录数据
				BackupHistoryData
						.backupEndIdx(mbFirstBackup, mHistoryStream);

			} else {
				BackupDataStream.writeLong(mOutputStream, lReadCount);

				StringBuilder sb = new StringBuilder();
				sb.append(mContext.getString(R.string.backup_smart_start));
				sb.append(mContext
						.getString(R.string.backup_smart_browser_search));
				sendSmartBroadcast(sb.toString());

				// The header total is raised once for the browser category.
				if (!mbBrowser) {
					mbBrowser = true;
					if (!BackupSettingConfig.getBrowser()) {
						mWriteTotal++;
					}
				}

				// Copies old searches with their stored type.
				while (!mStoped) {

					int nBackupType = -1;
					long id = BackupDataStream.readLong(mInputStream);
					if (mReadVersion > 1 && id > 0) {
						nBackupType = BackupDataStream.readInt(mInputStream);
					}
					StructBrowserSearch st = BackupBrowser.parseSearch(
							mInputStream, id);

					if (st == null) {
						break;
					}
					st.backupType = nBackupType;
					BackupBrowser.backupStructSearch(true, mOutputStream, st);
					sendSmartBroadcast(st.search);
					SleepTime(SLEEP_TIME_8);
				}
				BackupDataStream.writeLong(mOutputStream, -1L);

				// 写备份历史记录数据
				BackupHistoryData
						.backupEndIdx(mbFirstBackup, mHistoryStream);
			}

			// Next old key; settings follow.
			mReadKey = getReadKey();
		} else {
			// 整体备份
			backupBrowser(content, c);
		}
	}

	/**
	 * Writes the settings section from the device: the key, the constant 29 where other sections
	 * write a count, then six setting groups written by BackupSettings, which receives the slice
	 * size and start for its own progress.
	 */
	private void backupSetting(String content) {
		if (null == mOutputStream || TextUtils.isEmpty(content)) {
			return;
		}

		Log.v("BackupSmartThread", "backupSetting(), key: " + content
				+ ", mReadKey: " + mReadKey);

		float fStep = 1000.0f / mBackupTotal;
		float fBase = (mBackupCurrent - 1) * 1000.0f / mBackupTotal;

		BackupDataStream.writeString(mOutputStream, content);

		BackupDataStream.writeLong(mOutputStream, 29L);

		// BackupSettings is given the category counters before its groups run.
		BackupSettings.setBackup(mBackupCurrent, mBackupTotal);
		BackupSettings.backupWireless(mContext, mOutputStream, fStep, fBase);
		SleepTime(SLEEP_TIME_8);

		// A stop between groups returns at once; this method writes no terminator itself.
		if (mStoped) {
			return;
		}

		BackupSettings.backupSound(mContext, mOutputStream, fStep, fBase);
		SleepTime(SLEEP_TIME_8);

		if (mStoped) {
			return;
		}

		BackupSettings.backupDisplay(mContext, mOutputStream, fStep, fBase);
		SleepTime(SLEEP_TIME_8);

		if (mStoped) {
			return;
		}

		BackupSettings.backupLocationSecurity(mContext, mOutputStream, fStep,
				fBase);
		SleepTime(SLEEP_TIME_8);

		if (mStoped) {
			return;
		}

		BackupSettings.backupAccountSync(mContext, mOutputStream, fStep, fBase);
		SleepTime(SLEEP_TIME_8);

		if (mStoped) {
			return;
		}

		BackupSettings
				.backupApplication(mContext, mOutputStream, fStep, fBase);
		SleepTime(SLEEP_TIME_8);
	}

	/**
	 * Settings entry point. bOption true rewrites the settings from the device. false copies the
	 * old .setting section through the BackupSettings smart routines when it is the next old key,
	 * and writes nothing otherwise.
	 */
	private void backupSmartSetting(String content, boolean bOption) {
		if (null == mOutputStream) {
			return;
		}

		Log.v("BackupSmartThread", "backupSmartSetting(), key: " + content
				+ ", mReadKey: " + mReadKey);

		if (bOption) {
			backupSetting(".setting");
			return;
		}

		// No getReadKey follows, because settings are the last section.
		if (content.equals(mReadKey)) {

			float fStep = 1000.0f / mBackupTotal;
			float fBase = (mBackupCurrent - 1) * 1000.0f / mBackupTotal;

			// Counts the copied settings section in the header total.
			if (!BackupSettingConfig.getSetting()) {
				mWriteTotal++;
			}

			BackupDataStream.writeString(mOutputStream, content);

			// The old count is copied unchanged.
			long lCount = BackupDataStream.readLong(mInputStream);
			BackupDataStream.writeLong(mOutputStream, lCount);

			BackupSettings.setBackup(mBackupCurrent, mBackupTotal);
			// The six smart routines read the old groups in the same order backupSetting writes
			// them, each from the old file into the new one.
			BackupSettings.backupSmartWireless(mContext, mInputStream,
					mOutputStream, fStep, fBase);
			SleepTime(SLEEP_TIME_8);

			if (mStoped) {
				return;
			}

			BackupSettings.backupSmartSound(mContext, mInputStream,
					mOutputStream, fStep, fBase);
			SleepTime(SLEEP_TIME_8);

			if (mStoped) {
				return;
			}

			BackupSettings.backupSmartDisplay(mContext, mInputStream,
					mOutputStream, fStep, fBase);
			SleepTime(SLEEP_TIME_8);

			if (mStoped) {
				return;
			}

			BackupSettings.backupSmartLocationSecurity(mContext, mInputStream,
					mOutputStream, fStep, fBase);
			SleepTime(SLEEP_TIME_8);

			if (mStoped) {
				return;
			}

			BackupSettings.backupSmartAccountSync(mContext, mInputStream,
					mOutputStream, fStep, fBase);
			SleepTime(SLEEP_TIME_8);

			if (mStoped) {
				return;
			}

			BackupSettings.backupSmartApplication(mContext, mInputStream,
					mOutputStream, fStep, fBase);
			SleepTime(SLEEP_TIME_8);
		}
	}

	/**
	 * Sorts StructBase items by id, ascending and in place. The comparator uses > and == instead
	 * of subtracting, so ids far apart cannot overflow the result; the raw Comparator casts, so
	 * any other element type throws ClassCastException.
	 */
	public void sortCollect(List<StructBase> arry) {
		Collections.sort(arry, new Comparator() {
			@Override
			public int compare(Object arg0, Object arg1) {
				long left = ((StructBase) arg0).id;
				long right = ((StructBase) arg1).id;
				return (left > right ? 1 : (left == right ? 0 : -1));
			}
		});
	}

	/**
	 * The same ordering, by the time field, for StructBaseTime lists.
	 */
	public void sortCollectTime(List<StructBaseTime> arry) {
		Collections.sort(arry, new Comparator() {
			@Override
			public int compare(Object arg0, Object arg1) {
				long left = ((StructBaseTime) arg0).time;
				long right = ((StructBaseTime) arg1).time;
				return (left > right ? 1 : (left == right ? 0 : -1));
			}
		});
	}
}
