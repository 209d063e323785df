/*
 * Displays the device's browser history as a list of titles, URLs and favicons. onCreate builds an
 * adapter whose query handler starts an asynchronous query capped at 100 rows. When a query
 * finishes, onQueryComplete hands the cursor to initCursor, which swaps it into the adapter,
 * collects row ids and switches between the list and a prompt. A full re-query follows when the
 * capped result is full. A timed popup offers to install a separate reader app when it is absent.
 */
package com.mellenia.backup.browser;

import android.app.ListActivity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.mellenia.backup.BackupUtils;
import com.mellenia.backup.R;
import com.mellenia.backup.preference.BackupSettingConfig;
import com.mellenia.backup.preference.BackupSkinUtils;

public class BrowserHistoryListActivity extends ListActivity implements View.OnClickListener, BackupUtils.Defs {
	private final static String PKG_RSSREADER = "com.mellenia.rssreader";

	private static final int MSG_HIDE_POPUP = 3;
	private static final int DATE_FLAG = 151;

	/**
	 * Rows are ordered by page title, ascending, for both the capped and the full query.
	 */
	private static final String mSortNameAsc = "title ASC";

	private MyAdapter mAdapter = null;
	private ListView mListView = null;
	/**
	 * Mirrors the cursor the adapter currently shows; only MyAdapter.changeCursor assigns it, so
	 * initCursor reads it to learn what was actually accepted.
	 */
	private Cursor mCursor = null;
	/**
	 * Holds the _id of each row of mCursor in cursor order; rebuilt on each initCursor call with a
	 * non-null cursor.
	 */
	private long[] mEventList = null;

	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Matches MSG_HIDE_POPUP, the only message sent here.
			case 3:
				findViewById(R.id.llPopupMsg).setVisibility(View.GONE);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browser_list_view);

		((TextView) findViewById(R.id.tvHeaderTitle))
			.setText(R.string.backup_browser_history_title);
		mListView = getListView();
		mListView.setOnCreateContextMenuListener(this);
		mListView.setTextFilterEnabled(true);

		// set skin
		int index = BackupSettingConfig.getSkin();
		BackupSkinUtils.setBackground(this);
		BackupSkinUtils.setHeaderTitle(this, findViewById(R.id.header_title), index);
		BackupSkinUtils.setListView(this, mListView, index);

		// Adds the skin index to the drawable id, so the skin variants of this drawable must have
		// consecutive resource ids starting at dialogue_info.
		findViewById(R.id.popupInfo).setBackgroundResource(R.drawable.dialogue_info + index);
		findViewById(R.id.llPopupMsg).setOnClickListener(this);
		findViewById(R.id.btnBack).setOnClickListener(this);

		((TextView)findViewById(R.id.tvPrompt)).setText(getString(R.string.backup_loading));
		((TextView)findViewById(R.id.tvPrompt)).setTextColor(getResources().getColor(R.color.read_font));
		((TextView)findViewById(R.id.tvPrompt)).setVisibility(View.VISIBLE);
		// The list stays hidden behind the loading prompt until initCursor decides whether there
		// are rows to show.
		findViewById(R.id.id_main).setVisibility(View.INVISIBLE);

		if(!BackupUtils.checkApkExist(this, PKG_RSSREADER)) {
			findViewById(R.id.llPopupMsg).setVisibility(View.VISIBLE);
			// Hides the install popup after SLEEP_TIME_5 by posting to mHandler, because views may
			// only be touched on the UI thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(SLEEP_TIME_5);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Runs even after an interrupt, so the popup is always hidden.
					mHandler.sendEmptyMessage(MSG_HIDE_POPUP);
				}
			}).start();
		}

		// detect last instance;
		mAdapter = (MyAdapter) getLastNonConfigurationInstance();

		// A retained adapter still holds its cursor, so it is only pointed at this new activity
		// and no query is started.
		if (mAdapter != null) {
			mAdapter.setActivity(this);
			setListAdapter(mAdapter);
		} else {
			mAdapter = new MyAdapter(
					getApplication(),
					this, R.layout.browser_list_item,
					null,// Cursor
					new String[] {},// from
					new int[] {});// to

			// Must precede the query, since doQuery and changeCursor both dereference mActivity.
			mAdapter.setActivity(this);
			setListAdapter(mAdapter);
			getCursor(mAdapter.getQueryHandler(), null, true);
		}
	}

	@Override
	protected void onDestroy() {

		// The adapter's cursor and mCursor are usually the same object; both are closed in case
		// they differ.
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

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;

		case R.id.llPopupMsg:
			BackupUtils.installApplication(this, PKG_RSSREADER);
			break;

		default:break;
		}
	}

	private Cursor getCursor(MyAdapter.MyQueryHandler queryhandler,
			String filter, boolean async) {
		if (queryhandler == null)
			throw new IllegalArgumentException();

		// In async mode doQuery starts the query and returns null, so the result arrives later
		// through onQueryComplete rather than through this return value.
		Cursor ret = queryhandler.doQuery(URI_BROWSER_HISTORY14, null, null, null,
				mSortNameAsc, async);

		if (ret != null && async) {
			initCursor(ret, false);
		} 

		return ret;
	}

	/**
	 * Called on the UI thread when a query completes; after changeCursor, mCursor may be null even
	 * for a non-null argument if the activity is finishing.
	 */
	public void initCursor(Cursor newCursor, boolean isLimited) {
		if (mAdapter != null) {
			mAdapter.changeCursor(newCursor);

			if (mCursor == null){
				closeContextMenu();
				((TextView)findViewById(R.id.tvPrompt)).setText(getString(R.string.backup_no_browser));
				((TextView)findViewById(R.id.tvPrompt)).setTextColor(getResources().getColor(R.color.read_font));
				((TextView)findViewById(R.id.tvPrompt)).setVisibility(View.VISIBLE);
				findViewById(R.id.id_main).setVisibility(View.INVISIBLE);
			} else {
				mEventList = null;
				// An empty cursor is treated like no cursor: the "no browser" prompt replaces the
				// list.
				if(mCursor.getCount() > 0){
					mEventList = new long[mCursor.getCount()];

					int i = 0;
					mCursor.moveToFirst();
					// moveToFirst succeeded because the count is positive, so the loop reads each
					// row once and stops when moveToNext reports the end.
					while(true){
						long _id = mCursor.getLong(mCursor.getColumnIndex("_id"));
						mEventList[i++] = _id;
						if(!mCursor.moveToNext()){
							break;
						}
					}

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
		} else if (newCursor != null) {
			// With no adapter the cursor has no owner, so it is closed here to avoid leaking it.
			newCursor.close();
		}
	}

	/**
	 * Binds history rows to browser_list_item views; the from/to mappings are empty, so bindView
	 * fills every field itself.
	 */
	class MyAdapter extends SimpleCursorAdapter {
		private BrowserHistoryListActivity mActivity = null;
		private MyQueryHandler mQueryHandler = null;

		/**
		 * Column positions stay -1 until the first non-null cursor arrives, because the
		 * constructor receives a null cursor.
		 */
		private int IDX_DATE = -1;
		private int IDX_URL = -1;
		private int IDX_TITLE = -1;
		private int FAVICON = -1;

		public MyAdapter(Context context,
				BrowserHistoryListActivity activity, int layout,
				Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
			mQueryHandler = new MyQueryHandler(context.getContentResolver());
			getColumnIndices(c);
		}

	
		public MyQueryHandler getQueryHandler() {
			return mQueryHandler;
		}

		public void setActivity(BrowserHistoryListActivity activity) {
			mActivity = activity;
		}

		/**
		 * getColumnIndexOrThrow throws IllegalArgumentException if the provider omits any of the
		 * four columns.
		 */
		private void getColumnIndices(Cursor cursor) {
			if (cursor != null) {
				IDX_DATE = cursor.getColumnIndexOrThrow("date");
				IDX_URL = cursor.getColumnIndexOrThrow("url");
				IDX_TITLE = cursor.getColumnIndexOrThrow("title");
				FAVICON = cursor.getColumnIndexOrThrow("favicon");
			}
		}

		@Override
		public void changeCursor(Cursor cursor) {
			// Results that arrive while the activity is finishing are closed at once and treated
			// as null.
			if (mActivity.isFinishing() && cursor != null) {
				cursor.close();
				cursor = null;
			}

			// Re-delivering the current cursor is ignored; otherwise the new cursor is recorded,
			// its column indices refreshed and the parent adapter swaps it in, closing the old
			// one.
			if (cursor != mActivity.mCursor) {
				mActivity.mCursor = cursor;
				getColumnIndices(cursor);
				super.changeCursor(cursor);
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View v = super.newView(context, cursor, parent);
			// Caches the row's child views in its tag so bindView avoids repeated findViewById
			// lookups.
			ViewHolders vh = new ViewHolders();
			vh.icon = (ImageView) v.findViewById(R.id.icon);
			vh.bookmark = (ImageView) v.findViewById(R.id.bookmark);
			vh.line1 = (TextView) v.findViewById(R.id.line1);
			vh.line2 = (TextView) v.findViewById(R.id.line2);
			v.setTag(vh);

			return v;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);
			ViewHolders vh = (ViewHolders) view.getTag();

			long date = cursor.getLong(IDX_DATE);
			String url = cursor.getString(IDX_URL);
			String title = cursor.getString(IDX_TITLE);
			byte bFavicon[] = cursor.getBlob(FAVICON);

			// Rows without a stored favicon fall back to a default browser icon.
			if (bFavicon != null) {
				Bitmap b = BitmapFactory.decodeByteArray(bFavicon, 0,
						bFavicon.length);
				vh.icon.setImageBitmap(b);
			} else {
				vh.icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_search_browser));
			}
			DateUtils.formatDateTime(getApplicationContext(), date,  DATE_FLAG);

			vh.line1.setText(title);
			vh.line2.setText(url);

			// 设置字体皮肤颜色
			vh.line1.setTextColor(getResources().getColor(R.color.read_font));
			vh.line2.setTextColor(Color.BLACK);
		}

		/**
		 * Runs provider queries off the UI thread; token 0 marks the capped first query and token
		 * 1 the full follow-up.
		 */
		class MyQueryHandler extends AsyncQueryHandler {
			MyQueryHandler(ContentResolver res) {
				super(res);
			}

			/**
			 * Starts an asynchronous query limited to 100 rows, or queries
			 * the provider directly when not asynchronous.
			 */
			public Cursor doQuery(Uri uri, String[] projection,
					String selection, String[] selectionArgs,
					String sortOrder, boolean async) {
				Cursor ret = null;
				if (async) {
					// The limit parameter is only on the URI actually queried; the cookie keeps
					// the plain URI for the follow-up query.
					Uri limituri = uri.buildUpon()
							.appendQueryParameter("limit", "100").build();
					QueryArgs args = new QueryArgs();
					args.uri = uri;
					args.projection = projection;
					args.selection = selection;
					args.selectionArgs = selectionArgs;
					args.sortOrder = sortOrder;
					startQuery(0, args, limituri, projection, selection,
							selectionArgs, sortOrder);
				} else {
					ContentResolver resolver = mActivity.getContentResolver();
					if (resolver == null)
						return ret;
					ret = resolver.query(uri, projection, selection,
							selectionArgs, sortOrder);
				}

				return ret;
			}

			@Override
			protected void onQueryComplete(int token, Object cookie,
					Cursor cursor) {
				// The cursor is shown immediately, so the user sees the first 100 rows while any
				// full query runs.
				mActivity.initCursor(cursor, cookie != null);

				// Re-queries without the limit only when the capped query came back full: with 250
				// history rows the first pass returns 100, which meets the threshold, so a token 1
				// query loads all 250; with 40 rows nothing more is queried. The null cookie on
				// the second query stops any further repeat.
				if (token == 0 && cookie != null && cursor != null
						&& mActivity.mAdapter != null && cursor.getCount() >= 100) {
					QueryArgs args = (QueryArgs) cookie;
					startQuery(1, null, args.uri, args.projection,
							args.selection, args.selectionArgs, args.sortOrder);
				}
			}

			class QueryArgs {
				public Uri uri;
				public String[] projection;
				public String selection;
				public String[] selectionArgs;
				public String sortOrder;
			}
		}
	}

	/**
	 * Per-row view cache filled in newView and read in bindView.
	 */
	class ViewHolders {
		public ImageView bookmark;
		public ImageView icon;
		public TextView line1;
		public TextView line2;
	}
}
