/*
 * Shows the device's message threads as a list, newest first, and lets the user open, share, text
 * back or delete a thread. A single AsyncQueryHandler loads the thread cursor off the main thread,
 * and its result becomes both the adapter's cursor and mCursor, which the click, context-menu and
 * delete code all read by position. mSelectPos ties the context menu to the later menu action and
 * to the delete confirmation result. Deletion runs on a worker thread, and the main-thread
 * mHandler then dismisses the progress dialog and starts a fresh query.
 */
package com.mellenia.backup.sms.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.mellenia.backup.BackupUtils;
import com.mellenia.backup.R;
import com.mellenia.backup.contact.ui.ContactUtils;
import com.mellenia.backup.preference.BackupSettingConfig;
import com.mellenia.backup.preference.BackupSkinUtils;
import com.mellenia.backup.provider.SqliteWrapper;
import com.mellenia.backup.provider.Telephony;
import com.mellenia.backup.sms.BackupSms;
import com.mellenia.backup.contact.data.Contact;
import com.mellenia.backup.sms.data.Conversation;
import com.mellenia.dialog.DialogWarningActivity;

public class ConversationListActivity extends ListActivity implements BackupUtils.Defs, View.OnClickListener {

	/**
	 * Lets startAsyncQuery cancel a pending thread-list query and lets onQueryComplete recognise
	 * its result.
	 */
	private static final int THREAD_LIST_QUERY_TOKEN = 1701;


	private static final int MENU_VIEW                               = 1;
	private static final int MENU_SHARE								= 2;
	private static final int MENU_SMS							=      3;
	private static final int MENU_DELETE								= 4;
	
	/**
	 * Request code for the confirmation screen; onActivityResult only deletes when this code comes
	 * back with RESULT_OK.
	 */
	private static final int REQ_CODE_DELETE = 2;


	private static final int DLG_SHOW_PROGRESS = 1;

	private static final int MSG_UPDATE_LIST = 2;

	private ConversationListAdapter mAdapter = null;
	public ProgressDialog mDialog = null;
	private ListView mListView = null;
	private Cursor mCursor = null;
	/**
	 * Row picked by the last context menu, or -1 when none; every requery resets it to -1, so menu
	 * actions made after a reload fall through to the superclass.
	 */
	private int mSelectPos = -1;

	private int mSkinIndex = 0;

	/**
	 * Runs on the main thread, so the delete worker posts MSG_UPDATE_LIST here instead of touching
	 * the dialog or the list itself.
	 */
	public Handler mHandler = new Handler()
	{

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_LIST:
			{
				if(mDialog != null)
				{
					mDialog.dismiss();
					// removeDialog discards the cached dialog, so the next showDialog call goes
					// through onCreateDialog again and reassigns mDialog.
					removeDialog(DLG_SHOW_PROGRESS);
				}

				mDialog = null;
				startAsyncQuery();
			}
			break;

			default:
				break;
			}

