/*
 * Shows the call history for the phone number passed in the launching intent's "number" extra,
 * with the contact's name and photo in a header, and lets the user call, text or delete entries.
 * onCreate sets up a cursor adapter and starts an asynchronous call-log query for that number,
 * newest first. MyQueryHandler first asks for at most 100 rows and, if that batch comes back full,
 * re-queries without the limit. Every result passes through initCursor into
 * MyAdapter.changeCursor, which keeps the activity's mCursor pointing at the adapter's current
 * cursor. The click and context-menu handlers then read rows from that shared mCursor by list
 * position.
 */
package com.mellenia.backup.calllog;

import android.app.ListActivity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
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

public class CallLogDetailActivity extends ListActivity implements View.OnTouchListener, View.OnClickListener {
	// ---------------------------------------------------------------------------
	private static final int MENU_CALL = 0;
	private static final int MENU_SMS = 1;
	/**
	 * Item ids passed to menu.add in onCreateContextMenu and matched in onContextItemSelected;
	 * delete removes the call-log row by its _ID.
	 */
	private static final int MENU_DELETE = 2;
	private static final int MENU_BLACK = 3;
	private static final int MENU_WHITE = 4;
	private static final int MENU_CALL_EDIT = 5;
	
	// ---------------------------------------------------------------------------
	class ViewHolders {
		/**
		 * Filled once per row view in newView and read back through the view's tag in bindView, so
		 * binding does not search the view tree again.
		 */
		public ImageView icon;
		public TextView line1;
		public TextView line2;
	}

	// ---------------------------------------------------------------------------
	class MyAdapter extends SimpleCursorAdapter {
		/**
		 * Set through setActivity after construction; changeCursor and the synchronous query path
		 * dereference it, so it must be set before any cursor arrives.
		 */
		private CallLogDetailActivity mActivity = null;

		/**
		 * Built from the passed context's resolver; onCreate reaches it through getQueryHandler to
		 * start the first query.
		 */
		private MyQueryHandler mQueryHandler = null;

		// ---------------------------------------------------------------------------
		// Constructor
		// ---------------------------------------------------------------------------
		public MyAdapter(Context context, CallLogDetailActivity activity, int layout, Cursor c, String[] from, int[] to) {
			// onCreate passes empty from/to arrays, so the base class binds no columns and
			// bindView fills every view itself.
			super(context, layout, c, from, to);

			mQueryHandler = new MyQueryHandler(context.getContentResolver());
			
			getColumnIndices(c);
		}

		// ---------------------------------------------------------------------------
		public MyQueryHandler getQueryHandler() {
			return mQueryHandler;
		}

		// ---------------------------------------------------------------------------
		public void setActivity(CallLogDetailActivity activity) {
			mActivity = activity;
		}

		// ---------------------------------------------------------------------------
		private void getColumnIndices(Cursor cursor) {
		}

		// ---------------------------------------------------------------------------
		@Override
		public void changeCursor(Cursor cursor) {
			// A cursor that arrives while the activity is finishing is closed and treated as null,
			// so nothing is bound to a list that is going away.
			if (mActivity.isFinishing() && cursor != null) {
				cursor.close();
				cursor = null;
			}
			// Skipping an identical cursor avoids rebinding; otherwise mCursor and the adapter are
			// switched together, and the base changeCursor closes the previous cursor.
			if (cursor != mActivity.mCursor) {
				mActivity.mCursor = cursor;

				super.changeCursor(cursor);

				// Update the indices for the new cursor
				getColumnIndices(cursor);
			}
		}

		// ---------------------------------------------------------------------------
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Inflates the row through the base class and attaches a holder with the icon and both
			// text lines.
			View v = super.newView(context, cursor, parent);
			ViewHolders vh = new ViewHolders();

			vh.icon = (ImageView) v.findViewById(R.id.icon);
			vh.line1 = (TextView) v.findViewById(R.id.line1);
			vh.line2 = (TextView) v.findViewById(R.id.line2);
			v.setTag(vh);

			return v;
		}

