/*
 * Backs up and restores browser bookmarks and history through a ContentResolver, using the
 * bookmark, history and combined URIs that this class inherits. On backup, parseCombined turns the
 * current cursor row into a StructBrowserBookmark, which gets a backupType and is handed to
 * BackupBrowser.writeBookmark. On restore, an existing row is looked up by url (and by title for
 * bookmarks) and is updated only when its stored fields differ; otherwise a new row is inserted
 * from ContentValues built by the two private helpers. The parse methods turn a null url or title
 * into "", so the later equals comparisons can call equals on them.
 */
package com.mellenia.backup.browser;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.mellenia.backup.BackupDataStream;
import com.mellenia.backup.parse.StructBrowserBookmark;

import java.io.RandomAccessFile;

/**
 * 浏览器备份
 * 
 */

public class BackupBrowser14 extends BackupDataStream
{
    private static final String TAG = "BackupBrowser14";
    private static final boolean DBG = false;

    /**
     * Column names of a history row.
     */
    public static final String[] mHistoryCols = new String[] { "_id",
        "url", "title", "created",
        "date", "visits", "user_entered",
        "favicon", "thumbnail", "touch_icon"
    };

    /**
     * The same columns as mHistoryCols plus the bookmark flag, matching the fields parseCombined
     * reads.
     */
    public static final String[] mCombinedCols = new String[] { "_id",
        "url", "title", "created",
        "date", "visits", "user_entered",
        "favicon", "thumbnail", "touch_icon",
        "bookmark"
    };

    /**
     * Column names of a bookmark row, including account, sync, folder and position fields.
     */
    public static final String[] mBrowserCols = new String[] { "_id",
        "url", "title", "created",
        "account_name", "account_type",
        "sourceid", "version", "dirty",
        "modified", "sync1", "sync2",
        "sync3", "sync4", "sync5",
        "favicon", "thumbnail", "touch_icon",
        "acct_name",
        "acct_type",
        "show_deleted",
        "folder",
        "parent",
        "parent_source",
        "position",
        "insert_after",
        "deleted"
    };

    /**
     * The cursor must already sit on a row that has every column parseCombined reads. Returns
     * false only when either argument is null.
     */
    public static boolean backupBookCursor(RandomAccessFile roBook, Cursor cur) {
        boolean bRet = true;
        if (roBook != null && cur != null) {
            StructBrowserBookmark obj = parseCombined(cur);
            // Type 0 marks a plain bookmark record, unlike the type 1 records written by the two
            // methods below.
            obj.backupType = 0;

            BackupBrowser.writeBookmark(true, roBook, obj);

        }
        else {
            bRet = false;
        }

        return bRet;
    }

    public static boolean backupSmartBookmark(RandomAccessFile roBook, Cursor cur, StructBrowserBookmark book) {
        boolean bRet = true;
        if (roBook != null && cur != null && book != null) {
            StructBrowserBookmark obj = parseCombined(cur);

            // parseCombined turns nulls into "", so an empty url or title here means the row had
            // none. For example, a row with url "" and book.url "x" is written with url "x".
            if (obj.url.equals("") && book.url != null) {
                obj.url = book.url;
            }
            if (obj.title.equals("") && book.title != null) {
                obj.title = book.title;
            }

            obj.backupType = 1;

            BackupBrowser.writeBookmark(true, roBook, obj);

        }
        else {
            bRet = false;
        }

        return bRet;
    }

    public static boolean backupHistoryBookmark(RandomAccessFile roBook, Cursor cur, StructBrowserBookmark book) {
        boolean bRet = true;
        if (roBook != null && cur != null && book != null) {
            StructBrowserBookmark obj = parseCombined(cur);
            // If all six fields match, nothing is written but the method still returns true. When
            // they differ, the cursor row is written with flag true, followed by the caller's book
            // with flag false.
            if (obj.visits != book.visits || obj.date != book.date || obj.bookmark != book.bookmark
                    || obj.created != book.created || !obj.url.equals(book.url) || !obj.title.equals(book.title)) {
                // 仅处理不同的值
                obj.backupType = 1;
                BackupBrowser.writeBookmark(true, roBook, obj);

                BackupBrowser.writeBookmark(false, roBook, book);

            }

        }
        else {
            bRet = false;
        }

        return bRet;
    }

    /**
     * 返回的不为null时说明url和title对应的浏览器已经加入到书签了
     */
    public static Uri queryUri(Context context, String url, String title) {
        // Returns null when the cursor is null or no row matches both url and title. Otherwise it
        // returns the id of the first matching bookmark row, appended to the combined URI.
        Uri ret = null;
        ContentResolver cr = context.getContentResolver();
        String where = "url" + " == ? AND "
                + "title" + " == ?";
        String[] whereArgs = new String[] { url, title };
        Cursor cur = cr.query(URI_BROWSER_BOOKMARK14, null, where, whereArgs, null);
        if (cur != null) {
            if (cur.moveToFirst()) {
                long id = cur.getLong(cur.getColumnIndex("_id"));
                ret = ContentUris.withAppendedId(URI_BROWSER_COMBINED14, id);
            }
        }
        if (cur != null) {
            // The cursor is closed on every path, whether or not a row was found.
            cur.close();
            cur = null;
        }
        return ret;
    }

