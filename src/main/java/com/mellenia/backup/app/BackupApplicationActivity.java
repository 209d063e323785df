/*
 * Lists the installed applications with their size, origin and backup state, and lets the user
 * back up, delete a backup of, open, uninstall, share or inspect each one, singly or as a batch.
 * init registers three receivers, sets the adapter and starts a BackupApplicationThread that is
 * handed this activity; the adapter draws rows straight from the shared mLists, and sortCollect
 * reorders that list in place. Backups run on a ManageAppBackupThread, whose broadcasts drive
 * ScanProgressDialog and update each row's nBackupType and mBackupCount, after which setAppMsg
 * rewrites the summary line. onDestroy undoes init: it unregisters the receivers and stops both
 * workers and the share task.
 */
package com.mellenia.backup.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.format.Formatter;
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
import com.mellenia.backup.browser.CombinedListActivity;
import com.mellenia.backup.customcontrol.TextViewTicker;
import com.mellenia.backup.preference.BackupSettingConfig;
import com.mellenia.backup.preference.BackupSkinUtils;
import com.mellenia.dialog.ScanProgressDialog;
import com.mellenia.file.FileSelectActivity;
import com.mellenia.taskmanager.proference.TaskManagerConfig;
import com.mellenia.taskmanager.proference.TaskManagerSettingActivity;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Besides the two listener roles, BackupSettingConfig.Defs supplies the constants used here
 * without qualification, such as BACKUP_APP_NORMAL, BACKUP_APP_BAD and BACKUP_SHARE_PATH_NAME.
 */
