/*
 * Static helpers that find, create and read the backup history files, which share the configured
 * path and prefix with the extensions idx, upt and db. The idx file starts with a flag string, a
 * version int and MAX_BACKUP_COUNT longs. Each entry after that is a title, a date long and
 * MAX_BACKUP_COUNT position longs. The upt file starts with the flag and the version, then holds
 * records that getStructContact reads at a stored position. When no path is configured, most
 * methods build a default from sdcard and BACKUP_PATH and store it with setFilePath, so later
 * calls reuse it.
 */
package com.mellenia.backup.history;

import android.util.Log;

import com.mellenia.backup.BackupDataStream;
import com.mellenia.backup.BackupUtils;
import com.mellenia.backup.contact.BackupContact;
import com.mellenia.backup.parse.StructContact;
import com.mellenia.backup.preference.BackupSettingConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class BackupHistoryUtils extends BackupDataStream implements BackupUtils.Defs, BackupSettingConfig.Defs {

    private static final String TAG = "BackupHistoryUtils";
    private static final boolean DBG = false;

    /**
     * Read the version of the history file.<br>
     *
     * @return the version stored in the upt file.<br>
     * Returns zero if there is no upt file or it cannot be read.<br>
     */
    public static int getHistoryVersion() {
        // Stays 0 when the upt file is absent, too short or unreadable. BackupHistoryThread treats
        // any version below 4 as a reason to clear the history files.
        int nVersion = 0;
        RandomAccessFile mUpdateStream = null;
        String pathFile = BackupSettingConfig.getFilePath();
        if (pathFile == null) {
            pathFile = "/" + BackupSettingConfig.Defs.sdcard + BackupSettingConfig.Defs.BACKUP_PATH;
            BackupSettingConfig.setFilePath(pathFile);
        }
        String mUpdateFileName = pathFile + "/" + BackupSettingConfig.getFilePrefix() + ".upt";

        File uptFile = new File(mUpdateFileName);
        // Is file exit?
        if (uptFile.exists() && uptFile.isFile() && uptFile.length() > "hchinabackup"
                .length()) {
            try {
                mUpdateStream = new RandomAccessFile(mUpdateFileName, "r");
                // Skip flag.
                mUpdateStream.readUTF();
                // Read version.
                nVersion = mUpdateStream.readInt();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The stream is closed on both the success and the error path; a failure to close
                // is ignored.
                if (mUpdateStream != null) {
                    try {
                        mUpdateStream.close();
                    } catch (IOException e3) {

                    }
                }
            }
        }
        return nVersion;
    }

    /**
     * Clear the history file, delete all the history file.<br>
     * delete the idx, upt and db files.
     */
    public static void clearHistoryFile() {
        String pathFile = BackupSettingConfig.getFilePath();
        String mIdxFileName = pathFile + "/" + BackupSettingConfig.getFilePrefix() + ".idx";
        String mUpdateFileName = pathFile + "/" + BackupSettingConfig.getFilePrefix() + ".upt";
        String mDbFileName = pathFile + "/" + BackupSettingConfig.getFilePrefix() + ".db";

        // Missing files are skipped by the isFile checks. The results of delete are ignored, so a
        // file that cannot be removed stays in place without any error.
        File idxFile = new File(mIdxFileName);
        File uptFile = new File(mUpdateFileName);
        File dbFile = new File(mDbFileName);

        if (idxFile != null && idxFile.isFile()) {
            idxFile.delete();
        }
        if (uptFile != null && uptFile.isFile()) {
            uptFile.delete();
        }
        if (dbFile != null && dbFile.isFile()) {
            dbFile.delete();
        }
    }

    /**
     * getHistoryIdxFile. <br>
     * Opens the idx file at its end, or creates it with flag, version and empty positions.<br>
     *
     * @return RandomAccessFile, or null on error. <br>
     */
    public static RandomAccessFile getHistoryIdxFile() {
        RandomAccessFile mHistoryFile = null;
        String pathFile = BackupSettingConfig.getFilePath();
        if (pathFile == null) {
            pathFile = "/" + BackupSettingConfig.Defs.sdcard + BackupSettingConfig.Defs.BACKUP_PATH;
            BackupSettingConfig.setFilePath(pathFile);
        }
        String mHistoryFileName = pathFile + "/" + BackupSettingConfig.getFilePrefix() + ".idx";

        try {
            File historyFile = new File(mHistoryFileName);
            // An existing idx file longer than the flag is opened with the pointer at its end, so
            // new entries are appended after the header and the older entries.
            if (historyFile.isFile() && historyFile.length() > "hchinabackup".length()) {
                long lSeek = historyFile.length();
                mHistoryFile = new RandomAccessFile(mHistoryFileName, "rw");
                Log.v(TAG, "getHistoryIdxFile(), historyFile.length: " + historyFile.length()
                        + ", mHistoryFile.length: " + mHistoryFile.length());
                mHistoryFile.seek(lSeek);
            } else {
                Log.v(TAG,
                        historyFile.exists() + ", " + historyFile.isFile()
                                + ", " + historyFile.length() + ", "
                                + "hchinabackup".length());
                // A new file gets the header instead: the flag, VERSION_FILE and MAX_BACKUP_COUNT
                // longs of -1. The returned pointer sits just past this header, ready for the
                // first entry. Mode "rw" does not truncate, so a short existing file has its start
                // overwritten.
                historyFile.createNewFile();
                mHistoryFile = new RandomAccessFile(mHistoryFileName, "rw");
                writeString(mHistoryFile, "hchinabackup");
                // write version.
                writeInt(mHistoryFile, VERSION_FILE);
                // Write empty positions.
                for (int i = 0; i < MAX_BACKUP_COUNT; i++) {
                    writeLong(mHistoryFile, (long) -1);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            mHistoryFile = null;
        } catch (IOException ex) {
            ex.printStackTrace();
            if (mHistoryFile != null) {
                try {
                    mHistoryFile.close();
                } catch (IOException e) {

                    e.printStackTrace();
                }
            }
            mHistoryFile = null;
        }
        return mHistoryFile;
    }

    /**
     * writeHistoryIdxData. <br>
     * <br>
     *
     * @param historyFile History idx file
     * @param title       Title.
     * @param uptPos      position.
     * @return always true.
     */
    public static boolean writeHistoryIdxData(RandomAccessFile historyFile, String title,
                                              long[] uptPos) {
        // Stamps the entry with the current time in milliseconds.
        return writeHistoryIdxData(historyFile, title, System.currentTimeMillis(), uptPos);
    }

    /**
     * writeHistoryIdxData. <br>
     * <br>
     *
     * @param historyFile History idx file
     * @param title       Title.
     * @param date        date time.
     * @param uptPos      position.
     * @return always true.
     */
    public static boolean writeHistoryIdxData(RandomAccessFile historyFile, String title,
                                              long date, long[] uptPos) {
        // The entry is written at the stream's current pointer, normally the end set by
        // getHistoryIdxFile. The list reader and readHistoryIdxDataPosition read exactly
        // MAX_BACKUP_COUNT longs per entry, so uptPos should have that length to keep later
        // entries aligned. A null stream writes nothing and still returns true.
        if (historyFile != null) {
            // Write title.
            writeString(historyFile, title);

            // Write datetime long.
            writeLong(historyFile, date);

            for (long pos : uptPos) {
                writeLong(historyFile, pos);
            }
            return true;
        }
        return true;
    }

    /**
     * readHistoryIdxDataPosition. <br>
     * <br>
     *
     * @param position read idx data from file.
     * @return the positions read, or null.
     */
    public static long[] readHistoryIdxDataPosition(long position) {
        long[] uptPos = null;
        // A position of -1 stands for no entry and returns null without touching the file.
        if (position == -1) {
            return uptPos;
        }

        RandomAccessFile mHistoryFile = null;
        String pathFile = BackupSettingConfig.getFilePath();
        if (pathFile == null) {
            pathFile = "/" + BackupSettingConfig.Defs.sdcard + BackupSettingConfig.Defs.BACKUP_PATH;
            BackupSettingConfig.setFilePath(pathFile);
        }
        String mHistoryFileName = pathFile + "/" + BackupSettingConfig.getFilePrefix() + ".idx";

        try {
            File historyFile = new File(mHistoryFileName);
            // The position is expected to be the offset just after an entry's date, as
            // BackupHistoryThread records with getFilePointer. If the idx file is missing, null is
            // returned.
            if (historyFile != null && historyFile.exists() && historyFile.isFile()) {
                mHistoryFile = new RandomAccessFile(mHistoryFileName, "rw");
                // Seek read file.
                mHistoryFile.seek(position);
                // The array is allocated before reading. If the file ends early, the IOException
                // path closes the file but still returns this array, with unread slots left at 0.
                uptPos = new long[MAX_BACKUP_COUNT];
                for (int i = 0; i < MAX_BACKUP_COUNT; i++) {
                    uptPos[i] = mHistoryFile.readLong();
                }
                mHistoryFile.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
            if (mHistoryFile != null) {
                try {
                    mHistoryFile.close();
                } catch (IOException e) {

                    e.printStackTrace();
                }
            }
            mHistoryFile = null;
        }
        return uptPos;
    }

    /**
     * Opens the upt file at its end, or creates it with flag and version.<br>
     * return NULL or the upt file.<br>
     */
    public static RandomAccessFile getHistoryFile() {
        // Get file path.
        RandomAccessFile mUpdateStream = null;
        String pathFile = BackupSettingConfig.getFilePath();
        if (pathFile == null) {
            pathFile = "/" + BackupSettingConfig.Defs.sdcard + BackupSettingConfig.Defs.BACKUP_PATH;
            BackupSettingConfig.setFilePath(pathFile);
        }
        String mUpdateFileName = pathFile + "/" + BackupSettingConfig.getFilePrefix() + ".upt";

        try {
            File uptFile = new File(mUpdateFileName);
            // Is file exit?
            if (uptFile.exists() && uptFile.isFile() && uptFile.length() > "hchinabackup"
                    .length()) {
                // As with the idx file, an existing upt file is opened with the pointer at its
                // end, so new records are appended.
                long lSeek = uptFile.length();
                mUpdateStream = new RandomAccessFile(mUpdateFileName, "rw");
                // Seek write file.
                mUpdateStream.seek(lSeek);
            } else {

                // A new or too-short upt file gets only the flag and the version, with no position
                // block.
                uptFile.createNewFile();
                mUpdateStream = new RandomAccessFile(mUpdateFileName, "rw");
                // Write flag.
                writeString(mUpdateStream, "hchinabackup");
                // write version.
                writeInt(mUpdateStream, VERSION_FILE);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            mUpdateStream = null;
        } catch (IOException ex) {
            ex.printStackTrace();
            if (mUpdateStream != null) {
                try {
                    mUpdateStream.close();
                } catch (IOException e) {

                    e.printStackTrace();
                }
            }
            mUpdateStream = null;
        }
        return mUpdateStream;
    }

    /**
     * Opens the upt file for reading and writing.<br>
     * if return NULL, opening the file failed.<br>
     */
    public static RandomAccessFile getUpdateStream() {
        RandomAccessFile mUpdateStream = null;
        // Get file path.
        String pathFile = BackupSettingConfig.getFilePath();
        if (pathFile == null) {
            pathFile = "/" + BackupSettingConfig.Defs.sdcard + BackupSettingConfig.Defs.BACKUP_PATH;
            BackupSettingConfig.setFilePath(pathFile);
        }
        String mUpdateFileName = pathFile + "/" + BackupSettingConfig.getFilePrefix() + ".upt";
        try {
            // Mode "rw" creates the file if it is missing but writes no header. The pointer starts
            // at 0, so callers must seek before reading. They also own the stream and must close
            // it.
            mUpdateStream = new RandomAccessFile(mUpdateFileName, "rw");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return mUpdateStream;
    }

    /**
     * Reads one contact record from the upt file at pos. The record is a long id, an int, and then
     * the contact data that BackupContact.parseContact decodes according to versionFile. Returns
     * null if the file cannot be opened or any read fails.
     */
    public static StructContact getStructContact(int versionFile, long pos) {
        RandomAccessFile mUpdateStream = BackupHistoryUtils.getUpdateStream();
        if (mUpdateStream == null) {
            return null;
        }

        StructContact contact = null;

        try {
            mUpdateStream.seek(pos);
            // The id read here is passed to parseContact along with the stream, which is left just
            // past the skipped int.
            long lReadId = mUpdateStream.readLong();
            // Skip the int that follows the id.
            BackupDataStream.readInt(mUpdateStream);
            contact = BackupContact.parseContact(versionFile, mUpdateStream, lReadId);
        } catch (IOException e) {
        } finally {
            try {
                // The stream is closed whether parsing succeeds or throws, so each call opens and
                // releases its own handle.
                mUpdateStream.close();
            } catch (IOException e) {

                e.printStackTrace();
            }
            mUpdateStream = null;
        }
        return contact;
    }

}
