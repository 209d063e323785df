/*
 * Shows the SMS messages of one conversation thread in a list, whose id arrives as the "thread_id"
 * intent extra, under a header with the contact's name, number and photo. onCreate starts a
 * background query through the adapter's query handler, and onQueryComplete hands each result to
 * initCursor. initCursor swaps the cursor into the adapter, whose changeCursor also stores it in
 * mCursor, and then fills the header. Tapping, the context menu, the delete confirmation result
 * and the call and send buttons all read rows from the shared mCursor. mSelectPos carries the
 * long-pressed row from menu creation to the menu choice and the delete result.
 */
package com.mellenia.backup.sms.ui;

import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.mellenia.backup.BackupUtils;
import com.mellenia.backup.R;
import com.mellenia.backup.contact.ui.ContactUtils;
import com.mellenia.backup.preference.BackupSettingConfig;
import com.mellenia.backup.preference.BackupSkinUtils;
import com.mellenia.backup.provider.Telephony;
import com.mellenia.backup.sms.BackupSms;
import com.mellenia.backup.sms.SmsUtils;
import com.mellenia.dialog.DialogWarningActivity;

import java.util.List;

/**
 * The URI_SMS, URI_SMSINBOX, URI_SMSSENT and TYPE_SMS_SENT constants used unqualified below are
 * not declared in this class and so come through the implemented BackupUtils.Defs.
 */
public class MessageActivity extends ListActivity implements BackupUtils.Defs, View.OnTouchListener, View.OnClickListener{
	
	private MyAdapter mAdapter = null;
	private ListView mListView = null;
	
	/**
	 * Request code for the delete confirmation, matched in onActivityResult; it shares the value 2
	 * with MENU_SHARE but the two are looked up in separate places.
	 */
	private static final int REQ_CODE_DELETE = 2;
	private static final int MENU_DELETE = 0;
	private static final int MENU_READ = 1;
	private static final int MENU_SHARE = 2;
	