    public static Uri restoreBookCursor(Context context, boolean bUseSystemBrowser, StructBrowserBookmark object) {
        Uri ret = null;
        // Nothing is done when object.id is zero or negative, or when bUseSystemBrowser is false,
        // and null is returned.
        if (context != null && object != null && object.id > 0) {
            ContentValues cv = getBookmarkContentValues(object);

            if (bUseSystemBrowser) {
                ContentResolver cr = context.getContentResolver();
                String where = "url" + " == ? AND "
                        + "title" + " == ?";
                String[] whereArgs = new String[] { object.url, object.title };
                Cursor cur = cr.query(URI_BROWSER_BOOKMARK14, null, where, whereArgs, null);
                if (cur != null && cur.getCount() != 0) {
                    if (cur.moveToFirst()) {
                        StructBrowserBookmark book = parseBookmark(cur);
                        // These three checks only log when DBG is true, and DBG is a constant
                        // false. The decision to update is made by the combined test below.
                        if (object.date != book.created) {
                            if (DBG)
                                Log.w(TAG, "Date is Not Match:" + (object.date) + "->" + book.created);
                        }
                        if (!object.url.equals(book.url)) {
                            if (DBG)
                                Log.w(TAG, "Url is Not Match:" + object.url + "->" + book.url);
                        }
                        if (!object.title.equals(book.title)) {
                            if (DBG)
                                Log.w(TAG, "Title is Not Match:" + object.title + "->" + book.title);
                        }
                        // The stored created time is compared with object.date, not with the later
                        // of date and created that getBookmarkContentValues writes. The update
                        // uses the same url and title selection, so every matching row is
                        // rewritten. In this branch ret stays null.
                        if (object.date != book.created || !object.url.equals(book.url)
                                || !object.title.equals(book.title)) {
                            // 仅处理不同的值
                            cr.update(URI_BROWSER_BOOKMARK14, cv, where, whereArgs);
                        }
                    }
                }
                else {
                    try {
                        // Only a fresh insert gives back a Uri. A constraint failure is swallowed
                        // and leaves ret null.
                        ret = cr.insert(URI_BROWSER_BOOKMARK14, cv);
                    }
                    catch (SQLiteConstraintException ex) {
                        if (DBG)
                            Log.e(TAG, ex.getMessage());
                    }
                }
                if (cur != null) {
                    cur.close();
                    cur = null;
                }
            }
        }
        return ret;
    }

    public static Uri restoreHistoryCursor(Context context, boolean bUseSystemBrowser, StructBrowserBookmark object) {
        Uri ret = null;
        if (context != null && object != null && object.id > 0) {
            ContentValues cv = getHistoryContentValues(object);

            if (bUseSystemBrowser) {
                ContentResolver cr = context.getContentResolver();
                String where = "url" + " == ?";
                String[] whereArgs = new String[] { object.url };
                // History rows are matched by url alone, so a changed title still counts as the
                // same entry and gets updated rather than duplicated.
                Cursor cur = cr.query(URI_BROWSER_HISTORY14, null, where, whereArgs, null);
                if (cur != null && cur.getCount() != 0) {
                    if (cur.moveToFirst()) {
                        StructBrowserBookmark book = parseHistory(cur);
                        // The update uses getHistoryContentValues, which holds no favicon, so an
                        // update never rewrites the icon.
                        if (object.visits != book.visits || object.date != book.date
                                || object.created != book.created || !object.url.equals(book.url)
                                || !object.title.equals(book.title) || object.favicon != book.favicon) {
                            // 仅处理不同的值
                            cr.update(URI_BROWSER_HISTORY14, cv, where, whereArgs);
                        }
                    }
                }
                else {
                    where = "url" + " == ? AND "
                            + "title" + " == ?";
                    whereArgs = new String[] { object.url, object.title };
                    // A favicon is added to a new history row only when no bookmark with the same
                    // url and title exists, or when the bookmark query returns null.
                    Cursor tempCusor = cr.query(URI_BROWSER_BOOKMARK14, null, where, whereArgs, null);
                    if (tempCusor == null || tempCusor.getCount() <= 0) {
                        if (object.favicon != null) {
                            cv.put("favicon", object.favicon);
                        }
                    }
                    if (tempCusor != null) {
                        tempCusor.close();
                        tempCusor = null;
                    }
                    try {
                        ret = cr.insert(URI_BROWSER_HISTORY14, cv);
                    }
                    catch (SQLiteConstraintException ex) {
                        if (DBG)
                            Log.e(TAG, ex.getMessage());
                    }
                }
                if (cur != null) {
                    cur.close();
                    cur = null;
                }
            }
        }
        return ret;
    }

