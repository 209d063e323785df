/*
 * Lists recommended applications from the recommend table of the backup content provider, seeding
 * that table from string-array resources when its row count does not match the icon array.
 * onCreate either reuses an adapter handed over by a previous instance or creates an empty one and
 * starts an asynchronous load through the adapter's query handler. onQueryComplete passes each
 * result to initCursor, which swaps it into the adapter, and the adapter mirrors its current
 * cursor in mCursor. Each row shows an asset icon, a name, a prompt and an install-state button,
 * and tapping a row passes its package name to BackupUtils.installApplication.
 */
package com.mellenia.backup.help;

import android.app.ListActivity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.mellenia.backup.BackupUtils;
import com.mellenia.backup.R;
import com.mellenia.backup.preference.BackupSettingConfig;
import com.mellenia.backup.preference.BackupSkinUtils;
import com.mellenia.backup.provider.BackupStore;

import java.io.IOException;

/**
 *	显示用户推荐程序的列表界面，点击条目时交由BackupUtils.installApplication处理对应的程序包。
 */
public class RecommendListActivity 
extends ListActivity 
implements View.OnClickListener
{

	private MyAdapter mAdapter = null;
	private ListView mListView = null;
	/**
	 * Set by MyAdapter.changeCursor to the adapter's current cursor; the item listener reads rows
	 * from it and onDestroy closes it.
	 */
	private Cursor mCursor = null;
	
	AdapterView.OnItemClickListener mItemListener = new AdapterView.OnItemClickListener() {

		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// The list position equals the cursor row because the adapter is bound to this same
			// cursor.
			mCursor.moveToPosition(position);
			String pkgname = mCursor.getString(mCursor.getColumnIndex("package"));
			BackupUtils.installApplication(RecommendListActivity.this, pkgname);
			
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.main_list_view);
		((TextView)findViewById(R.id.tvHeaderTitle)).setText(R.string.recommend_software);
	
		mListView = getListView();
		mListView.setOnCreateContextMenuListener(this);
		mListView.setTextFilterEnabled(true);


		int index = BackupSettingConfig.getSkin();
		BackupSkinUtils.setBackground(this);
		BackupSkinUtils.setHeaderTitle(this, findViewById(R.id.header_title), index);
		BackupSkinUtils.setListView(this, mListView, index);
		
		// 设置列表的动作按钮
		findViewById(R.id.btnBack).setOnClickListener(this);
		
		// A handed-over adapter is reattached without a new query. Its mActivity must be updated
		// first, since changeCursor and the query handler call back through it.
		mAdapter = (MyAdapter) getLastNonConfigurationInstance();
		if(mAdapter != null)
		{
			mAdapter.setActivity(this);
			setListAdapter(mAdapter);
		}else
		{
			// Empty from/to arrays leave all binding to bindView. setActivity must come before
			// getBlockCursor, because query completion calls back through mActivity.
			mAdapter = new MyAdapter(getApplication(), 
					this, R.layout.list_item_icon_recommend, null, new String[] {}, new int[] {});
			
			mAdapter.setActivity(this);
			setListAdapter(mAdapter);
			getBlockCursor(mAdapter.getQueryHandler(),null,true);
		}

		mListView.setOnItemClickListener(mItemListener);
	}

	
	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
	}


	@Override
	protected void onDestroy() {

		if(mAdapter != null)
		{
			// The adapter's cursor and mCursor are normally the same object, as changeCursor keeps
			// them equal.
			Cursor c = mAdapter.getCursor();
			if (c != null)
			{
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

		switch(v.getId())
		{
		case R.id.btnBack:
		{
			finish();
		}
			break;
		}
	}
	
	
	private Cursor getBlockCursor(MyAdapter.MyQueryHandler queryhandler, String filterstring, boolean bAsync) {
        
        if (queryhandler == null) {
            throw new IllegalArgumentException();
        }		

        // The icon array drives the seed: its length is both the expected row count and the loop
        // bound, so the name, prompt and package arrays need at least as many entries.
        String[] listicon = getResources().getStringArray(R.array.list_recommend_icon);
        Cursor c = getContentResolver().query(BackupStore.RecommendColumns.CONTENT_URI,null, null, null, null);
        
        // 数据库中的记录与资源列表不一致时重新写入
        if(c.getCount()<=0 || c.getCount() != listicon.length)
        {
        	if(c.getCount()!=0)
        	{
        		getContentResolver().delete(BackupStore.RecommendColumns.CONTENT_URI,null,null);
        	}
	        String[] listname = getResources().getStringArray(R.array.list_recommend);
	        String[] listprompt = getResources().getStringArray(R.array.list_recommend_prompt);
	        String[] listpackage = getResources().getStringArray(R.array.list_recommend_package);
	
	        
	        ContentValues values = new ContentValues();
	        // All seeded rows share one timestamp, and each is a top-level non-folder entry with
	        // parent -1.
	        long lTime = System.currentTimeMillis();
	        for(int index=0,index_=listicon.length;index<index_;index++)
	        {
	        	values.clear();
	        	values.put("icon", listicon[index]);
	        	values.put("name", listname[index]);
	        	values.put("prompt", listprompt[index]);
	        	values.put("package", listpackage[index]);
	        	values.put("datetime", lTime);
	        	values.put("is_folder", 0);
	        	values.put("id_parent", -1);
	        	getContentResolver().insert(BackupStore.RecommendColumns.CONTENT_URI, values);
	        }
        }
        
        if(c!=null)c.close(); // 关闭Cursor

        Uri uri = BackupStore.RecommendColumns.CONTENT_URI.buildUpon().appendQueryParameter("distinct", "true").build();
            
        // In async mode ret is null here, so this method returns a cursor only for synchronous
        // calls.
        Cursor ret = queryhandler.doQuery(uri, null, null, null, null, bAsync);
        if (ret != null && bAsync) {
            initCursor(ret, false); // if querying finished, fill the cursor
        }

        return ret;
    }
	
	/**
	 * 将查询得到的Cursor交给列表的Adapter。
	 */
	public void initCursor(Cursor newCursor, boolean isLimited) {

        // With no adapter left, the new cursor has no owner and is closed here.
        if (mAdapter != null) {
            mAdapter.changeCursor(newCursor);
            // A null mCursor after the swap means the list was emptied, for example while
            // finishing, so any open context menu is dismissed.
            if (mCursor == null) {
            	closeContextMenu();
            }
        } else if (newCursor != null) {
            newCursor.close();
        }
    }	
	
	class MyAdapter extends SimpleCursorAdapter {
	
	    
	    /**
	     * Column positions in the current cursor, refreshed on each cursor change; they stay 0
	     * until a non-null cursor arrives.
	     */
	    private int mIcon;
	    private int mName;
	    private int mPrompt;
	    private int mPkgName;

	    private RecommendListActivity mActivity = null;
	    private MyQueryHandler mQueryHandler = null;
	    		
	    public MyAdapter(Context context, RecommendListActivity activity, int layout, 
	    		Cursor c, String[] from, int[] to) {
	        super(context, layout, c, from, to);
	        mQueryHandler = new MyQueryHandler(context.getContentResolver());
	        // 获取要显示项的索引位置.
			getColumnIndices(c);
	
	    }

	    public MyQueryHandler getQueryHandler() {
	        return mQueryHandler;
	    }

	    public void setActivity(RecommendListActivity newactivity) {
	        mActivity = newactivity;
	    }
	    
		private void getColumnIndices(Cursor cursor) 
		{
			// A null cursor keeps the previous indices; a missing column makes
			// getColumnIndexOrThrow throw IllegalArgumentException.
			if (cursor != null) {
				mIcon = cursor.getColumnIndexOrThrow("icon");
				mName = cursor.getColumnIndexOrThrow("name");
				mPrompt = cursor.getColumnIndexOrThrow("prompt");
				mPkgName = cursor.getColumnIndexOrThrow("package");
			}
		}

		@Override
		public void changeCursor(Cursor cursor) {
			// While the activity is finishing, an arriving cursor is closed and replaced by null,
			// so the list is emptied instead of filled.
			if (mActivity.isFinishing() && cursor != null) {
				cursor.close();
				cursor = null;
			}
			// Swapping only on a different cursor avoids rebinding, and it keeps mCursor equal to
			// the adapter's cursor for the click listener and onDestroy.
			if (cursor != mActivity.mCursor) {
				mActivity.mCursor = cursor;
				getColumnIndices(cursor);
				super.changeCursor(cursor);
			}
		}
	    
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View v = super.newView(context, cursor, parent);
			
	
			// Child views are looked up once per row view and kept in its tag, so bindView does no
			// lookups on recycled rows.
			ViewHolder vh = new ViewHolder();
			vh.icon = (ImageView) v.findViewById(R.id.icon);
			vh.line1 = (TextView) v.findViewById(R.id.line1);
			vh.line2 = (TextView) v.findViewById(R.id.line2);
			vh.button = (Button) v.findViewById(R.id.btnInstall);
			
	    	v.setTag(vh);
	        
			return v;
		}
	
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);
	
			ViewHolder vh = (ViewHolder)view.getTag();
	
	        vh.line1.setText(cursor.getString(mName));
	        vh.line2.setText(cursor.getString(mPrompt));
	
	        vh.line1.setTextColor(Color.BLACK);
	        vh.line2.setTextColor(Color.BLACK);
	        
	        // getAssets and getResources resolve to the enclosing activity, since this adapter is
	        // an inner class.
	        AssetManager am = getAssets();
	        String logo = cursor.getString(mIcon);
	        // The icon column holds an asset path. A blank value, or an asset that fails to open,
	        // shows the unknown icon; any other value is decoded via BackupUtils.decodeFile with
	        // 74 and 74.
	        if(logo == null || logo.trim().equals(""))
	        {
	        	vh.icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_unknown));
	        }else
	        {
		        try {
					vh.icon.setImageBitmap(BackupUtils.decodeFile(am.open(logo),74,74));
				} catch (IOException e) {
					e.printStackTrace();
					vh.icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_unknown));
				}
	        }
	
		    String pkgname = cursor.getString(mPkgName);
		    // An installed package gets a white label on bt_installed; an empty, missing or
		    // uninstalled package gets a red label on bt_uninstalled.
		    if(pkgname != null && !pkgname.equals("") && BackupUtils.checkApkExist(context, pkgname))
		    {
	    		vh.button.setTextColor(Color.WHITE);
		    	vh.button.setBackgroundResource(R.drawable.bt_installed);
		    	vh.button.setText(context.getString(R.string.recommend_install));
		    }else
		    {
	    		vh.button.setTextColor(Color.RED);
		    	vh.button.setBackgroundResource(R.drawable.bt_uninstalled);
		    	vh.button.setText(context.getString(R.string.recommend_uninstall));
		    }
		}
	
	    class MyQueryHandler extends AsyncQueryHandler {
			
	        MyQueryHandler(ContentResolver res) {
	            super(res);
	        }
	    
	        /**
	         * 根据async参数异步或同步读取ContentProvider数据；异步时返回null，结果在onQueryComplete中处理。
	         */
			public Cursor doQuery(Uri uri, String[] projection, String selection,String[] selectionArgs, String orderBy, boolean async) {
	            Cursor cursor = null;
	            // The unlimited arguments travel as the cookie, so onQueryComplete can re-run the
	            // query without the limit.
	            if (async) {
	                // Added the "limit" parameter to limit the number of results
	                // from the query.
	                Uri limituri = uri.buildUpon()
	                        .appendQueryParameter("limit", "100").build();
	                QueryArgs args = new QueryArgs();
	                args.uri = uri;
	                args.projection = projection;
	                args.selection = selection;
	                args.selectionArgs = selectionArgs;
	                args.sortOrder = orderBy;
	                startQuery(0, args, limituri, projection,
	                        selection, selectionArgs, orderBy);
	            } else {
	                cursor = null;
	                // The synchronous path queries on the calling thread and returns null if no
	                // resolver is available.
	                ContentResolver resolver = mActivity.getContentResolver();
	                if (resolver == null)
	                    return null;
	                cursor = resolver.query(uri, projection, selection, selectionArgs, orderBy);
	            }
	            return cursor;
	        }
	
	        /**
	         * Arguments of the first asynchronous query, kept without the limit parameter.
	         */
	        class QueryArgs {
	            public Uri uri;
	            public String [] projection;
	            public String selection;
	            public String [] selectionArgs;
	            public String sortOrder;
	        }
	
	        @Override
	        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
	            // Every completed query, first or follow-up, replaces the adapter's cursor.
	            mActivity.initCursor(cursor, cookie != null);
	            // check if we got a full cursor. If so, then run another query
	            if (token == 0 && cookie != null && cursor != null && mActivity.mAdapter != null && cursor.getCount() >= 100) {
	                // Note, if the content provider delivers results immediately, then there will be a recursion here, but that isn't likely
	                QueryArgs args = (QueryArgs) cookie;
	                // Only token 0 with its cookie triggers this, and the follow-up uses token 1
	                // with a null cookie, so at most one extra query runs. For example, if the
	                // provider applies the limit, 150 rows first show as 100 and are then replaced
	                // by all 150.
	                startQuery(1, null, args.uri, args.projection, args.selection, args.selectionArgs, args.sortOrder);
	            }
	        }
	    }
	
	    class ViewHolder
	    {
	    	ImageView icon;
	    	TextView line1;// name
	    	TextView line2;// prompt
	    	Button button;
	    }
	}
}