	/**
	 * Assigned only by MyAdapter.changeCursor, so it mirrors the adapter's cursor; it is null
	 * until the first query completes.
	 */
	private Cursor mCursor = null;
	/**
	 * -1 means no row has been long-pressed; it is set in onCreateContextMenu and never reset
	 * afterwards.
	 */
	private int mSelectPos = -1;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_message_list_view);
        ((TextView)findViewById(R.id.tvName)).setText(R.string.backup_sms_title);
		
        mListView = getListView();
        mListView.setOnCreateContextMenuListener(this);
		mListView.setTextFilterEnabled(true);
		
		final int skin = BackupSettingConfig.getSkin();
		BackupSkinUtils.setBackground(this);
		BackupSkinUtils.setHeaderTitle(this,findViewById(R.id.header_title), skin);
		BackupSkinUtils.setButtonSkin(this,(Button)findViewById(R.id.btnSend), skin);
		mListView.setSelector(R.drawable.backg_transparency);
		mListView.setDivider(null);
		
		// The compose bar starts hidden and nothing in this class shows it again.
		findViewById(R.id.llSendMsg).setVisibility(View.GONE);
		
		// The touch listener only swaps the pressed background, and because onTouch returns false
		// the click still reaches onClick.
		findViewById(R.id.llCall).setOnTouchListener(this);
		
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.llCall).setOnClickListener(this);
		findViewById(R.id.btnSend).setOnClickListener(this);
		
        // If an adapter was retained, it is rebound to this activity instance so that its
        // callbacks and changeCursor act on the current activity rather than the previous one.
        mAdapter = (MyAdapter)getLastNonConfigurationInstance();
        if (mAdapter != null) {
        	mAdapter.setActivity(this);
            setListAdapter(mAdapter);
        } else {
        	mAdapter = new MyAdapter(getApplication(), this, R.layout.sms_message_list_item, 
                    null, new String[] {}, new int[] {});
        	mAdapter.setActivity(this);
            setListAdapter(mAdapter);
            // In async mode this starts the background query and returns null; the list is filled
            // later when onQueryComplete calls initCursor.
            getCursor(mAdapter.getQueryHandler(), null, true);
        }
        
        mListView.setOnItemClickListener(mItemListener);
	}
	
	/**
	 * Once mAdapter is null, a query that completes late finds no adapter, and initCursor then
	 * closes its cursor instead of installing it.
	 */
	@Override
	protected void onDestroy() {
        if (mAdapter != null) {
            Cursor c = mAdapter.getCursor();
            if (c != null) {
                c.close();
            }
        }
        if(mCursor != null){
        	mCursor.close();
        }
        mCursor = null;
		setListAdapter(null);
		mAdapter = null;
		super.onDestroy();
	}
	
	/**
	 * Only unread messages are changed, and they are marked read; rows of a type other than 1 or 2
	 * are left untouched.
	 */
	AdapterView.OnItemClickListener mItemListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
			// The list position is used directly as the cursor row, which holds only while the
			// list has no header views.
			mCursor.moveToPosition(position);
			long id = mCursor.getLong(mCursor.getColumnIndex("_id"));
			int read = mCursor.getInt(mCursor.getColumnIndex("read"));
			int type = mCursor.getInt(mCursor.getColumnIndex("type"));
			if(read == 0){
				ContentValues values = new ContentValues();
				values.put("read", (read == 0) ? 1 : 0);
				
				if(1 == type){
					Uri contentUri = ContentUris.withAppendedId(URI_SMSINBOX, id);
					getContentResolver().update(contentUri, values, null, null);
				}else if(2 == type){
					Uri contentUri = ContentUris.withAppendedId(URI_SMSSENT, id);
					getContentResolver().update(contentUri, values, null, null);
				}
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		
		case R.id.llCall:{
			// The first row's address stands for the whole conversation, because every row comes
			// from one thread.
			if(mCursor != null && mCursor.moveToFirst()){
				String address = mCursor.getString(mCursor.getColumnIndex("address"));
				ContactUtils.initiateCall(this, address);
			}
		}
		break;
		
		case R.id.btnSend:{
			if(mCursor != null && mCursor.moveToFirst()){
				String address = mCursor.getString(mCursor.getColumnIndex("address"));
				String content = ((EditText)findViewById(R.id.etMessage)).getText().toString();
				if(!TextUtils.isEmpty(content)){
					SmsManager manage = SmsManager.getDefault();
					// divideMessage splits the text into parts that each fit one SMS. Each part is
					// sent and stored as its own sent-box row, so a text split into three parts
					// produces three rows.
					List<String> list = manage.divideMessage(content);
					for(String item : list){
						manage.sendTextMessage(address, null, item, null, null);
						
						// store the sent part in the sent box
						ContentValues values = new ContentValues();
						values.put("address", address);
						values.put("date", System.currentTimeMillis());
						values.put("read", 1);	//read
						values.put("status", 0);
						values.put("type", TYPE_SMS_SENT);
						values.put("body", item);
						
						getContentResolver().insert(URI_SMSSENT, values);
					}
					((EditText)findViewById(R.id.etMessage)).setText("");
				}
			}
		}
		break;

		default:
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// On press, the call area gets the skinned selected background, and any other action such
		// as move, up or cancel clears it. The skin index is added to the base drawable id, so the
		// skin variants' resource ids must follow the base id in skin order.
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			switch (v.getId()) {
			case R.id.llCall:{
				final int skin = BackupSettingConfig.getSkin();
				v.setBackgroundDrawable(getResources().getDrawable(R.drawable.cal_button_selected + skin));
			}
			break;
	
			default:
				break;
			}
		}else{
			switch (v.getId()) {
			case R.id.llCall:{
				v.setBackgroundDrawable(null);
			}
			break;
	
			default:
				break;
			}
		}
		return false;
	}
	
	/**
	 * Records the pressed position for the later handlers and builds the header from the contact
	 * name, read from column 2 of the contact cursor. If no contact matches, the header falls back
	 * to the raw address. The read/unread item and the header title are added only for types 1 and
	 * 2.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        mSelectPos = info.position;
        
        mCursor.moveToPosition(mSelectPos);
		int read = mCursor.getInt(mCursor.getColumnIndex("read"));
		int type = mCursor.getInt(mCursor.getColumnIndex("type"));
		String number = mCursor.getString(mCursor.getColumnIndex("address"));
		PhoneNumberUtils.stripSeparators(number);
			
		Cursor c_contacts = SmsUtils.getContactForPhoneNumber(this, number);
		String name = null;
		try {
			if (c_contacts != null && c_contacts.moveToFirst()) {
				name = c_contacts.getString(2);
			} else {
				name = number;
			}
		} finally {
			if (c_contacts != null) {
				c_contacts.close();
			}
		}
        
		menu.add(Menu.NONE, MENU_SHARE, 0, R.string.sms_message_share);
        menu.add(Menu.NONE, MENU_DELETE, 0, R.string.menu_delete);
        if(1==type || 2==type){
        	if(read==0){
        		menu.add(Menu.NONE, MENU_READ, 0, R.string.sms_read);
        	}else{
        		menu.add(Menu.NONE, MENU_READ, 0, R.string.sms_unread);
        	}
        	
        	 menu.setHeaderTitle(name);
        }
	}
	
	/**
	 * Returns early when nothing has been long-pressed, so the cases below can rely on mSelectPos
	 * pointing at a row.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (mSelectPos == -1) {
            // There is no selected item
            return super.onContextItemSelected(item);
        }
		
		switch (item.getItemId()) {
		case MENU_SHARE:{
			mCursor.moveToPosition(mSelectPos);
			String body = mCursor.getString(mCursor.getColumnIndex("body"));
			
			if(!TextUtils.isEmpty(body)){
				try {
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.putExtra("sms_body", body);
					// The body is put under both "sms_body" and EXTRA_TEXT so that SMS apps and
					// generic text targets both receive it. A missing handler is ignored.
					intent.putExtra(Intent.EXTRA_TEXT, body);
					intent.setType("text/plain");
					startActivity(intent);
				} catch (ActivityNotFoundException ex) {
				}
			}
		}
		break;
		
		// Nothing is deleted here. The body is shown in a confirmation activity, and the row is
		// removed in onActivityResult using the same mSelectPos.
		case MENU_DELETE:{
			mCursor.moveToPosition(mSelectPos);
			String body = mCursor.getString(mCursor.getColumnIndex("body"));
			Intent intent = new Intent(this, DialogWarningActivity.class);
			intent.putExtra("title", getString(R.string.sms_delete));
			intent.putExtra("message", body);
			startActivityForResult(intent, REQ_CODE_DELETE);
		}
		break;
		
		case MENU_READ:{
			mCursor.moveToPosition(mSelectPos);
			long id = mCursor.getLong(mCursor.getColumnIndex("_id"));
			int read = mCursor.getInt(mCursor.getColumnIndex("read"));
			int type = mCursor.getInt(mCursor.getColumnIndex("type"));
		
			ContentValues values = new ContentValues();
			// Toggles the flag: 0 becomes 1 and 1 becomes 0.
			values.put("read", (read == 0) ? 1 : 0);
			
			if(1 == type){
				Uri contentUri = ContentUris.withAppendedId(URI_SMSINBOX, id);
				getContentResolver().update(contentUri, values, null, null);
			}else if(2 == type){
				Uri contentUri = ContentUris.withAppendedId(URI_SMSSENT, id);
				getContentResolver().update(contentUri, values, null, null);
			}
		}
		break;
		
		default:
			break;
		}
		return super.onContextItemSelected(item);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		case REQ_CODE_DELETE:{
			if(mSelectPos != -1 && mCursor != null && resultCode == RESULT_OK){
				mCursor.moveToPosition(mSelectPos);
				long id = mCursor.getLong(mCursor.getColumnIndex("_id"));
				long threadId = mCursor.getLong(mCursor.getColumnIndex("thread_id"));
				
				// Both ids are longs read from the cursor, so the clause comes out as, for
				// example, "_id = 42 AND thread_id = 7".
				String where = "_id" + " = " + id +  " AND " + "thread_id" + " = " + threadId;
				getContentResolver().delete(URI_SMS, where, null);
			}
		}
		break;

		default:
			break;
		}
	}
	
	/**
	 * Throws on a null handler and returns null without querying when the intent has no thread_id.
	 * In async mode doQuery returns null, so the method stops at the null check and the cursor
	 * arrives through onQueryComplete. In sync mode the caller gets the cursor and must install it
	 * itself.
	 */
	private Cursor getCursor(MyAdapter.MyQueryHandler queryhandler, String filter,boolean async) {
        if (queryhandler == null) {
            throw new IllegalArgumentException();
        }
        
        Uri uri = null;
        Cursor ret = null;
        long threadID = getIntent().getLongExtra("thread_id", -1);
        if(threadID != -1){
            uri = ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, threadID);
    		ret = queryhandler.doQuery(uri, BackupSms.mSmsCols, null, null, null, async);
        }else{
        	return null;
        }
        
        if(ret == null){
        	return null;
        }
        
        if(async){
        	initCursor(ret, false);
        }
        return ret;
    }
	
	/**
	 * Installs a new cursor and refreshes the header from its first row. The contact id in column
	 * 3 of the contact cursor selects the contact's photo row in the Data table, and the photo
	 * bytes come from its data15 blob; without a photo, a skinned placeholder icon is shown. When
	 * the adapter is gone, the cursor is closed so that it is not leaked.
	 */
	public void initCursor(Cursor newCursor,boolean async){
		if(mAdapter != null){
			mAdapter.changeCursor(newCursor);
			// mCursor is null here when the new cursor was null or was dropped because the
			// activity is finishing, and then any open context menu, which would read mCursor, is
			// closed.
			if(mCursor == null){
				closeContextMenu();
			}else{
				Bitmap bitmap = null;
				byte[] btPhotos = null;
				BitmapDrawable mBitmap = null;
				ImageView ivCantactIcon = (ImageView)findViewById(R.id.ivCantactIcon);
				
				if(newCursor != null && newCursor.moveToFirst()){
					
					String address = newCursor.getString(newCursor.getColumnIndex("address"));
					PhoneNumberUtils.stripSeparators(address);
					
					Cursor cursor = SmsUtils.getContactForPhoneNumber(this, address);
					String name = null;
									
					try {
					if (cursor != null && cursor.moveToFirst()) {
						name = cursor.getString(2);
						
						long mPersonId = cursor.getLong(3);
			            String where = "contact_id =?  AND mimetype ==\"vnd.android.cursor.item/photo\"";
			            Cursor photoCursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, where,
			                    new String[] { String.valueOf(mPersonId) }, null);
			            if(photoCursor.moveToFirst()){
			                btPhotos = photoCursor.getBlob(photoCursor.getColumnIndex("data15"));
			            }
			            if(photoCursor != null){
			                photoCursor.close();
			            }
					} else {
						name = getString(R.string.backup_contact_unknown);
					}
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}
						
					if(btPhotos != null){
						bitmap = BitmapFactory.decodeByteArray(btPhotos, 0, btPhotos.length);
						mBitmap = new BitmapDrawable(getResources(),bitmap);
						ivCantactIcon.setImageDrawable(mBitmap);
					}else{
						final int skin = BackupSettingConfig.getSkin();
						ivCantactIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_contact_list_picture + skin));
					}
					
					((TextView)findViewById(R.id.tvName)).setText(name);
					((TextView)findViewById(R.id.tvNumber)).setText(address);
					
					// Scrolls to the last row; with 100 rows that is position 99.
					mListView.setSelection(newCursor.getCount()-1);
				}
			}
		}else if(newCursor != null){
			newCursor.close();
		}
	}

	/**
	 * The from and to arrays are empty, so super.bindView binds nothing and bindView fills every
	 * view by hand.
	 */
	class MyAdapter extends SimpleCursorAdapter {
		private MessageActivity mActivity = null;
		private MyQueryHandler mQueryHandler = null;
		
		public MyAdapter(Context context, MessageActivity activity, int layout,
				Cursor cursor, String[] from, int[] to) {
			super(context, layout, cursor, from, to);
			mQueryHandler = new MyQueryHandler(context.getContentResolver());
			getColumnIndices(cursor);
			
		}
		
		public MyQueryHandler getQueryHandler(){
			return mQueryHandler;
		}
		
		public void setActivity(MessageActivity activity){
			mActivity = activity;
		}
		
		private void getColumnIndices(Cursor cursor) {
			
		}
		
		@Override
		public void changeCursor(Cursor cursor) {
			// A cursor that arrives while the activity is finishing is closed and treated as null.
			if (mActivity.isFinishing() && cursor != null) {
				cursor.close();
				cursor = null;
			}
			// Swaps only when the cursor is new, keeping mCursor equal to the adapter's cursor.
			// CursorAdapter.changeCursor closes the old cursor.
			if (cursor != mActivity.mCursor) {
				mActivity.mCursor = cursor;
				getColumnIndices(cursor);
				super.changeCursor(cursor);
			}
		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// The child views are cached in the tag so that bindView, which runs for every
			// recycled row, avoids repeated lookups.
			View view = super.newView(context, cursor, parent);
			
			ViewHolders vh = new ViewHolders();
			vh.ryListItem = (LinearLayout)view.findViewById(R.id.ryListItem);
			vh.line1 = (TextView)view.findViewById(R.id.line1);
			vh.tvDate = (TextView)view.findViewById(R.id.tvDate);
			view.setTag(vh);
			
			return view;
		}
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);
			
			ViewHolders vh = (ViewHolders)view.getTag();
			
			// sms info
			String body = cursor.getString(cursor.getColumnIndex("body"));
			long date = cursor.getLong(cursor.getColumnIndex("date"));
			int type = cursor.getInt(cursor.getColumnIndex("type"));
			int read = cursor.getInt(cursor.getColumnIndex("read"));
			// The start and end are the same instant, so the range formats as a single date and
			// time that includes the weekday and year.
			String line1 = DateUtils.formatDateRange(context, date, date,
					DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY
					| DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE);
			
			// set sms info
			vh.tvDate.setText(line1);
			vh.line1.setText(body);
			
			int resid = 0;
			// Type 2 gets the sent background, types 3, 4 and 5 the outbox background, and
			// everything else, including type 1, the inbox background.
			switch (type) {
				case 2:
					resid = R.drawable.bg_sent;
					break;
					
				case 3:
				case 4:
				case 5:
					resid = R.drawable.bg_outbox;
					break;
					
				default:
					resid = R.drawable.bg_inbox;
					break;
			}
			
			// Unread rows use the unread color for both the body and the date. Read rows use the
			// read color for the body and black for the date.
			if(read == 0){
				vh.line1.setTextColor(getResources().getColor(R.color.unread_font));
				vh.tvDate.setTextColor(getResources().getColor(R.color.unread_font));
			}else{
				vh.line1.setTextColor(getResources().getColor(R.color.read_font));
				vh.tvDate.setTextColor(Color.BLACK);
			} 
			
			vh.ryListItem.setBackgroundResource(resid);
		}
		
		
		
		
		class MyQueryHandler extends AsyncQueryHandler {
			
			MyQueryHandler(ContentResolver res) {
				super(res);
			}
			
			/**
			 * In async mode the query runs on a copy of the URI with a "limit=100" parameter under
			 * token 0. The unlimited parameters go in the cookie, and the method returns null. In
			 * sync mode the activity's resolver queries directly and the cursor is returned.
			 */
			public Cursor doQuery(Uri uri, String[] projection,
					String selection, String[] selectionArgs, String sortOrder, boolean async) {
				if(async){
					Uri limituri = uri.buildUpon().appendQueryParameter("limit", "100").build();
					
					QueryArgs args = new QueryArgs();
					args.uri = uri;
					args.projection = projection;
					args.selection = selection;
					args.selectionArgs = selectionArgs;
					args.sortOrder = sortOrder;

					startQuery(0, args, limituri, projection, selection, selectionArgs, sortOrder);
					return null;
				}else{
					Cursor cursor = null;
					ContentResolver resolver = mActivity.getContentResolver();
					if(resolver == null){
						return null;
					}
					
					cursor = resolver.query(uri, projection, selection, selectionArgs,sortOrder);
					return cursor;
				}
			}
			
			/**
			 * Each result, both the limited and the full one, replaces the list through
			 * initCursor. Only a token-0 result with at least 100 rows starts the unlimited
			 * token-1 query, whose null cookie stops any further chaining. With 250 messages, the
			 * first pass shows 100 and the second shows all 250; with 40 messages, only one query
			 * runs.
			 */
			@Override
			protected void onQueryComplete(int token, Object cookie,
					Cursor cursor) {
				mActivity.initCursor(cursor, (cookie != null));
				
				//0 first background,1 second background
				if(token == 0 && cookie != null && cursor != null && mActivity.mAdapter != null){
					if(cursor.getCount() >= 100){
						QueryArgs args = (QueryArgs) cookie;
						
						startQuery(1, null, args.uri, args.projection, args.selection, args.selectionArgs, args.sortOrder);
					}
				}
			}
			
			/**
			 * Holds the unlimited query's parameters between the limited first query and the
			 * follow-up one.
			 */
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
	 * Cached child views of one list row, stored as that row's tag by newView.
	 */
	class ViewHolders{
		public TextView line1;
		public TextView line2;
		public LinearLayout ryListItem;
		public TextView tvDate;
	}
	
}
