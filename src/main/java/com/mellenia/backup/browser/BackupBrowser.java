/*
 * Moves browser bookmark and search rows between the Android browser content provider and a
 * RandomAccessFile backup stream, using the int, long, string and byte helpers inherited from
 * BackupDataStream. The backup methods turn a cursor row into a StructBrowserBookmark or
 * StructBrowserSearch and write it out. Each record may start with an id and backup-type prefix.
 * The restore and insert methods query the provider by id, then insert, update or leave the row
 * alone. The file reader and writer pairs must keep the same field order for the stream to stay
 * aligned.
 */
package com.mellenia.backup.browser;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Browser;
import android.text.TextUtils;

import com.mellenia.backup.BackupDataStream;
import com.mellenia.backup.parse.StructBrowserBookmark;
import com.mellenia.backup.parse.StructBrowserSearch;

import java.io.RandomAccessFile;

public class BackupBrowser extends BackupDataStream {

	private static final String		TAG				= "BackupBrowser";
	private static final boolean	DBG				= false;

	/**
	 * Projection used when querying a bookmark by id; parseBookmark(Cursor) needs every name
	 * listed here, since it looks each one up by name.
	 */
	public static final String[]	mBrowserCols	= new String[] { "_id", "url", "visits", "date", "bookmark", "title", "created", "favicon" };

	/**
	 * Positions of each name in mBrowserCols (BROWSER_TITLE = 5 is "title") and in mSearchCols
	 * (SEARCH_DATE = 2 is "date"); the parse methods here look columns up by name rather than
	 * through these constants.
	 */
	public static class BrowserColumns {
		public static final int	BROWSER_ID				= 0;
		public static final int	BROWSER_URL				= 1;
		public static final int	BROWSER_VISITS			= 2;
		public static final int	BROWSER_DATE			= 3;
		public static final int	BROWSER_BOOKMARK		= 4;
		public static final int	BROWSER_TITLE			= 5;
		public static final int	BROWSER_CREATED			= 6;
		public static final int	BROWSER_FAVICON			= 7;
		public static final int	SEARCH_ID				= 0;
		public static final int	SEARCH_SEARCH			= 1;
		public static final int	SEARCH_DATE				= 2;
	}

	/**
	 * Writes the cursor's current row as a full record with type 0; the caller must have moved the
	 * cursor onto a row.
	 */
	public static boolean backupBookCursor(RandomAccessFile mOutput, Cursor cursor) {
		if (mOutput == null || cursor == null) {
			return false;
		}
		StructBrowserBookmark obj = parseBookmark(cursor);
		obj.backupType = 0;
		writeBookmark(true, mOutput, obj);
		return true;
	}

	/**
	 * Writes the current row with type 1, first filling an empty url or title from the given
	 * bookmark, so a row the provider returns blank still carries the known values.
	 */
	public static boolean backupSmartBookmark(RandomAccessFile mOutput, Cursor cursor, final StructBrowserBookmark book) {
		if (mOutput == null || cursor == null || book == null) {
			return false;
		}
		StructBrowserBookmark obj = parseBookmark(cursor);
		// Safe to call equals here because parseBookmark(Cursor) turns null url and title into "".
		if (obj.url.equals("") && book.url != null) {
			obj.url = book.url;
		}
		if (obj.title.equals("") && book.title != null) {
			obj.title = book.title;
		}
		obj.backupType = 1;
		writeBookmark(true, mOutput, obj);
		return true;
	}

	/**
	 * Lets callers write a bookmark they already hold, with or without the id and type prefix.
	 */
	public static boolean backupStructBookmark(boolean bWriteIdType, RandomAccessFile mOutput, final StructBrowserBookmark obj) {
		if (mOutput == null || obj == null) {
			return false;
		}
		writeBookmark(bWriteIdType, mOutput, obj);
		return true;
	}

	public static boolean backupHistoryBookmark(RandomAccessFile mOutput, Cursor cursor, final StructBrowserBookmark book) {
		if (mOutput == null || cursor == null || book == null) {
			return false;
		}
		StructBrowserBookmark obj = parseBookmark(cursor);
		// The record pair is written only when a field differs; a matching row writes nothing but
		// still returns true.
		if (obj.visits != book.visits || obj.date != book.date || obj.bookmark != book.bookmark || obj.created != book.created || !obj.url.equals(book.url) || !obj.title.equals(book.title)) {
			obj.backupType = 1;
			writeBookmark(true, mOutput, obj);
			// The reference bookmark follows without a prefix, so a reader takes one prefixed
			// record and then one bare record as a pair.
			writeBookmark(false, mOutput, book);
		}
		return true;
	}

