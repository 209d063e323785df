package com.mellenia.backup.provider;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.widget.Toast;

import com.mellenia.backup.R;

/**
 * SqliteWrapper.
 * <li>A provider's database that cannot be opened (storage full) is told to the user; any other
 * SQLite error is thrown on.</li>
 */
public final class SqliteWrapper 
{
	private static final String SQLITE_EXCEPTION_DETAIL_MESSAGE = "unable to open database file";

	public static void checkSQLiteException(Context context, SQLiteException e) {
		if (String.valueOf(e.getMessage()).contains(SQLITE_EXCEPTION_DETAIL_MESSAGE)) {
			Toast.makeText(context, R.string.low_memory, Toast.LENGTH_SHORT).show();
		} else {
			throw e;
		}
	}
}