    public static int deleteBookmark(Context context, boolean bUseSystemBrowser, StructBrowserBookmark book) {
        // Returns the number of rows deleted, or -1 when a precondition fails, including when
        // bUseSystemBrowser is false.
        if (context != null && book != null && book.id > 0 && bUseSystemBrowser) {
            ContentResolver cr = context.getContentResolver();

            String where = "url" + " == ? AND "
                    + "title" + " == ?";
            String[] whereArgs = new String[] { book.url, book.title };

            return cr.delete(URI_BROWSER_BOOKMARK14, where, whereArgs);

        }
        return -1;
    }

    public static int deleteHistory(Context context, StructBrowserBookmark book) {
        // Unlike deleteBookmark, this has no system-browser flag. It deletes history rows matching
        // both url and title, or returns -1 when the context or book is null or book.id is not
        // positive.
        if (context != null && book != null && book.id > 0) {
            ContentResolver cr = context.getContentResolver();

            String where = "url" + " == ? AND "
                    + "title" + " == ?";
            String[] whereArgs = new String[] { book.url, book.title };

            return cr.delete(URI_BROWSER_HISTORY14, where, whereArgs);

        }
        return -1;
    }

    /**
     * The cursor must be positioned on a row that contains all eight columns, bookmark among them,
     * because each column is looked up by name.
     */
    public static StructBrowserBookmark parseCombined(Cursor cur) {
        StructBrowserBookmark obj = new StructBrowserBookmark();
        obj.id = cur.getLong(cur.getColumnIndex("_id"));
        obj.visits = cur.getInt(cur.getColumnIndex("visits"));
        obj.date = cur.getLong(cur.getColumnIndex("date"));
        obj.bookmark = cur.getInt(cur.getColumnIndex("bookmark"));
        obj.created = cur.getLong(cur.getColumnIndex("created"));
        obj.url = cur.getString(cur.getColumnIndex("url"));
        obj.title = cur.getString(cur.getColumnIndex("title"));
        obj.favicon = cur.getBlob(cur.getColumnIndex("favicon"));
        if (obj.url == null){
        	obj.url = "";	
        }
        if (obj.title == null){
        	obj.title = "";	
        }
        return obj;
    }

    /**
     * Reads only the fields a bookmark row carries, leaving visits, date and bookmark at their
     * defaults.
     */
    public static StructBrowserBookmark parseBookmark(Cursor cur) {
        StructBrowserBookmark obj = new StructBrowserBookmark();
        obj.id = cur.getLong(cur.getColumnIndex("_id"));
        obj.created = cur.getLong(cur.getColumnIndex("created"));
        obj.url = cur.getString(cur.getColumnIndex("url"));
        obj.title = cur.getString(cur.getColumnIndex("title"));
        obj.favicon = cur.getBlob(cur.getColumnIndex("favicon"));
        if (obj.url == null){
        	obj.url = "";	
        }
        if (obj.title == null){
        	obj.title = "";	
        }
        return obj;
    }

    /**
     * Reads the history fields but not bookmark, which the history table does not have.
     */
    public static StructBrowserBookmark parseHistory(Cursor cur) {
        StructBrowserBookmark obj = new StructBrowserBookmark();
        obj.id = cur.getLong(cur.getColumnIndex("_id"));
        obj.visits = cur.getInt(cur.getColumnIndex("visits"));
        obj.date = cur.getLong(cur.getColumnIndex("date"));
        obj.created = cur.getLong(cur.getColumnIndex("created"));
        obj.url = cur.getString(cur.getColumnIndex("url"));
        obj.title = cur.getString(cur.getColumnIndex("title"));
        obj.favicon = cur.getBlob(cur.getColumnIndex("favicon"));
        if (obj.url == null){
        	obj.url = "";	
        }
        if (obj.title == null){
        	obj.title = "";	
        }
        return obj;
    }

    private static ContentValues getBookmarkContentValues(StructBrowserBookmark object) {
        ContentValues cv = new ContentValues();

        long time = object.date;
        // The later of the two times becomes created. For example, date 1000 and created 2000 give
        // 2000, while date 3000 and created 2000 give 3000.
        if (object.created > object.date) {
            time = object.created; // 以创建时间为准
        }
        cv.put("created", time);

        // An empty or null url or title is left out entirely rather than stored as "".
        if (!TextUtils.isEmpty(object.url)) {
            cv.put("url", object.url);
        }
        if (!TextUtils.isEmpty(object.title)) {
            cv.put("title", object.title);
        }
        if (null != object.favicon) {
            cv.put("favicon", object.favicon);
        }
        return cv;
    }

    private static ContentValues getHistoryContentValues(StructBrowserBookmark object) {
        ContentValues cv = new ContentValues();

        // Visits is always written, even when it is 0, while date and created are written only
        // when they are positive, so zeros never overwrite stored times.
        cv.put("visits", object.visits);
        if (object.date > 0)
            cv.put("date", object.date);
        if (object.created > 0)
            cv.put("created", object.created);

        if (!TextUtils.isEmpty(object.url)) {
            cv.put("url", object.url);
        }
        if (!TextUtils.isEmpty(object.title)) {
            cv.put("title", object.title);
        }

        // FAVICON在后面处理

        return cv;
    }
}
