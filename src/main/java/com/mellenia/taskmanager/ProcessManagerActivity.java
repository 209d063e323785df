/*
 * Lists running app processes with per-process CPU and memory use, and lets the user select, sort,
 * open, inspect and end them. init registers a package-change receiver and a progress receiver,
 * binds MyAdapter to mLists, then startThread clears the list and restarts a ProcessThread. A
 * progress broadcast with "progress.hide" set dismisses the dialog and starts a background loop
 * that, on each pass, refreshes each row's CPU and memory while holding the mLists lock and posts
 * a redraw through mHandler. mLists is the state shared by the UI thread, the receivers and the
 * loop, so most structural changes lock on it. The end actions call
 * ActivityManager.restartPackage, then either remove rows or reload the whole list through
 * startThread.
 */
package com.mellenia.taskmanager;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mellenia.backup.BackupUtils;
import com.mellenia.backup.R;
import com.mellenia.backup.preference.BackupSettingConfig;
import com.mellenia.backup.preference.BackupSkinUtils;
import com.mellenia.taskmanager.tools.DeviceSize;
import com.mellenia.taskmanager.tools.ProcessMemoryUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ProcessManagerActivity extends ListActivity
    implements View.OnClickListener
{
	/**
	 * Log tag used when a row's icon resource cannot be loaded.
	 */
	private static final String TAG = "ProcessManagerActivity";
	private static final boolean DBG = false;
	/**
	 * Package name that endAllTask and endOtherTask never pass to endTask.
	 */
	private static final String PACKAGE = "com.mellenia.backup";
	/************ Sorted *********/
	public int mSort = SORT_DEF;
    public boolean mAscending = true;
	/**
	 * Rows shown by MyAdapter, indexed by list position; the refresh loop, the receivers and most
	 * UI paths lock on this list before changing or reading it.
	 */
	public List<AppProcessInfo> mLists = new ArrayList<AppProcessInfo>();
	private PackageManager pManager = null;
	private MyAdapter mAdapter = null;
	private ListView mListView = null;
    /**
     * Created lazily by startThread and then reused; each refresh calls stopWorker and then
     * startWorker on it.
     */
    private ProcessThread mThread = null;
    /**
     * Read by onCreateDialog when the progress dialog is built, so callers set it before
     * requesting DLG_SHOW_PROGRESS.
     */
    private String mProgressMsg = null;
    private ProgressDialog mDialog = null;
    /**
     * Sort dialog, built on the first sort request and reused afterwards.
     */
    private AlertDialog mAlertDlg = null;
	private String mStrCpu = null;
	private String mStrMem = null;
	/**
	 * State of the select menu item, advanced on each press and wrapped back to SEL_THIRD after
	 * SEL_NOT.
	 */
	private int nSelect = 0;	//选择状态 0 选择第三方， 1 选择全部， 2 取消全部
	private static final int MENU_SWITCH = 3;
	private static final int MENU_ENDTASK = 9;
	private static final int MENU_ENDALL = 10;
	private static final int MENU_OTHERTASK = 11;
	private static final int MENU_DETAIL = 4;
	private static final int MENU_SELECT = 5;
	private static final int MENU_SORT = 6;
	private static final int MENU_STOP = 7;
	private static final int MENU_UPDATE = 8;
    /**
     * Sort modes double as indexes into R.array.filter_process, because the sort dialog passes the
     * chosen row index straight to sortCollect.
     */
    private static final int SORT_DEF = 0;
    private static final int SORT_CPU = 1;
    private static final int SORT_MEMORY = 2;
    /**
     * DLG_SHOW_PROGRESS is both an mHandler message code and the dialog id passed to showDialog
     * and onCreateDialog.
     */
    private static final int DLG_SHOW_PROGRESS = 1;
    private static final int DLG_HIDE_PROGRESS = 2;
    /**
     * Values for nSelect.
     */
    private static final int SEL_THIRD = 0;
    private static final int SEL_ALL = 1;
    private static final int SEL_NOT = 2;
	private static final int INSTALLED_APP_DETAILS = 1;
	
	/**
	 * Set by stopWorker and checked by the refresh loop on every pass and every row.
	 */
	private boolean mIsStop = false;
	/**
	 * Refresh thread; the loop also ends once this field no longer points at it, so stopWorker can
	 * drop a thread just by nulling the field.
	 */
	private Thread mRunnable = null;
    /**
     * Monitor used only for the timed wait between refresh passes and to wake that wait early.
     */
    private Object mLock = new Object();
	
	/**
	 * Message codes for mHandler, posted from the sort and stop paths and from the refresh loop.
	 */
	private static final int MSG_UPDATE_PROMPT = 3;
	private static final int MSG_UPDATE_UI = 4;
	
	/**
	 * Skin index, read once in init and passed to the skin helpers whenever a row is bound.
	 */
	private int mShowSkin = 0;
	
    /**
     * Receives the progress action registered in init and forwards it to mHandler: "progress.hide"
     * set to true dismisses the dialog and starts the refresh loop, while any other value shows
     * the dialog.
     */
    public  BroadcastReceiver mProgressReceiver = new BroadcastReceiver()
    {
		@Override
	    public void onReceive(Context context, Intent intent) {
			boolean bHide = intent.getBooleanExtra("progress.hide", false);
			if(bHide) {
				mHandler.sendEmptyMessage(DLG_HIDE_PROGRESS);
			} else {
				mHandler.sendEmptyMessage(DLG_SHOW_PROGRESS);
			}
		}
    };
    
    /**
     * Drops the first entry whose first listed package was removed or restarted. Entries whose
     * package can no longer be resolved are matched by listed name, and the added, changed and cleared branches
     * do nothing.
     */
    private BroadcastReceiver mTaskReceiver = new BroadcastReceiver()
    {
		@Override
	    	public void onReceive(Context context, Intent intent) {
			// The filter registers the "package" data scheme, so data is a package: URI whose
			// scheme-specific part is the package name.
			final String action = intent.getAction();
			Uri data = intent.getData();
			String pkgName = data.getEncodedSchemeSpecificPart();
			
			if (action.equals(Intent.ACTION_PACKAGE_REMOVED)
				|| action.equals(Intent.ACTION_PACKAGE_RESTARTED)) {
				// Locked so that the refresh loop and the adapter cannot read the list while an
				// entry is removed.
				synchronized(mLists) {
					for(AppProcessInfo item : mLists) {
						try {
							ApplicationInfo app = pManager.getApplicationInfo(item.info.pkgList[0], PackageManager.GET_META_DATA);
							if(app.packageName.equals(pkgName)) {
								// The loop breaks right after removing an entry, because
								// continuing a for-each over a modified ArrayList would throw
								// ConcurrentModificationException.
								mLists.remove(item);
								mListView.invalidateViews();
								break;
							}
						} catch (PackageManager.NameNotFoundException e) {
							// A removed package can no longer be resolved, so its listed name is compared.
							if(item.info.pkgList[0].equals(pkgName)) {
								mLists.remove(item);
								mListView.invalidateViews();
								break;
							}
							continue;
						}
					}
				}
			} else if (action.equals(Intent.ACTION_PACKAGE_ADDED)
				|| action.equals(Intent.ACTION_PACKAGE_CHANGED)) {
			} else if (action.equals(Intent.ACTION_PACKAGE_DATA_CLEARED)) {
			}
		}
    };
    
	/**
	 * Created on the main thread with the activity, so messages posted from the refresh thread run
	 * their dialog and view work on the UI thread.
	 */
	public Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case DLG_SHOW_PROGRESS:
                    showDialog(DLG_SHOW_PROGRESS);
					break;

				case DLG_HIDE_PROGRESS:
                    if(mDialog != null){
                        mDialog.dismiss();
                    }
					// Refreshing of CPU and memory starts only after a hide broadcast, not when
					// loading begins.
					startWorker();
					break;
					
				case MSG_UPDATE_PROMPT:
					// Updates the summary line with memory use and the current row count.
					showMsg();
					break;
					
				case MSG_UPDATE_UI:
					// Redraws the rows after each refresh pass of the worker loop.
					mListView.invalidateViews();
					break;
			}
			
			super.handleMessage(msg);
		}
	};
	
	   @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS); 
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.main_list_view_text);
        init();
       }
	   
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		mListView.setAdapter(null);
		
		mLists.clear();
		stopWorker();
		
        if (mProgressReceiver != null){
            unregisterReceiver(mProgressReceiver);
        }
        
		if (mTaskReceiver != null) {
			unregisterReceiver(mTaskReceiver);
		}
		
        if(mThread != null){
            mThread.stopWorker();
        }
         
        mProgressReceiver = null;
        mTaskReceiver = null;
        mThread = null;
	}
	
	   @Override
	   protected void onListItemClick(ListView l, View v, int position, long id) {
		   super.onListItemClick(l, v, position, id);
		   
		   synchronized(mLists){
			   if (mLists.get((int)id).bGray == false){
				   mLists.get((int)id).bSelect = !(mLists.get((int)id).bSelect);
				   CheckBox choice = (CheckBox)v.findViewById(R.id.chb_choice);
				   choice.setChecked(mLists.get((int)id).bSelect);
			   }
		   }
	}
	   
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
	       super.onCreateContextMenu(menu, v, menuInfo);
	       
	       menu.add(0, MENU_SWITCH, 0, R.string.app_backup_open);
	       menu.add(0, MENU_ENDTASK, 0, R.string.task_endtask);
	       menu.add(0, MENU_ENDALL, 0, R.string.task_endalltask);
	       menu.add(0, MENU_OTHERTASK, 0, R.string.task_endothertask);
	       menu.add(0, MENU_DETAIL, 0, R.string.app_details);
	       
	       menu.setHeaderTitle(getText(R.string.task_process_title));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		// info.id is the row position (getItemId), used as the index into mLists by each handler
		// below.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		switch(item.getItemId()) {
			case MENU_SWITCH:
				openTask((int)info.id);
				handled = true;
				break;
				
			case MENU_ENDTASK:
				endTask((int)info.id);
				handled = true;
				break;
				
			case MENU_ENDALL:
				endAllTask();
				handled = true;
				break;
				
			case MENU_OTHERTASK:
				endOtherTask((int)info.id);
				handled = true;
				break;
				
			case MENU_DETAIL:
				// getPackageName returns an empty string when the package cannot be resolved, and
				// that is passed on unchanged.
				startApplicationDetailsActivity(this, getPackageName((int)info.id));
				handled = true;
				break;
		}
		
		// Ids not handled here fall through to the default handling.
		return (handled ? handled : super.onContextItemSelected(item));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_SELECT, 0, R.string.app_select_all).setIcon(R.drawable.ic_menu_mark);
		menu.add(0, MENU_STOP, 0, R.string.task_process_stop).setIcon(R.drawable.ic_menu_delete);
		menu.add(0, MENU_SORT, 0, R.string.menu_sort).setIcon(R.drawable.ic_menu_sort_by_size);
		menu.add(0, MENU_UPDATE, 0, R.string.menu_refresh).setIcon(R.drawable.ic_menu_update);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The title names the action the next press will apply: in state SEL_THIRD the next press
		// goes to SEL_ALL, so it shows "select all"; SEL_ALL shows "cancel all"; SEL_NOT shows
		// "select third party".
		MenuItem item = menu.findItem(MENU_SELECT);
		if(nSelect == SEL_THIRD) {
			item.setTitle(getString(R.string.app_select_all));
			item.setIcon(R.drawable.ic_menu_mark);
		} else if(nSelect == SEL_ALL) {
			item.setTitle(getString(R.string.app_cancel_all));
			item.setIcon(R.drawable.ic_menu_no_mark);
		} else {
			item.setTitle(getString(R.string.app_select_third));
			item.setIcon(R.drawable.ic_menu_mark);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case MENU_SELECT:
				// Example: from SEL_NOT (2) the value becomes 3, which exceeds SEL_NOT and wraps
				// to SEL_THIRD (0).
				nSelect++;
				if(nSelect > SEL_NOT) {
					nSelect = SEL_THIRD;
				}
				if(nSelect == SEL_THIRD) {
					PackageManager pManager = getPackageManager();
					for(AppProcessInfo item1 : mLists) {
						try {
							ApplicationInfo appInfo = pManager.getApplicationInfo(item1.info.pkgList[0], PackageManager.GET_META_DATA);
							boolean bOpen = true;
							if(appInfo != null) {
								// Only system apps that were never updated are left unselected;
								// user apps and updated system apps are selected. Example:
								// FLAG_SYSTEM set with FLAG_UPDATED_SYSTEM_APP clear gives bOpen
								// false.
								if (((appInfo.flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0) 
									&& (( appInfo.flags & android.content.pm.ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0)) {
									bOpen = false;
								}
								item1.bSelect = bOpen;
							}
						} catch (PackageManager.NameNotFoundException e) {
							// Rows whose package cannot be resolved are deselected.
							item1.bSelect = false;
						}
					}
				} else if(nSelect == SEL_ALL) {
					for(AppProcessInfo item1 : mLists) {
						item1.bSelect = true;
					}
				} else if(nSelect == SEL_NOT) {
					for(AppProcessInfo item1 : mLists) {
						item1.bSelect = false;
					}
				}
				
				mListView.invalidateViews();
				break;
				
			case MENU_SORT:
				if(mAlertDlg == null) {
					// The checked choice is mSort at the time the dialog is first built; picking a
					// row sorts with that index and redraws.
					mAlertDlg = new AlertDialog.Builder(this).setTitle(R.string.filter_dlg_title)
					.setSingleChoiceItems(R.array.filter_process, mSort, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							synchronized(mLists) {
								sortCollect(mLists, whichButton, true);
							}
							getListView().invalidateViews();
							dialog.dismiss();
							
				                }
				            })
				            .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int whichButton) {
				                }
				            })
				            .create();
				}
				
				mAlertDlg.show();
				break;
				
			case MENU_STOP:
				{
					// An empty list returns at once, without any reload.
					int length = mLists.size();
					if(length == 0) return true;

					String pkgName = "";
					synchronized(mLists) {
					// Walks backwards so that removing an entry does not shift the entries still
					// to be visited; rows whose package cannot be resolved stay in the list.
					for(int i = length - 1; i >= 0; i--) {
						AppProcessInfo appInfo1 = mLists.get(i);
						if (appInfo1.bSelect) {
							try {
								ApplicationInfo appInfo = pManager.getApplicationInfo(appInfo1.info.pkgList[0], PackageManager.GET_META_DATA);
								pkgName = appInfo.packageName;
								endTask(pkgName);
								mLists.remove(appInfo1);
							} catch (PackageManager.NameNotFoundException e) {
								e.printStackTrace();
							}
						}
					}
					}
                    // With more than five rows left, the list is only redrawn and the summary
                    // updated after 500 ms; otherwise it is reloaded. Example: 8 rows left
                    // redraws, while 3 rows left reload with the progress dialog.
                    if(mLists.size() > 5) {
                        mListView.invalidateViews();
                        mHandler.sendEmptyMessageDelayed(MSG_UPDATE_PROMPT, 500);
                    } else {
                        mProgressMsg = getString(R.string.loading);
                        mHandler.sendEmptyMessage(DLG_SHOW_PROGRESS);
                        startThread();
                    }
				}
				break;
				
			case MENU_UPDATE:
                mProgressMsg = getString(R.string.loading);
				mHandler.sendEmptyMessage(DLG_SHOW_PROGRESS);
				startThread();
				break;
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View view) {
		// Only btnBack is given this listener in init; the other cases act on the selection flags
		// of mLists.
		switch(view.getId()) {
			case R.id.btnBack:
				finish();
				break;
				
			case R.id.ButtonSelectAll:
				for(AppProcessInfo item : mLists) {
					// Selects every row that is not gray.
					if(item.bGray != true && item.bSelect != true){
						item.bSelect = true;
					}
				}
				
				mListView.invalidateViews();
				break;
			
			case R.id.ButtonOk:
				{
					String pkgName = "";
					// Ends each selected package but leaves the rows in place; startThread then
					// clears the list and reloads it.
					for(AppProcessInfo appInfo1 : mLists) {
						if (appInfo1.bSelect) {
							try {
								ApplicationInfo appInfo = pManager.getApplicationInfo(appInfo1.info.pkgList[0], PackageManager.GET_META_DATA);
								pkgName = appInfo.packageName;
								endTask(pkgName);
							} catch (PackageManager.NameNotFoundException e) {
								e.printStackTrace();
							}
						}
					}
                    mProgressMsg = getString(R.string.loading);
					mHandler.sendEmptyMessage(DLG_SHOW_PROGRESS);
					startThread();
				}
				break;
				
			case R.id.ButtonCancel:
				for(AppProcessInfo item : mLists) {
					if(item.bSelect == true){
						item.bSelect = false;
					}
				}

				mListView.invalidateViews();
				break;
		}
	}
	
	protected void init() {
		{
			// The "package" data scheme is required because package broadcasts carry a package:
			// URI, and a filter with no scheme does not match intents that carry data.
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_PACKAGE_ADDED);
			filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
			filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
			filter.addAction(Intent.ACTION_PACKAGE_RESTARTED);
			filter.addDataScheme("package");
			registerReceiver(mTaskReceiver, filter);
		}
		
		{
	        IntentFilter filter = new IntentFilter();
	        // Action on which the progress show and hide broadcasts arrive.
	        filter.addAction("com.china.taskmanager.process.progress.action");
	        registerReceiver(mProgressReceiver, filter);
		}
		
		pManager = getPackageManager();
        mListView = getListView();
		mListView.setOnCreateContextMenuListener(this);
		mListView.setTextFilterEnabled(true);
        mListView.setSelector(R.drawable.item);
		mAdapter = new MyAdapter(this);
		mListView.setAdapter(mAdapter);
        
        {
			mShowSkin = BackupSettingConfig.getSkin();

            BackupSkinUtils.setBackground(this);
            BackupSkinUtils.setHeaderTitle(this, findViewById(R.id.header_title), mShowSkin);
			BackupSkinUtils.setListView(this, mListView, mShowSkin);
        }
        
    	TextView titleBar = (TextView)findViewById(R.id.tvHeaderTitle);
    	titleBar.setText(R.string.task_process_title);
		findViewById(R.id.btnBack).setOnClickListener(this);

		mStrCpu = getString(R.string.app_cpu);
		mStrMem = getString(R.string.app_memory);
       // Initial load: shows the progress dialog and starts ProcessThread.
       mProgressMsg = getString(R.string.loading);
       mHandler.sendEmptyMessage(DLG_SHOW_PROGRESS);
		startThread();
	}
	
	/**
	 * Clears the list while holding its lock before restarting ProcessThread, so each load begins
	 * from an empty list; the same ProcessThread object is stopped and restarted each time.
	 */
	private void startThread() {
		if(mThread == null) {
			mThread = new ProcessThread(this);
		}
		
		synchronized(mLists) {
			mLists.clear();
		}
		if(mThread != null) {
			mThread.stopWorker();
			mThread.startWorker(this);
		}
	}
	
	/**
	 * getLaunchIntentForPackage gives null when the package has no launcher entry; that case is
	 * turned into ActivityNotFoundException so it shares the failure toast.
	 */
	private void openTask(int nId) {
		try {
	            PackageManager pm = getPackageManager();
	            Intent launchIntent = pm.getLaunchIntentForPackage(getPackageName(nId));
	            if(launchIntent == null) throw new ActivityNotFoundException();
	            startActivity(launchIntent);
		}catch(ActivityNotFoundException | SecurityException e) {
			Toast.makeText(this, getString(R.string.open_task_failed), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Every end action in this activity ends up here, asking ActivityManager to restart the
	 * package by name.
	 */
	private void endTask(String pkgName) {
		ActivityManager activityMgr = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        activityMgr.restartPackage(pkgName);
	}

	/**
	 * Because nId is an int, List.remove(int) removes by position, so nId must be a current row
	 * index.
	 */
	private void endTask(int nId) {
		String pkgName = getPackageName(nId);
        endTask(pkgName);
        synchronized(mLists) {
            mLists.remove(nId);
        }
        mListView.invalidateViews();
	}

	/**
	 * Resolves the first entry of the process's package list through PackageManager and returns an
	 * empty string when that package is not installed.
	 */
	private String getPackageName(int index) {
		ActivityManager.RunningAppProcessInfo app = mLists.get(index).info;
		String packageName = "";
		try {
			ApplicationInfo appInfo = pManager.getApplicationInfo(app.pkgList[0], PackageManager.GET_META_DATA);
			packageName = appInfo.packageName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return packageName;
	}
	
	/**
	 * Ends every listed package except PACKAGE, walking backwards, then reloads the list; the rows
	 * themselves are dropped by the reload, not here.
	 */
	private void endAllTask() {
		int length = mLists.size();
		if(length == 0) return;

		String pkgName = "";
		for(int i = length - 1; i >= 0; i--) {
			pkgName = getPackageName(i);
			if(!PACKAGE.equals(pkgName)) {
				endTask(pkgName);
			}
		}
        
        mProgressMsg = getString(R.string.loading);
        mHandler.sendEmptyMessage(DLG_SHOW_PROGRESS);
		startThread();
	}
	
	/**
	 * Like endAllTask but also keeps row nId. Example: with 3 rows and nId 1, rows 2 and 0 are
	 * ended, unless their package is PACKAGE.
	 */
	private void endOtherTask(int nId) {
		int length = mLists.size();
		if(length == 0) return;

		String pkgName = "";
		for(int i = length - 1; i >= 0; i--) {
			pkgName = getPackageName(i);
			if(!PACKAGE.equals(pkgName)) {
				if(i != nId) {
					endTask(pkgName);
				}
			}
		}
        
        mProgressMsg = getString(R.string.loading);
        mHandler.sendEmptyMessage(DLG_SHOW_PROGRESS);
		startThread();
	}
	
	/**
	 * One list row: the running process, its refreshed CPU percentage and memory size, its
	 * selection flag, the system or application label choice (bThird), and whether selection is
	 * disabled (bGray).
	 */
	public static final class AppProcessInfo { 
		ActivityManager.RunningAppProcessInfo info; 
		int cpuInfo;
		int memInfo;
		boolean bSelect;
		boolean bThird;
		boolean bGray;
	}
	
    /**
     * Binds mLists rows to views; getItemId returns the position, which the click and context-menu
     * handlers use as an index, and getItem returns null.
     */
    public class MyAdapter extends BaseAdapter {
        private Context mcontext = null;
        private LayoutInflater inflater;

        public MyAdapter(Context context){
            mcontext = context;
            inflater = LayoutInflater.from(mcontext);
        }

        public int getCount() {
            return mLists.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * If the package lookup fails, convertView is returned as it was passed in, or a fresh
         * unbound row when it is null.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
        	
        	AppProcessInfo list;
			synchronized(mLists){
            	list = mLists.get(position);
			}
        	
			if (list == null){
				return null;
			}

			// Any failure to find a row's icon resource falls back to R.drawable.icon_unknown.
			try {
				ApplicationInfo appInfo = pManager.getApplicationInfo(list.info.pkgList[0], PackageManager.GET_META_DATA);
				Resources res = pManager.getResourcesForApplication(appInfo);
				Drawable icon = null;
				if (res != null) {
					try {
						icon = res.getDrawable(appInfo.icon);
					} catch (android.content.res.Resources.NotFoundException ex) {
						Log.e(TAG, "NotFoundException error: " + ex.getMessage());
						icon = getResources().getDrawable(R.drawable.icon_unknown);
					}
				} else {
					icon = getResources().getDrawable(R.drawable.icon_unknown);
				}
				
				ViewHolders holders;
                // A null tag also forces a new inflate, so rows without a ViewHolders tag are
                // never cast.
                if (convertView == null || convertView.getTag() == null){
                    convertView = inflater.inflate(R.layout.taskmanager_process_list_item, null);
                    holders = new ViewHolders();
                    holders.image = (ImageView) convertView.findViewById(R.id.pictures);
                    holders.line1 = (TextView) convertView.findViewById(R.id.line1);
                    holders.line2 = (TextView) convertView.findViewById(R.id.line2);
                    holders.btnApp = (Button) convertView.findViewById(R.id.btnAppType);
                    holders.choice = (CheckBox) convertView.findViewById(R.id.chb_choice);
                    convertView.setTag(holders);
                } else {
                    holders = (ViewHolders) convertView.getTag();
                }
                
				// Resets the background of reused rows to transparent.
				convertView.setBackgroundColor(0x00000000);
				BackupSkinUtils.setButtonSkin(getApplicationContext(), holders.choice, mShowSkin);
				holders.line1.setText(appInfo.loadLabel(pManager));
				// Example: the text reads mStrMem, the size from
				// BackupUtils.getStringSize(memInfo), then ", ", mStrCpu and cpuInfo followed by
				// "%".
				holders.line2.setText(mStrMem + BackupUtils.getStringSize(list.memInfo) + ", " + mStrCpu + list.cpuInfo + "%");
				holders.image.setImageDrawable(icon);
				
				if(list.bGray) {
					holders.line1.setTextColor(Color.GRAY);
					holders.line2.setTextColor(Color.GRAY);
					holders.choice.setEnabled(false);
				} else {
					holders.line1.setTextColor(Color.BLACK);
					holders.line2.setTextColor(Color.BLACK);
					holders.choice.setEnabled(true);
				}
				
				if(list.bThird) {
					holders.btnApp.setBackgroundDrawable(getResources().getDrawable(R.drawable.bt_installed));
					holders.btnApp.setText(getString(R.string.app_application));
				} else {
					holders.btnApp.setBackgroundDrawable(getResources().getDrawable(R.drawable.bt_uninstalled));
					holders.btnApp.setText(getString(R.string.app_system));
				}
					
				holders.choice.setVisibility(View.VISIBLE);  
				holders.choice.setChecked(list.bSelect);  
				// The listener reads the position from the tag at click time, and the tag is
				// rewritten on every bind, so a recycled checkbox follows its current row.
				holders.choice.setTag(Integer.valueOf(position));
				holders.choice.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int position = ((Integer)v.getTag()).intValue();  
						CheckBox chb = (CheckBox)v;
						synchronized(mLists){
							// Gray rows are forced back to unchecked, and their selection flag is
							// left unchanged.
							if(mLists.get(position).bGray) {
								chb.setChecked(false);
							} else {
								mLists.get(position).bSelect = chb.isChecked();
							}
						}
					}
				});
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.taskmanager_process_list_item, null);
				}
			}
				
            return convertView;
        }
    }
    
    /**
     * Child views of a row, stored as the row's tag so that rebinding skips findViewById.
     */
    public final class ViewHolders {
        public ImageView image;
        public TextView line1, line2;
        public CheckBox choice;
        public Button btnApp;
    }
    
    public void showMsg() {
    	if(mLists != null) {
			// Used memory is total minus not-used memory. Example: memTotal 1000 and memNoUse 400
			// give 600, which DeviceSize.getFileSize formats.
			long memTotal = DeviceSize.getMemoryTotal();
			long memNoUse = DeviceSize.getMemoryNoUse(this);
			long memUse = memTotal - memNoUse;
			
			String memory = getString(R.string.task_memory_uses);
			String format = getString(R.string.task_process_total);
			String msg = memory + ": " + DeviceSize.getFileSize(memUse) + ",  " + String.format(format, mLists.size());
			
			TextView tv = (TextView)findViewById(R.id.tvTextMsg);
			tv.setText(msg);
		}
    }

	/**
	 * API 9 and later open the Settings details screen with a package: URI. API 8 sends
	 * ACTION_VIEW to InstalledAppDetails with the extra "pkg", and earlier levels use the extra
	 * "com.android.settings.ApplicationPkgName". A missing activity is ignored and a
	 * SecurityException is rethrown unchecked.
	 */
	public void startApplicationDetailsActivity(Context context, String packageName) {
		int apiLevel = Build.VERSION.SDK_INT;
		String deatilsPkgValue = "pkg";
        final Intent intent = new Intent();
        if (apiLevel >= 9) { // 2.3 or later
            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", packageName, null);
            intent.setData(uri);
        } else { // 2.2 or before
            final String detailsPkgName = (apiLevel == 8) ? deatilsPkgValue : "com.android.settings.ApplicationPkgName";
            
        	intent.setAction(Intent.ACTION_VIEW);
        	intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
        	intent.putExtra(detailsPkgName, packageName);
        }
        try {
			context.startActivity(intent);
		} catch (android.content.ActivityNotFoundException e) {
		} catch (SecurityException e) {
			throw new RuntimeException(e);
		}
    } 
    
    public void sortCollect(List<AppProcessInfo> list,  int sort, boolean ascending) {
        mSort = sort;
        mAscending = ascending;
        
        // Out-of-range modes fall back to SORT_DEF; the comparator reads mSort, so the clamped
        // value is the one used. Example: sort 5 sorts as SORT_DEF.
        if (mSort < 0 || mSort > SORT_MEMORY) {
            mSort = SORT_DEF;
        }
        
		Collections.sort(list, new Comparator() {
			public int compare(Object object1, Object object2) {
                AppProcessInfo filed1 = (AppProcessInfo)object1;
                AppProcessInfo filed2 = (AppProcessInfo)object2;
		    	int ret = 0;
		    	
		    	// Each mode puts larger values first. SORT_DEF puts selected rows before
		    	// unselected ones, then sorts by memory (a selected 10 before an unselected 50; 50
		    	// before 10 within a group). SORT_CPU ranks by CPU and breaks ties by memory.
		    	switch(mSort) {
		    	case SORT_DEF:
                    boolean bSelect1 = filed1.bSelect;
                    boolean bSelect2 = filed2.bSelect;
                    if(bSelect1 && !bSelect2) {
                    	ret = -1;
                    } else if(bSelect1 == bSelect2) {
                        if(filed1.memInfo < filed2.memInfo) {
                            ret = 1;
                        } else if(filed1.memInfo > filed2.memInfo) {
                            ret = -1;
                        } else {
                            ret = 0;
                        }
                    } else {
                    	ret = 1;
                    }
		    		break;

		    	case SORT_CPU:
                    if(filed1.cpuInfo < filed2.cpuInfo) {
                        ret = 1;
                    } else if(filed1.cpuInfo > filed2.cpuInfo) {
                        ret = -1;
                    } else {
                        if(filed1.memInfo < filed2.memInfo) {
                            ret = 1;
                        } else if(filed1.memInfo > filed2.memInfo) {
                            ret = -1;
                        } else {
                            ret = 0;
                        }
                    }
		    		break;
		    		
		    	case SORT_MEMORY:
                    if(filed1.memInfo < filed2.memInfo) {
                        ret = 1;
                    } else if(filed1.memInfo > filed2.memInfo) {
                        ret = -1;
                    } else {
                        ret = 0;
                    }
		    		break;
		    	}
		    	
		    	return ret;
			}
		});
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        
        switch(id) {
            case DLG_SHOW_PROGRESS:
                mDialog = new ProgressDialog(this);
                mDialog.setMessage(mProgressMsg);
                mDialog.setIndeterminate(true);
                mDialog.setCancelable(true);
                mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						switch(keyCode) {
        
							case KeyEvent.KEYCODE_BACK:
								if((mThread != null) && !mThread.isStop()) {
									mThread.stopWorker();
								}
								break;
						}
						
						return false;
					}});
                dialog = mDialog;
                break;
        }
        return dialog;
    }
    
	public void startWorker() {
        // stopWorker nulls mRunnable, so a new thread is always created below and any earlier loop
        // ends at its next check.
        stopWorker();
        mIsStop = false;
        
    	if(mRunnable == null) {
    		mRunnable = new Thread(new Runnable() {
				@Override
				public void run() {
					// Each pass refreshes every row while holding the list lock, posts a redraw,
					// then waits SLEEP_TIME_5 or until woken; the i < mLists.size() check and the
					// null check guard against a shorter list.
					while(!mIsStop && Thread.currentThread() == mRunnable) {
						synchronized(mLists) {
							int count = mLists.size();
							for(int i = 0; i < count && !mIsStop && (i < mLists.size()); i++) {
								AppProcessInfo item = mLists.get(i);
								if(item == null) break;
								
								item.cpuInfo = (int)ProcessMemoryUtil.getCpuSizeByPid(item.info.pid);
								item.memInfo = ProcessMemoryUtil.getMemSizeByPid(item.info.pid);
							}
						}
						
						mHandler.sendEmptyMessage(MSG_UPDATE_UI);
						waitForTime(BackupUtils.Defs.SLEEP_TIME_5);
					}
				}});
    	}
    	
    	// Starts the thread only once; a thread that is already running is not started again.
    	if(!mRunnable.isAlive()) {
    		mRunnable.start();
    	}
	}
	
	/**
	 * Wakes a pending wait and interrupts the thread, so the loop returns from waitForTime and
	 * then exits on mIsStop or on the changed mRunnable.
	 */
	public void stopWorker() {
		setNotifyAll();
		mIsStop = true;
		if(mRunnable != null) {
			if(mRunnable.isAlive()) {
				mRunnable.interrupt();
			}
			
			mRunnable = null;
		}
	}
	
	private void setNotifyAll() {
		try {
			// notifyAll is only legal while holding mLock's monitor, which is why it is called
			// inside this block.
			synchronized(mLock) {
				mLock.notifyAll();
			}
		} catch(IllegalMonitorStateException e) {

		}
	}
	
    /**
     * Returns after the given milliseconds, on notify or on interrupt; exceptions are swallowed so
     * that the loop re-checks its stop conditions.
     */
    private void waitForTime(long time) {
        synchronized (mLock) {
            try{
            	mLock.wait(time);
            } catch(IllegalMonitorStateException | InterruptedException e) {
            	
            }
        }
    }
}
