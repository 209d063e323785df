/*
 * Static helpers that read and write rows of the backup bookkeeping tables held by MySQLiteHelper,
 * with getTableName choosing the table from a category index. Each call fetches the shared
 * database through MySQLiteHelper.get, so init must have run; when no database is available,
 * methods return false, null or nothing. Single-row update and delete match rows by _id, checking
 * or removing a whole backup matches by date, and query matches by id_backup.
 */
package com.mellenia.backup.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.mellenia.backup.BackupUtils;

public class TableHistory implements BackupUtils.Defs {

	private static final boolean DBG = false;
	private static final String TAG = "TableHistory";

	public TableHistory() {
	}

	private static SQLiteDatabase getSqlistDB() {
		// get is called twice here, and each call re-runs init, which checks the file and may copy
		// it again.
		return MySQLiteHelper.get() == null ? null : MySQLiteHelper.get().getDatabase();
	}

	/**
	 * True when at least one row in the chosen table has exactly this date; the cursor is closed
	 * before returning.
	 */
	public static boolean isRecord(int tableType, long date) {
		SQLiteDatabase db = getSqlistDB();
		if (db == null) {
			return false;
		}
		boolean ret = false;
		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("SELECT * FROM ").append(getTableName(tableType));
		sqlBuffer.append(" WHERE ").append("date").append(" =? ");
		String selectionArgs[] = new String[] { String.valueOf(date) };

		Cursor cursor = db.rawQuery(sqlBuffer.toString(), selectionArgs);
		if (cursor != null && cursor.getCount() > 0) {
			ret = true;

			Log.v(TAG, "isRecord(), tableType: " + tableType + ", cursor.getCount(): " + cursor.getCount());

		}
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
		return ret;
	}

	/**
	 * Returns an open cursor over all rows with this id_backup, which the caller must close;
	 * returns null when there is no database.
	 */
	public static Cursor query(int tableType, long idTable) {
		SQLiteDatabase db = getSqlistDB();
		if (db == null) {
			return null;
		}
		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("SELECT * FROM ").append(getTableName(tableType));
		sqlBuffer.append(" WHERE ").append("id_backup").append(" =? ");
		String selectionArgs[] = new String[] { String.valueOf(idTable) };
		return db.rawQuery(sqlBuffer.toString(), selectionArgs);
	}

	public static void update(int tableType, long id, long idTable, int position) {
		SQLiteDatabase db = getSqlistDB();
		if (db == null) {
			return;
		}
		ContentValues cv = new ContentValues();
		cv.put("id_backup", idTable);
		// Passing -1 for position leaves the stored position unchanged, while id_backup is always
		// overwritten.
		if (position != -1) {
			cv.put("position", position);
		}
		db.update(getTableName(tableType), cv, "_id = " + id, null);
	}

	/**
	 * Inserts one row. An IllegalStateException, as thrown by a closed database, is printed and
	 * the row is skipped.
	 */
	public static void save(int tableType, long idTable, long position, long date) {
		SQLiteDatabase db = getSqlistDB();
		if (null != db) {
			try {
				ContentValues cv = new ContentValues();
				cv.put("id_backup", idTable);
				cv.put("position", position);
				cv.put("date", date);
				db.insert(getTableName(tableType), null, cv);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	public static void delete(int tableType, long id) {
		SQLiteDatabase db = getSqlistDB();
		if (db == null) {
			return;
		}

		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("DELETE FROM ").append(getTableName(tableType));
		sqlBuffer.append(" WHERE ").append("_id").append(" =? ");
		String selectionArgs[] = new String[] { String.valueOf(id) };
		db.execSQL(sqlBuffer.toString(), selectionArgs);

	}

	/**
	 * Removes every row that has this date, not just one.
	 */
	public static void deleteRecord(int tableType, long date) {
		SQLiteDatabase db = getSqlistDB();
		if (db == null) {
			return;
		}

		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("DELETE FROM ").append(getTableName(tableType));
		sqlBuffer.append(" WHERE ").append("date").append(" =? ");
		String selectionArgs[] = new String[] { String.valueOf(date) };
		db.execSQL(sqlBuffer.toString(), selectionArgs);
	}

	public static void deleteAll(int tableType) {
		SQLiteDatabase db = getSqlistDB();
		if (db == null) {
			return;
		}
		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("DELETE FROM ").append(getTableName(tableType));

		// Failures are swallowed, so callers cannot tell whether the table was emptied.
		try {
			db.execSQL(sqlBuffer.toString(), new Object[0]);
		} catch (IllegalStateException e) {

		} catch (SQLException e) {

		}

	}

	public static String getTableName(int tableType) {
		// The default covers any index not listed below, so an unknown tableType reads and writes
		// the history table.
		String tableName = "history";
		switch (tableType) {
		case IDX_CONTACT:
			tableName = "contact";
			break;
		case IDX_CONTACT_SIM:
			tableName = "contactsim";
			break;
		case IDX_CALLLOG:
			tableName = "calllog";
			break;
		case IDX_SMS_INBOX:
			tableName = "sinbox";
			break;
		case IDX_SMS_FAILED:
			tableName = "sfailed";
			break;
		case IDX_SMS_SENT:
			tableName = "ssend";
			break;
		case IDX_SMS_OUTBOX:
			tableName = "soutbox";
			break;
		case IDX_CALENDAR:
			tableName = "calendar";
			break;
		case IDX_CALENDAR_ATTENDEES:
			tableName = "cattendees";
			break;
		case IDX_CALENDAR_EVENT:
			tableName = "cevent";
			break;
		case IDX_CALENDAR_REMINDER:
			tableName = "creminder";
			break;
		case IDX_CALENDAR_ALERTS:
			tableName = "calerts";
			break;
		case IDX_CALENDAR_EXTENDS:
			tableName = "cextends";
			break;
		case IDX_BROWSER:
			tableName = "browser";
			break;
		case IDX_BROWSER_SEARCH:
			tableName = "browsersearch";
			break;
		case IDX_ALARM:
			tableName = "alarm";
			break;
		}
		return tableName;
	}
}