public class BackupApplicationActivity extends Activity implements AdapterView.OnItemClickListener, BackupSettingConfig.Defs, View.OnClickListener{
	private static final boolean DBG         = false;
	private static final String	TAG			 = "BackupApplicationActivity";
	public static final String PKG_TASKMANAGER = "com.example.TaskManager";
	private static final int		HANDLER_MESSAGE_BASE	= 0;
	/**
	 * The value of DLG_SHOW_PROGRESS serves both as a mHandler message code and as the dialog id
	 * passed to showDialog and onCreateDialog.
	 */
	private static final int		DLG_SHOW_PROGRESS		= 1 + HANDLER_MESSAGE_BASE;
	private static final int		DLG_HIDE_PROGRESS		= 2 + HANDLER_MESSAGE_BASE;
	/**
	 * Options-menu and context-menu ids share the Menu.FIRST range, and every offset from 1 to 9
	 * is used at most once, so no two items collide.
	 */
	private static final int		MENU_SORT				= Menu.FIRST + 5;
	private static final int		MENU_SHOWAPK			= Menu.FIRST + 6;
	private static final int		MENU_SETTING			= Menu.FIRST + 8;
	/**
	 * Public message codes continue the same numbering as the dialog messages, so each value in
	 * mHandler's switch stays distinct.
	 */
	public static final int			MSG_HIDE_POPUP			= 3 + HANDLER_MESSAGE_BASE;
	public static final int			MSG_HIDE_ADS			= 4 + HANDLER_MESSAGE_BASE;
	public static final int			ADD_PKG_START			= 5 + HANDLER_MESSAGE_BASE;
	public static final int			ADD_PKG_DONE			= 6 + HANDLER_MESSAGE_BASE;
	private static final int		MENU_DETAIL			= Menu.FIRST + 3;
	private static final int		MENU_BACKUP			= Menu.FIRST + 1;
	private static final int		MENU_SWITCH			= Menu.FIRST + 2;
	private static final int		MENU_SELECT			= Menu.FIRST + 4;
	private static final int		MENU_UNINSTALL		= Menu.FIRST + 7;
	private static final int		MENU_SHARE			= Menu.FIRST + 9;
	/** 排序类型 : 按名称排列 */
	private static final int SORT_ALL = 0;
	/** 排序类型 : 第三方应用优先 */
	private static final int SORT_THIRD = 1;
	/** 排序类型 : 已备份应用优先 */
	private static final int SORT_BACKUP = 2;
	/** 排序类型 : 显示按大小排列 */
	private static final int SORT_SIZE = 3;
	public static final String ATTR_PKG_NAME   = "p";
	public static final String ATTR_PKG_STATS  = "s";
	public static final String ATTR_GET_SIZE_STATUS = "passed";
	public static final String ATTR_PKG_SIZE_STR    = "f";
	/**
	 * The last sort mode and direction given to sortCollect; the comparator reads these fields
	 * while sorting, and the sort dialog preselects mSort.
	 */
	int mSort = SORT_ALL;
	boolean mAscending = true;
	/**
	 * When true, rows show checkboxes instead of a backup button and item taps toggle bSelect;
	 * MENU_SELECT flips it.
	 */
	private boolean mBatchSelect = false;
	PackageManager pManager = null;
	private MyAdapter mAdapter = null;
	ListView mListView = null;
	/**
	 * Shared by the UI and the worker threads; getView, the sort dialog and mBackupListener lock
	 * on this list while reading or changing it.
	 */
	public List<AppsInfo> mLists = new ArrayList<AppsInfo>();
	/**
	 * mThirdCount and mBackupCount feed setAppMsg; the system-app count is derived there as
	 * mLists.size() minus mThirdCount.
	 */
	public int            mAppsCount = 0;
	public int 			  mThirdCount = 0;
	public int 			  mBackupCount = 0;
	/**
	 * Row index of the last tap, long press or row-button click; the context-menu actions,
	 * backupApp(false) and MyShareTask all read it, so it must be set before they run.
	 */
	private int			  mSelectPos = -1;
	/**
	 * Skin index from settings, passed to the skin helpers and also added to a drawable resource
	 * id in init.
	 */
	private int 		  mShowSkin  = 0;
	private ManageAppBackupThread mBackupThread = null;
	/**
	 * Text getSizeStr returns for the size value -1.
	 */
	private CharSequence  mInvalidSizeStr;
	public SizeObserver   mSizeObserver;
	private BackupApplicationThread    mThread       = null;
	private ScanProgressDialog mDlgProgress = null;
	private ProgressDialog mDialog = null;
	private AlertDialog mAlertDlg = null;
	private MyShareTask mShareTask = null;
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView adds the content.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.backup_application_activity);
		TaskManagerConfig.initPrefer(this);
		init();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaching the adapter first means the ListView stops asking for rows before the list it
		// reads is emptied.
		mListView.setAdapter(null);
		mLists.clear();
		if (mTaskReceiver != null) {
			unregisterReceiver(mTaskReceiver);
		}
		if (mProgressReceiver != null) {
			unregisterReceiver(mProgressReceiver);
		}
		if (mBackupListener != null) {
			unregisterReceiver(mBackupListener);
		}
		// Both workers are given this activity when started, so they are stopped before the
		// activity goes away.
		if (mBackupThread != null) {
			mBackupThread.stopWorker();
		}
		if (mThread != null) {
			mThread.stopWorker();
		}
		mProgressReceiver = null;
		mBackupListener = null;
		mBackupThread = null;
		if (mShareTask != null) {
			// cancel(false) lets a running doInBackground finish, but AsyncTask then skips
			// onPostExecute, so no share intent is launched.
			mShareTask.cancel(false);
		}
		mShareTask = null;
		mThread = null;
	}

	public void onClick(View v) {
		int mID = v.getId();
		switch (mID) {
		case R.id.llPopupMsg:
			// Tapping the popup message hands PKG_TASKMANAGER to BackupUtils.installApplication.
			BackupUtils.installApplication(this, PKG_TASKMANAGER);
			break;
		case R.id.ButtonSelectAll:
			// The button's current label decides the action: if it reads the select-all text every
			// row is selected, otherwise every row is cleared; showBatchBottomMsg then relabels
			// it.
			String value = ((Button)findViewById(R.id.ButtonSelectAll)).getText().toString();
			if (value.equals(getString(R.string.app_select_all))) {
				for (AppsInfo item : mLists) {
					item.bSelect = true;
				}
			} else {
				for (AppsInfo item : mLists) {
					item.bSelect = false;
				}
			}
			getListView().invalidateViews();
			showBatchBottomMsg();
			break;
		case R.id.ButtonBackup:
			// Counts the selected rows; with none selected a toast is shown and no backup starts.
			int count = 0;
			for (AppsInfo item : mLists) {
				if (item.bSelect) {
					count++;
				}
			}
			if (count <= 0) {
				Toast.makeText(this, getString(R.string.app_select_message), Toast.LENGTH_SHORT).show();
				break;
			}
			this.backupApp(true);
			break;
		case R.id.btnBack:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Always records the position; only in batch mode does a tap flip both the row's checkbox and
	 * its bSelect flag.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		mSelectPos = position;
		if (mBatchSelect) {
			boolean isChecked = mLists.get(mSelectPos).bSelect;
			CheckBox check = (CheckBox)view.findViewById(R.id.chbSelect);
			check.setChecked(!isChecked);
			mLists.get(mSelectPos).bSelect = !isChecked ? true : false;
			this.showBatchBottomMsg();
			view.invalidate();
		}
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The long-pressed row becomes mSelectPos, which the item chosen from this menu later acts
		// on.
		mSelectPos = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
		PackageManager pm = getPackageManager();
		// "Open" is offered only when the package has a launcher intent, which openTask relies on.
		Intent launchIntent = pm.getLaunchIntentForPackage(mLists.get(mSelectPos).info.packageName);
		menu.add(0, MENU_BACKUP, 0, R.string.backup_backup);
		if (launchIntent != null)
			menu.add(0, MENU_SWITCH, 0, R.string.app_backup_open);
		menu.add(0, MENU_SHARE, 0, R.string.application_share);
		// Uninstall is offered only for third-party rows.
		if (mLists.get(mSelectPos).bThird)
			menu.add(0, MENU_UNINSTALL, 0, R.string.app_backup_uninstall);
		else if (BackupSettingConfig.getRoot()) {
			boolean bThird = mLists.get(mSelectPos).bThird;
		}
		menu.add(0, MENU_DETAIL, 0, R.string.app_details);
		menu.setHeaderTitle(getText(R.string.application_name));
	}

	public boolean onContextItemSelected(MenuItem item) {
		int menuID = item.getItemId();
		switch (menuID) {
		case MENU_BACKUP:
			this.backupApp(false);
			break;
		case MENU_SWITCH:
			this.openTask(mLists.get(mSelectPos).info);
			break;
		case MENU_UNINSTALL:
			// ACTION_DELETE with a package: URI hands the uninstall to the system, which asks the
			// user to confirm.
			if (mLists.get(mSelectPos).bThird) {
				Uri uri = Uri.fromParts("package", mLists.get(mSelectPos).info.packageName, null);
				Intent it = new Intent(Intent.ACTION_DELETE, uri);
				startActivity(it);
			}
			break;
		case MENU_DETAIL:
			// The details item returns true itself, while every other item falls through to the
			// superclass.
			startApplicationDetailsActivity(this, mLists.get(mSelectPos).info.packageName);
			return true;
		case MENU_SHARE:
			if (mShareTask != null) {
				mShareTask = null;
			}
			// An AsyncTask instance can execute only once, so every share builds a new task.
			mShareTask = new MyShareTask();
			mShareTask.execute(0);
			break;
		default:
			break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_SELECT, 0, R.string.menu_mark_select).setIcon(R.drawable.ic_menu_mark);
		menu.add(0, MENU_SORT, 0, R.string.menu_sort).setIcon(R.drawable.ic_menu_sort_by_size);
		menu.add(0, MENU_SHOWAPK, 0, R.string.menu_open_path).setIcon(R.drawable.ic_menu_preview);

		menu.add(0, MENU_SETTING, 0, R.string.menu_settings).setIcon(R.drawable.ic_menu_preferences);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The mark item's icon shows the mode that tapping it will switch to.
		MenuItem selectMenu = menu.findItem(MENU_SELECT);
		if (mBatchSelect) {
			selectMenu.setIcon(R.drawable.ic_menu_no_mark);
		} else {
			selectMenu.setIcon(R.drawable.ic_menu_mark);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int menuID = item.getItemId();
		switch (menuID) {
		case MENU_SORT:
			if (mAlertDlg == null) {
				// The dialog is built on first use and reused; picking an entry sorts ascending
				// under the list lock, redraws and closes the dialog, while Cancel just closes it.
				mAlertDlg = new AlertDialog.Builder(this) .setTitle(R.string.filter_dlg_title) .setSingleChoiceItems(R.array.filter_option, mSort, 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								synchronized (mLists) {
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
		case MENU_SHOWAPK:
			// Opens the file browser on the configured backup path.
			Intent intent = new Intent(this, FileSelectActivity.class);
			intent.putExtra("content_type", 2);
			intent.putExtra("FilePath", BackupSettingConfig.getBackupPath());
			startActivity(intent);
			break;
		case MENU_SELECT:
			// Entering batch mode shows the batch bar and hides the message bar while keeping its
			// space; leaving reverses this, and the redraw switches every row between backup
			// button and checkbox.
			mBatchSelect = !mBatchSelect;
			if (mBatchSelect) {
				findViewById(R.id.llBatchBackup).setVisibility(View.VISIBLE);
				findViewById(R.id.llMessages).setVisibility(View.INVISIBLE);
				this.showBatchBottomMsg();
			} else {
				findViewById(R.id.llBatchBackup).setVisibility(View.GONE);
				findViewById(R.id.llMessages).setVisibility(View.VISIBLE);
			}
			getListView().invalidateViews();
			break;
		case MENU_SETTING:
			Intent setting = new Intent(this, TaskManagerSettingActivity.class);
			startActivity(setting);
			break;
		default:
			break;
		}
		return true;
	}
	
	/**
	 * Only DLG_SHOW_PROGRESS is built here; any other id returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DLG_SHOW_PROGRESS:
			mDialog = new ProgressDialog(this);
			mDialog.setMessage(getString(R.string.loading));
			mDialog.setIndeterminate(true);
			mDialog.setCancelable(true);
			mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, 
						KeyEvent event) {
					// Back stops a running scan thread; returning false lets the key's normal
					// handling still cancel the dialog.
					switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
						if (mThread != null && !mThread.isStop()) {
							mThread.stopWorker();
						}
						break;
					default:
						break;
					}
					return false;
				}});
			dialog = mDialog;
			break;
		}
		return dialog;
	}
	
	public BroadcastReceiver mProgressReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The "progress.hide" extra picks hide or show, and both go through mHandler's queue
			// rather than touching the dialog here.
			boolean bHide = intent.getBooleanExtra("progress.hide", false);
			if (bHide) {
				mHandler.sendEmptyMessage(DLG_HIDE_PROGRESS);
			} else {
				mHandler.sendEmptyMessage(DLG_SHOW_PROGRESS);
			}
		}
	};

	
	private BroadcastReceiver mBackupListener = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			// The "command" extra selects the step: "start" begins a file, "progress" updates the
			// bar, "finish_single" and "stop" refresh one row, and "finish" and "stop" close the
			// dialog.
			String command = intent.getStringExtra("command");
			if ("start".equals(command)) {
				String name = intent.getStringExtra("name");
				// "total" is read as a long, while current_position and total_count are read as
				// ints and widened.
				long mFileLength = intent.getLongExtra("total", 0);
				long mCurrentPos = intent.getIntExtra("current_position", 0);
				long mTotalCount = intent.getIntExtra("total_count", 0);
				mDlgProgress.setDialogMessage(name);
				mDlgProgress.setDialogPosition(0);
				// Sizes reach getMemorySize in kilobytes, e.g. 2 097 152 bytes becomes 2048; a
				// total of 0 shows the placeholder text instead.
				if (mFileLength != 0) {
					mDlgProgress.setDialogCurrentTotal(BackupUtils.getMemorySize(0.0) + "/" +
							BackupUtils.getMemorySize(mFileLength/1024) + " ("+
							mCurrentPos +"/"+mTotalCount+")");
				} else {
					mDlgProgress.setDialogCurrentTotal("#/#");
				}
			} else if ("finish_single".equals(command)) {
				// The row's type is re-read from the package manager, and mBackupCount changes
				// only when the row crosses BACKUP_APP_NORMAL: none to normal adds 1, normal to
				// bad subtracts 1, normal to normal leaves it alone. A missing or out-of-range
				// position changes nothing.
				int selectPos = intent.getIntExtra("list_position", -1);
				boolean bHasBackup = false;
				synchronized(mLists) {
					if (selectPos != -1 && selectPos < mLists.size()){
						if (mLists.get(selectPos).nBackupType == BACKUP_APP_NORMAL) {
							bHasBackup = true;
						}
						mLists.get(selectPos).nBackupType = BackupApplicationThread.getBackupAppType(pManager, mLists.get(selectPos).info);
						if (!bHasBackup && mLists.get(selectPos).nBackupType == BACKUP_APP_NORMAL) {
							mBackupCount++;
						} else if (bHasBackup && mLists.get(selectPos).nBackupType != BACKUP_APP_NORMAL) {
							mBackupCount--;
						}
					}
				}
				getListView().invalidateViews();
				BackupApplicationActivity.setAppMsg(BackupApplicationActivity.this);
			} else if ("finish".equals(command)) {
				try {
					// Any RuntimeException from dismiss is ignored.
					mDlgProgress.dismiss();
				} catch (RuntimeException e) {
				}
			} else if ("stop".equals(command)) {
				// Stop closes the dialog and then refreshes the reported row exactly as
				// "finish_single" does.
				try {
					mDlgProgress.dismiss();
				} catch (RuntimeException e) {
				}
				boolean bHasBackup = false;
				int selectPos = intent.getIntExtra("list_position", -1);
				synchronized(mLists) {
					if (selectPos != -1 && selectPos < mLists.size()) {
						if (mLists.get(selectPos).nBackupType == BACKUP_APP_NORMAL) {
							bHasBackup = true;
						}
						mLists.get(selectPos).nBackupType = BackupApplicationThread.getBackupAppType(pManager, mLists.get(selectPos).info);
						if (!bHasBackup && mLists.get(selectPos).nBackupType == BACKUP_APP_NORMAL) {
							mBackupCount++;
						} else if (bHasBackup && mLists.get(selectPos).nBackupType != BACKUP_APP_NORMAL) {
							mBackupCount--;
						}
					}
				}
				getListView().invalidateViews();
				BackupApplicationActivity.setAppMsg(BackupApplicationActivity.this);
			} else if ("progress".equals(command)) {
				long mFileReadPos = intent.getLongExtra("value", 0);
				long mFileLength = intent.getLongExtra("total", 0);
				long mCurrentPos = intent.getIntExtra("current_position", 0);
				long mTotalCount = intent.getIntExtra("total_count", 0);
				if (mFileLength != 0) {
					// The bar is in per mille: 524 288 of 2 097 152 bytes gives 1000 × 524288 /
					// 2097152 = 250. The product is a long, and a zero total skips the update,
					// avoiding a division by zero.
					int value = (int)(1000* mFileReadPos/mFileLength);
					mDlgProgress.setDialogCurrentTotal(BackupUtils.getMemorySize(mFileReadPos/1024) + "/" +
							BackupUtils.getMemorySize(mFileLength/1024) + " ("+
							mCurrentPos +"/"+mTotalCount+")");
					mDlgProgress.setDialogPosition(value);	
				}
			}
		}
	};
	
	/**
	 * Only added, removed and replaced package events pass this test and wake the scan thread. The
	 * changed and restarted events the filter also admits are ignored here.
	 */
	private BroadcastReceiver mTaskReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_PACKAGE_ADDED.equals(action) || 
					Intent.ACTION_PACKAGE_REMOVED.equals(action) || 
					Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
				if (mThread != null) {
					mThread.wakeUp();
				}
			}
		}
	};

	/**
	 * Created on the main thread as a field of the activity, so these dialog and view calls run
	 * there.
	 */
	public Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			int message = msg.what;
			switch (message) {
			case MSG_HIDE_ADS:
				findViewById(R.id.lladLayout).setVisibility(View.GONE);
				break;
			case MSG_HIDE_POPUP:
				findViewById(R.id.llPopupMsg).setVisibility(View.GONE);
				break;
			case DLG_SHOW_PROGRESS:
				showDialog(DLG_SHOW_PROGRESS);
				break;
			case DLG_HIDE_PROGRESS:
				// removeDialog drops the cached dialog, so the next show runs onCreateDialog again
				// and sets a new mDialog; mDialog is cleared in every case.
				if (mDialog != null) {
					mDialog.dismiss();
					removeDialog(DLG_SHOW_PROGRESS);
				}
				mDialog = null;
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * <p> initialization..</p>
	 */
	private void init() {
		// Order matters: the progress dialog exists before mBackupListener can call it, and the
		// adapter is set before the scan starts.
		mDlgProgress = new ScanProgressDialog(this, this.mDlgProgressListener, R.style.NoTitleDialog, getString(R.string.application_name));
		IntentFilter packFilter = new IntentFilter(); 
		packFilter.addAction(Intent.ACTION_PACKAGE_ADDED);  
		packFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);  
		packFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		packFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);  
		packFilter.addAction(Intent.ACTION_PACKAGE_RESTARTED);  
		// Package broadcasts carry package: URIs, and a filter without this data scheme would not
		// match them.
		packFilter.addDataScheme("package");
		registerReceiver(mTaskReceiver, packFilter);
		// The progress and backup receivers go through BackupUtils.registerLocalReceiver rather
		// than registerReceiver.
		IntentFilter filter = new IntentFilter("com.china.backup.application.progress.action");
		BackupUtils.registerLocalReceiver(this, mProgressReceiver, filter); 
		filter = new IntentFilter("com.mellenia.taskmanger.app.backup.action");
		BackupUtils.registerLocalReceiver(this, mBackupListener, filter);
		
		mInvalidSizeStr = getText(R.string.invalid_size_value);
		mSizeObserver = new SizeObserver();
		pManager = getPackageManager();
		mListView = (ListView)findViewById(android.R.id.list);
		mListView.setOnCreateContextMenuListener(this);
		mListView.setOnItemClickListener(this);
		mListView.setTextFilterEnabled(true);
		mShowSkin = BackupSettingConfig.getSkin();
		BackupSkinUtils.setBackground(this);
		BackupSkinUtils.setHeaderTitle(this, findViewById(R.id.header_title), mShowSkin);
		BackupSkinUtils.setListView(this, mListView, mShowSkin);
		BackupSkinUtils.setButtonSkin(this, (Button)findViewById(R.id.ButtonSelectAll), mShowSkin);
		BackupSkinUtils.setButtonSkin(this, (Button)findViewById(R.id.ButtonBackup), mShowSkin);
		// popup background drawable, offset by the current skin
		findViewById(R.id.popupInfo).setBackgroundResource(R.drawable.dialogue_info + mShowSkin);
		findViewById(R.id.llPopupMsg).setOnClickListener(this);
		findViewById(R.id.ButtonSelectAll).setOnClickListener(this);
		findViewById(R.id.ButtonBackup).setOnClickListener(this);
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.llBatchBackup).setVisibility(View.GONE);
		mAdapter	  = new MyAdapter(this);
		mListView.setAdapter(mAdapter);
		// The progress dialog is queued as a message, so it appears after init returns and the
		// scan is started.
		mHandler.sendEmptyMessage(DLG_SHOW_PROGRESS);
		startThread();
		findViewById(R.id.lladLayout).setVisibility(View.GONE);
		BackupUtils.isAvailable(this);
	}

	public ListView getListView() {
		return mListView;
	}

	/**
	 * Puts backed-up applications first, redraws and scrolls back to the top row.
	 */
	public void updateListView() {
		sortCollect(mLists, SORT_BACKUP, true);
		mListView.invalidateViews();
		mListView.setSelection(0);
	}

	/**
	 * The worker is created once; each call stops it and starts it again, restarting any scan
	 * already under way.
	 */
	private void startThread() {
		if (mThread == null) {
			mThread = new BackupApplicationThread(this);
		}
		if (mThread != null) {
			mThread.stopWorker();
			mThread.startWorker(this);
		}
	}
	
	/**
	 * 更新批量选择时底部按钮的文字
	 */
	private void showBatchBottomMsg() {
		// The select-all button reads "cancel all" only when the count equals the list size, which
		// includes an empty list, where both are 0.
		int count = 0;
		for (AppsInfo item : mLists) {
			if (item.bSelect) {
				count++;
			}
		}
		if (count == mLists.size()) {
			((Button)findViewById(R.id.ButtonSelectAll)).setText(getString(R.string.app_cancel_all));
		} else {
			((Button)findViewById(R.id.ButtonSelectAll)).setText(getString(R.string.app_select_all));
		}
		String value = getString(R.string.backup_backup);
		// With three rows selected, the backup label gets "(3)" appended; with none it is left
		// plain.
		if (count > 0) {
			value = value.concat("(").concat(String.valueOf(count)).concat(")");
		}
		((Button)findViewById(R.id.ButtonBackup)).setText(value);
	}

	public void startApplicationDetailsActivity(Context context, 
			String pkgName) {
		
		int apiLevel = Build.VERSION.SDK_INT;
		Intent intent = new Intent();
		// API 9 and later use the settings details action with a package: URI; older releases open
		// the settings class directly, keyed by "pkg" on API 8 and by the longer extra name
		// otherwise.
		if (apiLevel >= Build.VERSION_CODES.GINGERBREAD) {
			intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			Uri uri = Uri.fromParts("package", pkgName, null);
			intent.setData(uri);
		} else {
			String s = apiLevel == Build.VERSION_CODES.FROYO ? "pkg" : 
					"com.android.settings.ApplicationPkgName";
			intent.setAction(Intent.ACTION_VIEW);
			intent.setClassName("com.android.settings", 
				"com.android.settings.InstalledAppDetails");
			intent.putExtra(s, pkgName);
		}
		try {
			// A missing screen is ignored, while a SecurityException is rethrown unchecked.
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
		} catch (SecurityException e) {
			throw new RuntimeException(e);
		}
	}
	
	private void openTask(ApplicationInfo info) {
		try {
			PackageManager pm = getPackageManager();
			// The context menu offers this action only when a launch intent exists; start failures
			// show a toast.
			Intent launchIntent = pm.getLaunchIntentForPackage(info.packageName);
			startActivity(launchIntent);
		} catch (ActivityNotFoundException | SecurityException e) {
			Toast.makeText(this, getString(R.string.open_task_failed), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * 备份批量选中的应用, 或当前选中的单个应用
	 */
	private void backupApp(boolean batch) {
		// One backup worker is created and reused for every later backup.
		if (mBackupThread == null) {
			mBackupThread = new ManageAppBackupThread();
		}
		int index = 0;
		List<AppsInfo> appList = new ArrayList<AppsInfo>();
		// Batch mode tags each selected row with its index in mLists, e.g. rows 1 and 3 selected
		// out of 0 to 4 give nIndexPos 1 and 3; single mode uses mSelectPos.
		if (batch) {
			for (AppsInfo item : mLists) {
				if (item.bSelect) {
					item.nIndexPos = index;
					appList.add(item);
				}
				index++;
			}
		} else {
			AppsInfo item = mLists.get(mSelectPos);
			item.nIndexPos = mSelectPos;
			appList.add(item);
		}
		this.showDialogProgress(ScanProgressDialog.TYPE_OTHER);
		mBackupThread.startWorker(this, appList);
	}
	
	/**
	 * Clears the text, position and type left from the previous run, starts the dialog's own
	 * thread, then shows it.
	 */
	private void showDialogProgress(int type) {
		if (mDlgProgress != null) {
			mDlgProgress.setDialogMessage("");
			mDlgProgress.setDialogSkin();
			mDlgProgress.setDialogType(type);
			mDlgProgress.setDialogCurrentTotal("");
			mDlgProgress.setDialogPositionNull();
			mDlgProgress.startThread();
			mDlgProgress.show();
		}
	}
	
	private ScanProgressDialog.OnDialogScanProgressListener mDlgProgressListener = new ScanProgressDialog.OnDialogScanProgressListener (){
		// The dialog's button stops the running backup worker.
		public void onClickOk(View have) {
			if (mBackupThread != null) {
				mBackupThread.stopWorker();
			}
		}
	};
	
	/**
	 * One row of the list; the adapter draws mAppName, mAppSize, mResId, nBackupType and bThird,
	 * and the sorts compare mAppName, bThird, nBackupType and lSize.
	 */
	public static final class AppsInfo {
		ApplicationInfo info;
		Drawable        mResId;
		String          mAppName;
		String 			mAppSize;
		String 			mFileSize;
		int				nIndexPos;
		long			lSize;
		// 2: backed up, 1: bad backup, otherwise no backup
		int				nBackupType;
		boolean 		bSelect;
		boolean 		bThird;
	}
	
	/**
	 * Stores the mode and direction in fields that the comparator reads, so they must be set
	 * before Collections.sort runs; an out-of-range mode falls back to by-name. The list is sorted
	 * in place.
	 */
	public void sortCollect(List<AppsInfo> list, int sort, boolean ascending) {
		mSort = sort;
		mAscending = ascending;
		if (mSort < 0 || mSort > SORT_SIZE) mSort = SORT_ALL;
		Collections.sort(list, new Comparator() {

			public int compare(Object object1, Object object2) {
				AppsInfo filed1 = (AppsInfo)object1;
				AppsInfo filed2 = (AppsInfo)object2;
				int ret = 0;
				switch(mSort) {
				// Higher nBackupType first, then third-party before system, then case-insensitive
				// name; e.g. a backed-up system app (2) precedes a third-party app with no backup
				// (0), since type is compared first.
				case SORT_BACKUP:
					int nBackupType1 = filed1.nBackupType;
					int nBackupType2 = filed2.nBackupType;
					if (nBackupType1 > nBackupType2) {
						ret = -1;
					} else if (nBackupType1 == nBackupType2) {
						int nFileType1 = 0;
						int nFileType2 = 0;
						if (filed1.bThird) {
							nFileType1 = 1;
						}
						if (filed2.bThird) {
							nFileType2 = 1;
						}
						if (nFileType1 > nFileType2) {
							ret = -1;
						} else if (nFileType1 == nFileType2){
							ret = filed1.mAppName.toLowerCase().compareTo(filed2.mAppName.toLowerCase());
						} else {
							ret = 1;
						}
					} else {
						ret = 1;
					}
					break;
				case SORT_ALL:
					ret = filed1.mAppName.toLowerCase().compareTo(filed2.mAppName.toLowerCase());
					break;
				// Third-party first, then higher backup type, then name.
				case SORT_THIRD:
					int nFileType1 = 0;
					int nFileType2 = 0;
					if (filed1.bThird) {
						nFileType1 = 1;
					}
					if (filed2.bThird) {
						nFileType2 = 1;
					}
					if (nFileType1 > nFileType2) {
						ret = -1;
					} else if (nFileType1 == nFileType2){
						nBackupType1 = filed1.nBackupType;
						nBackupType2 = filed2.nBackupType;
						if (nBackupType1 > nBackupType2) {
							ret = -1;
						} else if (nBackupType1 == nBackupType2){
							ret = filed1.mAppName.toLowerCase().compareTo(filed2.mAppName.toLowerCase());
						} else {
							ret = 1;
						}
					} else {
						ret = 1;
					}
					break;
				// Third-party first, then larger lSize, then name; e.g. a 10 MB third-party app, a
				// 2 MB third-party app, then every system app by size.
				case SORT_SIZE:
					long lSize1 = filed1.lSize;
					long lSize2 = filed2.lSize;
					if (filed1.bThird && !filed2.bThird) {
						ret = -1;
					} else if (!filed1.bThird && filed2.bThird) {
						ret = 1;
					} else if (lSize1 > lSize2) {
						ret = -1;
					} else if (lSize1 == lSize2){
						ret = filed1.mAppName.toLowerCase().compareTo(filed2.mAppName.toLowerCase());
					} else {
						ret = 1;
					}
					break;
				}
				// Descending negates every result, so the name tiebreak is reversed as well.
				if (!mAscending) ret = -ret;
				return ret;
			}
		});
	}
	
	/**
	 * Reads mLists directly: getCount is the list size, getItem returns null and a row's id is its
	 * position.
	 */
	public class MyAdapter extends BaseAdapter {
		private Context mContext = null;
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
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
		 * Recycled views keep their old text, colours and visibility, so every field is set again
		 * on each call.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			AppsInfo itemInfo;
			synchronized(mLists) {
				itemInfo = mLists.get(position);
			}
			ViewHolders holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.backup_application_list_item, null);
				holder = new ViewHolders();
				holder.icon   = (ImageView) convertView.findViewById(R.id.icon);
				holder.line1  = (TextView) convertView.findViewById(R.id.line1);
				holder.line2  = (TextView) convertView.findViewById(R.id.line2);
				holder.line3  = (TextView) convertView.findViewById(R.id.line3);
				holder.btnApp = (Button) convertView.findViewById(R.id.btnAppType);
				holder.backup = (Button) convertView.findViewById(R.id.btnBackup);
				holder.chbSelect = (CheckBox) convertView.findViewById(R.id.chbSelect);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolders) convertView.getTag();
			}
			holder.line1.setText(itemInfo.mAppName);
			holder.line2.setText(itemInfo.mAppSize);
			holder.line1.setTextColor(Color.BLACK);
			holder.line2.setTextColor(Color.BLACK);
			BackupSkinUtils.setButtonSkin(BackupApplicationActivity.this.getApplicationContext(), holder.chbSelect, BackupApplicationActivity.this.mShowSkin);
			holder.icon.setImageDrawable(itemInfo.mResId);
			// Good and bad backups both label the row button as delete; only rows without a backup
			// offer backup.
			if (itemInfo.nBackupType == BACKUP_APP_NORMAL) {
				holder.line3.setText(getString(R.string.app_backup));
				holder.line3.setTextColor(getResources().getColor(R.color.application_backup_font));
				holder.backup.setText(getString(R.string.app_backup_delete));
			} else if (itemInfo.nBackupType == BACKUP_APP_BAD) {
				holder.line3.setText(getString(R.string.app_badbackup));
				holder.line3.setTextColor(Color.RED);
				holder.backup.setText(getString(R.string.app_backup_delete));
			} else {
				holder.line3.setText(getString(R.string.app_nobackup));
				holder.line3.setTextColor(Color.BLACK);
				holder.backup.setText(getString(R.string.backup_backup));
			}
			if (itemInfo.bThird) {
				holder.btnApp.setBackgroundDrawable(getResources().getDrawable(R.drawable.bt_installed));
				holder.btnApp.setText(getString(R.string.app_application));
			} else {
				holder.btnApp.setBackgroundDrawable(getResources().getDrawable(R.drawable.bt_uninstalled));
				holder.btnApp.setText(getString(R.string.app_system));
			}

			if (!mBatchSelect) {
				holder.backup.setVisibility(View.VISIBLE);
				holder.chbSelect.setVisibility(View.INVISIBLE);
				BackupSkinUtils.setButtonSkin(mContext, holder.backup, mShowSkin);
				// The position travels in the tag because the click fires later, after the view
				// may have been reused for another row.
				holder.backup.setTag(position);
				holder.backup.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						mSelectPos = (Integer) v.getTag();
						boolean bHasBackup = false;
						// Rows with no backup are backed up. Rows with a good or bad
						// backup have that backup deleted instead. The count drops only when a
						// good backup is removed.
						if (mLists.get(mSelectPos).nBackupType != BACKUP_APP_NORMAL && mLists.get(mSelectPos).nBackupType != BACKUP_APP_BAD) {
							backupApp(false);
						} else {
							if (mLists.get(mSelectPos).nBackupType == BACKUP_APP_NORMAL) {
								bHasBackup = true;
							}
							// Only a successful delete re-reads the row's type and refreshes the
							// count and summary.
							if (BackupApplicationThread.deleteBackupApp(pManager, mLists.get(mSelectPos).info)) {
								mLists.get(mSelectPos).nBackupType = BackupApplicationThread.getBackupAppType(pManager, mLists.get(mSelectPos).info);
								if (bHasBackup && mLists.get(mSelectPos).nBackupType != BACKUP_APP_NORMAL) {
									mBackupCount--;
								}
								getListView().invalidateViews();
								BackupApplicationActivity.setAppMsg(BackupApplicationActivity.this);
							}
						}
					}
				});
			} else {
				holder.backup.setVisibility(View.INVISIBLE);
				holder.chbSelect.setVisibility(View.VISIBLE);
				holder.chbSelect.setChecked(itemInfo.bSelect);
				holder.chbSelect.setTag(position);
				holder.chbSelect.setOnClickListener(new View.OnClickListener(){

					public void onClick(View v) {
						mSelectPos = (Integer) v.getTag();
						// The checkbox's new state is copied into bSelect, then the bottom buttons
						// are relabelled.
						mLists.get(mSelectPos).bSelect = ((CheckBox)v).isChecked();
						showBatchBottomMsg();
					}
					
				});
			}
			return convertView;
		}
	}

	/**
	 * Caches a row's child views so a recycled row skips findViewById.
	 */
	class ViewHolders {
		public ImageView icon;
		public TextView  line1;
		public TextView  line2;
		public TextView  line3;
		public CheckBox  chbSelect;
		public Button	 btnApp;
		public Button	 backup;
	}
	
	/**
	 * invokeGetSize calls the package manager's getPackageSizeInfo by reflection, with an
	 * anonymous stub whose callback stores succeeded and stats in this observer and counts down
	 * the caller's latch; a caller awaiting that latch can then read the fields. If the reflective
	 * call throws, the error is printed and the latch is not counted down.
	 */
	class SizeObserver extends IPackageStatsObserver.Stub {

		boolean              succeeded;
		PackageStats         stats;

		private CountDownLatch mCount;

		public void invokeGetSize(String packageName, CountDownLatch count) {
			mCount = count;
			try {
				PackageManager pm = getPackageManager();
				Method method = pm.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
				method.invoke(pm, packageName, 
					new IPackageStatsObserver.Stub() {

						public void onGetStatsCompleted(PackageStats pStats, boolean succeed) 
								throws RemoteException {
							succeeded = succeed;
							stats = pStats;
							mCount.countDown();
						}

						public void invokeGetSizeInfo(String packageName)
								throws RemoteException {
						}
				});
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}

		public void onGetStatsCompleted(PackageStats pStats, boolean pSucceeded) {
			succeeded = pSucceeded;
			stats = pStats;
			mCount.countDown();
		}

		public void invokeGetSizeInfo(String packageName) throws RemoteException {
		}
	}

	/**
	 * Cache, code and data sizes are summed, e.g. 1 MB + 5 MB + 2 MB = 8 MB; null stats give -1,
	 * which getSizeStr turns into the invalid-size text.
	 */
	public long getTotalSize(PackageStats ps) {
		return ps != null
				? (ps.cacheSize + ps.codeSize + ps.dataSize)
				: -1;
	}

	public CharSequence getSizeStr(long size) {
		CharSequence appSize;
		if (size == -1) {
			appSize = mInvalidSizeStr;
		} else {
			appSize = Formatter.formatFileSize(this, size);
		}
		return appSize;
	}
	
	/**
	 * Builds "third-party, system, backed-up" from the counters; e.g. 120 rows with 45 third-party
	 * give 75 system apps.
	 */
	public static void setAppMsg(BackupApplicationActivity activity) {
		String formatPhone = activity.getString(R.string.app_total_format);
		String formatApplication = activity.getString(R.string.app_application_format);
		String formatSystem = activity.getString(R.string.app_system_format);
		String formatBackup = activity.getString(R.string.app_backup_format);
		StringBuffer buffer = new StringBuffer();
		buffer.append(String.format(formatApplication, activity.mThirdCount));
		buffer.append(", ");
		buffer.append(String.format(formatSystem, (activity.mLists.size()-activity.mThirdCount)));
		buffer.append(", ");
		buffer.append(String.format(formatBackup, activity.mBackupCount));
		TextViewTicker tvMessage = (TextViewTicker)activity.findViewById(R.id.tvMessage);
		tvMessage.setText(buffer.toString());
	}
	
	/**
	 * The background step saves the selected row's icon bitmap to BACKUP_SHARE_PATH_NAME; the
	 * main-thread step then builds an ACTION_SEND intent. Both steps read mSelectPos.
	 */
	public class MyShareTask extends AsyncTask<Integer, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(Integer... params) {
			boolean bRet = false;
			Drawable resId = mLists.get(mSelectPos).mResId;
			BitmapDrawable bd = (BitmapDrawable)resId;
			Bitmap bitmap = bd.getBitmap();
			if (null != bitmap) {
				bRet = CombinedListActivity.saveBitmap2File(bitmap, BACKUP_SHARE_PATH_NAME);
			}
			return bRet;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				AppsInfo itemInfo = mLists.get(mSelectPos);
				String format = getString(R.string.application_share_format);
				StringBuffer buffer = new StringBuffer();
				buffer.append(String.format(format, itemInfo.mAppName, itemInfo.info.packageName));
				Intent intent = new Intent(Intent.ACTION_SEND);
				// The same text goes in both "sms_body" and EXTRA_TEXT.
				intent.putExtra("sms_body", buffer.toString());
				intent.putExtra(Intent.EXTRA_TEXT, buffer.toString());
				// When the icon was saved, the file is attached as a PNG stream; otherwise only
				// plain text is sent.
				if (result) {
					intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(BACKUP_SHARE_PATH_NAME)));
					intent.setType("image/png");
				} else {
					intent.setType("text/plain");
				}
				BackupApplicationActivity.this.startActivity(intent);
			} catch(ActivityNotFoundException e) {
				
			}
		}
	}
}
