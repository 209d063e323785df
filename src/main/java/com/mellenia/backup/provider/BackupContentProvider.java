/*
 * Serves two SQLite tables, recommend and calllog, through a ContentProvider under
 * BackupStore.AUTHORITY, each reachable by its table path or by that path plus a numeric row id.
 * Every operation maps the URI to a match code through URI_MATCHER; update and delete share
 * getTableAndWhere, which writes into one static out-parameter, so both hold its lock until the
 * database call has read it. Writes notify the request URI, and query registers returned cursors
 * on that same URI.
 */
package com.mellenia.backup.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.CallLog.Calls;
import android.text.TextUtils;

import com.mellenia.backup.provider.BackupStore.CalllogColumns;
import com.mellenia.backup.provider.BackupStore.RecommendColumns;

/**
 * BackupContentProvider.
 * <li>Data store for application internal.</li>
 */
public class BackupContentProvider extends ContentProvider 
{
	/**
	 * The database is opened through this helper on each use, so an open that failed is tried
	 * again on the next call.
	 */
	private DatabaseHelper mDbHelper = null;

	private static final String DATABASE_NAME 	= "rsscontent.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, which rebuilds
	 * only calllog.
	 */
	private static final int DATABASE_VERSION 	= 2;
	
	/**
	 * AUTOINCREMENT on the INTEGER PRIMARY KEY makes _id the rowid, so the id insert returns is
	 * the row's _id.
	 */
	private static final String CREATE_TABLE_RECOMMEND = "CREATE TABLE IF NOT EXISTS "
		    								+ BackupStore.BackupBase.RECOMMEND_TABLE
		    								+ " ("
		    								+ RecommendColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
		    								+ RecommendColumns.ICON + " TEXT, "
		    								+ RecommendColumns.NAME + " TEXT, "
		    								+ RecommendColumns.PROMPT + " TEXT, "
		    								+ RecommendColumns.PACKAGE + " TEXT, "
		    								+ RecommendColumns.URL + " TEXT, "
		    								+ RecommendColumns.DATETIME + " INTEGER, "
		    								+ RecommendColumns.IS_FOLDER + " INTEGER, "
		    								+ RecommendColumns.ID_PARENT + " INTEGER, "
		    								+ RecommendColumns.TYPE + " INTEGER"
		    								+ ");";
	/**
	 * Here _id is a plain INTEGER, not the key: it holds whatever the caller supplies, may repeat,
	 * and differs from the rowid SQLite assigns.
	 */
	private static final String CREATE_TABLE_CALLLOG = "CREATE TABLE IF NOT EXISTS "
			+ BackupStore.BackupBase.CALLLOG_TABLE
			+ " ("
			+ Calls._ID + " INTEGER, "
			+ Calls.TYPE + " INTEGER, "
			+ Calls.NUMBER + " TEXT, "
			+ Calls.DATE + " INTEGER, "
			+ Calls.DURATION + " INTEGER, "
			+ Calls.NEW + " INTEGER, "
			+ Calls.CACHED_NAME + " TEXT, "
			+ Calls.CACHED_NUMBER_TYPE + " INTEGER, "
			+ Calls.CACHED_NUMBER_LABEL + " TEXT"
			+ ");";
	private static final String DROP_TABLE_CALLLOG = "DROP TABLE IF EXISTS "
		+ BackupStore.BackupBase.CALLLOG_TABLE;

	private static final UriMatcher URI_MATCHER;
	private static final int RECOMMEND 			= 200;
	private static final int RECOMMEND_ID 		= 201;
	private static final int CALLLOG 			= 300;
	private static final int CALLLOG_ID 		= 301;
	
	static 	{
		// Unregistered URIs match as NO_MATCH (-1), which every switch below rejects; in the IDX
		// paths '#' accepts one numeric segment.
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		URI_MATCHER.addURI(BackupStore.AUTHORITY, BackupStore.BackupBase.RECOMMEND_TABLE, RECOMMEND);
		URI_MATCHER.addURI(BackupStore.AUTHORITY, BackupStore.BackupBase.PATH_RECOMMEND_IDX, RECOMMEND_ID);
		URI_MATCHER.addURI(BackupStore.AUTHORITY, BackupStore.BackupBase.CALLLOG_TABLE, CALLLOG);
		URI_MATCHER.addURI(BackupStore.AUTHORITY, BackupStore.BackupBase.PATH_CALLLOG_IDX, CALLLOG_ID);
	}

