/*
 * Shows the device's SMS inbox or sent box as a list, loading rows through an AsyncQueryHandler
 * owned by the adapter. A query first fetches at most 100 rows; if that many come back, a second
 * unlimited query replaces them. Each result flows from onQueryComplete into initCursor and then
 * MyAdapter.changeCursor, which also stores the cursor in mCursor. Menus switch the box or the
 * date order and rerun the query, and the context menu can delete the long-pressed message.
 */
package com.mellenia.backup.sms.ui;

import android.app.ListActivity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.mellenia.backup.BackupUtils;
import com.mellenia.backup.R;
import com.mellenia.backup.preference.BackupSettingConfig;
import com.mellenia.backup.preference.BackupSkinUtils;
import com.mellenia.backup.sms.BackupSmsInbox;

public class SmsListActivity extends ListActivity implements BackupUtils.Defs
{
    private static final int MENU_SENT_INBOX = Menu.FIRST + 3;
    private static final int MENU_SORT       = Menu.FIRST + 1;
    private static final int MENU_DETAIL     = Menu.FIRST + 2;
    private static final int MENU_DELETE     = Menu.FIRST + 3;
    
    /**
     * Set to null in onDestroy; initCursor checks this to drop query results that arrive after the
     * activity is gone.
     */
    private MyAdapter   mAdapter  = null;
    private ListView    mListView = null;
    /**
     * Mirrors the adapter's current cursor, since only MyAdapter.changeCursor assigns it; the item
     * and context-menu handlers position it by list index.
     */
    private Cursor      mCursor   = null;
    
    /**
     * mInbox picks URI_SMSINBOX or URI_SMSSENT in getCursor, mSortAsc picks ascending or
     * descending date order, and mSelectPos is the long-pressed row, with -1 meaning none.
     */
    private boolean     mInbox   = true;
    private boolean     mSortAsc = false;
    private int         mSelectPos = -1;
    
    private static final String mSortOrder = "date ASC";
    private static final String mSortOrder2 = "date DESC";
    
