/*
 * Lists the browser's bookmark and history rows from the Browser provider in a skinned list,
 * loading them through an AsyncQueryHandler owned by an inner cursor adapter. Each query result
 * passes through the adapter's changeCursor, which stores it in the activity's mCursor, and then
 * through initCursor, which switches between the empty prompt and the list and collects the row
 * ids into mEventList. Row taps and the detail context item pass that id array and the row
 * position to BrowserDetailActivity. Delete and the sort dialog change the data or its order and
 * then re-run the query. Each row shows a favicon, a title, a formatted date and a checkbox that
 * flips the row's bookmark flag in the provider.
 */
package com.mellenia.backup.browser;

import android.app.AlertDialog;
import android.app.ListActivity;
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

/**
 * Besides the list screen it handles popup clicks, and BackupUtils.Defs supplies constants used
 * here such as SLEEP_TIME_5.
 */
public class BrowserListActivity extends ListActivity
	implements View.OnClickListener,
	BackupUtils.Defs
{
	/**
	 * Menu ids are offsets from Menu.FIRST; MENU_SORT goes in the options menu, DETAIL and DELETE
	 * in the row context menu.
	 */
	private final static int MENU_SORT   = Menu.FIRST + 1;
	private final static int MENU_DELETE = Menu.FIRST + 2;
	private final static int MENU_DETAIL = Menu.FIRST + 3;
	/**
	 * Passed unchanged as the flags argument of DateUtils.formatDateTime when each row's date is
	 * drawn.
	 */
	private final static int DATE_FLAG	=151;
	private MyAdapter mAdapter      = null;
	private ListView mListView      = null;
	/**
	 * Cursor the adapter currently shows; only MyAdapter.changeCursor writes it, while initCursor,
	 * delete and the click handlers read or move it.
	 */
	private Cursor mCursor			= null;
	private AlertDialog mAlertDlg   = null;
	private final static int SORT_NAME  = 0;
	private final static int SORT_DATE  = 1;
	private final static int SORT_VISIT = 2;
	private final static int SORT_BOOK  = 3;
	/**
	 * getCursor reads mSortIndex and mSortAsc; the index follows the dialog's list choice and the
	 * direction comes from the dialog button pressed.
	 */
	private int mSortIndex = SORT_DATE;
	private boolean mSortAsc = true;
	/**
	 * List position of the last long-pressed row, -1 until a context menu has opened.
	 */
	private int mSelectPos = -1;
	/**
	 * Row ids from column 0 in cursor order, rebuilt by initCursor, so index i holds the id shown
	 * at list position i.
	 */
	private long [] mEventList = null;
	
	/**
	 * ORDER BY clauses over the title, date, visits and bookmark columns, chosen in getCursor.
	 */
	private final static String mSortNameAsc  = "title ASC";
	private final static String mSortNameDesc = "title DESC";
	private final static String mSortDateAsc  = "date ASC";
	private final static String mSortDateDesc = "date DESC";
	private final static String mSortVisitAsc = "visits ASC";
	private final static String mSortVisitDesc= "visits DESC";
	private final static String mSortBookAsc  = "bookmark ASC";
	private final static String mSortBookDesc = "bookmark DESC";
	
	public final static String PKG_RSSREADER = "com.mellenia.rssreader";
	
	public final static int MSG_HIDE_POPUP = 3;
	
	/**
	 * Created on the main thread, so handleMessage runs on the UI thread where hiding the popup
	 * view is allowed; the background timer in onCreate posts MSG_HIDE_POPUP here.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MSG_HIDE_POPUP:
				//hide popup message
				findViewById(R.id.llPopupMsg).setVisibility(View.GONE);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Inflate our UI from its XML layout description.
        setContentView(R.layout.browser_list_view);
        
        //set Header text
        ((TextView)findViewById(R.id.tvHeaderTitle)).setText(R.string.backup_browser_bookmark_title);
        
        // Registering the activity as context-menu listener makes a long press on a row call
        // onCreateContextMenu.
        mListView = getListView();
        mListView.setOnCreateContextMenuListener(this);
        mListView.setTextFilterEnabled(true);
        
		//set background,list view color
		int skin = BackupSettingConfig.getSkin();
		BackupSkinUtils.setBackground(this);
		BackupSkinUtils.setHeaderTitle(this, findViewById(R.id.header_title), skin);
		BackupSkinUtils.setListView(this, mListView, skin);
		//popup frame drawable, offset by skin index
		findViewById(R.id.popupInfo).setBackgroundResource(R.drawable.dialogue_info + skin);
		findViewById(R.id.llPopupMsg).setOnClickListener(this);
		
		//set prompt text
        ((TextView)findViewById(R.id.tvPrompt)).setText(getString(R.string.backup_loading));
        ((TextView)findViewById(R.id.tvPrompt)).setTextColor(getResources().getColor(R.color.read_font));
        ((TextView)findViewById(R.id.tvPrompt)).setVisibility(View.VISIBLE);
        findViewById(R.id.id_main).setVisibility(View.INVISIBLE);
        
        // When the RSS reader package is missing, the popup is shown and a background thread
        // sleeps SLEEP_TIME_5, then posts MSG_HIDE_POPUP so the view is hidden on the UI thread.
        if(BackupUtils.checkApkExist(this, PKG_RSSREADER) == false) {
        	//show popup message
        	findViewById(R.id.llPopupMsg).setVisibility(View.VISIBLE);
        	new Thread(new Runnable() {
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
        
        //get last MyAdapter
		mAdapter = (MyAdapter)getLastNonConfigurationInstance();
		// A retained adapter already holds its cursor and query handler, so only its activity
		// reference is reset and no new query starts.
		if(mAdapter != null) {
			
			//reset MyAdapter activity
			mAdapter.setActivity(this);
			
			//bind MyAdapter to ListView
			setListAdapter(mAdapter);
		}
		else {
			//set MyAdapter
			mAdapter = new MyAdapter(getApplication(), this,
				R.layout.browser_list_item,
				null,
				new String[] {},
				new int[] {});
			// setActivity has to run before the first query, because changeCursor and the query
			// handler both dereference mActivity.
			mAdapter.setActivity(this);
			setListAdapter(mAdapter);
			
			// First load is asynchronous with the default order, date ascending.
			getCursor(mAdapter.getQueryHandler(), null, true);
		}
		
		mListView.setOnItemClickListener(mItemListener);
		
	}
	
	protected void onDestroy() {
		// Close the adapter's cursor and the current cursor.
        if (mAdapter != null) {
            // changeCursor keeps the adapter cursor and mCursor in step, so both fields normally
            // point at the same cursor.
            Cursor cursor = mAdapter.getCursor();
            if (cursor != null) {
            	cursor.close();
            }
        }
        
        if(mCursor != null) {
        	mCursor.close();
        }
        mCursor = null;
        
		// With mAdapter null, a query that completes later closes its cursor in onQueryComplete
		// instead of binding it.
		setListAdapter(null);
		mAdapter = null;
		super.onDestroy();
	}
 
	/**
	 * Tapping the popup starts installation of the RSS reader package through BackupUtils.
	 */
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.llPopupMsg:
			//install RssReader application
			BackupUtils.installApplication(this, PKG_RSSREADER);
			break;
		default:
			break;
		}
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_SORT, 0, R.string.menu_sort).setIcon(R.drawable.ic_menu_sort_by_size);
		return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
    	int itemId = item.getItemId();
		
        switch (itemId) {
        case MENU_SORT:
        	// The dialog is built once and reused; picking an item only records mSortIndex, and
        	// the query re-runs when the ascending or descending button is pressed.
        	if(mAlertDlg == null) {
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
						getCursor(mAdapter.getQueryHandler(), null, true);
					}
				})
				.setNegativeButton(R.string.menu_sort_desc, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int whichButton) {
						mSortAsc = false;
						getCursor(mAdapter.getQueryHandler(), null, true);
					}
				}).create();
        	}
        	mAlertDlg.show();
            break;
        default:
        	break;
        }
        return true;
	}
    
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	// Saved so onContextItemSelected knows which row the menu belongs to.
    	mSelectPos = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
    	menu.add(0, MENU_DETAIL, 0, R.string.app_details);
    	menu.add(0, MENU_DELETE, 0, R.string.menu_delete);
    	menu.setHeaderTitle(getText(R.string.backup_browser_bookmark_title));
    }
    
    public boolean onContextItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
        case MENU_DELETE:
        	if(mSelectPos != -1) {
        		// Column 0 of the long-pressed row is its id, which becomes the content URI of
        		// that single bookmark row.
        		mCursor.moveToPosition(mSelectPos);
        		long id = mCursor.getLong(0);
        		Uri uri = ContentUris.withAppendedId(Browser.BOOKMARKS_URI, id);
        		int ret = getContentResolver().delete(uri, null, null);
				if(ret != -1) {
					// Observers of the row URI are notified, then the async query re-runs with the
					// current sort so the list reloads.
					getContentResolver().notifyChange(uri, null);
					getCursor(mAdapter.getQueryHandler(), null, true);
				}
        	}
        	break;
        case MENU_DETAIL:
        	// Opens the detail screen with the long-pressed position and the full id list, the
        	// same data a plain tap sends.
        	if(mSelectPos != -1) {
        		mCursor.moveToPosition(mSelectPos);
            	
            	Intent intent = new Intent(BrowserListActivity.this, BrowserDetailActivity.class);
    			intent.putExtra("position", mSelectPos);
    			intent.putExtra("list", mEventList);
    			startActivity(intent);
        	}
	    	// Detail reports the item handled; delete falls through to the superclass result.
	    	return true;
        }
		return super.onContextItemSelected(item);
	}
    
    AdapterView.OnItemClickListener mItemListener = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	mCursor.moveToPosition(position);
        	
        	// The detail screen gets the tapped position and mEventList; for example position 2
        	// with ids {14, 9, 31} refers to row id 31.
        	Intent intent = new Intent(BrowserListActivity.this, BrowserDetailActivity.class);
			intent.putExtra("position", position);
			intent.putExtra("list", mEventList);
			startActivity(intent);
        }
    };
    
    /**
     * Builds ORDER BY from mSortIndex and mSortAsc and runs the bookmarks query through the
     * handler; async mode returns null and delivers rows via onQueryComplete, synchronous mode
     * returns the provider cursor, and a null handler throws IllegalArgumentException.
     */
    private Cursor getCursor(MyAdapter.MyQueryHandler queryHandler, String filter, boolean async) {
        if (queryHandler == null) {
            throw new IllegalArgumentException();
        }
        
        String sortOrder = null;
        switch(mSortIndex) {
        case SORT_NAME:
        	sortOrder = mSortNameAsc;
        	if(mSortAsc == false) {
        		sortOrder = mSortNameDesc;
        	}
        	break;
        case SORT_DATE:
        	sortOrder = mSortDateAsc;
        	if(mSortAsc == false) {
        		sortOrder = mSortDateDesc;
        	}
        	break;
        case SORT_VISIT:
        	sortOrder = mSortVisitAsc;
        	if(mSortAsc == false) {
        		sortOrder = mSortVisitDesc;
        	}
        	break;
        // For the bookmark column the mapping is inverted: ascending selects bookmark DESC, so
        // rows with flag 1 come first, and descending selects bookmark ASC.
        case SORT_BOOK:
        	sortOrder = mSortBookDesc;
        	if(mSortAsc == false) {
        		sortOrder = mSortBookAsc;
        	}
        	break;
        }
        
        // bindView reads this projection by index, so its order must keep id at 0, date at 3,
        // bookmark at 4, title at 5 and favicon at 7.
        Cursor cursor = queryHandler.doQuery(Browser.BOOKMARKS_URI,
        		BackupBrowser.mBrowserCols,
                null,
                null,
                sortOrder, async);
        
        if (cursor != null && async) {
        	initCursor(cursor, false);
        }
        return cursor;
    }

    /**
     * Called when a query completes; changeCursor sets mCursor, or null if the activity is
     * finishing, and the rest picks the empty prompt or the list.
     */
    public void initCursor(Cursor newCursor, boolean isLimited) {
		if(mAdapter != null) {
			mAdapter.changeCursor(newCursor);
			
			if(mCursor == null) {
				// With no cursor, any open context menu is closed because its saved position no
				// longer matches shown rows.
				closeContextMenu();
				
				//no record
	            ((TextView)findViewById(R.id.tvPrompt)).setText(getString(R.string.backup_no_browser));
	            ((TextView)findViewById(R.id.tvPrompt)).setTextColor(getResources().getColor(R.color.read_font));
	            ((TextView)findViewById(R.id.tvPrompt)).setVisibility(View.VISIBLE);
	            findViewById(R.id.id_main).setVisibility(View.INVISIBLE);
			}
			else {
				mEventList = null;
	        	if(mCursor.getCount() > 0)
	        	{
	        		// One pass copies every id; with 3 rows the array gets length 3 and slots 0 to
	        		// 2 filled from getPosition.
	        		mEventList = new long[mCursor.getCount()];
	        		
	        		mCursor.moveToFirst();
	        		do {
	        			int pos = mCursor.getPosition();
	        			mEventList[pos] = mCursor.getLong(0);
	        		} while(mCursor.moveToNext());
	        		
	        		((TextView)findViewById(R.id.tvPrompt)).setText("");
	                ((TextView)findViewById(R.id.tvPrompt)).setVisibility(View.INVISIBLE);
	                findViewById(R.id.id_main).setVisibility(View.VISIBLE);
	        	}
	        	else {
	        		//no record
	        		((TextView)findViewById(R.id.tvPrompt)).setText(getString(R.string.backup_no_browser));
	                ((TextView)findViewById(R.id.tvPrompt)).setTextColor(getResources().getColor(R.color.read_font));
	                ((TextView)findViewById(R.id.tvPrompt)).setVisibility(View.VISIBLE);
	                findViewById(R.id.id_main).setVisibility(View.INVISIBLE);
	        	}
			}
		}
    }
    
    /**
     * Built with a null cursor and empty from/to arrays, so the superclass binds no columns and
     * bindView fills each row; it owns the query handler and reaches the activity through
     * mActivity, which setActivity must set before any cursor change.
     */
    class MyAdapter extends SimpleCursorAdapter {
    	private BrowserListActivity mActivity   = null;
    	private MyQueryHandler mQueryHandler = null;
    	
    	public MyAdapter(Context context,
    			BrowserListActivity activity,
    			int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to);
            mQueryHandler = new MyQueryHandler(context.getContentResolver());
            getColumnIndices(c);
        }
    	
    	public MyQueryHandler getQueryHandler() {
            return mQueryHandler;
        }
    	
    	public void setActivity(BrowserListActivity activity) {
            mActivity = activity;
        }
    	
    	private void getColumnIndices(Cursor cursor) {
    	}
    	
    	public void changeCursor(Cursor cursor) {
            // While the activity is finishing a new cursor is closed and replaced by null, so
            // nothing binds to a closing screen.
            if(mActivity.isFinishing() && cursor != null) {
                cursor.close();
                cursor = null;
            }
            // Passing the same cursor again does nothing; otherwise mCursor is updated before
            // super.changeCursor, which closes the previous cursor.
            if (cursor != mActivity.mCursor) {
            	mActivity.mCursor = cursor;
                getColumnIndices(cursor);
                super.changeCursor(cursor);
            }
        }
    	
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View v = super.newView(context, cursor, parent);
            // The holder caches the row's child views in the view tag so bindView avoids repeated
            // findViewById on recycled rows.
            ViewHolders vh = new ViewHolders();
            vh.icon      = (ImageView) v.findViewById(R.id.icon);
            vh.bookmark  = (ImageView) v.findViewById(R.id.bookmark);
            vh.line1     = (TextView)  v.findViewById(R.id.line1);
            vh.line2     = (TextView)  v.findViewById(R.id.line2);
            v.setTag(vh);
            return v;
        }
        
        public void bindView(View view, Context context, Cursor cursor) {
        	super.bindView(view, context, cursor);
        	
        	ViewHolders vh = (ViewHolders) view.getTag();
        	// Column indexes follow BackupBrowser.mBrowserCols, as listed at the query in
        	// getCursor.
        	long id = cursor.getLong(0);
        	long date = cursor.getLong(3);
        	String title = cursor.getString(5);
        	int bookmark = cursor.getInt(4);
        	byte[] favicon = cursor.getBlob(7);
        	
        	// The favicon blob is decoded on every bind; a null blob uses the default browser
        	// drawable.
        	if (favicon != null) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(favicon, 0, favicon.length);
                vh.icon.setImageBitmap(bitmap);
            } else {
            	vh.icon.setImageDrawable(BrowserListActivity.this.getResources().getDrawable(R.drawable.ic_search_browser));
            }
        	
        	if(bookmark != 0)
			{
				vh.bookmark.setImageDrawable(BrowserListActivity.this.getResources().getDrawable(R.drawable.box_check));
			}
			else {
				vh.bookmark.setImageDrawable(BrowserListActivity.this.getResources().getDrawable(R.drawable.box_uncheck));
			}
        	// The row id goes in the checkbox tag as a boxed Long, so the listener toggles
        	// whichever row the recycled view currently shows.
        	vh.bookmark.setTag(id);
			vh.bookmark.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					//toggle the bookmark flag of this entry
					long id = (Long) v.getTag();
					Uri uri = ContentUris.withAppendedId(Browser.BOOKMARKS_URI, id);
					
					// The flag is read fresh from the provider, not from the bound cursor; a
					// stored 1 becomes 0 and any other value becomes 1.
					Cursor cursor = getContentResolver().query(uri, BackupBrowser.mBrowserCols, null, null, null); 
					if(cursor != null && cursor.moveToFirst())
					{
						int bookmark = cursor.getInt(4);
						if(bookmark != 0) {
							bookmark = 0;
						}
						else {
							bookmark = 1;
						}
						
						ContentValues cv = new ContentValues();
						cv.put("bookmark", bookmark);
						ContentResolver resolver = getContentResolver();
						resolver.update(uri, cv, null, null);
					}
					
					if(cursor != null) {
						cursor.close();
					}
				}
			});
        	
        	// The date column holds milliseconds, which formatDateTime renders with DATE_FLAG.
        	String dateStr = DateUtils.formatDateTime(BrowserListActivity.this, date, DATE_FLAG);
        	vh.line1.setText(title);
			vh.line2.setText(dateStr);
			
			vh.line1.setTextColor(getResources().getColor(R.color.read_font));
			vh.line2.setTextColor(Color.BLACK);
        }
        
        /**
         * Loads in two steps: a first query with a limit parameter of 100 shows rows quickly, and
         * a full query follows when that first result may be truncated.
         */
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
			 * Async mode stores the unlimited arguments in QueryArgs as the cookie and queries the
			 * limited URI; synchronous mode queries the plain URI through the activity's resolver
			 * and can return null when no resolver is available.
			 */
			public Cursor doQuery(Uri uri, String[] projection,
                    String selection, String[] selectionArgs,
                    String sortOrder, boolean async) {
        		
	    		Cursor cursor = null;
	    		if(async) {
	    			//first query is limited to 100 rows, the full query follows in onQueryComplete
	    			Uri limituri = uri.buildUpon().appendQueryParameter("limit", "100").
	    			build();
	    			
	    			QueryArgs args = new QueryArgs();
	    			args.uri = uri;
	    			args.projection = projection;
	    			args.selection = selection;
	    			args.selectionArgs = selectionArgs;
	    			args.sortOrder = sortOrder;
	    			
	    			// Token 0 together with the QueryArgs cookie marks the first, limited query,
	    			// and onQueryComplete needs both to start the full one.
	    			startQuery(0, args, limituri, projection, selection, selectionArgs, sortOrder);
	    		}
	    		else {
	    			ContentResolver resolver = mActivity.getContentResolver();
	    			if(resolver != null) {
	    				cursor = resolver.query(uri, projection, selection, selectionArgs, sortOrder);
	    			}
	    		}
	    		return cursor;
        	}
        	
			@Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        		// mAdapter is null after onDestroy, so a late result is closed and dropped.
        		if (mActivity.mAdapter == null) {
        			if (cursor != null) {
        				cursor.close();
        			}
        			return;
        		}
        		// Every result, limited or full, is shown at once through initCursor.
        		mActivity.initCursor(cursor, cookie != null);
        		
        		// With 250 bookmarks the first result holds 100 rows, so token 1 re-queries
        		// without the limit and 250 rows replace them; with 40 rows no second query runs,
        		// and the token 1 result never chains again because its cookie is null.
        		if (token == 0 && cookie != null && cursor != null && cursor.getCount() >= 100) {
                    QueryArgs args = (QueryArgs) cookie;
                    startQuery(1, null, args.uri, args.projection, args.selection,
                            args.selectionArgs, args.sortOrder);
                }
        	}
        }
    }
    
    /**
     * Child views of one list row, stored in that row's tag by newView and read back in bindView.
     */
    class ViewHolders {
    	public ImageView icon;
    	public ImageView bookmark; 
    	public TextView  line1;
    	public TextView  line2;
    }
}