			super.handleMessage(msg);
		};

	};

	private ThreadListQueryHandler mQueryHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_list_view);
		TextView tvTitle = (TextView)findViewById(R.id.tvHeaderTitle);
		tvTitle.setText(R.string.backup_sms_title);
		
		mListView = getListView();

		mSkinIndex = BackupSettingConfig.getSkin();
		BackupSkinUtils.setBackground(this);
		BackupSkinUtils.setHeaderTitle(this, findViewById(R.id.header_title), mSkinIndex);
		BackupSkinUtils.setListView(this, mListView, mSkinIndex);
		findViewById(R.id.btnBack).setOnClickListener(this);

		((TextView)findViewById(R.id.tvPrompt)).setText(getString(R.string.backup_loading));
		((TextView)findViewById(R.id.tvPrompt)).setTextColor(getResources().getColor(R.color.read_font));
		((TextView)findViewById(R.id.tvPrompt)).setVisibility(View.VISIBLE);
		// The list stays hidden behind the loading prompt until the first query result arrives in
		// onQueryComplete.
		findViewById(R.id.id_main).setVisibility(View.INVISIBLE);

		// Contact and Conversation are initialised before the first query and released again in
		// onDestroy.
		Contact.init(this);
		Conversation.init(this);

		mQueryHandler = new ThreadListQueryHandler(getContentResolver());

		this.mListView.setOnCreateContextMenuListener(this);
		mListView.setTextFilterEnabled(true);

		mListView.setOnItemClickListener(mItemListener);

		initListAdapter();
	}

	
	@Override
	protected void onStart() {
		super.onStart();
		if (!Conversation.loadingThreads()) {
            Contact.invalidateCache();  
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Dropping the adapter also sets up the null check in onQueryComplete, and the cursor is
		// closed here because the adapter no longer holds it.
		setListAdapter(null);

		if(mCursor != null)
		{
			mCursor.close();
		}

		if(mDialog != null)
		{
			mDialog.dismiss();
		}

		mCursor = null;
		mDialog = null;
		mAdapter = null;

		Contact.uninit();
		Conversation.uninit();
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
		default:
			break;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		startAsyncQuery();
	}

	AdapterView.OnItemClickListener mItemListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
            // Opens the message screen for the tapped thread, passing the thread's _id as the
            // "thread_id" extra.
            if(mCursor != null && mCursor.getCount() >= position)
            {
                mCursor.moveToPosition(position);
                long nId = mCursor.getLong(mCursor.getColumnIndex("_id"));
                
                Intent intent = new Intent(ConversationListActivity.this, MessageActivity.class);
                intent.putExtra("thread_id", nId);
                
                startActivity(intent);
            }
        }

    };


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

        // Remembered for onContextItemSelected and, for a delete, onActivityResult, which reuse
        // this position on mCursor.
        mSelectPos = info.position;

        mCursor.moveToPosition(mSelectPos);
        int nMsgCount = mCursor.getInt(mCursor.getColumnIndex("message_count"));

        menu.add(0, MENU_VIEW, 0, R.string.backup_contact_view);

        // Share is offered only when the thread holds exactly one message, because MENU_SHARE
        // sends just the first message's body.
        if(nMsgCount == 1)
        {
        	menu.add(0, MENU_SHARE, 0, R.string.sms_message_share);
        }

        menu.add(0, MENU_SMS, 0, R.string.backup_contact_sms);
        menu.add(0, MENU_DELETE, 0, R.string.menu_delete);

        menu.setHeaderTitle(getString(R.string.backup_sms_title));

    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        if(mSelectPos == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch(item.getItemId())
        {
            case MENU_VIEW:
            {
            	mCursor.moveToPosition(mSelectPos);
    			long nId = mCursor.getLong(mCursor.getColumnIndex("_id"));
    			
    			Intent intent = new Intent(ConversationListActivity.this, MessageActivity.class);
    			intent.putExtra("thread_id", nId);
    			
    			startActivity(intent);
            }
                break;
            case MENU_SMS:
            {
            	mCursor.moveToPosition(mSelectPos);
    			String strRecipientIds = mCursor.getString(mCursor.getColumnIndex("recipient_ids"));
    			
    			String []nRecipientIds = strRecipientIds.split(" ");
    			
    			long nId = 0;
    			try
    			{
    				nId = Long.parseLong(nRecipientIds[0]);
    			}
    			catch (NumberFormatException e)
    			{
    				nId = 0;
    			}
    			String strWhere = null;
    			Uri uri = Uri.parse("content://mms-sms/canonical-address/"+nId);
    			Cursor cur = getContentResolver().query(uri, null, null, null, null);
    			if(cur != null && cur.moveToFirst())
    			{
    				strWhere = cur.getString(cur.getColumnIndex("address"));
    			}
    			if(cur != null)
    			{
    				cur.close();
    				cur = null;
    			}
    			
    			// The SMS screen opens only when the lookup returned a non-empty address;
    			// otherwise the action does nothing.
    			if(strWhere != null && strWhere.length() > 0)
    			{
    				ContactUtils.initiateSms(this, strWhere);
    			}
            }
            	break;
            case MENU_SHARE:
            {
            	mCursor.moveToPosition(mSelectPos);
            	long nId = mCursor.getLong(mCursor.getColumnIndex("_id"));
            	
            	Uri uri = ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, nId);
            	// Reads the thread's messages with the backup column set and shares the body of
            	// the first row.
            	Cursor cur = this.getContentResolver().query(uri, BackupSms.mSmsCols, null, null, null);
				
            	if(cur != null && cur.moveToFirst())
            	{
   				 	String strContent = cur.getString(cur.getColumnIndex("body"));
			        if( !TextUtils.isEmpty(strContent) )
			        {
			            try
			            {
				            Intent it = new Intent(Intent.ACTION_SEND);
				            it.putExtra("sms_body", strContent);
				            // The body goes into both sms_body and EXTRA_TEXT as plain text, and
				            // if no app accepts ACTION_SEND the exception is swallowed and nothing
				            // happens.
				            it.putExtra(Intent.EXTRA_TEXT, strContent);
				            it.setType("text/plain");
				            startActivity(it);
			            }
			            catch (ActivityNotFoundException e)
			            {                       
			            }
			        }
            	}
            	
            	if(cur != null)
            	{
            		cur.close();
            		cur = null;
            	}
            }
            break;
            case MENU_DELETE:
            {
                mCursor.moveToPosition(mSelectPos);
                int nMsgCount = mCursor.getInt(mCursor.getColumnIndex("message_count"));

                String strMessage = this.getString(R.string.sms_delete_group_prompt);
                // A single message uses the plain prompt, while a larger thread fills the count
                // into the format, so a thread of 5 messages gets the format with 5.
                if(nMsgCount > 1)
                {
                    strMessage = String.format(getString(R.string.sms_delete_group_format), nMsgCount);
                }
                
                Intent intent = new Intent(this, DialogWarningActivity.class);
                intent.putExtra("title", getString(R.string.sms_delete));
                intent.putExtra("message", strMessage);
                // The deletion itself waits for the confirmation screen's result in
                // onActivityResult.
                startActivityForResult(intent, REQ_CODE_DELETE);
            }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return super.onContextItemSelected(item);
    }
    
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	switch (requestCode) 
    	{
    		case REQ_CODE_DELETE:
    		{
    			if(mSelectPos != -1 && mCursor != null)
    			{
    				if(resultCode == Activity.RESULT_OK)
    				{
    					mCursor.moveToPosition(mSelectPos);
    					// The thread id is read here on the main thread, before the worker starts,
    					// so the worker never touches mCursor.
    					final long nId = mCursor.getLong(mCursor.getColumnIndex("_id"));
    					showDialog(DLG_SHOW_PROGRESS);
    					new Thread(new Runnable()
    					{
    						@Override
    						public void run() 
    						{
    							Uri uri = ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, nId);
    					    	// Queries every message of the thread and deletes each one by its
    					    	// own _id through URI_SMS.
    					    	Cursor cur = getContentResolver().query(uri, BackupSms.mSmsCols, null, null, null);
    					    	if(cur != null && cur.moveToFirst())
    							{
    					    		do {
    					    			long nId = cur.getLong(cur.getColumnIndex("_id"));
    					    			String strWhere = "_id = "+nId;
    					    			getContentResolver().delete(URI_SMS, strWhere, null);
    					    			
    					    			try {
    					    				// Pauses 50 ms after each delete, so a thread of 20
    					    				// messages spends at least one second sleeping before
    					    				// the list refreshes.
    					    				Thread.sleep(50);
    					    			} catch (InterruptedException e) {
    					    			}
									} while (cur.moveToNext());
    							}
    					    	
    					    	if(cur != null)
    					    	{
    					    		cur.close();
    					    		cur = null;
    					    	}
    					    	
    					    	// Sent even when the query found no rows, so the progress dialog
    					    	// is always dismissed and the list is reloaded.
    					    	mHandler.sendEmptyMessage(MSG_UPDATE_LIST);
    						}
    					}).start();    					
    				}
    			}
    		}
    		break;
    		default:
    			break;
		}
    }
    
    
    @Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id)
		{
			case DLG_SHOW_PROGRESS:
			{
				mDialog = new ProgressDialog(this);
				mDialog.setMessage(getString(R.string.deleting));
				mDialog.setIndeterminate(true);
				// Although the dialog is marked cancelable, the key listener consumes BACK, so the
				// user cannot close it while deletion runs.
				mDialog.setCancelable(true);
				mDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
				{
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						switch(keyCode)
						{
							case KeyEvent.KEYCODE_BACK:
								return true;
						}

						return false;
					}
				});
				dialog = mDialog;
			}
				break;
			default:
				break;
		}

		return (dialog);
	}

    private void initListAdapter() 
    {
        // The adapter starts without a cursor and gets one when the first query completes.
        mAdapter = new ConversationListAdapter(this, null);
        mAdapter.setOnContentChangedListener(mContentChangedListener);
        setListAdapter(mAdapter);

        getListView().setRecyclerListener(mAdapter);

        startAsyncQuery();
    }

    private final ConversationListAdapter.OnContentChangedListener mContentChangedListener =
            new ConversationListAdapter.OnContentChangedListener() 
    {
        // Content changes on the adapter's cursor trigger a full requery rather than a cursor
        // requery.
        public void onContentChanged(ConversationListAdapter adapter) 
        {
            startAsyncQuery();
        }
    };

    public void onDraftChanged(final long nThreadId, final boolean bDraftState) 
    {
        // Posted through the query handler, which was created on the main thread, so the whole
        // list is redrawn on that thread.
        mQueryHandler.post(new Runnable() 
        {
            public void run() 
            {
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    private void startAsyncQuery() 
    {
    	mSelectPos = -1;
        try 
        {
            // Cancelling the pending query with the same token first means only the latest request
            // delivers a cursor.
            mQueryHandler.cancelOperation(THREAD_LIST_QUERY_TOKEN);
            mQueryHandler.startQuery(THREAD_LIST_QUERY_TOKEN, null, Conversation.sAllThreadsUri,
                    Conversation.ALL_THREADS_PROJECTION, null, null, "date DESC");
        } 
        catch (SQLiteException e) 
        {
            SqliteWrapper.checkSQLiteException(this, e);
        }
    }

    
	private final class ThreadListQueryHandler extends AsyncQueryHandler 
	{
        public ThreadListQueryHandler(ContentResolver contentResolver) 
        {
            super(contentResolver);
        }

        @Override
        protected void onQueryComplete(int nToken, Object nCookie, Cursor nCursor) 
        {
            switch(nToken)
            {
                case THREAD_LIST_QUERY_TOKEN:
                	// A result that arrives after onDestroy is closed and ignored.
                	if(mAdapter == null)
                	{
                		if(nCursor != null)
                		{
                			nCursor.close();
                		}
                		break;
                	}
                	mCursor = nCursor;
                	// changeCursor closes the previous cursor, so mCursor and the adapter always
                	// share the one open cursor.
                	mAdapter.changeCursor(mCursor);
                	
                	// An empty or null result hides the list again and shows the no-messages
                	// prompt in place of the loading text.
                	if(mCursor != null && mCursor.getCount() > 0)
                	{
                		((TextView)findViewById(R.id.tvPrompt)).setText("");
                		((TextView)findViewById(R.id.tvPrompt)).setVisibility(View.INVISIBLE);
                		findViewById(R.id.id_main).setVisibility(View.VISIBLE);
                	}
                	else
                	{
                		((TextView)findViewById(R.id.tvPrompt)).setText(getString(R.string.backup_no_sms));
                		((TextView)findViewById(R.id.tvPrompt)).setTextColor(getResources().getColor(R.color.read_font));
                		((TextView)findViewById(R.id.tvPrompt)).setVisibility(View.VISIBLE);
                		findViewById(R.id.id_main).setVisibility(View.INVISIBLE);
                	}
                	break;
                default:
                	break;
            }
        }
        
    }
}
