/*
 * Shows the device call log grouped by phone number and ranked by how many calls each number has,
 * keeping the rows in mLists, which the adapter, handler, menus and item click all read. A
 * broadcast receiver records the number of each outgoing call, and a phone state listener posts a
 * delayed message when a call ends. The handler then re-queries the provider for that number and
 * updates or adds its row before re-sorting. A long press stores the chosen row in mItem, which
 * stays in use until the delete confirmation returns in onActivityResult and all of that number's
 * entries are removed. Both listeners are registered in onCreate and released in onDestroy.
 */
package com.mellenia.backup.calllog;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mellenia.backup.R;
import com.mellenia.backup.contact.ui.ContactUtils;
import com.mellenia.backup.preference.BackupSettingConfig;
import com.mellenia.backup.preference.BackupSkinUtils;
import com.mellenia.dialog.DialogWarningActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * 通话记录排行界面
 */
public class CallLogSortActivity extends ListActivity implements View.OnClickListener {

	/** ProgressDialog Show */
	public static final int DLG_SHOW_PROGRESS = 0x01;

	// Request Code    
    /** 删除通话记录 */
    public static final int REQ_CODE_DELETE = 2;
    
	// Context menu ID
	/** 通话*/
	private static final int MENU_CALL = 0;
	/** 查看*/
	private static final int MENU_VIEW = 1;
	/** 短信*/
	private static final int MENU_SMS = 2;
	/** 删除*/
	private static final int MENU_DELETE = 3;
	/** 黑名单*/
	private static final int MENU_BLACK = 4;
	/** 白名单*/
	private static final int MENU_WHITE = 5;
	/** 通话记录编辑*/
	private static final int MENU_CALL_EDIT = 6;
	/** 通话记录月度明细*/
	private static final int MENU_MONTH_CALL = 7;
	
	// Message ID
	/** 更新通话记录列表*/
	public static final int MSG_UPDATE_LIST = 2;

	/** 当前选择的位置*/
	private int mSelectPos = -1;

	/** Adapter */
	private MyAdapter mAdapter = null;

	/** ListView */
	public ListView mListView = null;

	/** list data */
	public List<StructCallLog> mLists = new ArrayList<StructCallLog>();
	
	/** 临时变量 */
	private StructCallLog mItem = null;
	
	/** ProgressDialog */
	public ProgressDialog mDialog = null;
	
	/** 数据读取备份线程 */
	private CallLogThread mThread = null;

	/** TelephonyManager */
	private TelephonyManager mTelMng = null;
	/**
	 * Set to true by the outgoing-call receiver and reset when the phone rings, so when a call
	 * ends it tells whether mOutCallNumber belongs to that call.
	 */
	private boolean mOutCall = false;
	private String mOutCallNumber = "";
	/**
	 * On ringing it clears the outgoing state, so an incoming call is not treated as the last
	 * dialled one; on idle it schedules a list refresh for the number just used.
	 */
	private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {  
        @Override  
        public void onCallStateChanged(int state, String incomingNumber) {  
        	if(state == TelephonyManager.CALL_STATE_RINGING) {
        		mOutCallNumber = "";
        		mOutCall = false;
        	} else if(state == TelephonyManager.CALL_STATE_OFFHOOK) {
        		
        	} else if(state == TelephonyManager.CALL_STATE_IDLE) {
        		String number = incomingNumber;
        		// The idle state can report an empty or null number for a call this device placed,
        		// so the number captured from the outgoing-call broadcast is used instead; for an
        		// incoming call incomingNumber is kept as it is.
        		if((mOutCall && incomingNumber == null) || (mOutCall && incomingNumber.length() <= 0)) {
        			number = mOutCallNumber;
        		}
        		Message msg = mHandler.obtainMessage();
        		msg.obj = number;
        		msg.what = MSG_UPDATE_LIST;
        		// The refresh runs one second after the call ends and goes through mHandler, so
        		// the provider query and list change happen on the handler's thread, not inside
        		// the telephony callback.
        		mHandler.sendMessageDelayed(msg, 1000);
        	}
        }  
    };  
	/**
	 * Only stores the dialled number and raises mOutCall; the refresh itself is driven by the
	 * phone state listener when the call goes idle.
	 */
	private BroadcastReceiver mPhoneOutCallListener = new BroadcastReceiver() {
		@Override  
        public void onReceive(Context context, Intent intent) {
			String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
    		mOutCallNumber = number;
    		mOutCall = true;
		}
    };
	
