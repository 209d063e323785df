/*
 * Shows one browser entry at a time (title, URL, dates, visit count, favicon, thumbnail, touch
 * icon) and lets the user step through entries with prev/next buttons or a horizontal swipe,
 * delete the entry, toggle its bookmark flag or share it. On API 14 and above it reads the
 * combined browser provider into mCursor, sorted by the sort index and direction from the intent,
 * and uses mPosition as the row position; it queries again after a delete or a bookmark toggle.
 * Below 14 it queries one bookmark row by the id in mEventList[mPosition]. In both modes the
 * length of mEventList bounds navigation. mCursor is shared by showEvent, the click handlers and
 * the share task, so showCurrentEvent must position it before the others read it.
 */
package com.mellenia.backup.browser;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellenia.backup.BackupUtils;
import com.mellenia.backup.R;
import com.mellenia.backup.preference.BackupSettingConfig;
import com.mellenia.backup.preference.BackupSkinUtils;

import java.io.File;

/**
 * Constants such as URI_BOOKMARKS, URI_BROWSER_HISTORY14 and BACKUP_SHARE_PATH_NAME are used
 * unqualified and come through the implemented Defs interfaces.
 */
public class BrowserDetailActivity extends Activity implements View.OnClickListener, View.OnTouchListener, BackupSettingConfig.Defs, BackupUtils.Defs {
	/**
	 * Intent extra keys: LIST holds the entry ids, and on API 14+ only its length matters because
	 * rows are addressed by cursor position.
	 */
	public static final String POSITION				= "position";
	public static final String LIST					= "list";
	public static final String SORT_IDX			= "sort_index";
	public static final String SORT_ASC			= "sort_asc";

    private static final int SORT_NAME            = 0;
    private static final int SORT_DATE            = 1;
	private static final int SORT_VISIT			= 2;
	private static final int SORT_BOOK			= 3;
	/**
	 * ORDER BY clauses handed straight to the combined provider query, naming its title, date,
	 * visits and bookmark columns.
	 */
	private static final String mSortNameAsc	= "title ASC";
	private static final String mSortNameDesc	= "title DESC";
	private static final String mSortDateAsc	= "date ASC";
	private static final String mSortDateDesc 	= "date DESC";
	private static final String mSortVisitAsc	= "visits ASC";
	private static final String mSortVisitDesc 	= "visits DESC";
	private static final String mSortBookAsc	= "bookmark ASC";
	private static final String mSortBookDesc 	= "bookmark DESC";
	/**
	 * API 14 is the threshold between the combined-provider path and the per-id bookmark path used
	 * throughout.
	 */
	private static final int apiLevel = Build.VERSION.SDK_INT;

