/*
 * Shows the device's contacts in a skinned list, sorted by display name, and offers view, call,
 * SMS, email and edit actions for each one. Loading is asynchronous: MyQueryHandler first asks the
 * contacts provider for at most 100 rows, then reruns the query without the limit when that batch
 * came back full. Each result goes through initCursor into MyAdapter.changeCursor, which keeps the
 * activity's mCursor equal to the adapter's cursor. Click, context-menu and menu handlers all read
 * rows from that shared mCursor. A "loading" prompt stays visible until initCursor swaps in the
 * list or a "no contacts" message.
 */
package com.mellenia.backup.contact.ui;

import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.mellenia.backup.R;
import com.mellenia.backup.contact.data.Contact;
import com.mellenia.backup.preference.BackupSettingConfig;
import com.mellenia.backup.preference.BackupSkinUtils;
import com.mellenia.backup.provider.Telephony;

public class ContactListActivity extends ListActivity implements View.OnClickListener
{
	/**
	 * Item ids for the context menu and the options menu; handlers switch on these values.
	 */
	private static final int MENU_VIEW = 0;
	private static final int MENU_CALL = 1;
	private static final int MENU_SMS = 2;
	private static final int MENU_EMAIL = 3;
	private static final int MENU_EDIT = 4;
	private static final int MENU_DELETE = 5;
	private static final int MENU_BLACK = 6;
	private static final int MENU_WHITE = 7;
	private static final int MENU_CALL_EDIT = 8;
	private static final int MENU_SEND_CARD = 9;
	private static final int MENU_FILE_CONTACT = 10;
	private static final int MENU_GROUP = 11;

	private MyAdapter mAdapter = null;
	private ListView mListView = null;

	/**
	 * Same cursor the adapter displays; only MyAdapter.changeCursor assigns it, so click and menu
	 * handlers read the rows that are on screen.
	 */
	private Cursor mCursor = null;
	
	/**
	 * Row position saved by onCreateContextMenu so onContextItemSelected can reread that row; -1
	 * until a context menu has opened.
	 */
	private int mSelectPos = -1;
	
	/**
	 * Skin read once here; bindView adds it to a base drawable id to pick the skin's default
	 * avatar.
	 */
	private int mSkinIndex = 0;

    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        
		setContentView(R.layout.main_list_view);
		((TextView)findViewById(R.id.tvHeaderTitle)).setText(R.string.backup_contacts);

		mListView = getListView();
		mListView.setOnCreateContextMenuListener(this);
		mListView.setTextFilterEnabled(true);

		mSkinIndex = BackupSettingConfig.getSkin();
		BackupSkinUtils.setBackground(this);
		BackupSkinUtils.setHeaderTitle(this, findViewById(R.id.header_title), mSkinIndex);
		BackupSkinUtils.setListView(this, mListView, mSkinIndex);

        findViewById(R.id.btnBack).setOnClickListener(this);
        
		((TextView)findViewById(R.id.tvPrompt)).setText(getString(R.string.backup_loading));
		((TextView)findViewById(R.id.tvPrompt)).setTextColor(getResources().getColor(R.color.read_font));
		((TextView)findViewById(R.id.tvPrompt)).setVisibility(View.VISIBLE);
		// The list area stays hidden until initCursor knows whether any contacts exist.
		findViewById(R.id.id_main).setVisibility(View.INVISIBLE);
		
		// Paired with Contact.uninit in onDestroy.
		Contact.init(this);

		// An adapter kept across a configuration change is reused with its data, and no new query
		// starts; setActivity points it at this new instance.
		mAdapter = (MyAdapter) getLastNonConfigurationInstance();
		if (mAdapter != null) {
			mAdapter.setActivity(this);
			setListAdapter(mAdapter);
		} else {
			// Starts with no cursor and empty column mappings; bindView fills each row itself and
			// getCursor supplies the data.
			mAdapter = new MyAdapter(getApplication(), this, R.layout.contact_list_item, null, new String[]{}, new int[]{});
			// Must come before the query, since changeCursor and doQuery dereference mActivity.
			mAdapter.setActivity(this);
			setListAdapter(mAdapter);
	
			getCursor(mAdapter.getQueryHandler(), null, true);
		}		

