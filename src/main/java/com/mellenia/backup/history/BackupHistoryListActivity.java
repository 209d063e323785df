/*
 * Shows the backup history as a list and lets the user open an entry's details, clear the history,
 * or restore to a chosen point. A BackupHistoryThread is started to load entries, and the adapter
 * draws its rows from the shared mLists. Clearing and restoring each first open
 * DialogWarningActivity for confirmation; the outcome comes back through onActivityResult. A
 * restore runs on a BackupHistoryRestorePointThread and reports back through local ACTION_RESTORE
 * broadcasts, whose COMMAND extra drives the progress dialog. On finish or stop, the broadcast
 * handler empties the list and has mHandler start a reload 200 ms later.
 */
package com.mellenia.backup.history;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mellenia.backup.BackupUtils;
import com.mellenia.backup.R;
import com.mellenia.backup.preference.BackupSettingConfig;
import com.mellenia.backup.preference.BackupSkinUtils;
import com.mellenia.backup.provider.MySQLiteHelper;
import com.mellenia.backup.provider.TableHistory;
import com.mellenia.dialog.DialogWarningActivity;
import com.mellenia.dialog.ScanProgressDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * MAX_BACKUP_COUNT, used when building the context menu, is not declared here and not imported, so
 * it must come from one of the implemented Defs interfaces.
 */
