/*
 * Shows the device's calendar events in a list sorted by start time and offers share, edit, delete
 * and detail actions on them. getCursor builds an event query that keeps only rows with deleted =
 * 0 and hands it to MyQueryHandler. The handler first loads a page limited to 100 rows and, when
 * that page is full, loads the whole set. Each result passes through initCursor into
 * MyAdapter.changeCursor, which also sets mCursor. initCursor then rebuilds mEventList, the event
 * ids that the detail screen receives. The menu handlers and the item listener read the row at
 * mSelectPos or at the tapped position from mCursor.
 */
package com.mellenia.backup.calendar;

import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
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
import com.mellenia.backup.calendar.setting.CalendarSettingActivity;
import com.mellenia.backup.preference.BackupSettingConfig;
import com.mellenia.backup.preference.BackupSkinUtils;

/**
 * Activity holding the list screen. The event URI constants used below come from the implemented
 * BackupUtils.Defs.
 */
public class CalendarEventListActivity extends ListActivity implements BackupUtils.Defs, View.OnClickListener {

	private MyAdapter mAdapter = null;
	private ListView mListView = null;
	/**
	 * Cursor currently shown. Only MyAdapter.changeCursor assigns it; the menu handlers, the item
	 * listener and onDestroy read it.
	 */
	private Cursor mCursor = null;
	/**
	 * Toggled by the sort menu; getCursor uses it to choose between mSortOrder and mSortOrder2.
	 */
	private boolean mSortAsc = true;
	/**
	 * List position of the row whose context menu was opened last. It stays -1 until then, and
	 * each context action does nothing while it is -1.
	 */
	private int mSelectPos = -1;
	/**
	 * The _id of every row, in cursor order. It is rebuilt for each new cursor and passed,
	 * together with a position, to the detail screen.
	 */
	private long[] mEventList = null;
	
	private static final String mSortOrder = "dtstart ASC";
	private static final String mSortOrder2 = "dtstart DESC";
	/**
	 * Read once when the class loads. A value of 7 or lower selects URI_CALENDAR_EVENT_07 in place
	 * of URI_CALENDAR_EVENT.
	 */
	private static final int apiLevel = Build.VERSION.SDK_INT;
	
