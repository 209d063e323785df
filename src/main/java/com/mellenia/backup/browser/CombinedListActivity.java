/*
 * Lists the device browser's bookmark and history rows from a content provider, picking the URI by
 * API level, and lets the user sort them, toggle bookmark and history membership, share a link or
 * open a detail screen. onCreate gives the list a MyAdapter and calls getCursor, which starts an
 * asynchronous query through MyQueryHandler. onQueryComplete feeds initCursor, which swaps the
 * adapter cursor via changeCursor and rebuilds the _id array handed to the detail screen. The
 * activity field mCursor tracks the cursor the adapter shows, and each menu and click handler
 * moves that shared cursor to a list position before reading the row.
 */
package com.mellenia.backup.browser;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Browser;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.mellenia.backup.BackupUtils;
import com.mellenia.backup.R;
import com.mellenia.backup.preference.BackupSettingConfig;
import com.mellenia.backup.preference.BackupSkinUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CombinedListActivity extends ListActivity implements View.OnClickListener, BackupUtils.Defs, BackupSettingConfig.Defs {

    /**
     * Read once per class load; every choice between the API 14 content URIs and the older
     * bookmarks URI compares against this value.
     */
    private static final int apiLevel = Build.VERSION.SDK_INT;

    /** Main Adapter */
    private MyAdapter mAdapter = null;

    /** Main List View */
    private ListView mListView = null;

    /** is All Cursor */
    private Cursor mCursor = null;

    /**
     * The what value of the message that hides the install popup; the worker thread started in
     * onCreate sends it after a delay.
     */
    public static final int MSG_HIDE_POPUP = 3;

    /**
     * Package checked with BackupUtils.checkApkExist in onCreate; when it is absent a popup is
     * shown, and tapping it calls BackupUtils.installApplication with this name.
     */
    public static final String PKG_RSSREADER = "com.mellenia.rssreader";

    /**
     * Option menu item ids, matched by value in onOptionsItemSelected.
     */
    private static final int MENU_SORT = 2;
    private static final int MENU_HISTORY = 9;

    // for Sort
    private static final int SORT_NAME = 0;
    /**
     * ORDER BY clauses passed to the provider; getCursor picks one pair by mSortIndex and one
     * member of the pair by mSortAsc. The index values match positions in R.array.browser_sort,
     * because the sort dialog stores the chosen position straight into mSortIndex.
     */
    private static final String mSortNameAsc = "title ASC";
    private static final String mSortNameDesc = "title DESC";
    private static final int SORT_DATE = 1;
    private static final String mSortDateAsc = "date ASC";
    private static final String mSortDateDesc = "date DESC";
    private static final int SORT_VISIT = 2;
    private static final String mSortVisitAsc = "visits ASC";
    private static final String mSortVisitDesc = "visits DESC";
    /**
     * For SORT_BOOK the pair is used the other way round: with mSortAsc true getCursor sends
     * "bookmark DESC", so rows whose bookmark flag is non-zero come first.
     */
    private static final int SORT_BOOK = 3;
    private static final String mSortBookAsc = "bookmark ASC";
    private static final String mSortBookDesc = "bookmark DESC";

    /** Alert Dialog */
    private AlertDialog mAlertDlg = null;

    // date format Flag
    private static final int DATE_FLAG = 151;

    // for Sort
    private int mSortIndex = SORT_DATE;
    /**
     * Along with mSortIndex this is sent as the sort_index and sort_asc extras whenever
     * BrowserDetailActivity is started.
     */
    private boolean mSortAsc = true;

    /** selector position */
    private int mSelectPos = -1;
    /**
     * Context menu ids, offset from Menu.FIRST; onContextItemSelected dispatches on them and
     * passes every item to the superclass afterwards.
     */
    private static final int MENU_DELETE_HISTORY = Menu.FIRST + 2;
    private static final int MENU_ADDED_HISTORY = Menu.FIRST + 3;
    private static final int MENU_DELETE_BOOKMARK = Menu.FIRST + 4;
    private static final int MENU_ADDED_BOOKMARK = Menu.FIRST + 5;
    private static final int MENU_SHARE_LINK = Menu.FIRST + 6;
    private static final int MENU_DETAIL = Menu.FIRST + 7;

    /** Event _ID list */
    private long[] mEventList = null;

    // Handler message
    public Handler mHandler = new Handler() {
        // Runs on the thread that created the activity, so the view change here is made on the UI
        // thread even though the message comes from the sleeping worker thread in onCreate.
        public void handleMessage(Message msg) {
            switch(msg.what) {
            case MSG_HIDE_POPUP:
                findViewById(R.id.llPopupMsg).setVisibility(View.GONE);
                break;
            default:
                break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.browser_list_view);

        // set Title
        ((TextView)findViewById(R.id.tvHeaderTitle)).setText(R.string.backup_browser_bookmark_title);

        // Registering the activity as context menu listener makes a long press on a row call
        // onCreateContextMenu, which records the pressed position.
        mListView = getListView();
        mListView.setOnCreateContextMenuListener(this);
        mListView.setTextFilterEnabled(true);

        // The skin index chooses header, list and popup styling below.
        final int index = BackupSettingConfig.getSkin();

        // set background
        BackupSkinUtils.setBackground(this);

        // set Skin
        BackupSkinUtils.setHeaderTitle(this, findViewById(R.id.header_title), index);
        BackupSkinUtils.setListView(this, mListView, index);
        // The skin index is added to a resource id, so the skin variants of this drawable must
        // have ids that follow R.drawable.dialogue_info in skin order; index 0 uses dialogue_info
        // itself.
        findViewById(R.id.popupInfo).setBackgroundResource(R.drawable.dialogue_info + index);

        // set info Message
        findViewById(R.id.llPopupMsg).setOnClickListener(this);
        findViewById(R.id.btnBack).setOnClickListener(this);

        ((TextView)findViewById(R.id.tvPrompt)).setText(getString(R.string.backup_loading));
        ((TextView)findViewById(R.id.tvPrompt)).setTextColor(getResources().getColor(R.color.read_font));
        ((TextView)findViewById(R.id.tvPrompt)).setVisibility(View.VISIBLE);
        // The list stays invisible and the loading prompt stays shown until initCursor receives a
        // query result and decides between the list and the empty message.
        findViewById(R.id.id_main).setVisibility(View.INVISIBLE);

        // The popup is shown only when the package is missing and is hidden after SLEEP_TIME_5
        // milliseconds by a message to mHandler; an interrupted sleep just hides it early.
        if (!BackupUtils.checkApkExist(this, PKG_RSSREADER)) {
            findViewById(R.id.llPopupMsg).setVisibility(View.VISIBLE);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(SLEEP_TIME_5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mHandler.sendEmptyMessage(MSG_HIDE_POPUP);
                }
            }).start();
        }

        // bind the data
        mAdapter = (MyAdapter)getLastNonConfigurationInstance();
        // An adapter handed back by getLastNonConfigurationInstance still holds its cursor, so it
        // is only re-pointed at this activity and no new query is started.
        if (mAdapter != null) {
            mAdapter.setActivity(this);
            setListAdapter(mAdapter);
        } else {
            // The adapter starts with no cursor and empty from/to arrays, so the superclass binds
            // nothing itself; every view field is filled in bindView once a query result arrives.
            mAdapter = new MyAdapter(
                    getApplication(),
                    this,
                    R.layout.browser_list_item,
                    null,   // cursor
                    new String[] {},
                    new int[] {});
            mAdapter.setActivity(this);
            setListAdapter(mAdapter);
            // Starts the asynchronous load; the rows arrive later in
            // MyQueryHandler.onQueryComplete, which calls initCursor.
            getCursor(mAdapter.getQueryHandler(), null, true);
        }

        mListView.setOnItemClickListener(mItemListener);
    }

    @Override
    protected void onDestroy() {
        // Both query tokens are cancelled so that a pending onQueryComplete does not call
        // initCursor after the activity is gone; token 0 is the first limited page, token 1 the
        // full follow-up query.
        if (mAdapter != null) {
            mAdapter.getQueryHandler().cancelOperation(0);
            mAdapter.getQueryHandler().cancelOperation(1);
            Cursor cursor = mAdapter.getCursor();
            if (cursor != null) cursor.close();
        }
        if (mCursor != null) mCursor.close();
        mCursor = null;

        // Detaching the adapter before dropping it leaves the list with no reference to the closed
        // cursor.
        setListAdapter(null);
        mAdapter = null;

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btnBack:
            finish();
            break;
        // Tapping the popup asks BackupUtils to install the missing package.
        case R.id.llPopupMsg:
            BackupUtils.installApplication(this, PKG_RSSREADER);
            break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both items are added with group 0 and order 0, so they appear in insertion order.
        menu.add(0, MENU_SORT, 0, R.string.menu_sort).setIcon(R.drawable.ic_menu_sort_by_size);
        menu.add(0, MENU_HISTORY, 0, R.string.menu_history).setIcon(R.drawable.ic_menu_history);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuId = 0;
        menuId = item.getItemId();
        switch (menuId) {
        case MENU_SORT:
            // The sort dialog is built once and reused, so the radio selection made earlier stays
            // checked on later opens; it starts at SORT_DATE. Picking a radio item only stores
            // mSortIndex, and the list is requeried only when the ascending or descending button
            // is pressed.
            if (mAlertDlg == null) {
                mAlertDlg = new AlertDialog.Builder(this)
                .setTitle(R.string.menu_sort)
                .setSingleChoiceItems(R.array.browser_sort, SORT_DATE, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mSortIndex = whichButton;
                    }
                })
                .setNeutralButton(R.string.menu_sort_asc, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mSortAsc = true;
                        // Requeries with the new order through the same asynchronous path as
                        // onCreate, so the list is replaced when onQueryComplete arrives.
                        getCursor(mAdapter.getQueryHandler(), null, true);
                    }
                })
                .setNegativeButton(R.string.menu_sort_desc, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mSortAsc = false;
                        getCursor(mAdapter.getQueryHandler(), null, true);
                    }
                })
                .create();
            }
            mAlertDlg.show();
            break;
        case MENU_HISTORY:
        {
            Intent intent = new Intent(this, BrowserHistoryListActivity.class);
            startActivity(intent);
        }
            break;
        }
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The position is saved because onContextItemSelected receives only the MenuItem and must
        // find the same row again in mCursor.
        mSelectPos = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;

        menu.add(0, MENU_DETAIL, 0, R.string.app_details);
        menu.add(0, MENU_SHARE_LINK, 0, R.string.menu_share_link);

        // Assumes mCursor is loaded; the row's bookmark flag, url and title decide which add or
        // delete items the menu gets.
        mCursor.moveToPosition(mSelectPos);
        int nBookmark = mCursor.getInt(mCursor.getColumnIndexOrThrow("bookmark"));
        String url = mCursor.getString(mCursor.getColumnIndexOrThrow("url"));
        String title = mCursor.getString(mCursor.getColumnIndexOrThrow("title"));

        if (nBookmark != 0) {
            menu.add(0, MENU_DELETE_BOOKMARK, 0, R.string.menu_delete_bookmark);
        } else {
            menu.add(0, MENU_ADDED_BOOKMARK, 0, R.string.menu_added_bookmark);
        }
        // On API 14 and above history lives in its own table, so a query by url and title decides
        // whether to offer deleting or adding a history entry.
        if (apiLevel >= 14) {
            // An equality test never matches NULL in SQL, so a missing title uses IS NULL and only
            // the url is bound as an argument.
            String url_title_where = title != null ? "url == ? AND title == ?" : "url == ? AND title IS NULL";
            Cursor c = getContentResolver().query(URI_BROWSER_HISTORY14, null, url_title_where,
                    title != null ? new String[] { url, title } : new String[] { url }, null);
            if (c != null && c.getCount() > 0) {
                menu.add(0, MENU_DELETE_HISTORY, 0, R.string.menu_delete_history);
            } else {
                menu.add(0, MENU_ADDED_HISTORY, 0, R.string.menu_added_history);
            }
            if (c != null) c.close();
        } else {
            // Below API 14 the rows come from the bookmarks URI itself, so only the delete item is
            // offered.
            menu.add(0, MENU_DELETE_HISTORY, 0, R.string.menu_delete_history);
        }

        menu.setHeaderTitle(getText(R.string.backup_browser_bookmark_title));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case MENU_DELETE_HISTORY:
            // Event Selecte
            if (mSelectPos != -1) {
                mCursor.moveToPosition(mSelectPos);
                long id = mCursor.getLong(mCursor.getColumnIndexOrThrow("_id"));
                String url = mCursor.getString(mCursor.getColumnIndexOrThrow("url"));
                String title = mCursor.getString(mCursor.getColumnIndexOrThrow("title"));

                // On API 14 and above this removes every history row with the same url and title,
                // matching null titles with IS NULL.
                if (apiLevel >= 14) {
                    String url_title_where = title != null ? "url == ? AND title == ?" : "url == ? AND title IS NULL";
                    getContentResolver().delete(URI_BROWSER_HISTORY14, url_title_where,
                            title != null ? new String[] { url, title } : new String[] { url });
                } else {
                    // Below API 14 the whole row is deleted by its _id, then observers are
                    // notified and the list is requeried so the removed row disappears.
                    Uri uri = ContentUris.withAppendedId(Browser.BOOKMARKS_URI, id);
                    int ret = getContentResolver().delete(uri, null, null);
                    // 삭제가 정상적으로 되었을경우
                    if (ret != -1) {
                        getContentResolver().notifyChange(uri, null);
                        getCursor(mAdapter.getQueryHandler(), null, true);
                    }
                }
            }
            break;
        case MENU_ADDED_HISTORY:
            if (mSelectPos != -1) {
                mCursor.moveToPosition(mSelectPos);
                // Adding history is only implemented for API 14 and above, which is also the only
                // case where onCreateContextMenu offers this item.
                if (apiLevel >= 14) {
                    insertHistory14(mCursor);
                }
            }
            break;
        case MENU_DELETE_BOOKMARK:
            if (mSelectPos != -1) {
                mCursor.moveToPosition(mSelectPos);
                long id = mCursor.getLong(mCursor.getColumnIndexOrThrow("_id"));
                // API 14 and above deletes matching rows from the separate bookmark table; older
                // versions keep the row and set its bookmark flag to 0 through updateBookmark.
                if (apiLevel >= 14) {
                    deleteBookmark14(this.getApplicationContext(), mCursor);
                } else {
                    Uri uri = ContentUris.withAppendedId(URI_BOOKMARKS, id);
                    updateBookmark(this.getApplicationContext(), uri, 0);
                }
            }
            break;
        case MENU_ADDED_BOOKMARK:
            if (mSelectPos != -1) {
                mCursor.moveToPosition(mSelectPos);
                long id = mCursor.getLong(mCursor.getColumnIndexOrThrow("_id"));
                // API 14 and above copies the row into the bookmark table with insertBookmark14;
                // older versions set the flag of the same row to 1.
                if (apiLevel >= 14) {
                    insertBookmark14(this.getApplicationContext(), mCursor);
                } else {
                    Uri uri = ContentUris.withAppendedId(URI_BOOKMARKS, id);
                    updateBookmark(this.getApplicationContext(), uri, 1);
                }
            }
            break;
        case MENU_SHARE_LINK:
            if (mSelectPos != -1) {
                mCursor.moveToPosition(mSelectPos);
                try {
                    StringBuffer sb = new StringBuffer();

                    String url = mCursor.getString(mCursor.getColumnIndexOrThrow("url"));
                    String title = mCursor.getString(mCursor.getColumnIndexOrThrow("title"));

                    // The thumbnail column may not exist in this cursor; getColumnIndexOrThrow
                    // then throws IllegalArgumentException, which is caught so sharing continues
                    // with the favicon alone.
                    byte[] favicon = mCursor.getBlob(mCursor.getColumnIndexOrThrow("favicon"));
                    byte[] thumbnail = null;
                    try {
                        thumbnail = mCursor.getBlob(mCursor.getColumnIndexOrThrow("thumbnail"));
                    } catch (IllegalArgumentException ex) {
                        // do nothing
                    }
                    // When the row has no favicon the thumbnail, if any, is used as the shared
                    // image instead.
                    if (null == favicon)
                        favicon = thumbnail;

                    Intent intent = new Intent(Intent.ACTION_SEND);

                    // The shared text is the title followed by the url in parentheses; for title
                    // "News" and url "x" it is "News(x)", and a null title is appended as "null".
                    sb.append(title);
                    sb.append("(");
                    sb.append(url);
                    sb.append(")");

                    // The same text goes in sms_body for messaging apps and in EXTRA_TEXT for
                    // other receivers.
                    intent.putExtra("sms_body", sb.toString());
                    intent.putExtra(Intent.EXTRA_TEXT, sb.toString());

                    // The image is attached and the type set to image/png only when the icon bytes
                    // decode and the PNG is written to BACKUP_SHARE_PATH_NAME; otherwise the share
                    // is plain text.
                    if (saveBitmap2File(favicon, BACKUP_SHARE_PATH_NAME)) {
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(BACKUP_SHARE_PATH_NAME)));
                        intent.setType("image/png");
                    } else {
                        intent.setType("text/plain");
                    }

                    // If no app can take ACTION_SEND the exception is caught and nothing is shown.
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {

                }
            }
            break;
        case MENU_DETAIL:
            // Event Selecte
            if (mSelectPos != -1) {
                mCursor.moveToPosition(mSelectPos);
                // The detail screen gets the row position together with the full _id array from
                // initCursor, so index position of the list names the selected row.
                Intent intent = new Intent(this, BrowserDetailActivity.class);
                intent.putExtra("position", mSelectPos);
                intent.putExtra("list", mEventList);
                intent.putExtra("sort_index", mSortIndex);
                intent.putExtra("sort_asc", mSortAsc);
                startActivity(intent);
            }
            break;
        default:
        }
        return super.onContextItemSelected(item);
    }

    /** on ItemClick listener */
    AdapterView.OnItemClickListener mItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Same extras as the context menu's detail item, built from the tapped position
            // instead of mSelectPos.
            mCursor.moveToPosition(position);
            Intent intent = new Intent(CombinedListActivity.this, BrowserDetailActivity.class);
            intent.putExtra("position", position);
            intent.putExtra("list", mEventList);
            intent.putExtra("sort_index", mSortIndex);
            intent.putExtra("sort_asc", mSortAsc);
            startActivity(intent);
        }
    };

    /**
     * get the Cursor
     *
     * @param queryHandler queryHandler
     * @param searchString search string
     * @param async true(use Thread)
     * @return Cursor
     */
    private Cursor getCursor(MyAdapter.MyQueryHandler queryHandler, String searchString, boolean async) {
        // A missing handler is rejected because the whole load path goes through
        // MyQueryHandler.doQuery.
        if (queryHandler == null) {
            throw new IllegalArgumentException();
        }

        // Below API 14 the bookmarks URI is queried; from API 14 a combined URI is used. Both must
        // return the _id, date, title, bookmark and favicon columns, or getColumnIndices throws.
        Uri uri = URI_BOOKMARKS;
        if (apiLevel >= 14) { // 4.0
            uri = URI_BROWSER_COMBINED14;
        }

        String orderBy = null;
        // An mSortIndex outside 0 to 3 leaves orderBy null, so the provider's default order is
        // used. Example: index 1 with mSortAsc false gives "date DESC".
        switch (mSortIndex) {
        case SORT_NAME:
            orderBy = mSortNameAsc;
            if (!mSortAsc) {
                orderBy = mSortNameDesc;
            } break;
        case SORT_DATE:
            orderBy = mSortDateAsc;
            if (!mSortAsc) {
                orderBy = mSortDateDesc;
            }   break;
        case SORT_VISIT:
            orderBy = mSortVisitAsc;
            if (!mSortAsc) {
                orderBy = mSortVisitDesc;
            }
            break;
        case SORT_BOOK:
            orderBy = mSortBookDesc;
            if (!mSortAsc) {
                orderBy = mSortBookAsc;
            } break;
        }

        // With async true doQuery only starts the query and returns null, so the rows reach the
        // list through onQueryComplete; with async false the cursor is returned directly.
        Cursor ret = queryHandler.doQuery(uri, null, null, null, orderBy, async);
        if (ret != null && async) {
            initCursor(ret, false);
        }
        return ret;
    }

    /** Cursor Init */
    public void initCursor(Cursor cursor, boolean async) {
        // When the adapter is already gone the activity has been destroyed, so a late cursor is
        // closed here instead of being displayed.
        if (mAdapter != null) {
            mAdapter.changeCursor(cursor);

            // changeCursor sets mCursor, so null here means the query gave no cursor or the
            // activity was finishing; the empty message is shown and any open context menu is
            // closed because it refers to rows that are gone.
            if (mCursor == null) {
                closeContextMenu();

                ((TextView)findViewById(R.id.tvPrompt)).setText(getString(R.string.backup_no_browser));
                ((TextView)findViewById(R.id.tvPrompt)).setTextColor(getResources().getColor(R.color.read_font));
                ((TextView)findViewById(R.id.tvPrompt)).setVisibility(View.VISIBLE);
                findViewById(R.id.id_main).setVisibility(View.INVISIBLE);
            } else {
                // The _id array is rebuilt in display order so entry i is the row at list position
                // i; for 3 rows it holds 3 ids, and for an empty result it stays null.
                int nIndex = 0;
                mEventList = null;
                if (mCursor.getCount() > 0) {
                    mEventList = new long[mCursor.getCount()];
                    mCursor.moveToFirst();
                    do {
                        mEventList[nIndex++] = mCursor.getLong(mCursor.getColumnIndex("_id"));
                    } while( mCursor.moveToNext() );

                    ((TextView)findViewById(R.id.tvPrompt)).setText("");
                    ((TextView)findViewById(R.id.tvPrompt)).setVisibility(View.INVISIBLE);
                    findViewById(R.id.id_main).setVisibility(View.VISIBLE);
                } else {
                    ((TextView)findViewById(R.id.tvPrompt)).setText(getString(R.string.backup_no_browser));
                    ((TextView)findViewById(R.id.tvPrompt)).setTextColor(getResources().getColor(R.color.read_font));
                    ((TextView)findViewById(R.id.tvPrompt)).setVisibility(View.VISIBLE);
                    findViewById(R.id.id_main).setVisibility(View.INVISIBLE);
                }
            }
        } else if (cursor != null) {
            cursor.close();
        }
    }

    /** ViewHolder class */
    class ViewHolders {
        /**
         * Views of one row, found once in newView and kept as the row view's tag so bindView
         * avoids repeated findViewById calls.
         */
        public ImageView icon;
        public ImageView bookmark;
        public TextView line1;
        public TextView line2;
    }

    /**
     * Adds a history row for the selected item. The stored date is the later of the row's date and
     * the matching bookmark's created time; for a date of 1000 and a created time of 2000 the
     * history entry gets 2000.
     */
    private void insertHistory14(Cursor cursor) {
        String url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
        String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
        long lastVisit = cursor.getLong(cursor.getColumnIndexOrThrow("date"));

        String url_title_where = "url == ? AND title == ?";
        Cursor c = this.getContentResolver().query(URI_BROWSER_BOOKMARK14, null, url_title_where,
                new String[] { url, title }, null);
        if (c != null && c.moveToFirst()) {
            long lastBookmark = c.getLong(c.getColumnIndexOrThrow("created"));
            if (lastBookmark > lastVisit)
                lastVisit = lastBookmark;
        }
        if (c != null) c.close();

        // Create a row for the database, using the every field
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("url", url);
        values.put("date", lastVisit);       // created or last visit
        this.getContentResolver().insert(URI_BROWSER_HISTORY14, values);
    }

    /**
     * Sets only the bookmark column of the row the uri points to; the older code paths pass 1 to
     * mark and 0 to unmark.
     */
    public static void updateBookmark(Context context, Uri uri, int bookmark) {
        ContentValues values = new ContentValues();
        values.put("bookmark", bookmark);
        ContentResolver resolver = context.getContentResolver();
        resolver.update(uri, values, null, null);
    }

    /**
     * Copies url, title, the row's date as created time and any non-null icons into the bookmark
     * table. If the thumbnail column is missing neither thumbnail nor touch_icon is read; if only
     * touch_icon is missing the thumbnail is still stored.
     */
    public static void insertBookmark14(Context context, Cursor cursor) {
        String url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
        String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
        long created = cursor.getLong(cursor.getColumnIndexOrThrow("date"));

        byte[] favicon = cursor.getBlob(cursor.getColumnIndexOrThrow("favicon"));
        byte[] thumbnail = null;
        byte[] touch_icon = null;
        try {
            thumbnail = cursor.getBlob(cursor.getColumnIndexOrThrow("thumbnail"));
            touch_icon = cursor.getBlob(cursor.getColumnIndexOrThrow("touch_icon"));
        } catch (IllegalArgumentException ex) {
            // do nothing
        }

        // Create a row for the database, using the every field
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("url", url);
        values.put("created", created);
        if (favicon != null) {
            values.put("favicon", favicon);
        }
        if (thumbnail != null) {
            values.put("thumbnail", thumbnail);
        }
        if (touch_icon != null) {
            values.put("touch_icon", touch_icon);
        }
        context.getContentResolver().insert(URI_BROWSER_BOOKMARK14, values);
    }

    /**
     * Removes every bookmark row whose url and title match the cursor's current row, using IS NULL
     * and one argument when the title is null.
     */
    public static void deleteBookmark14(Context context, Cursor cursor) {
        String url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
        String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
        String url_title_where = title != null ? "url == ? AND title == ?" : "url == ? AND title IS NULL";
        context.getContentResolver().delete(URI_BROWSER_BOOKMARK14, url_title_where,
                title != null ? new String[] { url, title } : new String[] { url });
    }

    /** Inner Class MyAdapter */
    class MyAdapter extends SimpleCursorAdapter {

        /**
         * setActivity must run before changeCursor, which dereferences mActivity; onCreate calls
         * it before any query is started.
         */
        private CombinedListActivity mActivity = null;
        private MyQueryHandler mQueryHandler = null;

        /**
         * Column positions stay -1 until a cursor is seen; getColumnIndices fills them whenever
         * changeCursor installs a non-null cursor, before bindView can run.
         */
        private int IDX_ID = -1;
        private int IDX_DATE = -1;
        private int IDX_TITLE = -1;
        private int IDX_BOOKMARK = -1;
        private int FAVICON = -1;

        /**
         * Extend the cursor adapter to bind the values from the Cursor to the
         * new view we are creating.
         *
         * @param context
         *            The context calling the constructor.
         * @param activity
         *            The parent activity.
         * @param layout
         *            The layout to use for the new view.
         * @param cursor
         *            The cursor that the values come from.
         * @param from
         *            The names of the fields in the cursor that are to be
         *            displayed.
         * @param to
         *            The views that should display the data from the corresponding field.
         */
        public MyAdapter(Context context, CombinedListActivity activity, int layout, Cursor cursor,
                String from[], int to[]) {

            super(context, layout, cursor, from, to);
            // The handler uses this context's resolver for asynchronous queries, while the
            // synchronous path in doQuery uses the activity's resolver.
            mQueryHandler = new MyQueryHandler(context.getContentResolver());
            getColumnIndices(cursor);
        }

        /**
         * get QueryHandler
         *
         * @return mQueryHandler
         */
        public MyQueryHandler getQueryHandler() {
            return mQueryHandler;
        }

        /**
         * Set Activity
         *
         * @param activity
         */
        public void setActivity(CombinedListActivity activity) {
            mActivity = activity;
        }

        /**
         * Caches the column indices for the fields we interested in so we don't
         * have to look them up on each call to bindView.
         *
         * @param cursor
         *            The source of the data we are binding to.
         */
        private void getColumnIndices(Cursor cursor) {
            if (cursor != null) {
                IDX_ID = cursor.getColumnIndexOrThrow("_id");
                IDX_DATE = cursor.getColumnIndexOrThrow("date");
                IDX_TITLE = cursor.getColumnIndexOrThrow("title");
                IDX_BOOKMARK = cursor.getColumnIndexOrThrow("bookmark");
                FAVICON = cursor.getColumnIndexOrThrow("favicon");
            }
        }

        @Override
        public void changeCursor(Cursor cursor) {
            // A result arriving while the activity finishes is closed and replaced by null, so
            // initCursor shows the empty state instead of holding an open cursor.
            if (mActivity.isFinishing() && cursor != null) {
                cursor.close();
                cursor = null;
            }
            // Passing the same cursor again does nothing. Otherwise mCursor is updated first, then
            // the column positions, and the superclass replaces the adapter cursor and closes the
            // old one.
            if (cursor != mActivity.mCursor) {
                mActivity.mCursor = cursor;
                getColumnIndices(cursor);
                super.changeCursor(cursor);
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            // Builds the row from the adapter layout and attaches a ViewHolders so bindView can
            // reach the icon, checkbox and two text lines.
            View v = super.newView(context, cursor, parent);
            ViewHolders vh = new ViewHolders();
            vh.icon = (ImageView)v.findViewById(R.id.icon);
            vh.bookmark = (ImageView)v.findViewById(R.id.bookmark);
            vh.line1 = (TextView) v.findViewById(R.id.line1);
            vh.line2 = (TextView) v.findViewById(R.id.line2);
            v.setTag(vh);
            return v;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            super.bindView(view, context, cursor);

            // Get the views to bind to
            ViewHolders vh = (ViewHolders) view.getTag();

            // Get the values from the cursor
            cursor.getLong(IDX_ID);
            long date = cursor.getLong(IDX_DATE);
            String title = cursor.getString(IDX_TITLE);
            int bookmark = cursor.getInt(IDX_BOOKMARK);

            // get the favicon
            byte[] iconBlob = cursor.getBlob(FAVICON);
            // Favicon bytes that do not decode give a null bitmap, which leaves the icon empty;
            // rows without bytes get the default browser icon.
            if (iconBlob != null) {
                Bitmap b = BitmapFactory.decodeByteArray(iconBlob, 0, iconBlob.length);
                vh.icon.setImageBitmap(b);
            } else {
                vh.icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_search_browser));
            }

            // set Bookmark
            if (bookmark != 0) {
                vh.bookmark.setImageDrawable(getResources().getDrawable(R.drawable.box_check));
            } else {
                vh.bookmark.setImageDrawable(getResources().getDrawable(R.drawable.box_uncheck));
            }
            // The row position is stored on the checkbox because the listener needs it later;
            // since the listener is recreated on every bind, a recycled view always acts on the
            // row it currently shows.
            vh.bookmark.setTag(cursor.getPosition());

            vh.bookmark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the checkbox toggles the bookmark state of that row in the provider;
                    // the list shows the new state only after the list is queried again.
                    int position = (Integer)v.getTag();

                    // Get Cursor
                    mCursor.moveToPosition(position);
                    long id = mCursor.getLong(mCursor.getColumnIndex("_id"));
                    int oldBook = mCursor.getInt(mCursor.getColumnIndexOrThrow("bookmark"));
                    if (apiLevel >= 14) {
                        if (oldBook == 0) {
                            insertBookmark14(getApplicationContext(), mCursor);
                        } else {
                            deleteBookmark14(getApplicationContext(), mCursor);
                        }
                    } else {
                        // Below API 14 the flag is flipped in place: 0 becomes 1 and any non-zero
                        // value, such as 1 or 2, becomes 0.
                        if (oldBook != 0) {
                            oldBook = 0;
                        } else {
                            oldBook = 1;
                        }
                        Uri uri = ContentUris.withAppendedId(URI_BOOKMARKS, id);
                        updateBookmark(getApplicationContext(), uri, oldBook);
                    }
                }
            });

            // The date is formatted with the DATE_FLAG flags; the title goes on the first line and
            // the formatted date on the second.
            String datetime =  DateUtils.formatDateTime(CombinedListActivity.this, date, DATE_FLAG);
            vh.line1.setText(title);
            vh.line2.setText(datetime);

            vh.line1.setTextColor(getResources().getColor(R.color.read_font));
            vh.line2.setTextColor(Color.BLACK);
        }

        /**
         * This class helps open, handle, and close the database asynchronously.
         * It always calls back on the activity's thread, using messages, cursor
         * queries etc which has a potential for race conditions if the activity
         * is closing in the middle of a background operation. The result only
         * affects the UI (not data loss) so the convenience is a win at the
         * expense of uncertain UI correctness in certain cases. If this
         * activity experiences delays while closing we could make this more
         * robust by rejecting results after pausing or finishing.
         */
        class MyQueryHandler extends AsyncQueryHandler {

            /**
             * QueryHandler Constructor (WorkerArgs)
             *
             * @param res
             *            content Resolver
             */
            MyQueryHandler(ContentResolver res) {
                super(res);
            }

            /**
             * doQuery task
             *
             * @param uri uri
             * @param projection projection
             * @param selection selection
             * @param selectionArgs selectionArgs
             * @param sortOrder sortOrder
             * @param async async
             * @return Cursor
             */
            public Cursor doQuery(Uri uri,
                    String[] projection, String selection,
                    String[] selectionArgs, String sortOrder,
                    boolean async) {

                Cursor cursor = null;

                // The asynchronous path first asks for at most 100 rows by adding a limit query
                // parameter to the URI. The unlimited query arguments travel as the cookie so
                // onQueryComplete can ask for the whole list afterwards.
                if (async) {
                    // first load a limited page, the full query follows in onQueryComplete
                    Uri limitUri = uri.buildUpon().appendQueryParameter("limit", "100").build();
                    QueryArgs args = new QueryArgs();
                    args.uri = uri;
                    args.projection = projection;
                    args.selection = selection;
                    args.selectionArgs = selectionArgs;
                    args.sortOrder = sortOrder;

                    startQuery(0, args, limitUri, projection, selection, selectionArgs, sortOrder);
                } else {
                    // The synchronous path runs the query on the calling thread and returns the
                    // cursor; a null resolver gives null.
                    final ContentResolver resolver = mActivity.getContentResolver();
                    cursor = (resolver == null) ? null : resolver
                            .query(uri, projection, selection,
                                    selectionArgs, sortOrder);
                }

                return cursor;
            }

            // Class to contain variables for Cursor
            class QueryArgs {
                public Uri uri = null;
                public String[] projection = null;
                public String selection = null;
                public String[] selectionArgs = null;
                public String sortOrder = null;
            }

            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {

                // Every result, limited or full, replaces the displayed cursor through initCursor.
                mActivity.initCursor(cursor, (cookie != null));

                // The full query runs only after a first page (token 0) that came back with 100 or
                // more rows while the adapter still exists; for 42 rows it stops, for 100 it
                // continues. It uses token 1 and a null cookie, so its own result never starts
                // another query.
                if (token == 0 && cookie != null && cursor != null && mActivity.mAdapter != null && cursor.getCount() >= 100) {
                    QueryArgs args = (QueryArgs) cookie;
                    startQuery(1, null, args.uri, args.projection, args.selection,
                            args.selectionArgs, args.sortOrder);
                }
            }
        }
    }

    /**
     * Save the encoded image to the save Path ( Return true/false )
     *
     * @param favicon encoded image bytes
     * @param path path
     * @return result
     */
    public static boolean saveBitmap2File(byte[] favicon, String path) {

        // Returns false for null bytes or bytes that do not decode into a bitmap.
        boolean result = false;

        if (favicon == null) return result;

        Bitmap b = BitmapFactory.decodeByteArray(favicon, 0, favicon.length);
        if (b != null) {
            result = saveBitmap2File(b, path);
            // The decoded bitmap is used only for writing the file, so it is recycled right after.
            b.recycle();
        }

        return result;
    }

    /**
     * Save the Bitmap to the save Path ( Return true/false )
     *
     * @param bm Bitmap
     * @param path path
     * @return result
     */
    public static boolean saveBitmap2File(Bitmap bm, String path) {

        // Returns true only when the bitmap was written in full; a null bitmap or a file that
        // cannot be opened gives false.
        boolean result = false;
        if (bm != null) {
             // 파일 존재여부
            File checkFile = new File(path);
            // An existing file at the path is deleted before writing; otherwise the parent
            // directory is created if it does not exist yet.
            if (checkFile.isFile()) {
                checkFile.delete();
            } else {
                // 폴더 존재여부
                checkFile = new File(checkFile.getParent());
                if (checkFile.isDirectory() == false) {
                    // Create Directory
                    checkFile.mkdirs();
                }
            }

            OutputStream os = null;
            try {
                os = new FileOutputStream(path);
                // PNG compression is lossless, so the quality argument of 100 has no effect; the
                // result is compress's success flag.
                result = bm.compress(Bitmap.CompressFormat.PNG , 100, os);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                // The stream is closed whether or not compression succeeded, and a failure while
                // closing is ignored.
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        return result;
    }

}