	/**
	 * Built in a field initializer with no looper argument, so it posts to the looper of the
	 * thread that constructs the activity.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch(msg.what) {
				case MSG_UPDATE_LIST:
					String number = (String)msg.obj;
					// getCallLog returns null when the number has no rows left, and
					// updateCallLogList then does nothing.
					StructCallLog calllog = getCallLog(CallLogSortActivity.this, number);
					updateCallLogList(calllog);
					break;
				default:
					break;
			}
		}
	};

	/**
	 * 更新通话记录的列表
	 * @param calllog
	 */
	private void updateCallLogList(StructCallLog calllog) {
		if(calllog != null) {
			boolean bFound = false;
			// 先更新内存中的数据
			for(StructCallLog itemCallLog : mLists) {
				// Rows are matched by exact number string, and fields are copied onto the existing
				// object rather than replacing it, so other references to that row, such as mItem,
				// keep seeing current data.
				if(itemCallLog.number.equals(calllog.number)) {
					itemCallLog.id = calllog.id;
					itemCallLog.count = calllog.count;
					itemCallLog.date = calllog.date;
					itemCallLog.name = calllog.name;
					itemCallLog.type = calllog.type;
					itemCallLog.number = calllog.number;
					bFound = true;
					break;
				}
			}
			
			// Only a number not yet listed is added. An existing row is updated in place, and the
			// list is re-sorted in both cases because its count may have changed.
			if(!bFound) {
				mLists.add(calllog);
			}
			sortCollection(mLists);
			
			// Only redraws the visible rows from mLists; the adapter reads mLists directly, so no
			// data copy needs refreshing.
			mListView.invalidateViews();
		}
	}
	/**
	 * @see android.app.Activity#onCreate(Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_list_view);

		TextView tvHeaderTitle = (TextView)findViewById(R.id.tvHeaderTitle);
		tvHeaderTitle.setText(R.string.backup_calllog);

		mListView = getListView();
		mListView.setOnCreateContextMenuListener(this);
		// The listener is the activity itself, so onCreateContextMenu below builds the long-press
		// menu for every row.
		mListView.setTextFilterEnabled(true);
		
        View btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);    

		// 设置皮肤
		{
			// The skin index chosen in settings picks header and list styling here, and the
			// pressed call button drawable in the adapter.
			int index = BackupSettingConfig.getSkin();
			BackupSkinUtils.setBackground(this);
			BackupSkinUtils.setHeaderTitle(this, findViewById(R.id.header_title), index);
			BackupSkinUtils.setListView(this, mListView, index);
		}
		
		mTelMng = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// Paired with the LISTEN_NONE call in onDestroy; until then every call state change
		// reaches mPhoneStateListener.
		mTelMng.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);  
		
		// 注册
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
		// ACTION_NEW_OUTGOING_CALL supplies the dialled number in EXTRA_PHONE_NUMBER, which the
		// phone state listener cannot always get for outgoing calls.
		registerReceiver(mPhoneOutCallListener, filter);
		
		// 先查询是否存在数据
        mAdapter = (MyAdapter)getLastNonConfigurationInstance();
		// A retained adapter is reused and no worker is started; otherwise a new adapter is set
		// and startThread begins loading.
		if(mAdapter != null) {
			setListAdapter(mAdapter);
		} else {
			MyAdapter adapter = new MyAdapter(this);
			setListAdapter(adapter);
			
			// Start the worker, if need
			startThread();
		}

		// A plain tap opens the detail screen, while a long press goes through the context menu.
		mListView.setOnItemClickListener(mItemListener);
	}

	/**
	 * @see android.app.ListActivity#onDestroy()
	 */
	@Override
	protected void onDestroy() {

		// Listener and receiver go first so that no new update message is posted while the list is
		// being torn down.
		mTelMng.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);  
		if(mPhoneOutCallListener != null)
			unregisterReceiver(mPhoneOutCallListener);
		mPhoneOutCallListener = null;

		// 列表即将释放，丢弃尚未处理的更新消息
		mHandler.removeMessages(MSG_UPDATE_LIST);

		// After this mLists is null, so any handler message or adapter call that arrived later
		// would fail; the pending messages are removed above for that reason.
		setListAdapter(null);
		mAdapter = null;
		mLists.clear();
		mLists = null;