	/**
	 * Shared by update and delete, which synchronize on it because its two fields are written and
	 * read in separate steps.
	 */
	static final GetTableAndWhereOutParameter sGetTableAndWhereParam = new GetTableAndWhereOutParameter();
	private static final class GetTableAndWhereOutParameter {
	    public String table;
	    public String where;
	}

	/**
	 * Create database.
	 * @param db
	 * @param oldVersion
	 * @param newVersion
	 */
    private static void CreateDatabase(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
      	// IF NOT EXISTS lets this run on a database that already holds a table, creating only the
      	// missing one.
      	db.execSQL(CREATE_TABLE_RECOMMEND);
      	db.execSQL(CREATE_TABLE_CALLLOG);
    }
    
    private static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context, String name) {
            super(context, name, null, BackupContentProvider.DATABASE_VERSION);
        }
        @Override
		public void onCreate(SQLiteDatabase db) {
			BackupContentProvider.CreateDatabase(db, 0, BackupContentProvider.DATABASE_VERSION);
		}
		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
			// Only calllog is dropped; the CREATE IF NOT EXISTS that follows leaves recommend and
			// its rows untouched and recreates calllog empty.
			db.execSQL(BackupContentProvider.DROP_TABLE_CALLLOG);
			onCreate(db);
		}
    }

	@Override
	public boolean onCreate() {
		// No database is opened here; the first getReadableDatabase or getWritableDatabase call
		// opens it.
		mDbHelper = new DatabaseHelper(getContext(), DATABASE_NAME);
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		if (initialValues == null) {
			initialValues = new ContentValues();
		} 

		int match = URI_MATCHER.match(uri);
		Uri newUri = null;
		long rowId = 0;
		switch (match) 	{
		case RECOMMEND:{
			rowId = mDbHelper.getWritableDatabase().insert(BackupStore.BackupBase.RECOMMEND_TABLE, null, initialValues);
			// SQLiteDatabase.insert returns -1 on failure; then newUri stays null, nothing is
			// notified and null is returned.
			if (rowId > 0) {
				newUri = ContentUris.withAppendedId(RecommendColumns.CONTENT_URI, rowId);
			}
			break;
		}
		case CALLLOG:{
			rowId = mDbHelper.getWritableDatabase().insert(BackupStore.BackupBase.CALLLOG_TABLE, null, initialValues);
			if (rowId > 0) {
				// Because calllog's _id is not its rowid, the returned URI uses the caller's _id
				// when present: values with _id 57 stored as rowid 3 give calllog/57, and without
				// _id it falls back to 3.
				Long copiedId = initialValues.getAsLong(Calls._ID);
				newUri = ContentUris.withAppendedId(CalllogColumns.CONTENT_URI, copiedId != null ? copiedId : rowId);
			}
			break;
		}
		default: 	{
			// Only table URIs accept inserts; a row URI such as recommend/5 also lands here.
			throw new UnsupportedOperationException("Invalid URI " + uri);
		}
		}
		// Notify ...
		if (newUri != null) {
			// The request URI is notified, not the new row URI.
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return newUri;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		
		int type = URI_MATCHER.match(uri);
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		// The limit parameter goes straight to the LIMIT clause: recommend?limit=10 returns at
		// most ten rows, and without it no limit applies.
		String limit = uri.getQueryParameter("limit");
		String groupBy = null;
		switch (type) 	{
		case RECOMMEND:{
			qb.setTables(BackupStore.BackupBase.RECOMMEND_TABLE);
			// Only presence is checked, so distinct with any value, even an empty one, turns on
			// SELECT DISTINCT.
			String isMainTable = uri.getQueryParameter("distinct");
			if (null != isMainTable)
				qb.setDistinct(true);
			break;
		}
		case RECOMMEND_ID:{
			qb.setTables(BackupStore.BackupBase.RECOMMEND_TABLE);
			String isMainTable = uri.getQueryParameter("distinct");
			if (null != isMainTable)
				qb.setDistinct(true);
			// Segment 1 is the number after the table name; for recommend/12 this adds _id = 12,
			// which the builder ANDs with the caller's selection.
			qb.appendWhere(Calls._ID + " = " + uri.getPathSegments().get(1));
			break;
		}
		case CALLLOG:{
			qb.setTables(BackupStore.BackupBase.CALLLOG_TABLE);
			String isMainTable = uri.getQueryParameter("distinct");
			if (null != isMainTable)
				qb.setDistinct(true);
			break;
		}
		case CALLLOG_ID:{
			qb.setTables(BackupStore.BackupBase.CALLLOG_TABLE);
			String isMainTable = uri.getQueryParameter("distinct");
			if (null != isMainTable)
				qb.setDistinct(true);
			qb.appendWhere(Calls._ID + " = " + uri.getPathSegments().get(1));
			break;
		}
		default: 	{
			throw new IllegalStateException("Unknown URL: " + uri.toString());
		}
		}

		Cursor ret = qb.query(mDbHelper.getReadableDatabase(), projection, selection, selectionArgs, groupBy, null, sortOrder, limit);
		if (ret != null) {
			ret.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return ret;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int count = 0;
		final int match = URI_MATCHER.match(uri);

		// The lock spans filling and reading the shared fields, so a concurrent update or delete
		// cannot swap table or where in between.
		synchronized (sGetTableAndWhereParam) {
			getTableAndWhere(uri, match, selection, sGetTableAndWhereParam);
			switch (match) 	{
			case RECOMMEND:
			case RECOMMEND_ID:{
				count = mDbHelper.getWritableDatabase().update(sGetTableAndWhereParam.table, values,
						sGetTableAndWhereParam.where, selectionArgs);
				break;
			}
			case CALLLOG:
			case CALLLOG_ID:{
				count = mDbHelper.getWritableDatabase().update(sGetTableAndWhereParam.table, values,
						sGetTableAndWhereParam.where, selectionArgs);
				break;
			}
			}
		}
		// inTransaction reports a transaction on the calling thread, so updates inside a caller's
		// transaction send no notification from here.
		if (count > 0 && !mDbHelper.getWritableDatabase().inTransaction()) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		final int match = URI_MATCHER.match(uri);
		int count = 0;
		synchronized (sGetTableAndWhereParam) {
			getTableAndWhere(uri, match, selection, sGetTableAndWhereParam);
			count = mDbHelper.getWritableDatabase().delete(sGetTableAndWhereParam.table, sGetTableAndWhereParam.where, selectionArgs);
			// Unlike update, delete notifies even when no row was removed.
			getContext().getContentResolver().notifyChange(uri, null);
			return count;
		}
	}

	@Override
	public String getType(Uri uri) 	{
		final int match = URI_MATCHER.match(uri);
		String type = null;
		switch (match) 	{
		case RECOMMEND:
		case RECOMMEND_ID:{
			type = RecommendColumns.CONTENT_TYPE;
			break;
		}
		case CALLLOG:
		case CALLLOG_ID:{
			type = CalllogColumns.CONTENT_TYPE;
			break;
		}
		default:
			throw new IllegalStateException("Unknown URL");
		}
		return type;
	}
    
	/**
	 * Sets out.table from the match code and out.where from the row id, if any, merged with the
	 * caller's selection; it throws for unmatched codes before writing out.
	 */
	private void getTableAndWhere(final Uri uri, final int match, final String userWhere, final GetTableAndWhereOutParameter out) {
        String where = null;
        switch (match) {
        case RECOMMEND:{
			out.table = BackupStore.BackupBase.RECOMMEND_TABLE;
			break;
        }
        case RECOMMEND_ID:{
			out.table = BackupStore.BackupBase.RECOMMEND_TABLE;
			where = Calls._ID + " = " + uri.getPathSegments().get(1);
			break;
		}
        case CALLLOG:{
			out.table = BackupStore.BackupBase.CALLLOG_TABLE;
			break;
        }
        case CALLLOG_ID:{
			out.table = BackupStore.BackupBase.CALLLOG_TABLE;
			where = Calls._ID + " = " + uri.getPathSegments().get(1);
			break;
		}
        default:{
            throw new UnsupportedOperationException("Unknown or unsupported URL: "
                    + uri.toString());
        } 
        }
        out.where = where;
        
        if (!TextUtils.isEmpty(userWhere)) {
            if (!TextUtils.isEmpty(where)) {
                // The caller's clause is parenthesized so an OR inside it cannot escape the id
                // filter: calllog/8 with "type = 1 OR new = 1" gives _id = 8 AND (type = 1 OR new
                // = 1); a table URI with empty selection leaves where null, meaning every row.
                out.where = where + " AND (" + userWhere + ")";
            } else {
                out.where = userWhere;
            }
        }
    }
}
