/*
 * Shows the device call log as a list with one row per number, newest first, loaded in the
 * background by an AsyncQueryHandler. onCreate reuses or builds the adapter and starts the query
 * through getCursor. The handler fetches up to 100 rows, hands them to initCursor, and if that
 * batch is full it fetches the whole log. The adapter's changeCursor keeps the activity's mCursor
 * equal to the cursor on screen, and the item click and context menu read the chosen row from
 * mCursor by list position. Each row offers a call button, and the menu offers calling, texting,
 * opening the matching contact and deleting the entry.
 */
package com.mellenia.backup.calllog;

import android.app.ListActivity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.mellenia.backup.R;
import com.mellenia.backup.contact.ui.ContactUtils;
import com.mellenia.backup.preference.BackupSettingConfig;
import com.mellenia.backup.preference.BackupSkinUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CallLogListActivty extends ListActivity implements OnClickListener {
	
	private static final int MENU_CALL = 0;
    private static final int MENU_VIEW = 1;
    private static final int MENU_SMS = 2;
    private static final int MENU_DELETE = 3;
    private static final int MENU_BLACK = 4;
    private static final int MENU_WHITE =5;
    private static final int MENU_CALL_EDIT = 6;
	
	/**
	 * Marks the first, limited query. The follow-up full query uses token 1, so its completion
	 * does not chain another query.
	 */
	private static final int QUERY_TOKEN = 53;
	
	private MyAdapter mAdapter = null;
	
	private ListView mListView = null;
	
	/**
	 * Shared with the adapter, which sets it in changeCursor. Row lookups by position here rely on
	 * it matching the cursor the list displays.
	 */
	private Cursor mCursor = null;
	/**
	 * Stays -1 until a context menu has been built, and onContextItemSelected then hands the item
	 * to the superclass without reading the cursor.
	 */
	private int mSelectPos = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.main_list_view);
		
		((TextView) findViewById(R.id.tvHeaderTitle)).setText(R.string.backup_calllog);
		
		mListView = getListView();
		mListView.setOnCreateContextMenuListener(this);
		mListView.setTextFilterEnabled(true);
		
		findViewById(R.id.btnBack).setOnClickListener(this);
		
		int index = BackupSettingConfig.getSkin();
		
		BackupSkinUtils.setBackground(this);
		BackupSkinUtils.setHeaderTitle(this, findViewById(R.id.header_title), index);
		BackupSkinUtils.setListView(this, mListView, index);
		
		// If a previous instance handed over its adapter, it is repointed at this activity and
		// kept with its loaded cursor, so no new query is started.
		mAdapter = (MyAdapter) getLastNonConfigurationInstance();
		if (mAdapter != null) {
			mAdapter.setActivity(this);
			setListAdapter(mAdapter);
		} else {
			// Starts with no cursor and empty column mappings, because bindView fills every row
			// view itself. Rows appear only once the async query completes.
			mAdapter = new MyAdapter(getApplication(), this, R.layout.calllog_list_item, null, new String[] {}, new int[]{});
			mAdapter.setActivity(this);
            setListAdapter(mAdapter);
            getCursor(mAdapter.getQueryHandler(), null, true);
		}
		
		mListView.setOnItemClickListener(mItemListener);
	}
	
	/**
	 * Closes the displayed cursor and mCursor, then clears mAdapter. A query that completes later
	 * sees the null adapter and closes its own cursor instead of showing it.
	 */
	protected void onDestroy() {
		if (mAdapter != null) {
			Cursor c = mAdapter.getCursor();
			if (c != null)
				c.close();
		}
		if (mCursor != null)
			mCursor.close();
		mCursor = null;
		setListAdapter(null);
		mAdapter = null;
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo adaptermenu = (AdapterView.AdapterContextMenuInfo)menuInfo;
        mSelectPos = adaptermenu.position;
        
        // The menu position indexes mCursor directly, so it must be the same cursor the list is
        // showing.
        mCursor.moveToPosition(mSelectPos);
        
        String name = mCursor.getString(mCursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
        String number = mCursor.getString(mCursor.getColumnIndex(CallLog.Calls.NUMBER));
        
        // Unknown callers have no cached name, so the menu header falls back to the number.
        if (name == null || name.length() <= 0) {
        	name = number;
        }
        
        
        menu.add(0, MENU_CALL, 0, R.string.backup_contact_call);
        
        // The View entry is offered only when some phone row's data1 (the phone number column)
        // equals the logged number exactly, so a differently formatted number gets no View entry.
        Cursor cursor = getContentResolver().query(Phone.CONTENT_URI, null, "data1 = ?",
                new String[] { String.valueOf(number) }, null);
        if (cursor != null && cursor.getCount() > 0) {
            menu.add(0, MENU_VIEW, 0, R.string.backup_contact_view);
        }
        if (cursor != null) {
            cursor.close();
        }
        menu.add(0, MENU_SMS, 0, R.string.backup_contact_sms);
        menu.add(0, MENU_DELETE, 0, R.string.backup_calllog_delete);

        menu.setHeaderTitle(name);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (mSelectPos == -1)
    		return super.onContextItemSelected(item);
    	mCursor.moveToPosition(mSelectPos);
    	long id = mCursor.getLong(mCursor.getColumnIndex(CallLog.Calls._ID));
    	String callNumber = mCursor.getString(mCursor.getColumnIndex(CallLog.Calls.NUMBER));
        switch (item.getItemId()) {
        case MENU_CALL: {
            ContactUtils.initiateCall(this, callNumber);
            break;
        }
        case MENU_SMS: {
            ContactUtils.initiateSms(this, callNumber);
            break;
        }
        // Repeats the exact-number phone lookup from the menu and opens the contact that owns the
        // first matching phone row.
        case MENU_VIEW: {
            String where3 = Phone.NUMBER + " == ?";
            Cursor cursor = null;
            cursor = getContentResolver().query(Phone.CONTENT_URI, null, where3,
                    new String[] { String.valueOf(callNumber) }, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                long contactId = cursor.getLong(cursor.getColumnIndex(Phone.CONTACT_ID));
                Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
            if (cursor != null) {
                cursor.close();
            }
            break;
        }
        case MENU_DELETE: {
            // Deletes only the call-log row with this id, not every call from the same number.
            String where = CallLog.Calls._ID + " = " + id;
            getContentResolver().delete(CallLog.Calls.CONTENT_URI, where, null);
            break;
        }
        default:
            return super.onContextItemSelected(item);
        }
		return super.onContextItemSelected(item);
	}
	
	AdapterView.OnItemClickListener mItemListener = new AdapterView.OnItemClickListener() {
    	
        // Opens the detail screen keyed by the row's cached name and number, both read from
        // mCursor at the clicked position.
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            mCursor.moveToPosition(position);
            String name = mCursor.getString(mCursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
            String number = mCursor.getString(mCursor.getColumnIndex(CallLog.Calls.NUMBER));

            Intent intent = new Intent(CallLogListActivty.this, CallLogDetailActivity.class);
            intent.putExtra(CallLog.Calls.CACHED_NAME, name);
            intent.putExtra(CallLog.Calls.NUMBER, number);
            startActivity(intent);
        }
    };
    
    /**
     * Holds the child views looked up once in newView and stored as the row's tag, so bindView can
     * reuse them on recycled rows.
     */
    class ViewHolders {
        public ImageView icon;
        public View call;
        public TextView line1;
        public TextView line2;
        public TextView tvDate;
        public TextView tvTime;
    }
	
	/**
	 * Binds each row by hand and also serves as the touch listener that shows a pressed background
	 * on the call button.
	 */
	class MyAdapter extends SimpleCursorAdapter implements OnTouchListener {
		
		class MyQueryHandler extends AsyncQueryHandler {
		    class QueryArgs {
		        public Uri uri;
		        public String[] projection;
		        public String selection;
		        public String[] selectionArgs;
		        public String sortOrder;
		    }

		    MyQueryHandler(ContentResolver res) {
		        super(res);
		    }

		    /**
		     * With limit set, it starts an async query capped at 100 rows through the provider's
		     * limit parameter and returns null. The uncapped arguments ride along as the cookie
		     * for a possible second pass. Without limit, it queries synchronously and returns the
		     * cursor.
		     */
		    public Cursor doQuery(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, boolean limit) {
		        Cursor cursor;
		        if (limit) {
		            Uri limituri = uri.buildUpon().appendQueryParameter("limit", "100").build();
		            QueryArgs args = new QueryArgs();
		            args.uri = uri;
		            args.projection = projection;
		            args.selection = selection;
		            args.selectionArgs = selectionArgs;
		            args.sortOrder = sortOrder;
                    startQuery(QUERY_TOKEN, args, limituri, projection, selection, selectionArgs, sortOrder);
		            return null;
		        }
		        ContentResolver res = mActivity.getContentResolver();
		        if (res == null) {
		            return null;
		        }
		        cursor = res.query(uri, projection, selection, selectionArgs, sortOrder);
		        return cursor;
		    }

		    /**
		     * Every result first goes through initCursor. A full first batch of 100 or more rows
		     * means the log may be longer, so the same query is rerun without the limit.
		     */
		    @Override
		    protected void onQueryComplete(int token, Object cookie, Cursor c) {
		        // A null adapter means onDestroy already ran, so the cursor is closed here instead
		        // of being shown.
		        if (mActivity.mAdapter == null) {
		            if (c != null) {
		                c.close();
		            }
		            return;
		        }
		        mActivity.initCursor(c, cookie != null);
		        if (token == QUERY_TOKEN) {
		            if (cookie != null) {
		                if (c != null && c.getCount() >= 100) {
		                    QueryArgs args = (QueryArgs) cookie;
		                    // The null cookie and token 1 make this second result skip the
		                    // chaining branch, so the log is fetched at most twice.
		                    startQuery(1, null, args.uri, args.projection, args.selection, args.selectionArgs, args.sortOrder);
		                }
		            }
		            return;
		        }
		    }
		}
		
		private CallLogListActivty mActivity = null;
		
		private MyQueryHandler mQueryHandler = null;
		
		public MyAdapter(Context context, CallLogListActivty activity, int layout, 
				Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
			mQueryHandler = new MyQueryHandler(context.getContentResolver());
			getColumnIndices(c);
		}
		
		public MyQueryHandler getQueryHandler() {
			return mQueryHandler;
		}
		
		public void setActivity(CallLogListActivty activity) {
			mActivity = activity;
		}
		
		private void getColumnIndices(Cursor cursor) {}
		
		/**
		 * Both the handler and initCursor route cursors through here. A cursor arriving while the
		 * activity finishes is closed and replaced by null. The swap runs only when the cursor
		 * differs from mActivity.mCursor, which keeps mCursor equal to the displayed cursor.
		 */
		public void changeCursor(Cursor cursor) {
			if (mActivity.isFinishing() && (cursor != null)) {
				cursor.close();
				cursor = null;
			}
			if (cursor != mActivity.mCursor) {
				mActivity.mCursor = cursor;
				super.changeCursor(cursor);
				getColumnIndices(cursor);
			}
		}
		
		/**
		 * Each new row view gets its holder once. Recycled views keep theirs through the tag.
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
	        View v = super.newView(context, cursor, parent);
	        ViewHolders vh = new ViewHolders();
	        vh.icon = (ImageView)v.findViewById(R.id.icon);
	        vh.call = v.findViewById(R.id.llCall);
	        vh.line1 = (TextView) v.findViewById(R.id.line1);
            vh.line2 = (TextView) v.findViewById(R.id.line2);
            vh.tvDate = (TextView) v.findViewById(R.id.tvDate);
            vh.tvTime = (TextView) v.findViewById(R.id.tvTime);
            v.setTag(vh);
	        return v;
	    }
		
		/**
		 * Fills the icon, text lines, date and call button from the current row. A synchronous
		 * query counts every call-log entry for this number, because the list shows only one row
		 * per number.
		 */
		@Override
	    public void bindView(View view, Context context, Cursor cursor) {
	        super.bindView(view, context, cursor);
	        ViewHolders vh = (ViewHolders) view.getTag();
	        int type = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
	        String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
	        long date = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
	        String cached_name = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
	        int size = 0;
	        String where3 = CallLog.Calls.NUMBER + " == ?";
            Cursor cur = getContentResolver().query(CallLog.Calls.CONTENT_URI, null, where3,
                    new String[] { String.valueOf(number) }, null);
            if (cur != null) {
            	size = cur.getCount();
            	cur.close();
            }
	        // The number rides on the button's tag so that the click handler calls the number of
	        // whichever row the view is bound to at that moment.
	        vh.call.setTag(number);
	        vh.call.setOnTouchListener(this);
	        vh.call.setOnClickListener(new android.view.View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    String address = (String) v.getTag();
                    ContactUtils.initiateCall(CallLogListActivty.this, address);
                }
            });
	        // Other call types show no icon, so a recycled view does not keep an earlier one.
	        switch (type) {
	            case Calls.INCOMING_TYPE:
	                vh.icon.setImageDrawable(CallLogListActivty.this.getResources().getDrawable(R.drawable.ic_call_log_list_incoming_call));
	                break;
	            case Calls.OUTGOING_TYPE:
	                vh.icon.setImageDrawable(CallLogListActivty.this.getResources().getDrawable(R.drawable.ic_call_log_list_outgoing_call));
	                break;
	            case Calls.MISSED_TYPE:
	                vh.icon.setImageDrawable(CallLogListActivty.this.getResources().getDrawable(R.drawable.ic_call_log_list_missed_call));
	                break;
	            default:
	                vh.icon.setImageDrawable(null);
	                break;
	        }
	        // Rows from the current year use the month-day format and older rows the year-month
	        // format. Date.getYear is compared on both sides, so its 1900 offset cancels out.
	        Date currDate = new Date(System.currentTimeMillis());
	        Date tempDate = new Date(date);
	        String strFormat = CallLogListActivty.this.getString(R.string.backup_calllog_month_day);
	        if (currDate.getYear() != tempDate.getYear()) {
	            strFormat = CallLogListActivty.this.getString(R.string.backup_calllog_year_month);
	        }
	        SimpleDateFormat df = new SimpleDateFormat(strFormat);
	        String dateStr = df.format(tempDate);
	        // The date part and the time part are expected to be separated by a space. If the
	        // format gives no space, the whole string goes into tvDate and tvTime is hidden.
	        String[] time = dateStr.split(" ");
	        // The call count is appended when above one. For example, a name Ann with 3 calls
	        // shows "Ann(3)" over the number. Without a name, number 12345 with 3 calls shows
	        // "12345(3)" and the second line is hidden.
	        if (cached_name != null && cached_name.length() > 0) {
	        	if (size > 1) {
	        		cached_name = cached_name + "(" + size + ")";
	        	}
	            vh.line1.setText(cached_name);
	            vh.line2.setText(number);
	            vh.line2.setVisibility(View.VISIBLE);
	        } else {
	        	if (size > 1) {
	        		number = number + "(" + size + ")";
	        	}
	            vh.line1.setText(number);
	            vh.line2.setText("");
	            vh.line2.setVisibility(View.GONE);
	        }
	        if (time.length > 1) {
	            vh.tvDate.setText(time[0]);
	            vh.tvTime.setText(time[1]);
	            vh.tvTime.setVisibility(View.VISIBLE);
	        } else {
	            vh.tvDate.setText(dateStr);
	            vh.tvTime.setVisibility(View.GONE);
	        }
	        vh.line1.setTextColor(CallLogListActivty.this.getResources().getColor(R.color.read_font));
            vh.line2.setTextColor(Color.BLACK);
            vh.tvDate.setTextColor(Color.BLACK);
            vh.tvTime.setTextColor(Color.BLACK);
		}

        /**
         * ACTION_DOWN puts the skin's pressed background on the call button, and any other action,
         * move included, removes it. For skin index 2 that is the drawable id two past
         * cal_button_selected.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                switch (v.getId()) {
                    case R.id.llCall:
                        int index = BackupSettingConfig.getSkin();
                        // pressed backgrounds for each skin are consecutive drawable ids
                        v.setBackgroundDrawable(CallLogListActivty.this.getResources().getDrawable(R.drawable.cal_button_selected + index));
                        break;
                    default:
                        break;
                }
            } else {
                switch (v.getId()) {
                    case R.id.llCall:
                        v.setBackgroundDrawable(null);
                        break;
                    default:
                        break;
                }
            }
            // Returning false leaves the event unconsumed, so the button's click listener still
            // fires.
            return false;
        }
	}
	
	/**
	 * Throws IllegalArgumentException when the handler is null. The number argument is not used.
	 */
	private Cursor getCursor(MyAdapter.MyQueryHandler qh, String number, boolean async) {
	    // The selection closes the bracket the provider puts around it, adds a grouping by number
	    // and turns the rest into an SQL comment, so the list gets one row per number.
	    String where = null;
	    if (null == qh) {
	        throw new IllegalArgumentException();
	    } 
	    where = "1 = 1) group by number -- (";
	    
	    String order = "date DESC";
	    Cursor cursor = qh.doQuery(CallLog.Calls.CONTENT_URI, null, where, null, order, async);
	    if (cursor != null && async) {
	        initCursor(cursor, false);
	    }
	    return cursor;
	}
	
	/**
	 * Called for each query result. After the swap, a null mCursor means no row is selected, so an
	 * open context menu is closed. The async flag is not read.
	 */
	public void initCursor(Cursor cursor, boolean async) {
        if (mAdapter != null) {
        	mAdapter.changeCursor(cursor);
        	if (mCursor == null) {
        		closeContextMenu();
        	}
        }
    }
}
