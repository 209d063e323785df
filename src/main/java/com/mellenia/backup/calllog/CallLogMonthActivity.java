/*
 * Shows the backed-up call log as a list, newest first, filtered by call type, with a total call
 * time above it. On create it starts BackupManagerService with a sync action, then runs an
 * asynchronous query that is first capped at 100 rows and rerun without the cap when the cap is
 * reached. Each finished query goes through initCursor to the adapter's changeCursor, which keeps
 * mCursor and the adapter's cursor the same object. The first time a result arrives while
 * mCalcTime is still true, a background thread sums durations per type into two arrays and posts
 * MSG_TOTAL_CALLTIME so the handler redraws the total on the UI thread.
 */
package com.mellenia.backup.calllog;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.mellenia.backup.R;
import com.mellenia.backup.preference.BackupSettingConfig;
import com.mellenia.backup.preference.BackupSkinUtils;
import com.mellenia.backup.provider.BackupStore;
import com.mellenia.services.BackupManagerService;

public class CallLogMonthActivity extends ListActivity implements
		View.OnClickListener, View.OnTouchListener {

	/**
	 * Indexes into the total arrays, where 0 sums every type; 1 and 2 are also compared directly
	 * with the provider's type column values in getCursor and the summing thread.
	 */
	private static final int			CALL_ALL		= 0;
	private static final int			CALL_INCOME		= 1;
	private static final int			CALL_OUTCOME	= 2;
	private MyAdapter					mAdapter		= null;
	private ListView					mListView		= null;
	private Cursor						mCursor			= null;
	private TextView					mTvCallTime		= null;
	/**
	 * Totals in seconds with each call rounded up to whole minutes, so a 61-second call adds 120.
	 */
	private long[]						mMinCallTime	= new long[3];
	/**
	 * Exact per-type totals in seconds, filled by the same loop as mMinCallTime.
	 */
	private long[]						mSecCallTime	= new long[3];
	/**
	 * Chooses which of the two arrays and labels the handler shows; flipped by tapping the detail
	 * area.
	 */
	private boolean						mbMinCall		= false;
	/**
	 * Starts true and is only ever set false, so the summing thread runs at most once per activity
	 * instance.
	 */
	private boolean						mCalcTime		= true;
	private AlertDialog					mAlertDlg		= null;
	/**
	 * Drives both the selection used by getCursor and which slot of the total arrays is displayed.
	 */
	private int							mCallIndex		= CALL_ALL;

	public static final byte			MSG_TOTAL_CALLTIME	= 0;

	private Handler						mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			
			switch( msg.what )
			{
			// Also posted from the summing thread, so the
			// views are touched only on the UI thread.
			case MSG_TOTAL_CALLTIME:
				// mCallIndex is always 0, 1 or 2 here, since it comes from CALL_ALL or the
				// dialog's choice position.
				if( mbMinCall )
				{
					((TextView)findViewById(R.id.tvName)).setText(R.string.backup_calllog_month_calltime_min);
					mTvCallTime.setText( String.valueOf(formatDuration(mMinCallTime[mCallIndex])));
				}
				else
				{
					((TextView)findViewById(R.id.tvName)).setText(R.string.backup_calllog_month_calltime);
					mTvCallTime.setText( String.valueOf(formatDuration(mSecCallTime[mCallIndex])));
				}
				
				break;
				default:
					break;
			}
		}
	};

	AdapterView.OnItemClickListener		mItemListener	= new AdapterView.OnItemClickListener()
														{

															public void onItemClick(
																	AdapterView<?> arg0,
																	View arg1,
																	int arg2,
																	long arg3) {
																// Only repositions the shared cursor to the tapped
																// row.
																mCursor.moveToPosition(arg2);
															}
														};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.calllog_details_month_activity);

		mTvCallTime = (TextView) findViewById(R.id.tvTotalCallTime);

		mListView = getListView();
		mListView.setOnCreateContextMenuListener(this);
		mListView.setTextFilterEnabled(true);

		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.llCalllogDetail).setOnClickListener(this);
		findViewById(R.id.llCallType).setOnClickListener(this);

		findViewById(R.id.llCallType).setOnTouchListener(this);

		int iStyle = BackupSettingConfig.getSkin();
		BackupSkinUtils.setBackground(this);
		BackupSkinUtils.setHeaderTitle(this, findViewById(R.id.header_title),
				iStyle);
		BackupSkinUtils.setListView(this, mListView, iStyle);

		// 同步数据
		Intent intent = new Intent(this, BackupManagerService.class);
		// The query below does not wait for the service, so it reads whatever rows the provider
		// holds at that moment.
		intent.setAction("com.mellenia.backup.call.sync.action");
		startService(intent);

		// An adapter handed over from a previous instance is rebound to this activity and keeps
		// its cursor, so no new query is started.
		mAdapter = (MyAdapter) getLastNonConfigurationInstance();
		if (mAdapter != null) {
			mAdapter.setActivity(this);
			setListAdapter(mAdapter);
		} else {
			// No column mappings are given because bindView fills every row view itself; the
			// cursor starts null until the query completes.
			mAdapter = new MyAdapter(getApplication(), this,
					R.layout.calllog_list_item_month, null, new String[] {},
					new int[] {});
			mAdapter.setActivity(this);
			setListAdapter(mAdapter);
			getCursor(mAdapter.getQueryHandler(), null, true);
		}

		mListView.setOnItemClickListener(mItemListener);
	}

	@Override
	protected void onDestroy() {
		// mCursor is normally the same object as the adapter's cursor, since changeCursor assigns
		// both together.
		if (mAdapter != null) {
			Cursor cursorcurr = mAdapter.getCursor();
			if (cursorcurr != null) {
				cursorcurr.close();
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

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();

			break;
		case R.id.llCallType: {
			if (mAlertDlg == null) {
				mAlertDlg = new AlertDialog.Builder(this)
						.setTitle(R.string.backup_calllog_type)
						.setSingleChoiceItems(
								R.array.call_type,
								mCallIndex,
								new DialogInterface.OnClickListener() {

									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										// The totals for all three types are already in the
										// arrays, so changing type only needs a redraw and a
										// requery, not a new sum.
										mCalcTime = false;
										mCallIndex = whichButton;
										mHandler.sendEmptyMessage(MSG_TOTAL_CALLTIME);
										dialog.dismiss();

										// Requeries with the selection for the new type; the
										// result replaces the list through onQueryComplete.
										getCursor(mAdapter.getQueryHandler(),
												null, true);
									}

								}
								)
						.setNegativeButton(R.string.Cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {

									}

								}).create();
			}

			mAlertDlg.show();
		}
			break;
		case R.id.llCalllogDetail: {
			// Switches between the exact and rounded-up totals for the current type.
			mbMinCall = !mbMinCall;
			mHandler.sendEmptyMessage(MSG_TOTAL_CALLTIME);
		}
			break;
		default:
			break;
		}
	}

	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			switch (v.getId()) {
			case R.id.llCallType: {
				// Adding the skin number to the base drawable id relies on the per-skin pressed
				// drawables having consecutive resource ids.
				int iSkinId = BackupSettingConfig.getSkin();
				// pressed background, one drawable per skin
				v.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.cal_button_selected + iSkinId));
			}
				break;
			}
		} else {
			switch (v.getId()) {
			case R.id.llCallType: {
				v.setBackgroundDrawable(null);
			}
				break;
			}
		}

		// Returning false lets the view's click listener still receive the tap.
		return false;
	}

	private Cursor getCursor(MyAdapter.MyQueryHandler queryhandler, String filter,
			boolean async) {
		if (queryhandler == null) {
			throw new IllegalArgumentException();
		}

		Cursor c = null;

		String[] selectArgs = null;
		String[] proJection = null;

		String selection = null;
		// CALL_ALL leaves the selection null, so every row is returned.
		if (mCallIndex == CALL_INCOME) {
			selection = "type = 1";
		} else if (mCallIndex == CALL_OUTCOME) {
			selection = "type = 2";
		}

		String sort = "date DESC";

		// With async true, doQuery returns null and the cursor arrives later through
		// onQueryComplete, so the initCursor call below is reached only if a cursor comes back
		// here.
		c = queryhandler.doQuery(BackupStore.CalllogColumns.CONTENT_URI,
				proJection, selection, selectArgs, sort, async);
		if (c != null) {
			if (async) {
				initCursor(c, false);
			}
		}

		return c;
	}

	/**
	 * When the activity has already dropped its adapter, the incoming cursor is closed here
	 * instead of being leaked.
	 */
	public void initCursor(Cursor newCursor, boolean isLimited) {
		if (mAdapter != null) {
			mAdapter.changeCursor(newCursor);

			// mCursor is null when no cursor was delivered or the activity is finishing, so any
			// open context menu on the list is closed.
			if (mCursor == null) {
				closeContextMenu();
			} else if (mCalcTime) {
				// Cleared before the thread starts so the first posted message shows zero.
				mCalcTime = false;
				for (int i = 0; i < 3; i++) {
					mMinCallTime[i] = 0L;
					mSecCallTime[i] = 0L;
				}

				// sum up call durations in the background, per call type
				new Thread(new Runnable() {

					public void run() {
						// A separate unfiltered query, so all three totals are computed whatever
						// type is currently selected.
						ContentResolver resolver = getContentResolver();
						Cursor cu = resolver.query(BackupStore.CalllogColumns.CONTENT_URI, null, null, null,
								null);

						try {
							mHandler.sendEmptyMessage(MSG_TOTAL_CALLTIME);

							if (cu.moveToFirst()) {
								long duration;
								long minutes;
								int iType = 0;
								do {
									iType = cu
											.getInt(cu
													.getColumnIndex("type"));
									duration = cu
											.getLong(cu
													.getColumnIndex("duration"));
									// Rounds up to whole minutes: 125 seconds gives 2 with a
									// remainder of 5, so 3 minutes and 180 added to mMinCallTime.
									minutes = duration / 60;
									if ((duration % 60) > 0) {
										minutes++;
									}
									mSecCallTime[0] += duration;
									mMinCallTime[0] += (60 * minutes);

									// Calls of any other type count only toward the all-types
									// slot.
									if (iType == CALL_INCOME) {
										mSecCallTime[1] += duration;
										mMinCallTime[1] += (60 * minutes);
									} else if (iType == CALL_OUTCOME) {
										mSecCallTime[2] += duration;
										mMinCallTime[2] += (60 * minutes);
									}
									try {
										// Each row waits 10 ms and then posts a redraw, so the
										// displayed total grows row by row while the sum runs.
										Thread.sleep(10);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									mHandler.sendEmptyMessage(MSG_TOTAL_CALLTIME);
								} while (cu.moveToNext());
							}
						} finally {
							// Closed in finally so an exception while reading rows does not leave
							// the cursor open.
							if (cu != null) {
								cu.close();
							}
						}
					}
				}).start();
			}
		} else if (newCursor != null) {
			newCursor.close();
		}
	}
	
	/**
	 * Splits seconds into minutes and remaining seconds: 125 gives 2 and 5, while anything under
	 * 60 gives 0 minutes.
	 */
	private String formatDuration( long elapsedSeconds ) 
	{
        long minutes = 0;
        if (elapsedSeconds >= 60) 
        {
            minutes = elapsedSeconds / 60;
            elapsedSeconds -= minutes * 60;
        }
        
        long seconds = elapsedSeconds;

        return getString(R.string.backup_calllog_minute_second, minutes, seconds);
    }

	class MyAdapter extends SimpleCursorAdapter {
		private CallLogMonthActivity			mActivity	= null;
		private MyAdapter.MyQueryHandler	mQueryHandler	= null;

		public MyAdapter(Context context, CallLogMonthActivity activity,
				int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);

			mQueryHandler = new MyAdapter.MyQueryHandler(context
					.getContentResolver());
			getColumnIndices(c);
		}

		public MyAdapter.MyQueryHandler getQueryHandler() {
			return mQueryHandler;
		}

		public void setActivity(CallLogMonthActivity activity) {
			mActivity = activity;
		}

		private void getColumnIndices(Cursor cursor) {
		}

		@Override
		public void changeCursor(Cursor cursor) {
			// A cursor delivered after the activity starts finishing is closed and replaced with
			// null, so the list is emptied.
			if (mActivity.isFinishing() && cursor != null) {
				cursor.close();
				cursor = null;
			}
			// Skips the swap when the same cursor is passed again, and otherwise keeps
			// mActivity.mCursor pointing at the cursor the adapter now shows.
			if (cursor != mActivity.mCursor) {
				mActivity.mCursor = cursor;
				super.changeCursor(cursor);
				getColumnIndices(cursor);
			}
		}

		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View v = super.newView(context, cursor, parent);

			// Child views are looked up once per row view and cached in its tag, so bindView does
			// no lookups.
			ViewHolders holders = new ViewHolders();
			holders.icon = (ImageView) v.findViewById(R.id.icon);
			holders.line1 = (TextView) v.findViewById(R.id.line1);
			holders.line2 = (TextView) v.findViewById(R.id.line2);
			holders.date = (TextView) v.findViewById(R.id.tvDate);
			holders.time = (TextView) v.findViewById(R.id.tvTime);
			holders.duration = (TextView) v.findViewById(R.id.tvDuration);

			v.setTag(holders);

			return v;
		}

		public void bindView(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);

			ViewHolders holders = (ViewHolders) view.getTag();

			// 获取数据
			String name = cursor.getString(cursor
					.getColumnIndex("name"));
			String number = cursor.getString(cursor
					.getColumnIndex("number"));
			int type = cursor.getInt(cursor
					.getColumnIndex("type"));
			long date = cursor.getLong(cursor
					.getColumnIndex("date"));
			long duration = cursor.getLong(cursor
					.getColumnIndex("duration"));

			// 根据类型显示
			switch (type) {
			case 1:
				holders.icon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_call_log_list_incoming_call));
				break;

			case 2:
				holders.icon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_call_log_list_outgoing_call));
				break;

			case 3:
				holders.icon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_call_log_list_missed_call));
				break;

			default:
				holders.icon.setImageDrawable(null);
				break;
			}

			// Without a name the number moves to the first line and the second line is hidden.
			if (!TextUtils.isEmpty(name)) {
				holders.line1.setText(name);
				holders.line2.setText(number);
				holders.line2.setVisibility(View.VISIBLE);
			} else {
				holders.line1.setText(number);
				holders.line2.setText("");
				holders.line2.setVisibility(View.GONE);
			}

			// Passing the same time as start and end formats a single moment, once as a date only
			// and once as a time only.
			String dateS = DateUtils.formatDateRange(context, date, date,
					DateUtils.FORMAT_SHOW_DATE);
			String timeS = DateUtils.formatDateRange(context, date, date,
					DateUtils.FORMAT_SHOW_TIME);

			holders.date.setText(dateS);
			holders.time.setText(timeS);

			holders.duration.setText(formatDuration(duration));

			holders.line1.setTextColor(getResources().getColor(R.color.read_font) );
			holders.line2.setTextColor(Color.BLACK);
			holders.date.setTextColor(Color.BLACK);
			holders.time.setTextColor(Color.BLACK);
			holders.duration.setTextColor(Color.BLACK);
		}

		class MyQueryHandler extends AsyncQueryHandler {
			MyQueryHandler(ContentResolver res) {
				super(res);
			}

			public Cursor doQuery(Uri uri, String[] projection,
					String selection, String[] selectionArgs, String sortOrder,
					boolean async) {
				Cursor cursor = null;

				if (async) {
					// The cap travels as a query parameter on the URI, while the uncapped URI is
					// kept in the cookie for the follow-up query.
					int limit = 100;
					Uri limituri = uri.buildUpon()
							.appendQueryParameter("limit", "" + limit).build();

					MyAdapter.MyQueryHandler.QueryArgs args = new MyAdapter.MyQueryHandler.QueryArgs();
					args.uri = uri;
					args.projection = projection;
					args.selection = selection;
					args.selectionArgs = selectionArgs;
					args.sortOrder = sortOrder;

					// Token 0 with a non-null cookie marks the capped first query for
					// onQueryComplete.
					startQuery(0, args, limituri, projection, selection,
							selectionArgs, sortOrder);
				} else {
					// Synchronous path: the cursor is returned directly, or null when no resolver
					// is available.
					ContentResolver contentresolver = mActivity
							.getContentResolver();
					if (contentresolver != null) {
						cursor = contentresolver.query(uri, projection,
								selection, selectionArgs, sortOrder);
					}
				}

				return cursor;
			}

			@Override
			protected void onQueryComplete(int token, Object cookie,
					Cursor cursor) {
				// The cursor is handed over before deciding on a follow-up query; cookie is
				// non-null only for the capped query.
				mActivity.initCursor(cursor, cookie != null);

				// the limited first query filled up, so run the full one
				if (token == 0 && cookie != null && cursor != null
						&& mActivity.mAdapter != null && cursor.getCount() >= 100) {
					MyAdapter.MyQueryHandler.QueryArgs args = (MyAdapter.MyQueryHandler.QueryArgs) cookie;
					startQuery(1, null, args.uri, args.projection,
							args.selection, args.selectionArgs, args.sortOrder);
				}
			}

			/**
			 * Holds the uncapped query's parameters between the capped query and its follow-up.
			 */
			class QueryArgs {
				public Uri			uri;
				public String[]		projection;
				public String		selection;
				public String[]		selectionArgs;
				public String		sortOrder;
			}
		}
	}

	/**
	 * Per-row view cache stored as the row view's tag by newView and read back in bindView.
	 */
	class ViewHolders {
		public ImageView	icon;
		public TextView		line1;
		public TextView		line2;
		public TextView		date;
		public TextView		time;
		public TextView		duration;
	}
}