	/**
	 * Index into mEventList, and on API 14+ also the row position in mCursor; an id of -1 in
	 * mEventList marks an entry that delete and bookmark toggle skip.
	 */
	private int mPosition					= 0;
	private long [] mEventList			= null;
	private Cursor mCursor				= null;
	/**
	 * Where the last touch on the main area went down, compared with the lift point to detect a
	 * swipe.
	 */
	private Point mDownPt				= new Point();
	private int mSortIndex			= SORT_DATE;
	private boolean mSortAsc            = true;
	/**
	 * Decoded images kept so they can be recycled before being replaced and in onDestroy.
	 */
	private Bitmap mThumbnail			= null;
	private Bitmap mTouchIcon			= null;
	private MyShareTask mShare			= null;
	/** Called when the activity is first created. */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser_bookmark_detail_activity);
        
		findViewById(R.id.llBack).setOnTouchListener(this);
		findViewById(R.id.llDelete).setOnTouchListener(this);
		findViewById(R.id.llPrev).setOnTouchListener(this);
		findViewById(R.id.llNext).setOnTouchListener(this);
		findViewById(R.id.llMain).setOnTouchListener(mTouchListener);
		
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnShare).setOnClickListener(this);
		findViewById(R.id.llBack).setOnClickListener(this);
		findViewById(R.id.llDelete).setOnClickListener(this);
		findViewById(R.id.llPrev).setOnClickListener(this);
		findViewById(R.id.llNext).setOnClickListener(this);
		findViewById(R.id.chbBookmark).setOnClickListener(this);
    	int index = BackupSettingConfig.getSkin();
    	BackupSkinUtils.setBackground(this);
		// The header drawable is picked by offsetting the bg_header resource id by the skin index.
		findViewById(R.id.header_title).setBackgroundResource(R.drawable.bg_header + index);
		
		Intent intent = getIntent();
		if ( intent != null) {
			mPosition	= intent.getIntExtra(BrowserDetailActivity.POSITION, 0);
			mEventList	= intent.getLongArrayExtra(BrowserDetailActivity.LIST);
			mSortIndex	= intent.getIntExtra(BrowserDetailActivity.SORT_IDX, SORT_DATE);
			mSortAsc	= intent.getBooleanExtra(BrowserDetailActivity.SORT_ASC, true);

			// On API 14+ the cursor must exist before showCurrentEvent moves it; below 14
			// showCurrentEvent queries on its own. Without a LIST extra mEventList stays null and
			// nothing is shown.
			if(apiLevel >= 14)
				queryCombinedCursor();
			showCurrentEvent();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if ( mCursor != null) {
			mCursor.close();
		}
		mCursor = null;
		
		if ( mThumbnail != null) {
			mThumbnail.recycle();
		}
		mThumbnail = null;
		if ( mTouchIcon != null) {
			mTouchIcon.recycle();
		}
		mTouchIcon = null;
		if ( mShare != null) {
			// cancel(false) lets a running file save finish, but AsyncTask then calls onCancelled
			// instead of onPostExecute, so no share intent starts after the screen is gone.
			mShare.cancel(false);
		}
		mShare = null;
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent motion) {
		// Highlights a button bar on touch down and clears it on any later action, including
		// moves; returning false lets the click listener still fire.
		if ( motion.getAction() == MotionEvent.ACTION_DOWN) {
			switch(view.getId()) {
			case R.id.llBack:
			case R.id.llDelete:
			case R.id.llPrev:
			case R.id.llNext:
				int index = BackupSettingConfig.getSkin();
				view.setBackgroundDrawable(getResources().getDrawable(R.drawable.cal_button_selected + index));
				break;
			}
		} else {
			switch(view.getId()) {
			case R.id.llBack:
			case R.id.llDelete:
			case R.id.llPrev:
			case R.id.llNext:
				view.setBackgroundDrawable(null);
				break;
			}
		}
		return false;
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnBack:
		case R.id.llBack:
			finish();
			break;
		case R.id.btnShare:
			if ( mShare != null) {
				mShare = null;
			}
			// Each press starts a new task; an earlier one is dropped without being cancelled.
			mShare = new MyShareTask();
			mShare.execute(0);
			break;
		case R.id.llDelete:
			// Out-of-range positions and entries marked -1 are not deleted.
			if ( mPosition < mEventList.length && mEventList[mPosition] != -1) {
				if(apiLevel >= 14) {
					String url = mCursor.getString(mCursor.getColumnIndexOrThrow("url"));
					String title = mCursor.getString(mCursor.getColumnIndexOrThrow("title"));
					int bookmark = mCursor.getInt(mCursor.getColumnIndexOrThrow("bookmark"));

					// Doubling quotes keeps the values valid inside the quoted SQL literals below;
					// for example He said "hi" becomes He said ""hi"". A null title is matched
					// with IS NULL, since = never matches NULL.
					if (title != null) {
						title = title.replaceAll("\"", "\"\"");
					}
					url = url.replaceAll("\"", "\"\"");

					String where = "url == \"" + url + "\" AND " + (title != null ? "title == \"" + title + "\"" : "title IS NULL");

					// The bookmark is removed through its own call before the history rows with
					// the same URL and title are deleted.
					if(bookmark != 0){
						//remove from bookmarks if it's a bookmark
						CombinedListActivity.deleteBookmark14(getApplicationContext(), mCursor);
					}

					getContentResolver().delete(URI_BROWSER_HISTORY14, where, null);

					// After requerying, mEventList is rebuilt only to carry the new row count; its
					// values stay zero. If no rows remain, the screen keeps the deleted entry's
					// values.
					queryCombinedCursor();
					mEventList = null;
					if (mCursor != null) {
						mEventList = new long[mCursor.getCount()];
					} else {
						mEventList = new long[0];
					}
					if (mEventList.length > 0) {
						// Deleting the last row wraps to the first; otherwise the same position
						// now shows the following row.
						if (mPosition >= mEventList.length) {
							mPosition = 0;
						}
						showCurrentEvent();
					}
				} else {
					// Deletes by id, then rebuilds the list without that slot; for example [5, 8,
					// 9] at position 1 becomes [5, 9], and position 1 now shows id 9.
					Uri uri     = ContentUris.withAppendedId(URI_BOOKMARKS, mEventList[mPosition]);
					if ( getContentResolver().delete(uri, null, null) != -1) {
						getContentResolver().notifyChange(uri, null);
						long[] temp = new long[mEventList.length - 1];
						for ( int i = 0; i < mPosition; i++) {
							temp[i] = mEventList[i];
						}
						for ( int i = mPosition + 1; i < mEventList.length; i++) {
							temp[i - 1] = mEventList[i];
						}
						mEventList = null;
						mEventList = temp;
						if (mEventList.length > 0) {
							if (mPosition >= mEventList.length) {
								mPosition = 0;
							}
							showCurrentEvent();
						}
					}
				}
			}
			break;
		case R.id.llPrev:
				// Wraps from the first entry to the last: with 3 entries, prev at 0 goes to 2.
				// Math.max keeps an empty list at 0.
				mPosition--;
				if (mPosition < 0) {
					mPosition = Math.max(0, mEventList.length - 1);
				}
				showCurrentEvent();
				break;
		case R.id.llNext:
				// Wraps from the last entry back to 0.
				mPosition++;
				if (mPosition >= mEventList.length) {
					mPosition = 0;
				}
				showCurrentEvent();
				break;
		case R.id.chbBookmark:
			if (mPosition < mEventList.length) {
				if (mEventList[mPosition] == -1) {
					break;
				}
				// Reads the id and flag from the row showCurrentEvent last positioned; below 14
				// that is the single-row bookmark query.
				long id = mCursor.getLong(mCursor.getColumnIndex("_id"));
				int oldBook = mCursor.getInt(mCursor.getColumnIndexOrThrow("bookmark"));
				int bookmark = 0;
				
				if(apiLevel >= 14) {
					if(oldBook == 0) {
						CombinedListActivity.insertBookmark14(getApplicationContext(), mCursor);
					}else {
						CombinedListActivity.deleteBookmark14(getApplicationContext(), mCursor);
					}

					// The row keeps its position number after the requery, but when sorting by
					// bookmark the toggled entry can move, so a different entry may appear.
					queryCombinedCursor();
				}
				else {
					if (oldBook != 0) {
						bookmark = 0;
					} else {
						bookmark = 1;
					}
					Uri contentUri	= ContentUris.withAppendedId(URI_BOOKMARKS, id);
					CombinedListActivity.updateBookmark(getApplicationContext(), contentUri, bookmark);
				}
				showCurrentEvent();
			}
			break;
		}
	}
	
	/**
	 * Closes the previous cursor before replacing it. An unknown sort index leaves sortOrder null,
	 * giving the provider's default order.
	 */
	private void queryCombinedCursor(){
		if ( mCursor != null) {
			mCursor.close();
		}
		mCursor = null;
		String sortOrder = null;
        switch (mSortIndex) {
        case SORT_NAME:
        	sortOrder = mSortNameAsc;
        	if(!mSortAsc) {
        		sortOrder = mSortNameDesc;
        	}
        	break;
        case SORT_VISIT:
        	sortOrder = mSortVisitAsc;
        	if(!mSortAsc) {
        		sortOrder = mSortVisitDesc;
        	}
        	break;
        case SORT_DATE:
        	sortOrder = mSortDateAsc;
        	if(!mSortAsc) {
        		sortOrder = mSortDateDesc;
        	}
        	break;
		case SORT_BOOK:
			// The bookmark sort is inverted: the ascending flag gives DESC, listing bookmarked
			// rows (nonzero) first.
			sortOrder = mSortBookDesc;
			if(!mSortAsc) {
				sortOrder = mSortBookAsc;
			}
			break;
        }
        mCursor = getContentResolver().query(URI_BROWSER_COMBINED14, null, null, null, sortOrder);
	}
	
	private void showCurrentEvent() {
		if ( mEventList != null && mEventList.length > 0) {
			// Any out-of-range position falls back to the first entry.
			if ( mPosition < 0 || mPosition >= mEventList.length) {
				mPosition = 0;
			}

			if(apiLevel >= 14) {
				// Assumes mEventList's length matches the cursor's row count, which onCreate's
				// caller and the delete path maintain.
				mCursor.moveToPosition(mPosition);

				showEvent();
			}else {
				if ( mCursor != null) {
					mCursor.close();
				}
				mCursor = null;
				Uri contentUri    = ContentUris.withAppendedId(URI_BOOKMARKS, mEventList[mPosition]);
				mCursor = getContentResolver().query(contentUri, null, null, null, null);
				if ( mCursor != null && mCursor.moveToFirst()) {
					showEvent();
				}
			}
		}
	}

	private void showEvent() {
		// These columns are required: getColumnIndexOrThrow throws IllegalArgumentException if any
		// is missing.
		String title = mCursor.getString(mCursor.getColumnIndexOrThrow("title"));
		String url = mCursor.getString(mCursor.getColumnIndexOrThrow("url"));
		int bookmark = mCursor.getInt(mCursor.getColumnIndexOrThrow("bookmark"));
		long createdate = mCursor.getLong(mCursor.getColumnIndexOrThrow("created"));
		long lastdate = mCursor.getLong(mCursor.getColumnIndexOrThrow("date"));
		int visitTotal = mCursor.getInt(mCursor.getColumnIndexOrThrow("visits"));
		byte[] favicon = mCursor.getBlob(mCursor.getColumnIndexOrThrow("favicon"));
		((TextView)findViewById(R.id.title)).setText(title);
		// Both timestamps are shown with weekday, full date and 24-hour time.
		int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME
                | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR
                | DateUtils.FORMAT_24HOUR;
		String sCreatedate = DateUtils.formatDateTime(this, createdate, flags);
		String sLastdate = DateUtils.formatDateTime(this, lastdate, flags);
		((TextView)findViewById(R.id.createdate)).setText(sCreatedate);
		((TextView)findViewById(R.id.lastvisit)).setText(sLastdate);
		// A null favicon falls back to the built-in browser icon.
		if ( favicon != null) {
			Bitmap bitmap = BitmapFactory.decodeByteArray(favicon, 0, favicon.length);
			((ImageView)findViewById(R.id.ivIcon)).setImageBitmap(bitmap);
		} else {
			((ImageView)findViewById(R.id.ivIcon)).setImageDrawable(getResources().getDrawable(R.drawable.ic_search_browser));
		}
		((TextView)findViewById(R.id.url)).setText(Html.fromHtml("<u>" + url + "</u>"));
		((TextView)findViewById(R.id.url)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String url = ((TextView)view).getText().toString();
				BackupUtils.startURL(getApplicationContext(), url);
			}
		});
		if ( bookmark != 0) {
			findViewById(R.id.chbBookmark).setBackgroundDrawable(getResources().getDrawable(R.drawable.box_check));
		} else {
			findViewById(R.id.chbBookmark).setBackgroundDrawable(getResources().getDrawable(R.drawable.box_uncheck));
		}
		((TextView)findViewById(R.id.visitnumber)).setText(String.valueOf(visitTotal));
		((TextView)findViewById(R.id.tvPostion)).setText(String.valueOf(mPosition + 1) + "/" + String.valueOf(mEventList.length));
		// thumbnail and touch_icon are optional columns: a missing column is caught and treated as
		// no image.
		byte [] thumbnail = null;
		try {
			thumbnail = mCursor.getBlob(mCursor.getColumnIndexOrThrow("thumbnail"));
		} catch (IllegalArgumentException e) {
		}
		byte [] touch_icon = null;
		try {
			touch_icon = mCursor.getBlob(mCursor.getColumnIndexOrThrow("touch_icon"));
		} catch (IllegalArgumentException e) {
		}
		((ImageView)findViewById(R.id.ivThumbnail)).setImageBitmap(null);
		// Both images are hidden first, so they stay hidden when the blob is null or decoding
		// fails.
		findViewById(R.id.ivThumbnail).setVisibility(View.GONE);
		if ( thumbnail != null) {
			// The previous bitmap is recycled before a new one is decoded into the same field.
			if ( mThumbnail!= null) {
				mThumbnail.recycle();
			}
			mThumbnail = null;
			mThumbnail = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
			if ( mThumbnail != null) {
				((ImageView)findViewById(R.id.ivThumbnail)).setImageBitmap(mThumbnail);
				findViewById(R.id.ivThumbnail).setVisibility(View.VISIBLE);
			}
		}
		((ImageView)findViewById(R.id.ivTouchIcon)).setImageBitmap(null);
		findViewById(R.id.ivTouchIcon).setVisibility(View.GONE);
		if ( touch_icon != null) {
			if ( mTouchIcon!= null) {
				mTouchIcon.recycle();
			}
			mTouchIcon = null;
			mTouchIcon = BitmapFactory.decodeByteArray(touch_icon, 0, touch_icon.length);
			if ( mTouchIcon != null) {
				((ImageView)findViewById(R.id.ivTouchIcon)).setImageBitmap(mTouchIcon);
				findViewById(R.id.ivTouchIcon).setVisibility(View.VISIBLE);
			}
		}
	}
	
	// Horizontal swipe on the main area moves to the previous or next entry
	public View.OnTouchListener mTouchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent motion) {
			if ( motion.getAction() == MotionEvent.ACTION_DOWN) {
				Point point = new Point((int)motion.getX(), (int)motion.getY());
				mDownPt = point;
			} else if ( motion.getAction() == MotionEvent.ACTION_UP) {
				DisplayMetrics dm = new DisplayMetrics();
				dm = getResources().getDisplayMetrics();
				Point point = new Point((int)motion.getX(), (int)motion.getY());
				// MoveX is positive when the finger moved left. A swipe counts only when it is
				// mostly horizontal and longer than a fifth of the screen width (216 px on a 1080
				// px screen). A rightward swipe goes to the previous entry and a leftward one to
				// the next, with the same wrap-around as the buttons.
				int MoveX = mDownPt.x - point.x;
				int MoveY = mDownPt.y - point.y;
				if ( Math.abs(MoveX) > Math.abs(MoveY) && Math.abs(MoveX) > (dm.widthPixels / 5) && (point.x - mDownPt.x) > 0) {
					mPosition--;
					if (mPosition < 0) {
						mPosition = Math.max(0, mEventList.length - 1);
					}
					showCurrentEvent();
				} else if ( Math.abs(MoveX) > Math.abs(MoveY) && Math.abs(MoveX) > (dm.widthPixels / 5) && (point.x - mDownPt.x) < 0) {
					mPosition++;
					if (mPosition >= mEventList.length) {
						mPosition = 0;
					}
					showCurrentEvent();
				}
			}
			return false;
		}
		
	};
	
	
	/*===========================================================================================================
	 Unit Name 	: MyShareTask
	 =============================================================================================================*/
	public class MyShareTask extends AsyncTask<Integer, Integer, Boolean> {
		/**
		 * Row values are copied on the main thread so the background step never touches mCursor.
		 */
		private byte[] mFavicon = null;
		private byte[] mThumbData = null;
		private String mUrl = null;
		private String mTitle = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Reads the current row on the main thread, where showCurrentEvent has already
			// positioned mCursor.
			mFavicon = mCursor.getBlob(mCursor.getColumnIndexOrThrow("favicon"));
			try {
				mThumbData = mCursor.getBlob(mCursor.getColumnIndexOrThrow("thumbnail"));
			}catch (IllegalArgumentException e){
			}
			mUrl = mCursor.getString(mCursor.getColumnIndexOrThrow("url"));
			mTitle = mCursor.getString(mCursor.getColumnIndexOrThrow("title"));
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			boolean isHave = false;
			byte[] favicon  = mFavicon;
			byte[] thumbnail = mThumbData;

			// The favicon is preferred and the thumbnail is the fallback; whether the file save
			// succeeds decides if an image is attached.
			byte [] data = favicon;
			if ( data == null) {
				data = thumbnail;
			}

			isHave = CombinedListActivity.saveBitmap2File(data, BACKUP_SHARE_PATH_NAME);
			return isHave;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				// The text is "title(url)" and goes both in sms_body for messaging apps and in
				// EXTRA_TEXT.
				StringBuffer buffer = new StringBuffer();
				String url   		= mUrl;
				String title 		= mTitle;
				Intent intent = new Intent(Intent.ACTION_SEND);
				buffer.append(title);
				buffer.append("(");
				buffer.append(url);
				buffer.append(")");
				intent.putExtra("sms_body", buffer.toString());
				intent.putExtra(Intent.EXTRA_TEXT, buffer.toString());
				// With a saved file the intent carries it as an image/png stream; otherwise it is
				// sent as plain text. If no app handles ACTION_SEND, the exception is caught and
				// nothing happens.
				if (result) {
					intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(BACKUP_SHARE_PATH_NAME)));
					intent.setType("image/png");
				} else {
					intent.setType("text/plain");
				}
				startActivity(intent);
			} catch (ActivityNotFoundException ex) {
			}
		}
	}

}
