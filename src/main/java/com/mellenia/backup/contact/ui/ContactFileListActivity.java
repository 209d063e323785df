/*
 * Shows the contacts stored in a backup file as a list, with a context menu for calling, texting
 * or emailing a contact and a tap that opens a detail screen. On a fresh start, onCreate creates
 * the adapter and starts a ContactFileThread. That thread reads the file and posts each contact
 * back to the UI thread, where it is appended to mLists, the list the adapter renders from. When
 * reading ends, mLists is sorted by sortCollection and the progress dialog is dismissed. The
 * reader is stopped in onDestroy, or when the back key is pressed on the progress dialog.
 */
package com.mellenia.backup.contact.ui;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mellenia.backup.R;
import com.mellenia.backup.contact.ContactFileStructParcel;
import com.mellenia.backup.preference.BackupSettingConfig;
import com.mellenia.backup.preference.BackupSkinUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContactFileListActivity extends ListActivity implements View.OnClickListener {
	
	/**
	 * Dialog id that the reader thread passes to showDialog and that onCreateDialog matches to
	 * build the progress dialog.
	 */
	public static final int DLG_SHOW_PROGRESS = 1;
	
	public static final int MSG_UPDATE_LIST = 2;
	
	private static final int MENU_CALL = 0;
	private static final int MENU_VIEW = 1;
	private static final int MENU_SMS = 2;
	private static final int MENU_EMAIL = 3;
	private static final int MENU_BLACK = 4;
	private static final int MENU_WHITE = 5;
	private static final int MENU_CALL_EDIT = 6;
	
	/**
	 * Format version of the backup file; the reader thread overwrites it after reading the header,
	 * and a row tap forwards it to the detail screen.
	 */
	public int mVersion = 1;
	/**
	 * Row index saved when the context menu opens, so onContextItemSelected can find the same
	 * contact; -1 until a menu has been opened.
	 */
	private int mSelectPos = -1;
	private MyAdapter mAdapter = null;
	public ListView mListView = null;
	/**
	 * Filled only on the UI thread by the reader's handler and read by the adapter, so its order
	 * and size are what the list shows.
	 */
	public List<ContactFileStructParcel> mLists = new ArrayList<ContactFileStructParcel>();
	public ProgressDialog mDialog = null;
	private ContactFileThread mThread = null;
	private int mSkinIndex = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.contact_file_list_view);
		
		((TextView) findViewById(R.id.tvHeaderTitle)).setText(R.string.backup_file_contact);
		
		mListView = getListView();
    	mListView.setOnCreateContextMenuListener(this);
    	mListView.setTextFilterEnabled(true);

		// 设置皮肤
		mSkinIndex = BackupSettingConfig.getSkin();
		BackupSkinUtils.setBackground(this);
		BackupSkinUtils.setHeaderTitle(this, findViewById(R.id.header_title), mSkinIndex);
		BackupSkinUtils.setListView(this, mListView, mSkinIndex);
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.llPopupMessage).setVisibility(View.INVISIBLE);

		// An adapter handed over across a configuration change is reused as is, and no new reader
		// is started; otherwise a new, empty adapter is created and the file is read.
		mAdapter = (MyAdapter) getLastNonConfigurationInstance();
		if(mAdapter != null) {
			setListAdapter(mAdapter);
		} else {
			mAdapter = new MyAdapter(this);
			setListAdapter(mAdapter);
			startThread();
		}

		mListView.setOnItemClickListener(mItemListener);
	}
	
	@Override
	protected void onDestroy() {
		// The adapter is detached before mLists is cleared. The list stays, since the stopped
		// reader's last messages still add to and sort it.
		if(mThread != null) mThread.stopWorker();
		setListAdapter(null);
		mAdapter = null;
		mLists.clear();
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
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        
        // Kept in a field because onContextItemSelected gets only the MenuItem, not the row.
        mSelectPos = info.position;
        
        final ContactFileStructParcel item = mLists.get(mSelectPos);
        
		String name = item.getName();
		String number = item.getNumber();
		
		// The menu header falls back to the number, or the email address, when the contact has no
		// name.
		if (name == null || name.length() <= 0) name = number;
		
		// Type 0 rows hold a phone number and get call and SMS; type 1 rows hold an email address
		// in getNumber, and their entry uses the MENU_EMAIL id, so the email branch handles it.
		if (item.getType() == 0 && item.getNumber() != null) {
			menu.add(0, MENU_CALL, 0, R.string.backup_contact_call);
			menu.add(0, MENU_SMS, 0, R.string.backup_contact_sms);
		} else if (item.getType() == 1 && item.getNumber() != null) {
			menu.add(0, MENU_EMAIL, 0, R.string.backup_contact_email);
		}
		
        menu.setHeaderTitle(name);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// With no row recorded there is nothing to act on, so the event is passed straight to the
		// superclass.
		if(mSelectPos == -1) return super.onContextItemSelected(item);
		final ContactFileStructParcel itemCallLog = mLists.get(mSelectPos);
		switch (item.getItemId()) {
		case MENU_CALL:
			ContactUtils.initiateCall(this, itemCallLog.getNumber());
			break;
		case MENU_SMS:
			ContactUtils.initiateSms(this, itemCallLog.getNumber());
			break;
		case MENU_EMAIL:
			// For type 1 rows getNumber holds the email address, so it becomes the mailto: target.
			startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + itemCallLog.getNumber())));
			break;
		case MENU_VIEW:
			Intent intent = new Intent(this, ContactFileDetailActivity.class);
			intent.putExtra("contactFileStructParcel", itemCallLog);
			startActivity(intent);
			break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DLG_SHOW_PROGRESS:
			mDialog = new ProgressDialog(this);
			mDialog.setMessage(getString(R.string.loading));
			mDialog.setIndeterminate(true);
			mDialog.setCancelable(true);
			// Pressing back stops the reader. The listener returns false, so the cancelable dialog
			// still handles back and closes.
			mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
						if(mThread != null && !mThread.isStop()) mThread.stopWorker();
						break;
					}
					return false;
				}
			});
			dialog = mDialog;
			break;
		}
		return dialog;
	}

	AdapterView.OnItemClickListener mItemListener = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			final ContactFileStructParcel item = mLists.get(position);
			
			final Intent intent = new Intent(ContactFileListActivity.this, ContactFileDetailActivity.class);
			// The detail screen gets the file version, the fixed type 0 and the row's position
			// value, which the reader set to the record's file offset, so it can seek to that
			// record itself.
			intent.putExtra("version", mVersion);
			intent.putExtra("type", 0);
			intent.putExtra("position", item.getPosition());
			startActivity(intent);
		}
	};
		
	/**
	 * 启动读取线程，读取备份文件中的联系人
	 */
	private void startThread(){
		// startWorker also calls stopWorker, so a second call restarts reading rather than running
		// two readers.
		if(mThread == null) mThread = new ContactFileThread(this);
		if(mThread != null) {
			mThread.stopWorker();
			mThread.startWorker(this);
		}
	}
	
	/**
	 * 按名称排序，没有名称时按号码排序
	 * @param list 要排序的联系人列表
	 */
	public static void sortCollection(List<ContactFileStructParcel> list) {
		// The sort key is the name, else the number, else "", compared without case; a row with no
		// name and number "555" sorts before "Bob", because '5' comes before 'b'.
		Collections.sort(list, new Comparator<Object>() {
			@Override
			public int compare(Object object1, Object object2) {
				ContactFileStructParcel cp1 = (ContactFileStructParcel) object1;
				ContactFileStructParcel cp2 = (ContactFileStructParcel) object2;
				String name1 = cp1.getName();
				String name2 = cp2.getName();

				if (name1 == null || name1.length() <= 0) name1 = cp1.getNumber();
				if (name2 == null || name2.length() <= 0) name2 = cp2.getNumber();

				// Both the name and the number can be null, and compareToIgnoreCase would throw on
				// a null argument.
				if (name1 == null) name1 = "";
				if (name2 == null) name2 = "";

				return name1.compareToIgnoreCase(name2);
			}
		});
	}
	
	/**
	 * Renders straight from mLists. getCount follows the list size, so the invalidateViews call
	 * after each append is enough to show new rows.
	 */
	public class MyAdapter extends BaseAdapter implements View.OnTouchListener{
		private Context mcontext = null;
		private LayoutInflater mInflater;
		private LinearLayout.LayoutParams mParam = null;
			
		public MyAdapter(Context context) {
			mcontext = context;
			mInflater = LayoutInflater.from(mcontext);
			mParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Margins for mParam; nothing shown in this class applies mParam to a view.
			mParam.topMargin = 4;
			mParam.bottomMargin = 4;
		}
		
		@Override
		public int getCount() {
			return mLists.size();
		}
		
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;
			// A null entry yields no view for that row.
			final ContactFileStructParcel item = mLists.get(position);
			if(item == null) return null;
			ViewHolders vh;
			// A row is inflated only when none is recycled; the holder caches its child views, so
			// a reused row skips the findViewById calls.
			if(convertView == null){
				convertView = mInflater.inflate(R.layout.contact_list_item, null);
				vh = new ViewHolders();
				vh.icon = (ImageView) convertView.findViewById(R.id.icon);
				vh.call = convertView.findViewById(R.id.llCall);
				vh.line1 = (TextView)convertView.findViewById(R.id.line1);
				vh.line2 = (TextView)convertView.findViewById(R.id.line2);
				convertView.setTag(vh);
			}else{
				vh = (ViewHolders)convertView.getTag();
			}
			
			// The stored photo bytes are decoded on every bind; rows without a photo get the
			// skin's default icon.
			if(item.getIcon() != null) {            	
            	Bitmap bitmap = BitmapFactory.decodeByteArray(item.getIcon(), 0, item.getIcon().length);				
				vh.icon.setImageBitmap(bitmap);
			} else {
				// 默认联系人图标，按皮肤序号偏移
				vh.icon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_contact_list_picture + mSkinIndex));
			}
			// The call button shows only for phone rows with a non-empty number, but it stays
			// INVISIBLE rather than GONE, so row layout does not shift.
			if(item.getType() == 0 && item.getNumber() != null && item.getNumber().length() > 0) {
				vh.call.setVisibility(View.VISIBLE);
			} else {
				vh.call.setVisibility(View.INVISIBLE);
			}			
			// The number rides on the button's tag so the click listener dials whatever row the
			// recycled view is now showing.
			vh.call.setTag(item.getNumber());
            vh.call.setOnTouchListener(this);
            vh.call.setOnClickListener(new View.OnClickListener() {
                public void onClick(View clickedView) {
                    final String number = (String) clickedView.getTag();
                    ContactUtils.initiateCall(ContactFileListActivity.this, number);
                }
            });
			vh.line1.setText(item.getName());
			vh.line2.setText(item.getNumber());
			vh.line1.setTextColor(getResources().getColor(R.color.read_font));
			vh.line2.setTextColor(Color.BLACK);
			
			v = convertView;
			return v;
		}
		
		@Override
        public boolean onTouch(View v, MotionEvent event) {
            // Gives press feedback: the skin's pressed background is set on ACTION_DOWN and
            // removed on any other action, including UP and CANCEL.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                switch (v.getId()) {
                    case R.id.llCall:
                        // called when the user presses down on the call button.
                    	// 按下时的背景，按皮肤序号偏移
                    	int index = BackupSettingConfig.getSkin();
                        v.setBackgroundDrawable(getResources().getDrawable(
                        		R.drawable.cal_button_selected + index));
                        break;
                }
            } else {
                switch (v.getId()) {
                    case R.id.llCall:
                        // called for any other touch action on the call button.
                        v.setBackgroundDrawable(null);
                        break;
                    default:
                    	break;
                }
            }
            // Returning false leaves the event unconsumed, so the click listener still fires.
            return false;
        }
		
	}
		
	/**
	 * Per-row cache of child views, stored as the row view's tag.
	 */
	class ViewHolders {
		public ImageView icon;
		public View call;
		public TextView line1;
		public TextView line2;
    }
	
}