		mListView.setOnItemClickListener(mItemListener);
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Closes the cursor the adapter holds, then mCursor; changeCursor normally keeps these as
        // the same object.
        if (mAdapter != null) {
            Cursor cur = mAdapter.getCursor();
            
            if(cur != null) {
            	cur.close();
            }
        }

        if(mCursor != null) {
        	mCursor.close();
        }
        mCursor = null;

        // Clearing mAdapter makes initCursor close any query result that arrives after destruction
        // instead of binding it.
        setListAdapter(null);
        mAdapter = null;
        
        Contact.uninit();
    }

	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.btnBack:
			finish();
			break;
		}
	}
	/**
	 * Opening a row reads column 0 of the clicked position as the contact id and shows that
	 * contact in the system contacts viewer.
	 */
	AdapterView.OnItemClickListener mItemListener = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			Cursor cursor = mCursor;
			cursor.moveToPosition(position);
			long contactId = cursor.getLong(0);

			Uri contactUri = ContentUris.withAppendedId(
                    ContactsContract.Contacts.CONTENT_URI, contactId);
			if(contactUri != null)
			{
				Intent it = new Intent(Intent.ACTION_VIEW, contactUri);
				startActivity(it);
			}
		}
	};

    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

    	// Saves the long-pressed position; this handler reads column 0 as the id, 1 as the name
    	// and 2 as a phone count.
    	mSelectPos = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
    	mCursor.moveToPosition(mSelectPos);
    	String id = mCursor.getString(0);
    	String name = mCursor.getString(1);
    	int phoneNum = mCursor.getInt(2);
		menu.add(0, MENU_VIEW, 0, R.string.backup_contact_view);
		// Offers Call only when the phone count is above zero.
		if (phoneNum > 0) {
			menu.add(0, MENU_CALL, 0, R.string.backup_contact_call);
		}
		menu.add(0, MENU_SMS, 0, R.string.backup_contact_sms);

		Cursor cur = null;
		ContentResolver cr1 = getContentResolver();
		// Offers Email only when at least one email data row exists for this contact; the cursor
		// is only used for its count.
		cur = cr1.query(CommonDataKinds.Email.CONTENT_URI, null, CommonDataKinds.Email.CONTACT_ID + " = " + id, null, null);
		if (cur != null && cur.getCount() > 0) {
			cur.moveToFirst();
			menu.add(0, MENU_EMAIL, 0, R.string.backup_contact_email);
		}
		
		if(cur != null)
		{
			cur.close();
		}
		cur = null;
		
		menu.add(0, MENU_EDIT, 0, R.string.backup_contact_edit);
		menu.setHeaderTitle(name);
    }

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean bRet = false;
    	
		if(mSelectPos == -1)
		{
			bRet = super.onContextItemSelected(item);
		}
		else
		{
	    	// Rereads the row saved when the menu opened, adding column 3 as the lookup key.
	    	mCursor.moveToPosition(mSelectPos);
	    	long id = mCursor.getLong(0);
	    	int phoneNum = mCursor.getInt(2);
	    	String lookup_key = mCursor.getString(3);
	    	// Returns the first raw contact for the aggregate, or -1 when none is found; the Edit
	    	// action opens that raw contact.
	    	long rawContractId = ContactUtils.queryForRawContactId(this.getContentResolver(), id);

			Uri rawContactUri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContractId);
	    	String number = null;
	    	Cursor phones = null;
	    	
	    	// Loads the first phone number (column data1) only when the row reports phones;
	    	// otherwise number stays null and Call and SMS do nothing.
	    	if(phoneNum > 0)
	    	{
	    		String where1 = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id;
	    		phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, where1, null, null);
	    		if(phones != null)
	    		{
	    			if(phones.moveToFirst())
	    			{
	    				int index1 = phones.getColumnIndex("data1");
	    				number = phones.getString(index1);
	    			}
	    			
	    			if(phones != null)
			    	{
			    		phones.close();
			    	}
	    		}
	    		phones = null;
	    	}
	    	

			
			switch (item.getItemId()) {
				case MENU_EDIT: {
					
					Intent intent = new Intent(Intent.ACTION_EDIT, rawContactUri);
					startActivity(intent);
					break;
				}
				case MENU_CALL:
					if(number != null)
					{
						ContactUtils.initiateCall(this, number);
					}
					break;
				case MENU_SMS:
					if(number != null)
					{
						ContactUtils.initiateSms(this, number);
					}
					break;
				case MENU_EMAIL: {
					// Reuses number to hold the contact's first email address.
					number = null;
					ContentResolver main_cr = getContentResolver();
					Cursor cur = main_cr.query(CommonDataKinds.Email.CONTENT_URI, null, CommonDataKinds.Email.CONTACT_ID + " = " + id, null, null);
					if (cur != null && cur.getCount() > 0) {
						cur.moveToFirst();
						number = cur.getString(cur.getColumnIndex(CommonDataKinds.Email.DATA1));
					}
					
					if(cur != null)
					{
						cur.close();
					}
					cur = null;
					
			    	if(number != null && number.length() > 0)
			    	{
				    	try
				    	{
							String[] tos = { number };
							Intent it2 = new Intent(Intent.ACTION_SEND);
							it2.setType("text/plain");
							it2.putExtra(Intent.EXTRA_EMAIL, tos);
							// The chooser lets the user pick any app that handles text/plain
							// sends; if none can, the catch shows a toast instead.
							startActivity(Intent.createChooser(it2, getString(R.string.backup_contact_email)));
				    	}
				    	catch(ActivityNotFoundException ex) {
				    		Toast.makeText(this, getString(R.string.emailapp_no_install), Toast.LENGTH_SHORT).show();
				    	}
			    	}
					break;
				}
				case MENU_DELETE: {
					ContactsContract.Contacts.getLookupUri(id, lookup_key);
					break;
				}
				case MENU_VIEW: {
					Uri contactUri = ContentUris.withAppendedId(
		                    ContactsContract.Contacts.CONTENT_URI, id);

					if(contactUri != null)
					{
						Intent it = new Intent(Intent.ACTION_VIEW, contactUri);
						startActivity(it);
					}
					break;
				}
			}
			
			// After any handled action the superclass result is returned.
			bRet = super.onContextItemSelected(item);
		}

		return bRet;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		menu.add(0, MENU_FILE_CONTACT, 0, R.string.backup_file_contact).setIcon(R.drawable.ic_menu_all_contact);

		// Returning true makes the menu with its single item appear.
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;

		switch (item.getItemId()) {
			case MENU_FILE_CONTACT:
			{
				Intent intent = new Intent(this, ContactFileListActivity.class);
				startActivity(intent);
				break;
			}
			case MENU_GROUP:
				break;
			default:
				// Unhandled ids return false so default menu processing continues.
				ret = false;
				break;
		}

		return ret;
	}
	
	/**
	 * Holds one row's child views so bindView can reach them without calling findViewById again.
	 */
	class ViewHolders
	{
		public ImageView icon;
		public ImageView google;
		public View call;

		public TextView line1;
		public TextView line2;
	}
	
	/**
	 * Cursor adapter that owns the query handler and binds contact rows; it also handles touches
	 * on each row's call button.
	 */
	class MyAdapter extends SimpleCursorAdapter implements View.OnTouchListener {
		
		private MyQueryHandler mQueryHandler = null;
		/**
		 * Set through setActivity after construction, and changed when the adapter outlives a
		 * configuration change.
		 */
		private ContactListActivity mActivity = null;
		
		public MyAdapter(Context context, ContactListActivity activity, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
			mQueryHandler = new MyQueryHandler(context.getContentResolver());
			getColumnIndices(c);
		}
		
		public MyQueryHandler getQueryHandler() {
			return mQueryHandler;
		}
		
		public void setActivity(ContactListActivity activity) {
			mActivity = activity;
		}

		private void getColumnIndices(Cursor cursor) {
		}
		
		/**
		 * Changes the cursor used by this adapter.
		 */
		@Override
		public void changeCursor(Cursor cursor) {
			// A result arriving while the activity finishes is closed right away and treated as
			// null, so no new cursor is kept.
			if (mActivity.isFinishing() && cursor != null) {
				cursor.close();
				cursor = null;
			}
			// Swaps only when the cursor differs from the activity's current one;
			// super.changeCursor closes the old cursor.
			if (cursor != mActivity.mCursor) {
				mActivity.mCursor = cursor;
				super.changeCursor(cursor);
				getColumnIndices(cursor);		
			}
		}
		
		/**
		 * Carries the unlimited query so onQueryComplete can rerun it after the first limited
		 * batch.
		 */
		final class QueryArgs {
			public Uri uri;
			public String[] projection;
			public String selection;
			public String[] selectionArgs;
			public String sortOrder;
		}

		class MyQueryHandler extends AsyncQueryHandler {
			MyQueryHandler(ContentResolver res) {
				super(res);
			}
			
			/**
			 * query the data for the contacts
			 * 
			 * @param async
			 *            whether the query should be done asynchronously in the
			 *            background on a different thread.
			 * @return the cursor of a synchronous query, or null if the query
			 *         was started asynchronously.
			 */
			public Cursor doQuery(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, boolean async) {
				// Async path: the 100-row request goes out with token 0 and the unlimited
				// arguments as its cookie.
				if (async) {
					// Get 100 results first; the full query follows in onQueryComplete.
					Uri limituri = uri.buildUpon().appendQueryParameter("limit", "100").build();
					QueryArgs args = new QueryArgs();
					args.uri = uri;
					args.projection = projection;
					args.selection = selection;
					args.selectionArgs = selectionArgs;
					args.sortOrder = sortOrder;
					
					startQuery(0, args, limituri, projection, selection, selectionArgs, sortOrder);

					return null;
				} else {
					// Sync path runs the query on the calling thread and hands the cursor straight
					// back.
					Cursor cursor = null;
					ContentResolver resolver = mActivity.getContentResolver();
					if (resolver == null) return null;
					cursor = resolver.query(uri, projection, selection, selectionArgs, sortOrder);
					
					return cursor;
				}
			}
			
			@Override
			protected void onQueryComplete(int token, Object cookie, Cursor c) {
				// A batch of at least 100 rows means more may exist. With 250 contacts, a provider
				// that applies the limit returns 100, so full is true and token 1 fetches all 250.
				// With 40 contacts, 40 is below 100 and no second query runs.
				boolean full = c != null && c.getCount() >= 100;
				mActivity.initCursor(c, cookie != null);
				if (token == 0 && cookie != null && full) {
					QueryArgs args = (QueryArgs)cookie;
					// The second query passes a null cookie, so its own completion never triggers
					// another query.
					startQuery(1, null, args.uri, args.projection, args.selection, args.selectionArgs, args.sortOrder);
				}
			}
		}

		/**
		 * Creates a new view for a contact and stores a ViewHolders with its
		 * child views in the view's tag, so bindView can reach them quickly.
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = super.newView(context, cursor, parent);
			ViewHolders holders = new ViewHolders();
			holders.icon = (ImageView) view.findViewById(R.id.icon);
			holders.google = (ImageView) view.findViewById(R.id.ivGoogle);
			holders.call = view.findViewById(R.id.llCall);

			holders.line1 = (TextView) view.findViewById(R.id.line1);
			holders.line2 = (TextView) view.findViewById(R.id.line2);
			
			view.setTag(holders);
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// The empty from/to mappings make this call bind nothing; the lines below fill the
			// row.
			super.bindView(view, context, cursor);
			
			final ViewHolders holders = (ViewHolders) view.getTag();

			Contact contact = Contact.get(cursor);
			// default avatar for the current skin
			Drawable drawable = contact.getAvatar(context, getResources().getDrawable(R.drawable.ic_contact_list_picture + mSkinIndex));
			holders.icon.setImageDrawable(drawable);

			holders.line1.setText(contact.getName());

			// The call button is visible for any non-empty number, but only non-email values get a
			// tag and click listener.
			if(contact.getNumber() != null && contact.getNumber().length() > 0) {
				holders.call.setVisibility(View.VISIBLE);
				holders.line2.setText(contact.getNumber());
				
				if(!Telephony.Mms.isEmailAddress(contact.getNumber())) {
					holders.call.setTag(contact.getNumber());
					holders.call.setOnTouchListener(this);
				
					
					holders.call.setOnClickListener(new View.OnClickListener()
					{
						
						public void onClick(View v)
						{
							String number = (String)v.getTag();
							ContactUtils.initiateCall(ContactListActivity.this, number);
						}
					});
				} else {
					// Views are recycled, so this clears the tag and listener a previous row may
					// have left behind.
					holders.call.setTag(null);
					holders.call.setOnClickListener(null);
				}
			} else {
				// INVISIBLE keeps the button's space in the layout so rows stay aligned.
				holders.call.setVisibility(View.INVISIBLE);
				holders.line2.setText("");
			}
			
			if(contact.getNumber() != null && contact.getNumber().length() > 0) {
				holders.line1.setTextColor(getResources().getColor(R.color.read_font));
				holders.line2.setTextColor(Color.BLACK);
			} else {
				holders.line1.setTextColor(getResources().getColor(R.color.read_font));
				holders.line2.setTextColor(Color.BLACK);
			}
		}
		
		public boolean onTouch(View v, MotionEvent event) {
			
			// ACTION_DOWN shows the skin's pressed background, and any other action clears it.
			// Returning false leaves the touch to the click listener.
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				switch(v.getId()) {
					case R.id.llCall:
					{
						int skin = BackupSettingConfig.getSkin();
						// pressed background for the current skin
						v.setBackgroundDrawable(getResources().getDrawable(R.drawable.cal_button_selected + skin));
					}
					break;
				}
			} else {
				switch(v.getId()) {
					case R.id.llCall:
						v.setBackgroundDrawable(null);
					break;
				}
			}
			return false;
		}

	}

	/**
	 * Loads every contact, sorted by display name, with Contact.CONTACT_PROJECTION. A null handler
	 * throws IllegalArgumentException.
	 */
	private Cursor getCursor(MyAdapter.MyQueryHandler queryHandler, String filter, boolean async) {
		if (queryHandler == null) {
			throw new IllegalArgumentException();
		}
		
		Uri uri = ContactsContract.Contacts.CONTENT_URI;
		String[] projection = Contact.CONTACT_PROJECTION;
		String selection = null;
		String[] selectionArgs = null;
		String sortOrder = ContactsContract.Contacts.DISPLAY_NAME;
		Cursor cursor = queryHandler.doQuery(uri, projection, selection, selectionArgs, sortOrder, async);

		// doQuery returns null when async, so in that mode the cursor reaches the list through
		// onQueryComplete and initCursor.
		if (cursor != null && async) {
			initCursor(cursor, false);
		}
		
		return cursor;
	}
	
	/**
	 * Binds a cursor to the list and shows one of three states: no cursor shows "no contacts", a
	 * non-empty cursor shows the list, and an empty cursor shows "no contacts".
	 */
	public void initCursor(Cursor cursor, boolean internal) {
		if (mAdapter != null) {
			mAdapter.changeCursor(cursor);
			// Checks mCursor rather than the argument, since changeCursor may have replaced a
			// cursor that arrived while finishing with null.
			if(mCursor == null)
        	{
				// Closes any open context menu, since its saved row position no longer points into
				// a valid cursor.
				closeContextMenu();
				((TextView)findViewById(R.id.tvPrompt)).setText(getString(R.string.backup_no_contacts));
				((TextView)findViewById(R.id.tvPrompt)).setTextColor(getResources().getColor(R.color.read_font));
				((TextView)findViewById(R.id.tvPrompt)).setVisibility(View.VISIBLE);
				findViewById(R.id.id_main).setVisibility(View.INVISIBLE);
        	}
        	else if(mCursor.getCount() > 0)
        	{
				((TextView)findViewById(R.id.tvPrompt)).setText("");
				((TextView)findViewById(R.id.tvPrompt)).setVisibility(View.INVISIBLE);
				findViewById(R.id.id_main).setVisibility(View.VISIBLE);
        	}
        	else
        	{
				((TextView)findViewById(R.id.tvPrompt)).setText(getString(R.string.backup_no_contacts));
				((TextView)findViewById(R.id.tvPrompt)).setTextColor(getResources().getColor(R.color.read_font));
				((TextView)findViewById(R.id.tvPrompt)).setVisibility(View.VISIBLE);
				findViewById(R.id.id_main).setVisibility(View.INVISIBLE);
        	}
		} else if (cursor != null) {
			// No adapter means the activity was destroyed, so the late result is closed.
			cursor.close();
		}
	}
}