		// ---------------------------------------------------------------------------
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);

			ViewHolders vh = (ViewHolders) view.getTag();

			// Columns are found by name on each bind because the query uses a null projection,
			// which returns all columns.
			int type = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
			long date = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
			long duration = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DURATION));
			// Missed calls get red date text; incoming and outgoing keep the normal colour, and an
			// unrecognised type shows no icon.
			int normal = getResources().getColor(R.color.read_font);
			int textColor = normal;
			switch (type) {
			case CallLog.Calls.INCOMING_TYPE:
				vh.icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_call_log_list_incoming_call));
				break;
			case CallLog.Calls.OUTGOING_TYPE:
				vh.icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_call_log_list_outgoing_call));
				break;
			case CallLog.Calls.MISSED_TYPE:
				textColor = 0xffff0000;
				vh.icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_call_log_list_missed_call));
				break;
			default:
				vh.icon.setImageDrawable(null);
				break;
			}

			String line1 = null;
			
			// Passing the same time as start and end yields a single timestamp with weekday, date,
			// year and time.
			line1 = DateUtils.formatDateRange(context, date, date, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_TIME);
			vh.line1.setText(line1);
			vh.line2.setText(formatDuration(duration));
			
			vh.line1.setTextColor(textColor);
			// Opaque black, whatever the call type.
			vh.line2.setTextColor(0xff000000);
		}

		// ---------------------------------------------------------------------------
		// Inner Classes
		// ---------------------------------------------------------------------------
		class MyQueryHandler extends AsyncQueryHandler {

			MyQueryHandler(ContentResolver res) {
				super(res);
			}

			// -----------------------------------------------------------------
			public Cursor doQuery(Uri uri, String[] projection, String selection, String[] selectionArgs,
					String sortOrder, boolean async) {
				// The async path returns at once; the cursor is delivered later to
				// onQueryComplete.
				if (async) {
					// Only the first request uses the URI with limit=100; the cookie keeps the
					// plain uri for a possible follow-up query without the limit.
					Uri limituri = uri.buildUpon().appendQueryParameter("limit", "100").build();

					QueryArgs args = new QueryArgs();
					args.uri = uri;
					args.projection = projection;
					args.selection = selection;
					args.selectionArgs = selectionArgs;
					args.sortOrder = sortOrder;

					// Token 0 marks the limited first request; the caller gets null and shows
					// nothing until the result arrives.
					startQuery(0, args, limituri, projection, selection, selectionArgs, sortOrder);

					// return nothing for now
					return null;
				}

				// The synchronous path queries directly through the activity's resolver and
				// returns the cursor to the caller.
				ContentResolver resolver = mActivity.getContentResolver();
				if (resolver == null)
					return null;

				return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
			}

			class QueryArgs {
				public Uri uri;
				public String[] projection;
				public String selection;
				public String[] selectionArgs;
				public String sortOrder;
			}

			// -----------------------------------------------------------------
			@Override
			protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
				// Computed before initCursor, because initCursor can close the cursor when the
				// activity is finishing or already destroyed.
				boolean full = cursor != null && cursor.getCount() >= 100;
				// Only the first request carries a cookie, so it is reported as limited. For
				// example, 100 returned rows set full and start token 1, whose result replaces the
				// list; 40 rows start no second query.
				mActivity.initCursor(cursor, cookie != null);

				// If the limited query came back full, query all the calls
				// without the limit
				if (token == 0 && cookie != null && full) {
					QueryArgs args = (QueryArgs) cookie;
					// A null cookie and token 1 ensure the unlimited result does not trigger
					// another round.
					startQuery(1, null, args.uri, args.projection, args.selection, args.selectionArgs, args.sortOrder);
				}
			}
		}
	}

	// ---------------------------------------------------------------------------
	// Member
	// ---------------------------------------------------------------------------
	private MyAdapter mAdapter = null;
	private ListView mListView = null;
	/**
	 * Always the adapter's current cursor or null; the context menu and click handlers position it
	 * by list index.
	 */
	private Cursor mCursor = null;
	/**
	 * -1 means no row has been chosen through the context menu.
	 */
	private int mSelectPos = -1;

	// ---------------------------------------------------------------------------
	// Callback
	// ---------------------------------------------------------------------------
	AdapterView.OnItemClickListener mItemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Only moves the shared cursor to the tapped row; no other action is taken.
			mCursor.moveToPosition(position);

		}
	};

	// ---------------------------------------------------------------------------
	// Override method
	// ---------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calllog_details_activity);

		((TextView) findViewById(R.id.tvHeaderTitle)).setText(R.string.backup_calllog_record_detail);
		
		mListView = getListView();
		mListView.setOnCreateContextMenuListener(this);
		mListView.setTextFilterEnabled(true);

		// ----------------------------------------------
		// Skin
		// ----------------------------------------------
		int skin = BackupSettingConfig.getSkin();
		// The skin index read above also offsets the drawable ids for the contact icon and pressed
		// buttons.
		BackupSkinUtils.setBackground(this);
		BackupSkinUtils.setHeaderTitle(this, findViewById(R.id.header_title), skin);
		BackupSkinUtils.setListView(this, mListView, skin);

		// ----------------------------------------------
		// Adapter
		// ----------------------------------------------
		mAdapter = (MyAdapter) getLastNonConfigurationInstance();
		// A reused adapter keeps its cursor, so no new query is started; setActivity redirects its
		// callbacks to this instance.
		if (mAdapter != null) {
			// Cache the activity
			mAdapter.setActivity(this);
			setListAdapter(mAdapter);
		} else {
			// Starts without a cursor; rows arrive later from the asynchronous query.
			mAdapter = new MyAdapter(getApplication(), this, R.layout.calllog_list_item_detail, null, new String[] {},
					new int[] {});
			mAdapter.setActivity(this);
			setListAdapter(mAdapter);
			
			// No filter and async true, so this returns null and the list fills in
			// onQueryComplete.
			getCursor(mAdapter.getQueryHandler(), null, true);
			
		}

		mListView.setOnItemClickListener(mItemListener);
		
		String sName = getIntent().getStringExtra("name");
		String sPhone = getIntent().getStringExtra("number");

		// A missing or empty name is shown as the unknown-contact string.
		if(sName == null || sName.length() <= 0){
			sName = getString(R.string.backup_contact_unknown);
		}
		
		((TextView) findViewById(R.id.tvName)).setTextColor(getResources().getColor(R.color.read_font));
		((TextView) findViewById(R.id.tvName)).setText(sName);
		((TextView) findViewById(R.id.tvNumber)).setText(sPhone);
		
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.llCall).setOnTouchListener(this);
		findViewById(R.id.llSms).setOnTouchListener(this);
		findViewById(R.id.llCall).setOnClickListener(this);
		findViewById(R.id.llSms).setOnClickListener(this);
		
		Cursor c = null;
		// Exact match on the stored phone number; if the extra is absent, String.valueOf turns
		// null into the text "null".
		String selection = ContactsContract.CommonDataKinds.Phone.NUMBER+ " == ?";
		c = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, selection, new String[]{String.valueOf(sPhone)}, null);
		// The default contact icon is a per-skin drawable offset by the skin index
		if(c != null && c.getCount() > 0){
			// Only the first matching phone row is used to pick the contact.
			c.moveToFirst();
			long contact_id = c.getLong(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
			if(c != null){
				// The phone-lookup cursor is closed before c is reused for the photo query.
				c.close();
				c = null;
			}
			
			// Selects that contact's photo row in the Data table by its MIME type.
			selection = ContactsContract.Data.CONTACT_ID+ " =? "+ " AND " +ContactsContract.Data.MIMETYPE+ " == \"" +ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE+ "\"";
			
			c = getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, selection, new String[]{String.valueOf(contact_id)}, null);
			if(c != null && c.moveToFirst()){
				// For photo rows DATA15 holds the encoded image bytes, which are decoded into a
				// bitmap; no photo row or a null blob falls back to the default icon.
				byte[] btPhotos = c.getBlob(c.getColumnIndex(ContactsContract.Data.DATA15));
				if (btPhotos != null) {
					Bitmap bitmapPhotos = BitmapFactory.decodeByteArray(btPhotos, 0, btPhotos.length);
					((ImageView) findViewById(R.id.ivCantactIcon)).setImageBitmap(bitmapPhotos);
				}else{
					((ImageView) findViewById(R.id.ivCantactIcon)).setImageDrawable(getResources().getDrawable(R.drawable.ic_contact_list_picture+skin));
				}
			}else{
				((ImageView) findViewById(R.id.ivCantactIcon)).setImageDrawable(getResources().getDrawable(R.drawable.ic_contact_list_picture+skin));
			}
		}else{
			((ImageView) findViewById(R.id.ivCantactIcon)).setImageDrawable(getResources().getDrawable(R.drawable.ic_contact_list_picture+skin));
		}
		// Closes whichever lookup cursor is still open on every branch.
		if(c != null){
			c.close();
			c = null;
		}
	}

	// ---------------------------------------------------------------------------
	@SuppressWarnings("deprecation")
	@Override
	protected void onDestroy() {
		// Closes the adapter's cursor and the shared mCursor, then detaches the adapter; results
		// arriving after this are closed in initCursor because mAdapter is null.
		if (mAdapter != null) {
			Cursor cursor = mAdapter.getCursor();
			if (cursor != null)
				cursor.close();
		}
		if (mCursor != null)
			mCursor.close();

		mCursor = null;
		setListAdapter(null);
		mAdapter = null;

		super.onDestroy();
	}

	// ---------------------------------------------------------------------------
	@Override
	public void onClick(View v) {
		// The number is read again from the intent on each click, so Call and SMS use the number
		// this screen was opened for.
		String sPhone = getIntent().getStringExtra("number");
		
		switch (v.getId()) {
			case R.id.btnBack:
				finish();
				break;
	    	case R.id.llSms:
	    		ContactUtils.initiateSms(this, sPhone);
	    		break;
			case R.id.llCall:
				ContactUtils .initiateCall(this, sPhone);
				break;
		}
	}

	// ---------------------------------------------------------------------------
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// ACTION_DOWN shows the pressed background, and any other action, such as up, move or
		// cancel, clears it.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			switch (view.getId()) {
				case R.id.llSms:
				case R.id.llCall:
					// Pressed background is a per-skin drawable offset by the skin index
					int skin = BackupSettingConfig.getSkin();
					view.setBackgroundDrawable(getResources().getDrawable(R.drawable.cal_button_selected+skin));
					break;
			}
		}else{
			switch (view.getId()) {
				case R.id.llSms:
				case R.id.llCall:
					view.setBackgroundDrawable(null);
					break;
			}
		}

		// Returning false leaves the event unconsumed, so the click listener still fires.
		return false;
	}

	// ---------------------------------------------------------------------------
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// The position is kept so onContextItemSelected can return to the same row.
		mSelectPos = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		mCursor.moveToPosition(mSelectPos);

		String sName = mCursor.getString(mCursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
		String sPhone = mCursor.getString(mCursor.getColumnIndex(CallLog.Calls.NUMBER));
		// The menu header falls back to the number when no cached name exists.
		if (sName == null || sName.length() <= 0)
			sName = sPhone;

		menu.add(0, MENU_CALL, 0, R.string.backup_contact_call);
		menu.add(0, MENU_SMS, 0, R.string.backup_contact_sms);
		menu.add(0, MENU_DELETE, 0, R.string.backup_calllog_delete);

		menu.setHeaderTitle(sName);
	}

	// ---------------------------------------------------------------------------
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Without a row chosen through this menu there is nothing to act on.
		if (mSelectPos == -1)
			return super.onContextItemSelected(item);

		mCursor.moveToPosition(mSelectPos);
		long _id = mCursor.getLong(mCursor.getColumnIndex(CallLog.Calls._ID));
		String sPhone = mCursor.getString(mCursor.getColumnIndex(CallLog.Calls.NUMBER));

		switch (item.getItemId()) {
		case MENU_CALL:
			ContactUtils.initiateCall(this, sPhone);
			break;
		case MENU_SMS:
			ContactUtils.initiateSms(this, sPhone);
			break;
		case MENU_DELETE:
			// The row is deleted by its numeric _ID from the call-log provider.
			String selection = CallLog.Calls._ID + " = " + _id;
			getContentResolver().delete(CallLog.Calls.CONTENT_URI, selection, null);
			break;
		}

		return super.onContextItemSelected(item);
	}

	// ---------------------------------------------------------------------------
	// Internal method
	// ---------------------------------------------------------------------------
	private Cursor getCursor(MyAdapter.MyQueryHandler queryhandler, String filter, boolean async) {
		// A null handler is rejected before any query is built.
		if (queryhandler == null)
			throw new IllegalArgumentException();
		
		Intent intent = getIntent();
		String selection = CallLog.Calls.NUMBER+ " == ?";
		// Filters the call log to the number this screen was opened for, using the same extra as
		// the header.
		String[] selectionArgs = new String[] { String.valueOf(intent.getStringExtra("number")) };

		// Newest calls first, which is also the order in which the 100-row limited batch is taken.
		String sortOrder = CallLog.Calls.DATE+ " DESC";
		
		Cursor ret = queryhandler.doQuery(CallLog.Calls.CONTENT_URI, null, selection, selectionArgs, sortOrder, async);

		if (ret != null && async) {
			initCursor(ret, false);
		}

		return ret;
	}

	// ---------------------------------------------------------------------------
	public void initCursor(Cursor newCursor, boolean isLimited) {
		// Once the activity is destroyed there is no adapter, so the result is closed and dropped.
		if (mAdapter == null) {
			if (newCursor != null)
				newCursor.close();
			return;
		}

		mAdapter.changeCursor(newCursor);

		// A null mCursor after the change means no rows remain, so an open context menu that
		// refers to a row is closed.
		if (mCursor == null) {
			closeContextMenu();
		}
	}

	// ---------------------------------------------------------------------------
	private String formatDuration(long elapsedSeconds) {
		// Splits seconds into whole minutes and remaining seconds, for example 125 gives 2 and 5,
		// while 45 stays 0 and 45.
		long minutes = 0;
		long seconds = elapsedSeconds;
		if (seconds >= 60) {
			minutes = seconds / 60;
			seconds -= minutes * 60;
		}
		return getString(R.string.backup_calllog_minute_second, minutes, seconds);
	}

	// ---------------------------------------------------------------------------
}
