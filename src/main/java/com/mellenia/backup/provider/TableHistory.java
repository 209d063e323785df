package com.mellenia.backup.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.mellenia.backup.BackupUtils;

/**
 * Static helpers over the per-type tables of MySQLiteHelper. Each method does nothing, or returns
 * false or null, when the helper is not initialised or the database could not be opened.
 */
public class TableHistory implements BackupUtils.Defs {

	private static final boolean DBG = false;
	private static final String TAG = "TableHistory";

	public TableHistory() {
	}

	/**
	 * Calls get() twice, and each call may restore the database file from assets.
	 */
	private static SQLiteDatabase getSqlistDB() {
		return MySQLiteHelper.get() == null ? null : MySQLiteHelper.get().getDatabase();
	}

	/**
	 * True when at least one row carries exactly this date. The cursor is always closed here.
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
	 * Returns an open cursor that the caller must close, or null when there is no database.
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

	/**
	 * A position of -1 leaves the stored position unchanged, while id_backup is always
	 * overwritten. Only the row with this _id changes.
	 */
	public static void update(int tableType, long id, long idTable, int position) {
		SQLiteDatabase db = getSqlistDB();
		if (db == null) {
			return;
		}
		ContentValues cv = new ContentValues();
		cv.put("id_backup", idTable);
		if (position != -1) {
			cv.put("position", position);
		}
		db.update(getTableName(tableType), cv, "_id = " + id, null);
	}

	/**
	 * Inserts a new row on every call, so repeating the same values creates duplicates.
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
	 * Removes every row with this date, not just one.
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

	/**
	 * Empties the table. SQL and state errors are ignored, so no failure is reported.
	 */
	public static void deleteAll(int tableType) {
		SQLiteDatabase db = getSqlistDB();
		if (db == null) {
			return;
		}
		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("DELETE FROM ").append(getTableName(tableType));

		try {
			db.execSQL(sqlBuffer.toString(), new Object[0]);
		} catch (IllegalStateException e) {

		} catch (SQLException e) {

		}

	}

	/**
	 * Type numbers 0 to 15 must stay in step with the tables created in MySQLiteHelper. Any other
	 * number, including negatives, selects "history". The result is pasted into SQL text, so it
	 * must come only from this fixed list.
	 */
	public static String getTableName(int tableType) {
		String tableName = "history";
		switch (tableType) {
		case 0:
			tableName = "contact";
			break;
		case 1:
			tableName = "contactsim";
			break;
		case 2:
			tableName = "calllog";
			break;
		case 3:
			tableName = "sinbox";
			break;
		case 4:
			tableName = "sfailed";
			break;
		case 5:
			tableName = "ssend";
			break;
		case 6:
			tableName = "soutbox";
			break;
		case 7:
			tableName = "calendar";
			break;
		case 8:
			tableName = "cattendees";
			break;
		case 9:
			tableName = "cevent";
			break;
		case 10:
			tableName = "creminder";
			break;
		case 11:
			tableName = "calerts";
			break;
		case 12:
			tableName = "cextends";
			break;
		case 13:
			tableName = "browser";
			break;
		case 14:
			tableName = "browsersearch";
			break;
		case 15:
			tableName = "alarm";
			break;
		}
		return tableName;
	}
}
