/*
 * Keeps one process-wide SQLite database that records, for each backup category, rows of backup
 * id, position and date, stored as a file at a path taken from BackupSettingConfig. init must run
 * first: when the file is missing, it closes any open helper and copies a prebuilt Backup.db out
 * of the app assets, then builds the singleton and opens the database. get returns that singleton
 * and re-runs init on each call, so a deleted file is copied again. getDatabase opens the file
 * directly and makes sure all seventeen tables exist. The open handle and the instance are static,
 * so close resets both and the next init starts over.
 */
package com.mellenia.backup.provider;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.mellenia.backup.preference.BackupSettingConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MySQLiteHelper extends SQLiteOpenHelper implements BackupSettingConfig.Defs {

	private static final boolean DBG = false;
	private static final String TAG = "MyOpenHelper";

	private static final String SDCARD = Environment.getExternalStorageDirectory().getName();

	/**
	 * Joins only the last segment of the external storage directory (getName, not its full path)
	 * with BACKUP_PATH. Only the public constructor uses this name; init builds its path from
	 * getFilePath and getFilePrefix instead.
	 */
	private static final String DATABASE_NAME = "/" + SDCARD + BackupSettingConfig.Defs.BACKUP_PATH + "/Backup.db";

	private static final int DATABASE_VERSION = 1;

	/**
	 * Every table shares this four-column layout, and -1 is the default for id_backup, position
	 * and date when an insert leaves them out.
	 */
	public static final String CREATE_TABLE_HISTORY = "CREATE TABLE IF NOT EXISTS history(_id integer primary key autoincrement,id_backup INTEGER DEFAULT -1,position INTEGER DEFAULT -1,date INTEGER DEFAULT -1)";

	public static final String CREATE_TABLE_CONTACT = "CREATE TABLE IF NOT EXISTS contact(_id integer primary key autoincrement,id_backup INTEGER DEFAULT -1,position INTEGER DEFAULT -1,date INTEGER DEFAULT -1)";

	public static final String CREATE_TABLE_CONTACT_SIM = "CREATE TABLE IF NOT EXISTS contactsim(_id integer primary key autoincrement,id_backup INTEGER DEFAULT -1,position INTEGER DEFAULT -1,date INTEGER DEFAULT -1)";

	public static final String CREATE_TABLE_CALLLOG = "CREATE TABLE IF NOT EXISTS calllog(_id integer primary key autoincrement,id_backup INTEGER DEFAULT -1,position INTEGER DEFAULT -1,date INTEGER DEFAULT -1)";

	public static final String CREATE_TABLE_SMS_INBOX = "CREATE TABLE IF NOT EXISTS sinbox(_id integer primary key autoincrement,id_backup INTEGER DEFAULT -1,position INTEGER DEFAULT -1,date INTEGER DEFAULT -1)";

	public static final String CREATE_TABLE_SMS_FAILED = "CREATE TABLE IF NOT EXISTS sfailed(_id integer primary key autoincrement,id_backup INTEGER DEFAULT -1,position INTEGER DEFAULT -1,date INTEGER DEFAULT -1)";

	public static final String CREATE_TABLE_SMS_SENT = "CREATE TABLE IF NOT EXISTS ssend(_id integer primary key autoincrement,id_backup INTEGER DEFAULT -1,position INTEGER DEFAULT -1,date INTEGER DEFAULT -1)";

	public static final String CREATE_TABLE_SMS_OUTBOX = "CREATE TABLE IF NOT EXISTS soutbox(_id integer primary key autoincrement,id_backup INTEGER DEFAULT -1,position INTEGER DEFAULT -1,date INTEGER DEFAULT -1)";

	public static final String CREATE_TABLE_CALENDAR = "CREATE TABLE IF NOT EXISTS calendar(_id integer primary key autoincrement,id_backup INTEGER DEFAULT -1,position INTEGER DEFAULT -1,date INTEGER DEFAULT -1)";

	public static final String CREATE_TABLE_CALENDAR_ATTENDEES = "CREATE TABLE IF NOT EXISTS cattendees(_id integer primary key autoincrement,id_backup INTEGER DEFAULT -1,position INTEGER DEFAULT -1,date INTEGER DEFAULT -1)";

	public static final String CREATE_TABLE_CALENDAR_EVENT = "CREATE TABLE IF NOT EXISTS cevent(_id integer primary key autoincrement,id_backup INTEGER DEFAULT -1,position INTEGER DEFAULT -1,date INTEGER DEFAULT -1)";

	public static final String CREATE_TABLE_CALENDAR_REMINDER = "CREATE TABLE IF NOT EXISTS creminder(_id integer primary key autoincrement,id_backup INTEGER DEFAULT -1,position INTEGER DEFAULT -1,date INTEGER DEFAULT -1)";

	public static final String CREATE_TABLE_CALENDAR_ALERTS = "CREATE TABLE IF NOT EXISTS calerts(_id integer primary key autoincrement,id_backup INTEGER DEFAULT -1,position INTEGER DEFAULT -1,date INTEGER DEFAULT -1)";

	public static final String CREATE_TABLE_CALENDAR_EXTENDS = "CREATE TABLE IF NOT EXISTS cextends(_id integer primary key autoincrement,id_backup INTEGER DEFAULT -1,position INTEGER DEFAULT -1,date INTEGER DEFAULT -1)";

	public static final String CREATE_TABLE_BROWSER = "CREATE TABLE IF NOT EXISTS browser(_id integer primary key autoincrement,id_backup INTEGER DEFAULT -1,position INTEGER DEFAULT -1,date INTEGER DEFAULT -1)";

	public static final String CREATE_TABLE_BROWSER_SEARCH = "CREATE TABLE IF NOT EXISTS browsersearch(_id integer primary key autoincrement,id_backup INTEGER DEFAULT -1,position INTEGER DEFAULT -1,date INTEGER DEFAULT -1)";

	public static final String CREATE_TABLE_ALARM = "CREATE TABLE IF NOT EXISTS alarm(_id integer primary key autoincrement,id_backup INTEGER DEFAULT -1,position INTEGER DEFAULT -1,date INTEGER DEFAULT -1)";

	public static final String DROP_TABLE_HISTORY = "DROP TABLE IF EXISTS history";

	public static final String DROP_TABLE_CONTACT = "DROP TABLE IF EXISTS contact";

	public static final String DROP_TABLE_CONTACT_SIM = "DROP TABLE IF EXISTS contactsim";

	public static final String DROP_TABLE_CALLLOG = "DROP TABLE IF EXISTS calllog";

	public static final String DROP_TABLE_SMS_INBOX = "DROP TABLE IF EXISTS sinbox";

	public static final String DROP_TABLE_SMS_FAILED = "DROP TABLE IF EXISTS sfailed";

	public static final String DROP_TABLE_SMS_SENT = "DROP TABLE IF EXISTS ssend";

	public static final String DROP_TABLE_SMS_OUTBOX = "DROP TABLE IF EXISTS soutbox";

	public static final String DROP_TABLE_CALENDAR = "DROP TABLE IF EXISTS calendar";

	public static final String DROP_TABLE_CALENDAR_ATTENDEES = "DROP TABLE IF EXISTS cattendees";

	public static final String DROP_TABLE_CALENDAR_EVENT = "DROP TABLE IF EXISTS cevent";

	public static final String DROP_TABLE_CALENDAR_REMINDER = "DROP TABLE IF EXISTS creminder";

	public static final String DROP_TABLE_CALENDAR_ALERTS = "DROP TABLE IF EXISTS calerts";

	public static final String DROP_TABLE_CALENDAR_EXTENDS = "DROP TABLE IF EXISTS cextends";

	public static final String DROP_TABLE_BROWSER = "DROP TABLE IF EXISTS browser";

	public static final String DROP_TABLE_BROWSER_SEARCH = "DROP TABLE IF EXISTS browsersearch";

	public static final String DROP_TABLE_ALARM = "DROP TABLE IF EXISTS alarm";

	/**
	 * Static, so all instances share it; getDatabase reuses it once it is set, and close clears
	 * it.
	 */
	private static SQLiteDatabase mSqliteDb = null;

	private static MySQLiteHelper mInstance = null;

	/**
	 * Set only by init, so that get can re-run init later without a caller having to supply a
	 * context.
	 */
	private Context mContext = null;

	public MySQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	private MySQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public synchronized SQLiteDatabase getReadableDatabase() {
		return super.getReadableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Caches the handle the framework passed in, so getDatabase reuses it instead of opening
		// the file a second time.
		mSqliteDb = db;
		createTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops all tables, so stored rows are lost. deleteTable already calls onCreate, so the
		// following createTable meets tables that exist and its IF NOT EXISTS statements do
		// nothing.
		deleteTable(db);
		createTable(db);
	}

	/**
	 * Returns null until init has run at least once, and again after close. When an instance
	 * exists, init is repeated; if the file has gone missing, the file is recopied and a fresh
	 * instance replaces the old one.
	 */
	public static final MySQLiteHelper get() {
		if (mInstance != null) {
			// Restore the database file from the assets if it is missing
			init(mInstance.mContext);
		}

		return mInstance;
	}

	@Override
	public void close() {
		// Clearing mInstance as well is what makes the next init build a new helper; until then,
		// get returns null and TableHistory calls find no database.
		if (mSqliteDb != null)
			mSqliteDb.close();
		mSqliteDb = null;
		mInstance = null;
	}

	public static void init(Context context) {
		File fileDB = openDBFile();
		// A missing file means any open handle points at a file that is gone, so the instance is
		// closed first. That also sets mInstance to null, so the block below rebuilds it.
		if (fileDB == null) {
			if (mInstance != null) {
				mInstance.close();
			}
			copyDbFile(context);
		}

		if (mInstance == null) {
			String dbFileName = BackupSettingConfig.getFilePath() + "/" + BackupSettingConfig.getFilePrefix()
					+ ".db";
			mInstance = new MySQLiteHelper(context, dbFileName, null, DATABASE_VERSION);
			mInstance.mContext = context;
			// Opens the file through getDatabase rather than SQLiteOpenHelper's own open, so
			// onCreate and onUpgrade play no part on this path.
			mInstance.getDatabase();
		}
	}

	/**
	 * Every statement uses IF NOT EXISTS, so running this on each open adds only the missing
	 * tables and keeps existing rows; a null db is ignored.
	 */
	private void createTable(SQLiteDatabase db) throws SQLException {
		if (db == null)
			return;
		db.execSQL(CREATE_TABLE_HISTORY);
		db.execSQL(CREATE_TABLE_CONTACT);
		db.execSQL(CREATE_TABLE_CONTACT_SIM);
		db.execSQL(CREATE_TABLE_CALLLOG);
		db.execSQL(CREATE_TABLE_SMS_INBOX);
		db.execSQL(CREATE_TABLE_SMS_FAILED);
		db.execSQL(CREATE_TABLE_SMS_SENT);
		db.execSQL(CREATE_TABLE_SMS_OUTBOX);
		db.execSQL(CREATE_TABLE_CALENDAR);
		db.execSQL(CREATE_TABLE_CALENDAR_ATTENDEES);
		db.execSQL(CREATE_TABLE_CALENDAR_EVENT);
		db.execSQL(CREATE_TABLE_CALENDAR_REMINDER);
		db.execSQL(CREATE_TABLE_CALENDAR_ALERTS);
		db.execSQL(CREATE_TABLE_CALENDAR_EXTENDS);
		db.execSQL(CREATE_TABLE_BROWSER);
		db.execSQL(CREATE_TABLE_BROWSER_SEARCH);
		db.execSQL(CREATE_TABLE_ALARM);

	}

	private void deleteTable(SQLiteDatabase db) {
		if (db == null) {
			return;
		}

		db.execSQL(DROP_TABLE_HISTORY);
		db.execSQL(DROP_TABLE_CONTACT);
		db.execSQL(DROP_TABLE_CONTACT_SIM);
		db.execSQL(DROP_TABLE_CALLLOG);
		db.execSQL(DROP_TABLE_SMS_INBOX);
		db.execSQL(DROP_TABLE_SMS_FAILED);
		db.execSQL(DROP_TABLE_SMS_SENT);
		db.execSQL(DROP_TABLE_SMS_OUTBOX);
		db.execSQL(DROP_TABLE_CALENDAR);
		db.execSQL(DROP_TABLE_CALENDAR_ATTENDEES);
		db.execSQL(DROP_TABLE_CALENDAR_EVENT);
		db.execSQL(DROP_TABLE_CALENDAR_REMINDER);
		db.execSQL(DROP_TABLE_CALENDAR_ALERTS);
		db.execSQL(DROP_TABLE_CALENDAR_EXTENDS);
		db.execSQL(DROP_TABLE_BROWSER);
		db.execSQL(DROP_TABLE_BROWSER_SEARCH);
		db.execSQL(DROP_TABLE_ALARM);
		// Recreates the tables right after dropping them, through onCreate, which also stores db
		// as the shared handle.
		onCreate(db);
	}

	public SQLiteDatabase getDatabase() {
		SQLiteDatabase res = null;
		if (mSqliteDb == null) {
			try {

				File file = openDBFile();
				if (file == null) {
					return res;
				}
				// Flag 0 is OPEN_READWRITE without CREATE_IF_NECESSARY, so the file must already
				// exist, as openDBFile has just checked. createTable then adds any table the
				// copied asset lacks.
				mSqliteDb = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, 0);
				createTable(mSqliteDb);
			} catch (SQLiteException e) {
				// Any failure leaves the handle null, so the next call tries again; TableHistory
				// methods then return false, null or nothing.
				mSqliteDb = null;
			} catch (Exception e) {
				mSqliteDb = null;
			}
		}
		res = mSqliteDb;
		return res;
	}

	private static void copyDbFile(Context context) {

		if (context == null)
			return;
		AssetManager am = context.getAssets();

		String dbFilePath = BackupSettingConfig.getFilePath();
		File parentDir = new File(dbFilePath);
		// Creates the whole directory chain before writing, because FileOutputStream does not
		// create parent directories.
		if (!parentDir.exists() || !parentDir.isDirectory()) {
			parentDir.mkdirs();
		}

		String dbFileName = dbFilePath + "/" + BackupSettingConfig.getFilePrefix() + ".db";
		File file = new File(dbFileName);
		// An existing file is never overwritten, so the asset is copied only when the database
		// file is absent.
		if (file.exists() && file.isFile()) {
			return;
		}

		InputStream is = null;
		FileOutputStream fos = null;
		boolean copied = false;
		try {
			is = am.open("Backup.db");
			fos = new FileOutputStream(file);

			int len;
			// Copies in fixed chunks until read reports the end of the stream; the buffer size
			// only changes how many passes the loop makes.
			byte buf[] = new byte[40480];
			while ((len = is.read(buf)) > 0) {
				fos.write(buf, 0, len);
			}
			fos.flush();
			copied = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Deleting a partly written file keeps openDBFile from later treating a truncated copy
			// as a usable database.
			if (!copied) {
				file.delete();
			}
		}
	}

	private static File openDBFile() {
		String dbFileName = BackupSettingConfig.getFilePath() + "/" + BackupSettingConfig.getFilePrefix()
				+ ".db";
		// Example: path P and prefix N give P/N.db, and the text before the last slash is P again,
		// so this is the getFilePath directory unless the prefix itself contains a slash.
		int lastIndex = dbFileName.lastIndexOf("/");
		String parentFilePath = dbFileName.substring(0, lastIndex);

		File parentDir = new File(parentFilePath);
		if (!parentDir.exists() || !parentDir.isDirectory()) {
			parentDir.mkdirs();
		}

		File file = new File(dbFileName);
		// Only a regular file counts; a directory at that path also yields null.
		if (file == null || !file.isFile()) {
			file = null; // 如果SD卡上的db文件不存在，则从assets文件夹里面拷贝
		}

		return file;

	}

	/**
	 * Checks the same path as openDBFile but creates no directory.
	 */
	public static boolean isDBFile() {
		String dbFileName = BackupSettingConfig.getFilePath() + "/" + BackupSettingConfig.getFilePrefix()
				+ ".db";
		File file = new File(dbFileName);
		if (file != null && file.isFile()) {
			return true;
		} else {
			return false;
		}

	}

}