		super.onDestroy();
	}

    /**
     * @see android.view.View.OnClickListener#onClick(View)
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.btnBack:
            finish();
            break;
        default:
            break;
        }
    }

	/**
	 * @see android.app.ListActivity#onCreateContextMenu(ContextMenu, View, ContextMenu.ContextMenuInfo)
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The position and row are kept in fields because onContextItemSelected and, later,
		// onActivityResult act on them instead of on menu info.
		mSelectPos = info.position;

		mItem = mLists.get(mSelectPos);

		String name = mItem.name;
		String number = mItem.number;

		if((name == null) || (name.length() <= 0)) {
			name = number;
		}

		menu.add(Menu.NONE, MENU_CALL, Menu.NONE, R.string.backup_contact_call);

		// 查询是否存在
		Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
				"data1 = ?", new String[] { String.valueOf(number) }, null);
		// View is offered only when some contact phone row has this exact number in data1.
		if((cursor != null) && (cursor.getCount() > 0)){
			menu.add(Menu.NONE, MENU_VIEW, Menu.NONE, R.string.backup_contact_view);
		}
		if(cursor != null) {
			cursor.close();
		}
		
		menu.add(Menu.NONE, MENU_SMS, Menu.NONE, R.string.backup_contact_sms);
		menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.backup_calllog_delete);
		menu.setHeaderTitle(name);
	}

	/**
	 * @see android.app.ListActivity#onContextItemSelected(MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// -1 means no row has been long-pressed yet, so the menu is passed on without acting on
		// mItem.
		if (mSelectPos == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getItemId()) {
			// Each case uses mItem.number from the row stored when the menu was built.
			case MENU_CALL:
				// Call contact
				ContactUtils.initiateCall(this, mItem.number);
				break;
			case MENU_VIEW:
				String where = ContactsContract.Data.DATA1 + " == ?";
				Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
						where, new String[] { String.valueOf(mItem.number) }, null);
				if((cursor != null) && (cursor.getCount() > 0)){
					cursor.moveToFirst();
					long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
					Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
					Intent view = new Intent(Intent.ACTION_VIEW, contactUri);
					startActivity(view);
				}
				
				if(cursor != null) {
					cursor.close();
				}
				break;
			case MENU_SMS:
				// Send
				ContactUtils.initiateSms(this, mItem.number);
				break;
			// The dialog only confirms; deleting happens in onActivityResult under
			// REQ_CODE_DELETE, so mItem must still hold this row when the result comes back.
			case MENU_DELETE:
				if(mItem != null) {
					int count = 0;
					where = CallLog.Calls.NUMBER + " == ?";
					cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI, null, where,
							new String[] { String.valueOf(mItem.number) }, null);
					if(cursor != null) {
						count = cursor.getCount();
						cursor.close();
					}
					
					String format = getString(R.string.backup_calllog_delete_format);
					String msg = getString(R.string.backup_calllog_delete_prompt);
					// With one matching entry the plain prompt is used; with, for example, 4
					// entries the format string is filled with 4 so the message gives the count.
					if(count > 1) {
						msg = String.format(format, count);
					}

					// The title and message extras are what the warning dialog shows; RESULT_OK
					// from it triggers the delete.
					Intent intent = new Intent(this, DialogWarningActivity.class);
					intent.putExtra("title", getString(R.string.backup_calllog_delete));
					intent.putExtra("message", msg);
					startActivityForResult(intent, REQ_CODE_DELETE);
				}
				break;
			default:
				break;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * @see android.app.Activity#onCreateOptionsMenu(Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(Menu.NONE, MENU_MONTH_CALL, Menu.NONE, R.string.backup_calllog_month_detail).setIcon(R.drawable.ic_menu_call);
		
		return true; // 必须要返回true，否则不显示
	}

	/**
	 * @see android.app.Activity#onOptionsItemSelected(MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true only for the monthly detail item, so any other item is reported as not
		// handled.
		boolean bProcessed = false;

		switch(item.getItemId()) {
			case MENU_MONTH_CALL:
				Intent intent = new Intent(this, CallLogMonthActivity.class);
				startActivity(intent);
				bProcessed = true;
			default:
				break;
		}

		return bProcessed;
	}

	/**
	 * @see android.app.Activity#onActivityResult(int, int, Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch(requestCode) {
		    case REQ_CODE_DELETE:
		        if(resultCode == RESULT_OK) {
		            // Delete call log
					if(mItem != null) {
						// 从数据库中删除
						String where = CallLog.Calls.NUMBER + " == ?";
						// Deletes every call log row with this number, not only the newest one
						// shown in the list.
						int ret = getContentResolver().delete(CallLog.Calls.CONTENT_URI, where,
								new String[] { String.valueOf(mItem.number) });
						if(ret != -1) {
							// 修改UI
							StructCallLog calllog = getCallLog(this, mItem.number);
							// If rows for the number still exist the row is refreshed in place
							// from the newest one; if none are left the row is removed from
							// mLists.
							if(calllog != null) {
								mItem.id = calllog.id;
								mItem.count = calllog.count;
								mItem.date = calllog.date;
								mItem.name = calllog.name;
								mItem.type = calllog.type;
								mItem.number = calllog.number;
							} else {
								mLists.remove(mItem);
							}
							mListView.invalidateViews();
						}
					}
					// Cleared only after a confirmed delete, so a later result cannot act on the
					// same row again.
					mItem = null;
		        }
		        break;
		}
	}

	/**
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch(id) {
			case DLG_SHOW_PROGRESS:
				// The dialog is kept in mDialog so code outside this method can reach the same
				// instance.
				mDialog = new ProgressDialog(this);
				mDialog.setMessage(getString(R.string.loading));
				mDialog.setIndeterminate(true);
				mDialog.setCancelable(true);
				mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

						switch(keyCode) {
							case KeyEvent.KEYCODE_BACK:
								if(mThread != null) {
									if(!mThread.isStop()) {
										mThread.stopWorker();
									}
								}
								break;
						}
						// Returning false lets the dialog's own back handling run, so a
						// cancellable dialog still closes after the worker is told to stop.
						return false;
					}
				});
				dialog = mDialog;
				break;
			default:
				break;
		}

		return dialog;
	}

	/**
	 * 启动数据读取线程
	 */
	private void startThread() {

		// Start thread
		if(mThread == null) {
			mThread = new CallLogThread(this);
		}

		// Stopping before starting means a worker that is already running is halted before it is
		// started again, and a single CallLogThread object is created and reused.
		if(mThread != null) {
			mThread.stopWorker();
			mThread.startWorker(this);
		}
	}

	/**
	 * 按通话次数降序排序，次数相同时按名称（或号码）排序
	 * @param list
	 */
	public static void sortCollection(List<StructCallLog> list) {
		// Orders by call count, highest first, and breaks ties by name, or by number when the name
		// is empty.
		Collections.sort(list, new Comparator() {
			@Override
			public int compare(Object object1, Object object2) {
				int ret = 0;
				StructCallLog filed1 = (StructCallLog) object1;// 强制转换
				StructCallLog filed2 = (StructCallLog) object2;

				// 比较通话次数
				int nCount1 = filed1.count;
				int nCount2 = filed2.count;
				// For counts 5 and 3 this gives -1, so the row with 5 calls comes first.
				if(nCount1 > nCount2)
					ret = -1;
				else if(nCount1 == nCount2) {
					String string1 = filed1.name;
					String string2 = filed2.name;

					if((string1 == null) || (string1.length() <= 0)) {
						string1 = filed1.number;
					}
					if((string2 == null) || (string2.length() <= 0)) {
						string2 = filed2.number;
					}

					// The arguments are swapped, so equal counts sort in descending
					// case-insensitive order: "Bob" is placed before "Amy".
					ret = string2.compareToIgnoreCase(string1);
				}
				else
					ret = 1;

				return ret;
			}
		});
	}
	
	/**
	 * 获取通话记录数
	 * @param con
	 * @param number
	 * @return
	 */
	public static int getCallLogCount(Context con, String number) {
		// Returns 0 when the query yields no cursor, the same as when the number has no entries.
		int nTotal = 0;
		StringBuffer where = new StringBuffer();
		where.append(CallLog.Calls.NUMBER).append(" == ?");
		
		Cursor cur = con.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, where.toString(),
				new String[] { String.valueOf(number) }, null);
		if(cur != null) {
			nTotal = cur.getCount();
			cur.close();
		}

		return nTotal;
	}
	
	/**
	 * 获取最新的通话记录
	 * @param con
	 * @param number
	 * @return
	 */
	public static StructCallLog getCallLog(Context con, String number) {

		StringBuffer where = new StringBuffer();
		where.append(CallLog.Calls.NUMBER).append(" == ?");
		// The provider's default order is newest date first, so the first cursor row is the latest
		// call for this number.
		String sortOrder = CallLog.Calls.DEFAULT_SORT_ORDER;

		// 按日期倒序查询该号码的通话记录，取最新一条
		Cursor cursor = con.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, where.toString(),
				new String[] { String.valueOf(number) }, sortOrder);
		if(cursor != null) {
			int nCount = cursor.getCount();
			// An empty cursor falls through to close it and return null, which callers read as "no
			// entries left for this number".
			if(cursor.moveToFirst()) {
				StructCallLog calllog = new StructCallLog();
				calllog.id = cursor.getLong(cursor.getColumnIndex(CallLog.Calls._ID));
				calllog.type = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
				calllog.name = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
				calllog.number = number;
				calllog.date = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
				// The count is every row for the number, while id, type, name and date come only
				// from the newest row; for three calls the count is 3 and the date is that of the
				// last call.
				calllog.count = nCount;
				cursor.close();
				
				return calllog;
			} 
			
			cursor.close();
		}
		
		return null;
	}
	
	/**
	 * 列表适配器
	 */
	public class MyAdapter extends BaseAdapter implements View.OnTouchListener {

		/** Context */
		private Context mcontext = null;

		/** 填充视图 */
		private LayoutInflater mInflater;

		/**
		 * Constructor
		 * 
		 * @param context
		 */
		public MyAdapter(Context context) {
			mcontext = context;
			mInflater = LayoutInflater.from(mcontext);
		}

		/**
		 * @see android.widget.Adapter#getCount()
		 */
		@Override
		public int getCount() {
			// The adapter keeps no data of its own; it sizes and fills rows straight from the
			// activity's mLists.
			return mLists.size();
		}

		/**
		 * @see android.widget.Adapter#getItem(int)
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		/**
		 * @see android.widget.Adapter#getItemId(int)
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * @see android.widget.Adapter#getView(int, View, ViewGroup)
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// Positions map directly to mLists indices, so the list must already be sorted when
			// views are drawn.
			final StructCallLog item = mLists.get(position);
			if(item == null) {
				return null;
			}

			ViewHolders holders = null;
			// New row views get a holder stored in their tag; recycled views reuse it, so
			// findViewById runs once per row view.
			if(convertView == null) {
				convertView = mInflater.inflate(R.layout.calllog_list_item, null);

				holders = new ViewHolders();
				holders.icon = (ImageView)convertView.findViewById(R.id.icon);
				holders.gold = (ImageView)convertView.findViewById(R.id.ivGoldStar);
				holders.call = convertView.findViewById(R.id.llCall);
				holders.line1 = (TextView)convertView.findViewById(R.id.line1);
				holders.line2 = (TextView)convertView.findViewById(R.id.line2);
				holders.tvDate = (TextView)convertView.findViewById(R.id.tvDate);
				holders.tvTime = (TextView)convertView.findViewById(R.id.tvTime);

				convertView.setTag(holders);
			}
			else {
				holders = (ViewHolders)convertView.getTag();
			}

			// The number is put in the call area's tag so the click handler reads it from the
			// view, which stays correct when the view is recycled for another row.
			holders.call.setTag(item.number);
			holders.call.setOnTouchListener(this);		// 设置触摸事件
			holders.call.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					final String number = (String)v.getTag();

					// 拔打电话
					ContactUtils.initiateCall(CallLogSortActivity.this, number);
				}
			});

			// 标识号码信息 
			switch(item.type) {
				case CallLog.Calls.OUTGOING_TYPE:// 已拔打 
					holders.icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_call_log_list_outgoing_call));
					break;
				case CallLog.Calls.INCOMING_TYPE:// 已接听 
					holders.icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_call_log_list_incoming_call));
					break;
				case CallLog.Calls.MISSED_TYPE:// 未接听
					holders.icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_call_log_list_missed_call));
					break;
				default:
					holders.icon.setImageDrawable(null);
					break;
			}

			// 标识通话次数前三名
			if(position == 0) {
				// Badges follow the position, not the data, so positions 0 to 2 mark the three
				// most called numbers only because mLists is sorted by count.
				holders.gold.setImageDrawable(getResources().getDrawable(R.drawable.ic_award_star_silver_1));
				holders.gold.setVisibility(View.VISIBLE);
			}
			else if(position == 1) {
				holders.gold.setImageDrawable(getResources().getDrawable(R.drawable.ic_award_star_silver_2));
				holders.gold.setVisibility(View.VISIBLE);
			}
			else if(position == 2) {
				holders.gold.setImageDrawable(getResources().getDrawable(R.drawable.ic_award_star_silver_3));
				holders.gold.setVisibility(View.VISIBLE);
			}
			else {
				holders.gold.setVisibility(View.GONE);
			}

			StringBuffer buffer = new StringBuffer();
			
			// 设置显示信息
			Date currDate = new Date(System.currentTimeMillis());
			// The month-day format is used within the current year and the year-month format
			// otherwise.
			Date tempDate = new Date(item.date);
			String format = getString(R.string.backup_calllog_month_day);
			if(currDate.getYear() != tempDate.getYear()) {
				format = getString(R.string.backup_calllog_year_month);
			}
			SimpleDateFormat formatter = new SimpleDateFormat(format);   
			String datetime = formatter.format(tempDate);
			// If the formatted text contains a space, the first part fills the date field and the
			// second the time field; without a space the whole text goes to the date field and the
			// time field is hidden.
			String[] array = datetime.split(" ");

			if((item.name != null) && (item.name.length() > 0)) {
				// A count above one is added in parentheses, so a number called 3 times shows as
				// "name(3)"; a single call shows the name alone.
				if(item.count > 1) {
					buffer.append(item.name).append("(").append(item.count).append(")");
				} else {
					buffer.append(item.name);
				}
				holders.line1.setText(buffer);
				holders.line2.setText(item.number);
				holders.line2.setVisibility(View.VISIBLE);
			} else {
				if(item.count > 1) {
					buffer.append(item.number).append("(").append(item.count).append(")");
				} else {
					buffer.append(item.number);
				}
				holders.line1.setText(buffer);
				holders.line2.setText("");
				holders.line2.setVisibility(View.GONE);
			}

			// Colors are set on every bind, as on the other view fields, so a recycled view never
			// keeps values from a row it showed before.
			if(array.length > 1) { 
				holders.tvDate.setText(array[0]);
				holders.tvTime.setText(array[1]);
				holders.tvTime.setVisibility(View.VISIBLE);
			} else {
				holders.tvDate.setText(datetime);
				holders.tvTime.setVisibility(View.GONE);
			}
			
			holders.line1.setTextColor(getResources().getColor(R.color.read_font));
			holders.line2.setTextColor(Color.BLACK);
			holders.tvDate.setTextColor(Color.BLACK);
			holders.tvTime.setTextColor(Color.BLACK);
			
			return convertView;
		}

		/**
		 * @see android.view.View.OnTouchListener#onTouch(View, MotionEvent)
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// Only the call area reacts: a press shows the skin's pressed background, and any
			// other action, including up, move or cancel, clears it.
			if(event.getAction() == MotionEvent.ACTION_DOWN) {

				switch(v.getId()) {
					case R.id.llCall:
						int index = BackupSettingConfig.getSkin();
						// 按下时的背景，按皮肤序号偏移资源ID
						v.setBackgroundDrawable(getResources().getDrawable(R.drawable.cal_button_selected + index));
						break;
					default:
						break;
				}

			}
			else {

				switch(v.getId()) {
					case R.id.llCall:
						v.setBackgroundDrawable(null);
						break;
					default:
						break;
				}

			}
			// Returning false leaves the touch unconsumed, so the click listener set in getView
			// still receives the tap.
			return false;
		}

	}

	/**
	 * 选中事件
	 */
	AdapterView.OnItemClickListener mItemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// The detail screen gets only the name and number, and name may be null when the call
			// log had no cached name.
			final StructCallLog item = mLists.get(position);
			
			Intent intent = new Intent(CallLogSortActivity.this, CallLogDetailActivity.class);
			intent.putExtra("name", item.name);
			intent.putExtra("number", item.number);
			startActivity(intent);
		}
	};

	/**
	 * One row per phone number: count is how many call log entries that number has, and id, type,
	 * name and date come from its newest entry.
	 */
	static class StructCallLog {
		/** 序号 */
		long id;
		/** 类型*/
		int type;
		/** 名称 */
		String name;
		/** 号码 */
		String number;
		/** 日期 */
		long date;
		/** 通话次数 */
		int count;
	}

	/**
	 * Holds a row's child views so getView can fill a recycled row without looking them up again.
	 */
	class ViewHolders {
		public ImageView icon;
		public ImageView gold;
		public View call;
		public TextView line1;
		public TextView line2;
		public TextView tvDate;
		public TextView tvTime;
	}

}