	/** Unique request code for detail*/
	private static final int REQ_DETAIL = 1;
    /**
     * The options-menu and context-menu ids share one range above Menu.FIRST, so no two actions
     * have the same id.
     */
    private static final int MENU_SORT = Menu.FIRST + 1;
    private static final int MENU_CALENDAR = Menu.FIRST + 2;
    private static final int MENU_EDIT = Menu.FIRST + 3;
    private static final int MENU_DELETE = Menu.FIRST + 4;
    private static final int MENU_SHARE = Menu.FIRST + 5;
    private static final int MENU_DETAIL = Menu.FIRST + 6;
    private static final int MENU_SETTING = Menu.FIRST + 7;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_list_view);
		
		TextView mHeaderTitle = (TextView)findViewById(R.id.tvHeaderTitle);
		mHeaderTitle.setText(R.string.backup_calendar_event_titles);
		
		mListView = getListView();
		mListView.setOnCreateContextMenuListener(this);
		mListView.setTextFilterEnabled(true);
		
		findViewById(R.id.btnBack).setOnClickListener(this);
		
		final int skin = BackupSettingConfig.getSkin();
		BackupSkinUtils.setBackground(this);
		BackupSkinUtils.setHeaderTitle(this, findViewById(R.id.header_title), skin);
		BackupSkinUtils.setListView(this, mListView, skin);
		
		((TextView)findViewById(R.id.tvPrompt)).setText(getString(R.string.backup_loading));
		((TextView)findViewById(R.id.tvPrompt)).setTextColor(getResources().getColor(R.color.read_font));
		((TextView)findViewById(R.id.tvPrompt)).setVisibility(View.VISIBLE);
		
		// The list stays hidden behind the loading prompt until initCursor decides what to show.
		findViewById(R.id.id_main).setVisibility(View.INVISIBLE);
		// An adapter handed over from the previous instance is reused as it is, and no new query
		// is started for it.
		mAdapter = (MyAdapter)getLastNonConfigurationInstance();
		if (mAdapter != null) {
			mAdapter.setActivity(this);
			setListAdapter(mAdapter);
		} else {
			mAdapter = new MyAdapter(getApplication(), this, R.layout.calendar_list_item, null,
					new String[] {}, new int[] {});
			mAdapter.setActivity(this);
			setListAdapter(mAdapter);
			// The call returns at once; rows arrive later in MyQueryHandler.onQueryComplete.
			getCursor(mAdapter.getQueryHandler(), null, true);
		}
		mListView.setOnItemClickListener(mItemListener);
	}

	@Override
	protected void onDestroy() {
		// The adapter's cursor and mCursor are normally the same object, because changeCursor sets
		// both together.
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
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_CALENDAR, 0, R.string.backup_calendar).setIcon(R.drawable.ic_menu_my_calendar);
		menu.add(0, MENU_SORT, 0, R.string.menu_sort).setIcon(R.drawable.ic_menu_sort_by_size);
		menu.add(0, MENU_SETTING, 0, R.string.menu_settings).setIcon(R.drawable.ic_menu_preferences);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Flips the order and reloads the whole list through a new query.
		case MENU_SORT:
			mSortAsc = !mSortAsc;
			getCursor(mAdapter.getQueryHandler(), null, true);
			break;
			
		case MENU_CALENDAR:
			Intent intent = new Intent(CalendarEventListActivity.this, CalendarListActivity.class);
			startActivity(intent);
			break;
			
		case MENU_SETTING:
			Intent intent_set = new Intent(this, CalendarSettingActivity.class);
			startActivity(intent_set);
			break;
		}

		return true;
	}
	
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        
        // Saved so that onContextItemSelected knows which row to act on.
        mSelectPos = info.position;
        menu.add(0, MENU_DETAIL, 0, R.string.app_details);
        menu.add(0, MENU_SHARE, 0, R.string.calendar_share);
        menu.add(0, MENU_EDIT, 0, R.string.menu_edit);
        
        // Depends on mCursor holding the rows shown in the list. The delete entry is added only
        // when the integer at the fixed column index 36 is zero.
        mCursor.moveToPosition(mSelectPos);
        int readonly = mCursor.getInt(36);
        
        if (readonly == 0) {
        	menu.add(0, MENU_DELETE, 0, R.string.menu_delete);
        }
        menu.setHeaderTitle(getText(R.string.backup_calendar_event_titles));
    }
	
	/**
	 * Share, edit and delete fall through to the superclass result; detail returns true directly.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_SHARE:
			if(mSelectPos != -1) {
				mCursor.moveToPosition(mSelectPos);
				String title = mCursor.getString(mCursor.getColumnIndexOrThrow("title"));
				String location = mCursor.getString(mCursor.getColumnIndexOrThrow("eventLocation"));
				String description = mCursor.getString(mCursor.getColumnIndexOrThrow("description"));
				
				if (TextUtils.isEmpty(title)) {
					title = getString(R.string.no_title_label);
				}
				// Builds "title, location, description" and leaves out the empty parts. For
				// example, "Lunch" with location "Cafe" and no description gives "Lunch, " and
				// then "Cafe", which is "Lunch, Cafe". A title alone gives just "Lunch".
				StringBuffer str_body = new StringBuffer();
				if (TextUtils.isEmpty(location) && TextUtils.isEmpty(description)) {
					str_body.append(title);
				} else {
					str_body.append(title).append(", ");
				}
				if (!TextUtils.isEmpty(location)) {
					if (!TextUtils.isEmpty(description)) {
						str_body.append(location).append(", ");
					} else {
						str_body.append(location);
					}
				}
				if (!TextUtils.isEmpty(description)) {
					str_body.append(description);
				}
				
				try {
					// The same text goes into both sms_body and EXTRA_TEXT. If no app handles the
					// send, the exception is swallowed and nothing happens.
					Intent intent = new Intent("android.intent.action.SEND");
					intent.putExtra("sms_body", str_body.toString());
					intent.putExtra(Intent.EXTRA_TEXT,	str_body.toString());
					intent.setType("text/plain");
					startActivity(intent);
				} catch (ActivityNotFoundException ex) {
				}
				
			}
			break;
			
		case MENU_EDIT:
			if(mSelectPos != -1) {
				mCursor.moveToPosition(mSelectPos);
				long id = mCursor.getLong(mCursor.getColumnIndex("_id"));
				Uri eventsUri;
				if(apiLevel <= 7) { eventsUri = URI_CALENDAR_EVENT_07; }
				else eventsUri = URI_CALENDAR_EVENT;
				// Appends the row id to the event URI; id 42 gives the event URI followed by /42.
				Uri uri = ContentUris.withAppendedId(eventsUri, id);
				Intent intent_edit = new Intent(Intent.ACTION_EDIT, uri);
				startActivity(intent_edit);
			}
			break;
			
		case MENU_DELETE: {
			if(mSelectPos != -1) {
				int apiLevel = android.os.Build.VERSION.SDK_INT;
				mCursor.moveToPosition(mSelectPos);
				long id = mCursor.getLong(mCursor.getColumnIndex("_id"));
				Uri eventsUri;
				if (apiLevel <= 7) {
					eventsUri = URI_CALENDAR_EVENT_07;
				} else {
					eventsUri = URI_CALENDAR_EVENT;
				}
				Uri uri = ContentUris.withAppendedId(eventsUri, id);
				// After the delete, the change is announced on the event URI and the list is
				// queried again.
				int rows = getContentResolver().delete(uri, null, null);
				if(rows != -1) {
					getContentResolver().notifyChange(uri, null);
					getCursor(mAdapter.getQueryHandler(), null, true);
				}
			}
			break;
		}
			
		case MENU_DETAIL:
			if(mSelectPos != -1) {
				mCursor.moveToPosition(mSelectPos);
				Intent intent_dtl = new Intent(this, CalendarEventDetailActivity.class);
				// The detail screen gets the position together with the full id list, not just a
				// single id.
				intent_dtl.putExtra("position", mSelectPos);
				intent_dtl.putExtra("list", mEventList);
				startActivityForResult(intent_dtl, REQ_DETAIL);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		// Any return from the detail screen reloads the list, whatever the result code.
		switch (requestCode) {
		case REQ_DETAIL:
			getCursor(mAdapter.getQueryHandler(), null, true);
			break;
		}
	}
	
	/**
	 * Needs a non-null handler; a null one throws IllegalArgumentException. The URI carries
	 * distinct=true, and a null projection asks for all columns. In async mode doQuery returns
	 * null and the rows arrive later through onQueryComplete.
	 */
	private Cursor getCursor(MyAdapter.MyQueryHandler qh, String filter, boolean bAsync) {
		if (qh == null) {
			throw new IllegalArgumentException();
		}
		Uri calendarUri;
		if (apiLevel <= 7) {
			calendarUri = URI_CALENDAR_EVENT_07.buildUpon().appendQueryParameter("distinct", "true").build();
		} else if (apiLevel >= 14) {
			calendarUri = URI_CALENDAR_EVENT.buildUpon().appendQueryParameter("distinct", "true").build();
		} else {
			calendarUri = URI_CALENDAR_EVENT.buildUpon().appendQueryParameter("distinct", "true").build();
		}
		
		String sortBy = mSortAsc ? mSortOrder : mSortOrder2;
		String where = "deleted = 0";
		
		Cursor cr = qh.doQuery(calendarUri, null, where, null, sortBy, bAsync);
		
		if (cr != null && bAsync) {
			initCursor(cr, false);
		}
		
		return cr;
	}
	
	/**
	 * Has three outcomes. A null cursor shows the no-calendar prompt and closes any open context
	 * menu. An empty cursor also shows that prompt. Otherwise the ids are collected and the list
	 * is shown. Once mAdapter has been cleared in onDestroy, an incoming cursor is closed here.
	 */
	public void initCursor(Cursor cr, boolean isLimited) {
		if(mAdapter != null) {
			// changeCursor also updates mCursor
			mAdapter.changeCursor(cr);
			// mCursor can be null here even when cr is not, because changeCursor closes and drops
			// cursors that arrive while the activity is finishing.
			if(mCursor == null) {
				closeContextMenu();
				((TextView)findViewById(R.id.tvPrompt)).setText(getString(R.string.backup_no_calendar));
				((TextView)findViewById(R.id.tvPrompt)).setTextColor(getResources().getColor(R.color.read_font));
				((TextView)findViewById(R.id.tvPrompt)).setVisibility(View.VISIBLE);
				findViewById(R.id.id_main).setVisibility(View.INVISIBLE);
			} else {
				mEventList = null;
				if(mCursor.getCount() > 0) {
					// Sized to the row count and filled in cursor order. For example, rows with
					// _id 5, 9 and 2 give {5, 9, 2}. The loop leaves mCursor after its last row,
					// so later readers move it to a position first.
					mEventList = new long[mCursor.getCount()];
					if(mCursor.moveToFirst()) {
						int idx = 0;
						do {
							mEventList[idx++] = mCursor.getLong(mCursor.getColumnIndex("_id"));
						} while(mCursor.moveToNext());
					}
					
					((TextView)findViewById(R.id.tvPrompt)).setText("");
					((TextView)findViewById(R.id.tvPrompt)).setVisibility(View.INVISIBLE);
					findViewById(R.id.id_main).setVisibility(View.VISIBLE);
				} else {
					((TextView)findViewById(R.id.tvPrompt)).setText(getString(R.string.backup_no_calendar));
					((TextView)findViewById(R.id.tvPrompt)).setTextColor(getResources().getColor(R.color.read_font));
					((TextView)findViewById(R.id.tvPrompt)).setVisibility(View.VISIBLE);
					findViewById(R.id.id_main).setVisibility(View.INVISIBLE);
				}
			}
		} else if (cr != null) {
			cr.close();
		}
	}
	
	/**
	 * The from and to arrays are empty, so the superclass binds nothing itself. bindView fills
	 * both text lines using the column indices cached for the current cursor.
	 */
	class MyAdapter extends SimpleCursorAdapter {

		public MyAdapter(Context context, CalendarEventListActivity activity, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
			mQueryHandler = new MyQueryHandler(context.getContentResolver());
			getColumnIndices(c);
		}
		
		public MyQueryHandler getQueryHandler() {
			return mQueryHandler;
		}

		public void setActivity(CalendarEventListActivity activity) {
			mActivity = activity;
		}

		/**
		 * A missing dtstart, dtend, title or allDay column throws. The color column is eventColor
		 * from API 14 and color before that. When it is absent, IDX_COLOR keeps its previous
		 * value, which is -1 until a color column is found. A null cursor leaves every index
		 * unchanged.
		 */
		private void getColumnIndices(Cursor cr) {
			if (cr != null) {
				IDX_DTSTART = cr.getColumnIndexOrThrow("dtstart");
				IDX_DTEND = cr.getColumnIndexOrThrow("dtend");
				IDX_NAME = cr.getColumnIndexOrThrow("title");
				IDX_ALL_DAY = cr.getColumnIndexOrThrow("allDay");
				
				try {
					if (apiLevel >= 14) {
						IDX_COLOR = cr.getColumnIndexOrThrow("eventColor");
					} else {
						IDX_COLOR = cr.getColumnIndexOrThrow("color");
					}
				} catch (IllegalArgumentException e) {}
			}
		}

		@Override
		public void changeCursor(Cursor cr) {
			// A cursor that arrives while the activity is finishing is closed and replaced with
			// null.
			if (mActivity.isFinishing() && cr != null) {
				cr.close();
				cr = null;
			}
			// Passing the cursor already shown is ignored. Otherwise mCursor, the indices and the
			// adapter switch together, and the superclass closes the old cursor.
			if (cr != mActivity.mCursor) {
				mActivity.mCursor = cr;
				getColumnIndices(cr);
				super.changeCursor(cr);
			}
		}

		@Override
		public View newView(Context context, Cursor cr, ViewGroup parent) {
			View v = super.newView(context, cr, parent);
			// Caches both TextViews in the row's tag so that bindView avoids repeated lookups.
			ViewHolders vh = new ViewHolders();
			vh.line1 = (TextView)v.findViewById(R.id.line1);
			vh.line2 = (TextView)v.findViewById(R.id.line2);
			v.setTag(vh);

			return v;
		}

		@Override
		public void bindView(View view, Context context, Cursor cr) {
			super.bindView(view, context, cr);

			ViewHolders vh = (ViewHolders)view.getTag();
			
			final long dtstart = cr.getLong(IDX_DTSTART);
			final long dtend = cr.getLong(IDX_DTEND);
			String name = cr.getString(IDX_NAME);
			final int allDay = cr.getInt(IDX_ALL_DAY);
			if (TextUtils.isEmpty(name)) {
				name = getString(R.string.no_title_label);
			}
			int flags;
			// All-day events are formatted in UTC with weekday and year and no time. Timed events
			// show date, year and time, with 24-hour time when the system setting asks for it.
			if (allDay != 0) {
				flags = DateUtils.FORMAT_UTC | DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY;
			} else {
				flags = DateUtils.FORMAT_SHOW_TIME	| DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_SHOW_YEAR;
				if (DateFormat.is24HourFormat(CalendarEventListActivity.this)) {
					flags |= DateUtils.FORMAT_24HOUR;
				}
			}
			final String when = DateUtils.formatDateRange(CalendarEventListActivity.this, dtstart, dtend, flags);
			
			vh.line1.setText(name);
			vh.line2.setText(when);
			
			// A color value of 0 counts as unset and falls back to read_font, as does a cursor
			// with no color column. The second line is always black.
			if (IDX_COLOR != -1) {
				final int color = cr.getInt(IDX_COLOR);
				if (color != 0) {
					vh.line1.setTextColor(color);
				} else {
					vh.line1.setTextColor(getResources().getColor(R.color.read_font));
				}
			} else {
				vh.line1.setTextColor(getResources().getColor(R.color.read_font));
			}
			vh.line2.setTextColor(Color.BLACK);
		}
		
		private MyQueryHandler mQueryHandler = null;
		private CalendarEventListActivity mActivity = null;
		private int IDX_DTSTART = -1;
		private int IDX_DTEND = -1;
		private int IDX_NAME = -1;
		private int IDX_ALL_DAY = -1;
		private int IDX_COLOR = -1;
		
		/**
		 * ALL_FILE marks the limited first page and FOLDER_FILE the full follow-up query.
		 */
		class MyQueryHandler extends AsyncQueryHandler {

			static final int ALL_FILE = 0;
			static final int FOLDER_FILE = 1;

			MyQueryHandler(ContentResolver res) {
				super(res);
			}

			/**
			 * In async mode it queries the URI with limit=100 appended and passes the unlimited
			 * query as the cookie, then returns null. In sync mode it queries on the calling
			 * thread and returns the cursor, or null when there is no resolver.
			 */
			public Cursor doQuery(Uri uri, String[] projection,
					String selection, String[] selectionArgs,
					String orderBy, boolean bAsync) {
				Cursor cr = null;
				
				if (bAsync) {
					// first load a limited page, the full query follows in onQueryComplete
					final Uri limitUri =
						uri.buildUpon().appendQueryParameter("limit", "100").build();
					
					QueryArgs args = new QueryArgs();
					args.uri = uri;
					args.projection = projection;
					args.selection = selection;
					args.selectionArgs = selectionArgs;
					args.sortOrder = orderBy;
					
					startQuery(ALL_FILE, args, limitUri, projection, selection, selectionArgs, orderBy);

				} else {
					final ContentResolver cr_resolver = mActivity.getContentResolver();
					cr = cr_resolver == null ? null : cr_resolver.query(
								uri, projection, selection, selectionArgs, orderBy
							);
				}

				return cr;
			}

			class QueryArgs {
				public Uri uri;
				public String[] projection;
				public String selection;
				public String[] selectionArgs;
				public String sortOrder;
			}

			/**
			 * Only the first page carries a cookie, and the follow-up query is sent without one,
			 * so at most one follow-up runs. For example, 250 events show the first 100 and are
			 * then replaced by all 250, while 60 events stop after the first page.
			 */
			@Override
			protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
				mActivity.initCursor(cursor, cookie != null);

				// The isClosed check is needed because initCursor may already have closed the
				// cursor while the activity was finishing.
				if (token == ALL_FILE && cookie != null
					&& cursor != null
					&& !cursor.isClosed()
					&& cursor.getCount() >= 100) {
					QueryArgs args = (QueryArgs)cookie;
					startQuery(FOLDER_FILE, null, args.uri, args.projection,
								args.selection, args.selectionArgs, args.sortOrder
					);
				}
			}
		}
	}

	class ViewHolders {
		public TextView	line1;
		public TextView	line2;
	}
	
	/**
	 * A tap opens the detail screen at that position. When it returns, onActivityResult reloads
	 * the list.
	 */
	AdapterView.OnItemClickListener mItemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			mCursor.moveToPosition(position);
			Intent intent_dtl = new Intent(CalendarEventListActivity.this, CalendarEventDetailActivity.class);
			intent_dtl.putExtra("position", position);
			intent_dtl.putExtra("list", mEventList);
			startActivityForResult(intent_dtl, REQ_DETAIL);
		}
	};
}