public class BackupHistoryListActivity
	extends ListActivity
	implements BackupUtils.Defs, BackupSettingConfig.Defs
	,View.OnClickListener
{
	private static final boolean DBG = false;
	private static final String TAG = "BackupHistoryListActivity";
	
	/**
	 * Request codes tell onActivityResult which of the two confirmation dialogs has returned.
	 */
	public static final int REQ_CODE_CLEAR = 1;
	public static final int REQ_CODE_RESTORE = 2;
	
	/**
	 * MENU_CLEAR belongs to the options menu; MENU_VIEW and MENU_RESTORE belong to the per-row
	 * context menu.
	 */
	private static final int MENU_CLEAR = Menu.FIRST+1;
	private static final int MENU_VIEW = Menu.FIRST+2;
	private static final int MENU_RESTORE = Menu.FIRST+3;
	
	/**
	 * Message codes handled by mHandler; MSG_UPDATE_LIST reloads history and MSG_HIDE_POPUP hides
	 * the popup area.
	 */
	public static final int MSG_UPDATE_LIST = 2;
	public static final int MSG_HIDE_POPUP = 3;
	
	// 进度条ACTION_RESTORE消息COMMAND数据名称
	public static final String COMMAND = "Command";
	// 进度条ACTION_RESTORE消息COMMAND数据值:关闭
	public static final String CMD_FINISH = "finish";
	// 进度条ACTION_RESTORE消息COMMAND数据值:刷新数据
	public static final String CMD_PROGRESS = "refreshui";
	// 进度条ACTION_RESTORE消息COMMAND数据值：出错
	public static final String CMD_FAILED = "failed";	
	// 进度条ACTION_RESTORE消息COMMAND数据值：停止
	public static final String CMD_STOP = "stop";
	// 进度条ACTION_RESTORE消息COMMAND数据值：设备无效
	public static final String CMD_INVAILD = "invalid";
	// 进度条ACTION_RESTORE消息BACKUP_NAME数据名称 
	public static final String BACKUP_NAME = "backup_name";
	// 进度条ACTION_RESTORE消息CURRENT_PROG数据名称
	public static final String CURRENT_PROG = "current_progress";
	// 进度条ACTION_RESTORE消息TOTAL_PROG数据名称
	public static final String TOTAL_PROG = "total_progress";
	// 进度条ACTION_RESTORE消息PROGRESS数据名称
	public static final String PROGRESS = "progress";
	// 进度条ACTION_RESTORE消息VALUE数据名称
	public static final String VALUE = "value";
	// 进度条ACTION_RESTORE消息进度条值最大值
	public static final float MAX_PROGRESS = 1000f;
	
	/**
	 * Show Dialog Progress
	 */
	public static final int DLG_SHOW_PROGRESS = 1;
	
	/**
	 * Action of the local broadcasts that the receiver registered in onCreate listens for; the
	 * COMMAND extra selects how each broadcast is handled.
	 */
	public static final String ACTION_RESTORE = "com.mellenia.android.history.restore.action";
	
	/**
	 * List position of the row whose context menu was opened last; -1 until a context menu is
	 * built, and the restore path checks it before it starts.
	 */
	private int mSelectPos = -1;
	
    private MyAdapter mAdapter = null;
    public ListView mListView = null;
	/**
	 * Backing data for MyAdapter, which reads it by position. It is cleared on a confirmed clear
	 * and on finish or stop broadcasts, and set to null in onDestroy.
	 */
	public List<BackupHistoryParcel> mLists = new ArrayList<BackupHistoryParcel>();
	
	/**
	 * Restore progress dialog, shown by showDialogProgress and updated by progress broadcasts.
	 */
	private ScanProgressDialog mDlgProgress = null;	
	
	/**
	 * Only assigned in onCreateDialog for DLG_SHOW_PROGRESS; pressing back on it stops the history
	 * worker.
	 */
	public android.app.ProgressDialog mDialog = null;
	
	/**
	 * Both workers are created on first use and then reused; each start first calls stopWorker so
	 * a run still in progress is stopped.
	 */
	private BackupHistoryThread mTHistory = null;
	private BackupHistoryRestorePointThread mTRestore = null;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// 1.OnCreate
        super.onCreate(savedInstanceState);

        setContentView(R.layout.history_file_list_view);
        
        ((TextView)findViewById(R.id.tvHeaderTitle)).setText(R.string.backup_history);
        
		mListView = getListView();       

 	    // The skin index is also added to R.drawable.dialogue_info below, so the popup drawables
 	    // for each skin must have consecutive resource ids.
 	    int index = BackupSettingConfig.getSkin(); 	    
        BackupSkinUtils.setBackground(this);
        BackupSkinUtils.setHeaderTitle(this, findViewById(R.id.header_title), index);
        // popup background drawable for the current skin
        findViewById(R.id.popupInfo).setBackgroundResource(R.drawable.dialogue_info+index);        
 	    BackupSkinUtils.setListView(this, mListView, index);

		// Must run before the context menu queries TableHistory.isRecord.
		MySQLiteHelper.init(getApplicationContext());
		
		// 2.Set Broadcast Receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_RESTORE);
        // Restore progress, failure and completion reach this activity only through this
        // registration.
        BackupUtils.registerLocalReceiver(this, mReceiver, filter);
        
		// 3.Show Dialog Progress	
 		mDlgProgress = new ScanProgressDialog(this
			,this.mDlgProgressListener
			,R.style.NoTitleDialog
			,getString(R.string.system_restore));	
		// Both popup areas start hidden; MSG_HIDE_POPUP hides llPopupMsg again later.
		findViewById(R.id.llPopupMsg).setVisibility(View.GONE);
		findViewById(R.id.llPopupMessage).setVisibility(View.INVISIBLE);		
		
		// 4.Set Back Click Listener
		findViewById(R.id.btnBack).setOnClickListener(this);
		
		// 4.Get History Data
        mAdapter = (MyAdapter)getLastNonConfigurationInstance();        
     // 5.init adapter
        if (mAdapter != null) {
            // An adapter carried over from a configuration change is reused, and no new load is
            // started because the data is already there.
            setListAdapter(mAdapter);
        } else {
        	// A fresh adapter shows an empty list until the history thread fills mLists.
        	MyAdapter adapter = new MyAdapter(this);  
	        setListAdapter(adapter); 
	        
	        startHistoryThread();
        }       
        mListView.setOnCreateContextMenuListener(this);
        mListView.setTextFilterEnabled(true);
        // A tap opens the detail screen directly; the context menu offers the same view plus
        // restore.
        mListView.setOnItemClickListener(mItemListener);
	}
	
	@Override
	protected void onDestroy() {
		// Pending reload messages are removed so the handler cannot start a new history thread
		// after the activity is gone.
		mHandler.removeMessages(MSG_UPDATE_LIST);
		hideDialog();
		setListAdapter(null);
		mAdapter = null;
		mLists.clear();
		mLists = null;		
        if (mReceiver != null) unregisterReceiver(mReceiver);         
		// Any running workers are stopped so they do not keep working for a destroyed activity.
		if(mTHistory != null && !mTHistory.isStop()){			
			mTHistory.stopWorker();
		} 
		if(mTRestore != null && !mTRestore.isStop()){			
			mTRestore.stopWorker();
		}
		super.onDestroy();
	}
	
	public void onClick(View v){
		switch(v.getId()){			
		case R.id.btnBack:
			finish();
			break;
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// The adapter position indexes mLists directly, since row i is drawn from mLists.get(i).
		AdapterView.AdapterContextMenuInfo mInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		mSelectPos = mInfo.position;
		BackupHistoryParcel info = mLists.get(mSelectPos);
		
		menu.add(0, MENU_VIEW, 0, R.string.backup_view);
		/*** Restore ***/
		boolean bFound = false;
		long date = info.getDate();
		// Restore is offered only if some backup slot i from 0 to MAX_BACKUP_COUNT-1 holds a
		// record with this entry's date; otherwise only View appears.
		for(int i = 0; i < MAX_BACKUP_COUNT; i++){
			if(TableHistory.isRecord(i, date) == true){
				bFound = true;
				break;
			}
		}
		if(bFound == true){			
			menu.add(0, MENU_RESTORE, 0, R.string.restore_current_point);			
		}		
		
		menu.setHeaderTitle(getText(R.string.backup_history));
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
        // No row has been chosen yet, so there is nothing to act on.
        if (mSelectPos == -1) {
            return super.onContextItemSelected(item);
        }      
		BackupHistoryParcel Record = null;
        Intent intent = null;
        
        switch (item.getItemId()) {
        case MENU_VIEW:
        	Record = mLists.get(mSelectPos);
        	intent = new Intent(BackupHistoryListActivity.this, BackupHistoryDetailActivity.class);
        	intent.putExtra("HistoryParcel", Record);
        	this.startActivity(intent);
            break;
        // This step only asks for confirmation; the restore starts in onActivityResult once the
        // result is RESULT_OK.
        case MENU_RESTORE:
        	
        	intent = new Intent(this, DialogWarningActivity.class);
        	intent.putExtra("title", this.getString(R.string.system_restore));
        	intent.putExtra("message", this.getString(R.string.restore_confirm_point));
        	this.startActivityForResult(intent,REQ_CODE_RESTORE);	
            break;
		}
		return super.onContextItemSelected(item);
	}
	 
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Clear is offered only when there is history to clear.
		if (this.mLists.size() > 0) {
			menu.add(0, MENU_CLEAR, 0, R.string.menu_clear).setIcon(R.drawable.ic_menu_delete);
		}
		
		return true;

	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(MENU_CLEAR);
		// The list may have gained entries after onCreateOptionsMenu ran, so the Clear item is
		// added here if it is missing.
		if (item == null && this.mLists.size() > 0) {
			item = menu.add(0, MENU_CLEAR, 0, R.string.menu_clear).setIcon(R.drawable.ic_menu_delete);
		}
		if (item != null) {
			// Once added, the item stays in the menu and is hidden whenever mLists is empty.
			item.setVisible(this.mLists.size() > 0);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		switch (item.getItemId()) {
		case MENU_CLEAR:
			intent = new Intent(this, DialogWarningActivity.class);
        	intent.putExtra("title", this.getString(R.string.menu_clear));
        	intent.putExtra("message", this.getString(R.string.clear_restore_point_file));
        	this.startActivityForResult(intent,REQ_CODE_CLEAR);	
			break;
		default:
			break;
		}
		// Returns false for every item; the clear itself happens after confirmation in
		// onActivityResult.
		return false;
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
		
        switch (requestCode) {
        case REQ_CODE_CLEAR:
			if(resultCode == RESULT_OK){
				// Deletes the stored history, empties the in-memory list, then reloads so the view
				// matches what remains.
				BackupHistoryUtils.clearHistoryFile();
	        	this.mLists.clear();
	        	startHistoryThread();
			}
			break;
		case REQ_CODE_RESTORE:
			// A restore needs a row chosen from the context menu as well as confirmation.
			if(mSelectPos >= 0){				
				if(resultCode == RESULT_OK){
					startRestoreThread();
				}
			}
        	break;
        }
    }
    
	@Override
	protected Dialog onCreateDialog(int id) {
		 // Only DLG_SHOW_PROGRESS builds a dialog; any other id returns null.
		 android.app.ProgressDialog dialog = null;
		 switch(id){ 
		 case DLG_SHOW_PROGRESS: {
		     mDialog = new android.app.ProgressDialog(this);
             mDialog.setMessage(getString(R.string.loading));
             mDialog.setIndeterminate(true);
             mDialog.setCancelable(true);
             mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                 public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                     switch (keyCode) {
                         // Back stops a running history load; returning false lets the cancelable
                         // dialog still close as usual.
                         case KeyEvent.KEYCODE_BACK:  {                             
                     		if(mTHistory != null && !mTHistory.isStop()){			
                    			mTHistory.stopWorker();
                    		} 
                            break;
                         }
                         default:
                             break;
                     }
                     return false;
                 }
             });
             dialog = mDialog;
		 	}
		 	break;
  
		 default: 
			 dialog = null;
		 break; 
		 } 
		 return dialog;
	}
	
	/**
	 * Resets message, count and position left over from a previous run, then starts the dialog's
	 * thread and shows it.
	 */
	private void showDialogProgress(int type){
		if(mDlgProgress != null){
			mDlgProgress.setDialogSkin();
			mDlgProgress.setDialogType(type);
			mDlgProgress.setDialogMessage("");
			mDlgProgress.setDialogCurrentTotal("");			
			mDlgProgress.setDialogPositionNull();
			mDlgProgress.startThread();
			mDlgProgress.show();
		} 
	}

	/**
	 * Any RuntimeException thrown by dismiss, for example when the dialog is not attached to a
	 * window, is ignored so callers such as onDestroy and the receiver can call this at any time.
	 */
	private void hideDialog(){
		try {
	 		 mDlgProgress.dismiss();
		} catch (RuntimeException e) {
		}
	}

	/**
	 * Runs on the main thread, so reloads triggered from broadcasts are applied there.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {			
			case MSG_UPDATE_LIST:
				startHistoryThread();
				break;
			case MSG_HIDE_POPUP:				
				findViewById(R.id.llPopupMsg).setVisibility(View.GONE);
				break;
			}
			super.handleMessage(msg);
		}
	};

    public BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {

        	String strCommand = intent.getStringExtra(BackupHistoryListActivity.COMMAND);
            // On finish, the dialog closes, the running flag is cleared and the list is emptied
            // and redrawn at once. The history is then reloaded after 200 ms through
            // MSG_UPDATE_LIST.
            if(CMD_FINISH.equals(strCommand)) {  
            	hideDialog();
            	/*** Initial backup running ***/
        		BackupSettingConfig.setBackupRunning(false);
				synchronized(mLists){	
					mLists.clear(); 
		        	BackupHistoryListActivity.this.updateList();
				}
            	
            	mHandler.sendEmptyMessageDelayed(MSG_UPDATE_LIST, 200);
            } else if(CMD_PROGRESS.equals(strCommand)) {
            	int currentProg = intent.getIntExtra(BackupHistoryListActivity.CURRENT_PROG, 0);
            	int totalProg = intent.getIntExtra(BackupHistoryListActivity.TOTAL_PROG, 0);
            	// A missing PROGRESS extra counts as full progress, MAX_PROGRESS (1000).
            	int progress = intent.getIntExtra(BackupHistoryListActivity.PROGRESS, (int)BackupHistoryListActivity.MAX_PROGRESS);
            	String strTitle = intent.getStringExtra(BackupHistoryListActivity.BACKUP_NAME);
            	// Values above the maximum are clamped, so 1500 is shown as 1000.
            	if(progress > BackupHistoryListActivity.MAX_PROGRESS) progress = (int)BackupHistoryListActivity.MAX_PROGRESS;
    	    	if(mDlgProgress != null){       
    	    		if(strTitle != null && !strTitle.equals("")){
    	    			mDlgProgress.setDialogMessage(strTitle); 
    	    		}
    	    		// Shows the item count as current over total, for example 3 of 10 appears as
    	    		// "3/10".
    	    		mDlgProgress.setDialogCurrentTotal(currentProg+"/"+totalProg); 
    	    		mDlgProgress.setDialogPosition(progress);
    	    	}      	            	
            	
            } else if (CMD_FAILED.equals(strCommand)) {
            	// For failures, the BACKUP_NAME extra carries the message text; an empty or
            	// missing one shows no toast.
            	String msg = intent.getStringExtra(BackupHistoryListActivity.BACKUP_NAME);
            	if(msg != null && msg.length() > 0){
            		Toast.makeText(BackupHistoryListActivity.this, msg, Toast.LENGTH_LONG).show();
            	}
        		BackupSettingConfig.setBackupRunning(false);
            	hideDialog();
            } else if(CMD_STOP.equals(strCommand)) {
            	/*** Initial backup running ***/
        		BackupSettingConfig.setBackupRunning(false);
				// A stop is handled like a finish except that the dialog is left as it is.
				synchronized(mLists){	
					mLists.clear(); 
		        	BackupHistoryListActivity.this.updateList();
				}
				
            	mHandler.sendEmptyMessageDelayed(MSG_UPDATE_LIST, 200);
            } else if(CMD_INVAILD.equals(strCommand)) {
            	// An invalid device gives a toast, clears the running flag and closes the dialog,
            	// but does not reload the list.
            	Toast.makeText(context, context.getString(R.string.backup_invalid), Toast.LENGTH_LONG).show();
        		BackupSettingConfig.setBackupRunning(false);
        		hideDialog();
            }
                      
        }
    };

    AdapterView.OnItemClickListener mItemListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {
            // The tapped entry is passed as the "HistoryParcel" extra, the same key the context
            // menu's View uses.
            BackupHistoryParcel Record = mLists.get(position);
            Intent intent = new Intent(BackupHistoryListActivity.this, BackupHistoryDetailActivity.class);
            intent.putExtra("HistoryParcel", Record);
            BackupHistoryListActivity.this.startActivity(intent); 
        }
    };
    
    public void updateList(){
    	// Tells the adapter that mLists changed, then forces visible rows to redraw.
    	if (getListAdapter() != null) ((BaseAdapter)getListAdapter()).notifyDataSetChanged();
    	mListView.invalidateViews(); 
    }
    
    private ScanProgressDialog.OnDialogScanProgressListener mDlgProgressListener  = 
    	new ScanProgressDialog.OnDialogScanProgressListener(){
			// OK in the progress dialog stops a running restore.
			@Override
			public void onClickOk(View view) {
				/*** Stop Restore Point Thread ***/
				if(mTRestore != null && !mTRestore.isStop()){			
					mTRestore.stopWorker();
				} 
			}		
    };
    
	private void startRestoreThread(){

		if(mTRestore == null){
			mTRestore = new BackupHistoryRestorePointThread();
		}
		ArrayList<BackupHistoryParcel> mList = new ArrayList<BackupHistoryParcel>();
		// Collects entries from the last index down to the selected one, inclusive: with 5 entries
		// and row 2 selected, the list holds items 4, 3 and 2 in that order.
		for(int i = mLists.size()-1; i >= mSelectPos; i--){
			mList.add(mLists.get(i));
		}
		
		if(mTRestore != null){
			/*** Show Progress Dialog ***/
			showDialogProgress(ScanProgressDialog.TYPE_OTHER);
	
			// Any restore still running is stopped before the new list is handed over.
			mTRestore.stopWorker();		
			mTRestore.startWorker(this, mList);
		}        
	}
	
	private void startHistoryThread(){

		if(mTHistory == null){
	    	mTHistory = new BackupHistoryThread(this);	    	
		} else {
			// A reused worker is rebound to this activity instance, for example after a
			// configuration change.
			mTHistory.setActivity(this);
		}
    	if(mTHistory != null){
		    mTHistory.stopWorker();		
			mTHistory.startWorker(this);
    	}        
	}
	
	/**
	 * Sort the history list by date, newest first
	 * @param list
	 */
	public static void sortCollection(List<BackupHistoryParcel> list){
		  // Orders by date descending without subtracting longs: dates 200 and 100 give -1, so 200
		  // comes first, and equal dates return 0.
		  Collections.sort(list, new Comparator() {
		   public int compare(Object o1, Object o2) {
			   BackupHistoryParcel filed1 = (BackupHistoryParcel) o1;    
			   BackupHistoryParcel filed2 = (BackupHistoryParcel) o2;
			   long time1 = filed1.getDate();
			   long time2 = filed2.getDate();
			   if(time1 == time2) return (0);
			   else if(time1 > time2) return (-1);
			   else return (1);
		   }
		  });
	}

	/**
	 * Caches a row's two text views in the row's tag so findViewById runs only when a row is first
	 * inflated.
	 */
	class ViewHolders {
		public TextView line1;
		public TextView line2;
	}	

    /**
     * Reads the outer activity's mLists directly, so changing that list and calling updateList is
     * enough to refresh the rows.
     */
    public class MyAdapter extends BaseAdapter {

    	private Context mcontext = null;
    	private LayoutInflater mInflater;
    	
    	public MyAdapter(Context context){
    		mcontext = context;
    		mInflater = LayoutInflater.from(mcontext);
    	}
  
		@Override
		public int getCount() {
			return mLists.size();
		}
		
		@Override
		public Object getItem(int position) {
			// Always returns null; callers use mLists by position instead.
			return null;
		}
		
		@Override
		public long getItemId(int position) {
			// The row id is just the position, the same value used to index mLists.
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;   
			// When the entry at this position is null, no view is built and null is returned.
			BackupHistoryParcel mItem = mLists.get(position);
			if (mItem != null) {
				ViewHolders vh = null;
				if (convertView == null) {
					// initial view
					convertView = mInflater.inflate(R.layout.history_file_list_item, null);
					vh = new ViewHolders();
					vh.line1 = (TextView)convertView.findViewById(R.id.line1);					
					vh.line2 = (TextView)convertView.findViewById(R.id.line2);						
					// set tag
					convertView.setTag(vh);
				} else{
					vh = (ViewHolders) convertView.getTag();
				}

		        // Shows weekday, date, year and time, adding 24-hour form when the device uses it.
		        int flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY
		                | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE;
		        		 
		        if(android.text.format.DateFormat.is24HourFormat(BackupHistoryListActivity.this)){
		            flags |= DateUtils.FORMAT_24HOUR;
		    	}
		        // Passing the same start and end gives a single formatted moment, not a range.
		        String formattedTime =
		            	DateUtils.formatDateRange(BackupHistoryListActivity.this, mItem.getDate(), mItem.getDate(), flags);											

				// A named entry shows its name above its date; an unnamed one shows only the date
				// in line1.
				if (mItem.getName() != null && mItem.getName().length() > 0) {
					// name and date					
					vh.line1.setText(mItem.getName());					
					vh.line2.setText(formattedTime);

					// set text color					
					vh.line1.setTextColor(BackupHistoryListActivity.this.getResources().getColor(R.color.read_font));
					vh.line2.setTextColor(Color.BLACK);					
					// Recycled rows may have line2 hidden from an unnamed entry, so it is made
					// visible again here.
					vh.line2.setVisibility(View.VISIBLE);

				} else {
					// no name: show the date only
					vh.line1.setText(formattedTime);
					vh.line1.setTextColor(BackupHistoryListActivity.this.getResources().getColor(R.color.read_font));
					vh.line2.setVisibility(View.GONE);
				}

				view = convertView;
			}
			return view;
		}
		
    }

}