    private static final String mSortOrder3 = "date ASC";
    private static final String mSortOrder4 = "date DESC";
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.main_list_view);
        
        ((TextView)findViewById(R.id.tvHeaderTitle)).setText(R.string.backup_sms_title);
        
        mListView = getListView();
        mListView.setOnCreateContextMenuListener(this);
        mListView.setTextFilterEnabled(true);
        
        int skin = BackupSettingConfig.getSkin();
        BackupSkinUtils.setBackground(this);
        BackupSkinUtils.setHeaderTitle(this, findViewById(R.id.header_title), skin);
        BackupSkinUtils.setListView(this, mListView, skin);
        
        // Reuses an adapter from getLastNonConfigurationInstance when one is returned, pointing it
        // back at this activity so no new query starts.
        mAdapter = (MyAdapter)getLastNonConfigurationInstance();
        if (mAdapter != null) {
            mAdapter.setActivity(this);
            setListAdapter(mAdapter);
        } else {
            // The adapter starts with no cursor and empty column mappings; bindView fills the row
            // views itself, and the async load below supplies the data.
            mAdapter = new MyAdapter(getApplication(), this, R.layout.sms_list_item, null, new String[]{}, new int[] {});
            mAdapter.setActivity(this);
            setListAdapter(mAdapter);
            getCursor(mAdapter.getQueryHandler(), null, true);
        }
        mListView.setOnItemClickListener(mItemListener);
    }
    
    @Override
    protected void onDestroy()
    {
        // The adapter's cursor and mCursor are normally the same object, so the null check on
        // mCursor follows the close of the adapter's cursor.
        if (mAdapter != null) {
            Cursor c = mAdapter.getCursor();
            if (c != null) {
                c.close();
            }
        }
        if (mCursor != null) {
            mCursor.close();
        }
        mCursor = null;
        
        // Detaching the adapter and clearing mAdapter makes any later onQueryComplete close its
        // cursor in initCursor.
        setListAdapter(null);
        
        mAdapter = null;
        
        super.onDestroy();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The first item is labelled with the box not currently shown, so choosing it switches to
        // that box.
        if (mInbox) {
            menu.add(0, MENU_SENT_INBOX, 0, R.string.backup_smart_sms_sent).setIcon(R.drawable.ic_menu_sms);;
        } else {
            menu.add(0, MENU_SENT_INBOX, 0, R.string.backup_smart_sms_inbox).setIcon(R.drawable.ic_menu_sms);;
        }
        
        menu.add(0, MENU_SORT, 0, R.string.menu_sort).setIcon(R.drawable.ic_menu_sort_by_size);
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The menu is built once, so the title is refreshed here after mInbox has been toggled.
        MenuItem item = menu.findItem(MENU_SENT_INBOX);
        if (mInbox) {
            item.setTitle(R.string.backup_smart_sms_sent);
        } else {
            item.setTitle(R.string.backup_smart_sms_inbox);
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case MENU_SENT_INBOX:
            {
                // Flipping the box and requerying also resets the list to the first, limited page
                // of rows.
                mInbox = !mInbox;
                getCursor(mAdapter.getQueryHandler(), null, true);
            }
            break;
            case MENU_SORT:
            {
                // getCursor reads mSortAsc to choose the order, so the flag is flipped before the
                // query starts.
                mSortAsc = !mSortAsc;
                if (mInbox) {
                    getCursor(mAdapter.getQueryHandler(), null, true);
                } else {
                    getCursor(mAdapter.getQueryHandler(), null, true);
                }
            }
            break;
            default:
                break;
        }
        
        return true;
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Records the list position so the context item handler can move mCursor to the same row.
        mSelectPos = info.position;
        menu.setHeaderTitle(getText(R.string.backup_sms_title));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case MENU_DETAIL:
            {
                if (mSelectPos != -1) {
                    mCursor.moveToPosition(mSelectPos);
                }
            }
            return true;
            case MENU_DELETE:
            {
                if (mSelectPos != -1) {
                    mCursor.moveToPosition(mSelectPos);
                    // Column 0 of the projection is read as the message id and appended to
                    // URI_SMSINBOX to address the single row.
                    long id = mCursor.getLong(0);
                    Uri uri = ContentUris.withAppendedId(URI_SMSINBOX, id);
                    int nRet = getContentResolver().delete(uri, null, null);
                    if (nRet != -1) {
                        getContentResolver().notifyChange(uri, null);
                        // Requeries so the list drops the deleted row.
                        getCursor(mAdapter.getQueryHandler(), null, true);
                    }
                }
            }
            break;
        }
        return super.onContextItemSelected(item);
    }
    
    AdapterView.OnItemClickListener mItemListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            mCursor.moveToPosition(position);
        }
    };

    /**
     * Builds the URI and date order from mInbox and mSortAsc and runs them through the adapter's
     * handler; in async mode doQuery returns null and the cursor arrives later through
     * onQueryComplete. A null handler throws IllegalArgumentException.
     */
    private Cursor getCursor(MyAdapter.MyQueryHandler queryhandler, String filter, boolean async)
    {
        if (queryhandler == null) {
            throw new IllegalArgumentException();
        }
        
        String sortOrder;
        Uri uri = URI_SMSSENT;
        
        if (mInbox) {
            uri = URI_SMSINBOX;
            if (mSortAsc) {
                sortOrder = mSortOrder;
            } else {
                sortOrder = mSortOrder2;
            }
        } else {
            if (mSortAsc) {
                sortOrder = mSortOrder3;
            } else {
                sortOrder = mSortOrder4;
            }
        }
        
        Cursor ret = queryhandler.doQuery(uri, BackupSmsInbox.mSmsCols, null, null, sortOrder, async);
        if (ret != null && async) {
            initCursor(ret, false);
        }
        return ret;
    }
    
    public void initCursor(Cursor newCursor, boolean isLimited)
    {
        // Results that arrive after onDestroy cleared the adapter are closed and ignored.
        if (mAdapter == null) {
            if (newCursor != null) {
                newCursor.close();
            }
            return;
        }
        
        // changeCursor stores the cursor in mCursor, or null when the activity is finishing.
        mAdapter.changeCursor(newCursor);
        // With no cursor the context menu's position no longer refers to a row, so the menu is
        // closed.
        if (mCursor == null) {
            closeContextMenu();
        }
    }
    
    /**
     * Picks the format by comparing to now: a message from another year shows date and year, one
     * from an earlier day this year shows only the date, and one from today shows only the time,
     * such as a 9:05 AM text viewed the same afternoon.
     */
    private String getDate(Context context, long date)
    {
        Time then = new Time();
        then.set(date);

        Time now = new Time();
        now.setToNow();
        
        int formatflags = DateUtils.FORMAT_NO_NOON_MIDNIGHT | DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_CAP_AMPM;
        
        if (then.year != now.year)
        {
            formatflags |= DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;
        }
        else if (then.yearDay != now.yearDay)
        {
            formatflags |= DateUtils.FORMAT_SHOW_DATE;
        }
        else
        {
            formatflags |= DateUtils.FORMAT_SHOW_TIME;
        }
        return DateUtils.formatDateTime(context, date, formatflags);
    }
    
    /**
     * Holds the query handler and a back reference to the activity, which must be set through
     * setActivity before changeCursor or a query runs.
     */
    class MyAdapter extends SimpleCursorAdapter
    {
        private SmsListActivity   mActivity = null;
        private MyQueryHandler  mQueryHandler = null;
        
        public MyAdapter(Context context, SmsListActivity inst, int layout, Cursor c, String[] from,
                int[] to)
        {
            super(context, layout, c, from, to);

            mQueryHandler = new MyQueryHandler(context.getContentResolver());

            getColumnIndices(c);
        }
        
        public MyQueryHandler getQueryHandler()
        {
            return mQueryHandler;
        }
        
        public void setActivity(SmsListActivity a)
        {
            mActivity = a;
        }
        
        private void getColumnIndices(Cursor c)
        {
        }
        
        @Override
        public void changeCursor(Cursor c)
        {
            // While the activity finishes, an incoming cursor is closed and replaced by null so
            // the list empties.
            if (mActivity.isFinishing() && c != null) {
                c.close();
                c = null;
            }
            // Identical cursors are skipped; otherwise mCursor is updated and
            // SimpleCursorAdapter.changeCursor swaps in the new cursor and closes the old one.
            if (c != mActivity.mCursor) {
                mActivity.mCursor = c;
                getColumnIndices(c);
                super.changeCursor(c);
            }
        }
        
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            // Caches the row's text views in a tag so bindView avoids repeated findViewById
            // lookups.
            View view = super.newView(context, cursor, parent);

            ViewHolders holders = new ViewHolders();
            holders.line1 = (TextView)view.findViewById(R.id.line1);
            holders.line2 = (TextView)view.findViewById(R.id.line2);
            holders.date = (TextView)view.findViewById(R.id.tvDate);
            holders.time = (TextView)view.findViewById(R.id.tvTime);
            
            view.setTag(holders);
            return view;
        }
        
        @Override
        public void bindView(View view, Context context, final Cursor cursor)
        {
            super.bindView(view, context, cursor);
            
            ViewHolders holders = (ViewHolders)view.getTag();
            
            // Indices 2, 10 and 3 are positions in BackupSmsInbox.mSmsCols, the projection
            // getCursor passes, so they must change if that array is reordered.
            final String address = cursor.getString(2);
            final String body = cursor.getString(10);
            final long   date = cursor.getLong(3);
            final String dateStr = getDate(context, date);
            
            holders.line1.setText(address);
            holders.line2.setText(body);
            holders.date.setText(dateStr);
            
            // Colors are set on every bind because recycled row views may carry colors from an
            // earlier row.
            holders.line1.setTextColor(getResources().getColor(R.color.read_font));
            holders.line2.setTextColor(Color.BLACK);
            holders.date.setTextColor(Color.BLACK);
        }
        
        class MyQueryHandler extends AsyncQueryHandler
        {
            MyQueryHandler(ContentResolver res)
            {
                super(res);
            }
            
            /**
             * Async mode sends a limited query with token 0 and the full query arguments as the
             * cookie, then returns null; sync mode queries directly and returns the cursor, or
             * null when no resolver is available.
             */
            public Cursor doQuery(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, boolean async)
            {
                Cursor ret = null;
                if (async) {
                    // Load the first 100 rows quickly; the full query follows in onQueryComplete.
                    Uri limituri = uri.buildUpon().appendQueryParameter("limit", "100").build();
                    QueryArgs args = new QueryArgs();
                    args.uri = uri;
                    args.projection = projection;
                    args.selection = selection;
                    args.selectionArgs = selectionArgs;
                    args.sortOrder = sortOrder;
                    
                    startQuery(0, args, limituri, projection, selection, selectionArgs, sortOrder);
                } else {
                    ContentResolver resolver = mActivity.getContentResolver();
                    if (resolver == null) {
                        return null;
                    }
                    
                    ret = resolver.query(uri, projection, selection, selectionArgs, sortOrder);
                }
                return ret;
            }
            
            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor)
            {
                // Every result reaches initCursor first, so the limited rows appear before the
                // full query starts.
                mActivity.initCursor(cursor, cookie == null ? false : true);
                if (token == 0 && cookie != null && cursor != null && mActivity.mAdapter != null) {
                    // Reaching 100 rows means more may exist, so the saved arguments rerun without
                    // the limit under token 1 and a null cookie, which stops a third round; for
                    // 250 messages, 100 appear first and then all 250, while 40 messages stop
                    // after the first pass.
                    if (cursor.getCount() >= 100) {
                        QueryArgs args = (QueryArgs)cookie;
                        startQuery(1, null, args.uri, args.projection, args.selection, args.selectionArgs, args.sortOrder);
                    }
                }
            }
            
            /**
             * Carries the unlimited query arguments from doQuery to onQueryComplete as the cookie.
             */
            class QueryArgs
            {
                public Uri uri;
                public String[] projection;
                public String selection;
                public String[] selectionArgs;
                public String sortOrder;
            }
        }
    }
    
    /**
     * Per-row cache of the views found in newView.
     */
    class ViewHolders
    {
        public TextView line1;
        public TextView line2;
        public TextView date;
        public TextView time;
    }
}