	/**
	 * Returns the new Uri only when a row is inserted; when a row with this id already exists, it
	 * is updated or left unchanged and null is returned. With bHasBrowser false nothing is touched
	 * and null comes back.
	 */
	public static Uri restoreBookCursor(Context context, boolean bHasBrowser, final StructBrowserBookmark object) {
		if (context == null || object == null || object.id <= 0) {
			return null;
		}
		ContentValues values = getBookmarkContentValues(object);
		Uri nUri = null;
		if (bHasBrowser) {
			ContentResolver resolver = context.getContentResolver();

			Uri oldUri = ContentUris.withAppendedId(Browser.BOOKMARKS_URI, object.id);
			Cursor cursor = resolver.query(oldUri, mBrowserCols, null, null, null);
			if (cursor == null || cursor.getCount() == 0) {
				nUri = resolver.insert(Browser.BOOKMARKS_URI, values);
			} else if (cursor.moveToFirst()) {
				StructBrowserBookmark obj = parseBookmark(cursor);
				// The created field is not compared, so a change in created alone leaves the
				// stored row as it is.
				if (object.visits != obj.visits || object.date != obj.date || object.bookmark != obj.bookmark || !object.url.equals(obj.url) || !object.title.equals(obj.title)) {
					resolver.update(oldUri, values, null, null);
				}
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		return nUri;
	}

	/**
	 * Does the same query, insert or update as restoreBookCursor, with no bHasBrowser check.
	 */
	public static Uri insertBookmark(Context context, final StructBrowserBookmark object) {
		if (context == null || object == null || object.id <= 0) {
			return null;
		}
		ContentValues values = getBookmarkContentValues(object);
		Uri nUri = null;
		ContentResolver resolver = context.getContentResolver();

		Uri oldUri = ContentUris.withAppendedId(Browser.BOOKMARKS_URI, object.id);
		Cursor cursor = resolver.query(oldUri, mBrowserCols, null, null, null);
		if (cursor == null || cursor.getCount() == 0) {
			nUri = resolver.insert(Browser.BOOKMARKS_URI, values);
		} else if (cursor.moveToFirst()) {
			StructBrowserBookmark obj = parseBookmark(cursor);
			if (object.visits != obj.visits || object.date != obj.date || object.bookmark != obj.bookmark || !object.url.equals(obj.url) || !object.title.equals(obj.title)) {
				resolver.update(oldUri, values, null, null);
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return nUri;
	}

	/**
	 * Returns -1 for bad input, or else the provider's count of deleted rows, which is 0 if no row
	 * has this id.
	 */
	public static int deleteBookmark(Context context, StructBrowserBookmark object) {
		if (context == null || object == null || object.id <= 0) {
			return -1;
		}
		int nRet;
		String where = "_id = " + object.id;
		nRet = context.getContentResolver().delete(Browser.BOOKMARKS_URI, where, null);
		return nRet;
	}

	/**
	 * Reads the fields in the order writeBookmark writes them after its id and type prefix, so the
	 * stream must already sit past that prefix and the id is passed in.
	 */
	public static StructBrowserBookmark parseBookmark(RandomAccessFile mInput, long id) {
		if (mInput == null || id <= 0) {
			return null;
		}
		StructBrowserBookmark object = new StructBrowserBookmark();
		object.id = id;
		object.visits = readInt(mInput);
		object.date = readLong(mInput);
		object.bookmark = readInt(mInput);
		object.created = readLong(mInput);
		object.url = readString(mInput);
		object.title = readString(mInput);
		object.favicon = readBytes(mInput);
		return object;
	}

	/**
	 * Reads by column name, so the cursor must include every column in mBrowserCols; a null url or
	 * title becomes "" so callers can call equals on them.
	 */
	public static StructBrowserBookmark parseBookmark(Cursor cursor) {
		StructBrowserBookmark obj = new StructBrowserBookmark();
		obj.id = cursor.getLong(cursor.getColumnIndex("_id"));
		obj.visits = cursor.getInt(cursor.getColumnIndex("visits"));
		obj.date = cursor.getLong(cursor.getColumnIndex("date"));
		obj.bookmark = cursor.getInt(cursor.getColumnIndex("bookmark"));
		obj.created = cursor.getLong(cursor.getColumnIndex("created"));
		obj.url = cursor.getString(cursor.getColumnIndex("url"));
		obj.title = cursor.getString(cursor.getColumnIndex("title"));
		obj.favicon = cursor.getBlob(cursor.getColumnIndex("favicon"));
		if (obj.url == null) {
			obj.url = "";
		}
		if (obj.title == null) {
			obj.title = "";
		}
		return obj;
	}

	/**
	 * With bWriteIdType true the record starts with id then backupType; this order must match what
	 * readers consume before calling parseBookmark(RandomAccessFile, long).
	 */
	public static boolean writeBookmark(boolean bWriteIdType, RandomAccessFile mOutput, final StructBrowserBookmark obj) {
		if (mOutput == null || obj == null) {
			return false;
		}
		if (bWriteIdType) {
			writeLong(mOutput, obj.id);
			writeInt(mOutput, obj.backupType);
		}
		writeInt(mOutput, obj.visits);
		writeLong(mOutput, obj.date);
		writeInt(mOutput, obj.bookmark);
		writeLong(mOutput, obj.created);
		writeString(mOutput, obj.url);
		writeString(mOutput, obj.title);
		writebytes(mOutput, obj.favicon);
		return true;
	}

	/**
	 * A null favicon and an empty url or title are left out, so an update keeps the provider's
	 * existing values for those columns rather than clearing them.
	 */
	private static ContentValues getBookmarkContentValues(final StructBrowserBookmark object) {
		ContentValues values = new ContentValues();

		values.put("_id", object.id);
		if (object.favicon != null) {
			values.put("favicon", object.favicon);
		}
		values.put("visits", object.visits);
		values.put("date", object.date);
		values.put("bookmark", object.bookmark);
		values.put("created", object.created);
		if (!TextUtils.isEmpty(object.url)) {
			values.put("url", object.url);
		}
		if (!TextUtils.isEmpty(object.title)) {
			values.put("title", object.title);
		}
		return values;
	}

	/**
	 * Projection used when querying a search entry by id.
	 */
	public static final String[]	mSearchCols		= new String[] { "_id", "search", "date" };

	/**
	 * Writes the cursor's current search row as a full record with type 0.
	 */
	public static boolean backupSearchCursor(RandomAccessFile mOutput, Cursor cursor) {
		if (mOutput == null || cursor == null) {
			return false;
		}
		StructBrowserSearch obj = parseSearch(cursor);
		obj.backupType = 0;
		writeSearch(true, mOutput, obj);
		return true;
	}

	/**
	 * Fills an empty search string from the given entry before writing it with type 1.
	 */
	public static boolean backupSmartSearch(RandomAccessFile mOutput, Cursor cursor, final StructBrowserSearch search) {
		if (mOutput == null || cursor == null || search == null) {
			return false;
		}
		StructBrowserSearch obj = parseSearch(cursor);
		if (obj.search.equals("") && search.search != null) {
			obj.search = search.search;
		}
		obj.backupType = 1;
		writeSearch(true, mOutput, obj);
		return true;
	}

	public static boolean backupStructSearch(boolean bWriteIdType, RandomAccessFile mOutput, final StructBrowserSearch obj) {
		if (mOutput == null || obj == null) {
			return false;
		}
		writeSearch(bWriteIdType, mOutput, obj);
		return true;
	}

	/**
	 * As with bookmarks, a differing row writes a prefixed type 1 record followed by the bare
	 * reference entry; an identical row writes nothing.
	 */
	public static boolean backupHistorySearch(RandomAccessFile mOutput, Cursor cursor, final StructBrowserSearch search) {
		if (mOutput == null || cursor == null || search == null) {
			return false;
		}
		StructBrowserSearch obj = parseSearch(cursor);
		if (obj.date != search.date || !obj.search.equals(search.search)) {
			obj.backupType = 1;
			writeSearch(true, mOutput, obj);
			writeSearch(false, mOutput, search);
		}
		return true;
	}

	/**
	 * Returns a Uri only when an insert happens; an existing row is updated when its search text
	 * or date differs, and null is returned.
	 */
	public static Uri restoreSearchCursor(Context context, boolean bHasBrowser, final StructBrowserSearch object) {
		if (context == null || object == null || object.id <= 0) {
			return null;
		}
		ContentValues values = getSearchContentValues(object);
		Uri nUri = null;
		if (bHasBrowser) {
			ContentResolver resolver = context.getContentResolver();

			Uri oldUri = ContentUris.withAppendedId(Browser.SEARCHES_URI, object.id);
			Cursor cursor = resolver.query(oldUri, mSearchCols, null, null, null);
			if (cursor == null || cursor.getCount() == 0) {
				nUri = resolver.insert(Browser.SEARCHES_URI, values);
			} else if (cursor.moveToFirst()) {
				StructBrowserSearch obj = parseSearch(cursor);
				if (!object.search.equals(obj.search) || object.date != obj.date) {
					resolver.update(oldUri, values, null, null);
				}
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		return nUri;
	}

	/**
	 * Runs the same lookup and upsert as restoreSearchCursor, with no bHasBrowser gate.
	 */
	public static Uri insertSearch(Context context, final StructBrowserSearch object) {
		if (context == null || object == null || object.id <= 0) {
			return null;
		}
		ContentValues values = getSearchContentValues(object);
		Uri nUri = null;
		ContentResolver resolver = context.getContentResolver();

		Uri oldUri = ContentUris.withAppendedId(Browser.SEARCHES_URI, object.id);
		Cursor cursor = resolver.query(oldUri, mSearchCols, null, null, null);
		if (cursor == null || cursor.getCount() == 0) {
			nUri = resolver.insert(Browser.SEARCHES_URI, values);
		} else if (cursor.moveToFirst()) {
			StructBrowserSearch obj = parseSearch(cursor);
			if (!object.search.equals(obj.search) || object.date != obj.date) {
				resolver.update(oldUri, values, null, null);
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return nUri;
	}

	/**
	 * Returns -1 for bad input, otherwise the number of rows the provider deleted.
	 */
	public static int deleteSearch(Context context, StructBrowserSearch object) {
		if (context == null || object == null || object.id <= 0) {
			return -1;
		}
		int nRet;
		String where = "_id = " + object.id;
		nRet = context.getContentResolver().delete(Browser.SEARCHES_URI, where, null);
		return nRet;
	}

	/**
	 * Search records are laid out as search string then date, the reverse of their cursor order
	 * here, and this order must match writeSearch.
	 */
	public static StructBrowserSearch parseSearch(RandomAccessFile mInput, long id) {
		if (mInput == null || id <= 0) {
			return null;
		}
		StructBrowserSearch object = new StructBrowserSearch();
		object.id = id;
		object.search = readString(mInput);
		object.date = readLong(mInput);
		return object;
	}

	public static StructBrowserSearch parseSearch(Cursor cursor) {
		StructBrowserSearch obj = new StructBrowserSearch();
		obj.id = cursor.getLong(cursor.getColumnIndex("_id"));
		obj.date = cursor.getLong(cursor.getColumnIndex("date"));
		// If reading the search column throws IllegalArgumentException, search stays null and the
		// check below turns it into "".
		try {
			obj.search = cursor.getString(cursor.getColumnIndex("search"));
		} catch (IllegalArgumentException e) {
		}
		if (obj.search == null) {
			obj.search = "";
		}
		return obj;
	}

	/**
	 * Prefix handling mirrors writeBookmark: id and backupType come first only when bWriteIdType
	 * is true.
	 */
	private static boolean writeSearch(boolean bWriteIdType, RandomAccessFile mOutput, final StructBrowserSearch obj) {
		if (mOutput == null || obj == null) {
			return false;
		}
		if (bWriteIdType) {
			writeLong(mOutput, obj.id);
			writeInt(mOutput, obj.backupType);
		}
		writeString(mOutput, obj.search);
		writeLong(mOutput, obj.date);
		return true;
	}

	/**
	 * An empty search string is omitted so an update does not blank the stored value; id and date
	 * are always set.
	 */
	private static ContentValues getSearchContentValues(final StructBrowserSearch object) {
		ContentValues values = new ContentValues();

		values.put("_id", object.id);
		if (!TextUtils.isEmpty(object.search)) {
			values.put("search", object.search);
		}
		values.put("date", object.date);
		return values;
	}

}
