/*
 * Drives the main backup screen: per-category toggle buttons persisted through
 * BackupSettingConfig, rows that either flip those toggles or open the matching system app, and
 * Backup and Restore buttons that start worker threads. The Backup button runs backup(), which
 * launches a BackupThread or a BackupSmartThread depending on the file-prefix type. Restores come
 * from the Restore button, a picked file, or the data URI of an incoming intent, and they all pass
 * through restore() and isBackupFile(). A restore either starts a RestoreThread or first asks for
 * confirmation when the file was made on another device. The workers report back by local
 * broadcasts carrying a command extra, and mReceiver turns these into progress-dialog updates and
 * clears the shared backup-running flag.
 */
package com.mellenia.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.mellenia.backup.BackupUtils.PackageActivity;
import com.mellenia.backup.app.BackupApplicationActivity;
import com.mellenia.backup.browser.CombinedListActivity;
import com.mellenia.backup.calendar.CalendarEventListActivity;
import com.mellenia.backup.calendar.setting.CalendarConfig;
import com.mellenia.backup.calllog.CallLogSortActivity;
import com.mellenia.backup.contact.ui.ContactListActivity;
import com.mellenia.backup.customcontrol.TextViewTicker;
import com.mellenia.backup.help.HelpAbout;
import com.mellenia.backup.help.RecommendListActivity;
import com.mellenia.backup.history.BackupHistoryListActivity;
import com.mellenia.backup.preference.BackupSettingActivity;
import com.mellenia.backup.preference.BackupSettingConfig;
import com.mellenia.backup.preference.BackupSkinUtils;
import com.mellenia.backup.provider.MySQLiteHelper;
import com.mellenia.backup.setting.BackupSettings;
import com.mellenia.backup.setting.BackupSettingsActivity;
import com.mellenia.backup.sms.ui.ConversationListActivity;
import com.mellenia.backup.tools.SoundPools;
import com.mellenia.datetime.Datetime;
import com.mellenia.dialog.DialogWarningActivity;
import com.mellenia.dialog.ScanProgressDialog;
import com.mellenia.file.FileLogcatThread;
import com.mellenia.file.FileSelectActivity;
import com.mellenia.services.BackupManagerService;
import com.mellenia.taskmanager.TaskManager;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BackupActivity extends Activity implements View.OnClickListener, View.OnTouchListener, BackupUtils.Defs, BackupSettingConfig.Defs {
	private static final String TAG = "BackupActivity";
	private static final boolean DBG = false;

	/**
	 * Background workers; each is stopped and set to null by its interrupt method, so a fresh
	 * instance is created for every run.
	 */
	private UpdateThread mTUpdate = null;
	private BackupThread mTBackup = null;
	private RestoreThread mTRestore = null;
	private BackupSmartThread mTSBackup = null;
	/**
	 * One progress dialog is reused for every backup and restore; showDialogProgress resets it
	 * before each use.
	 */
	private ScanProgressDialog mDlgProgress = null;
	private FileLogcatThread mLogThread = null;
	private Dialog mDialog = null;

	/**
	 * Holds the file chosen for restore while the device-mismatch warning is open, so
	 * onActivityResult can start the restore if the user confirms.
	 */
	private String mRestoreName = null;
	/**
	 * Cached skin-background flag and path; onActivityResult compares them with the stored
	 * settings to decide whether the wallpaper needs reapplying.
	 */
	private boolean mSkinBackground = false;
	private String mSkinBackPath = null;
	/**
	 * Skin index last applied by showSkin, compared after settings return to avoid repainting when
	 * the skin did not change.
	 */
	private int mShowSkin = 0;
	/**
	 * Summary display mode: 0 shows per-category summaries filled by UpdateThread, and any other
	 * value hides them.
	 */
	private int mShowType = 0;

	/**
	 * Option-menu ids; only MENU_SETTING, MENU_ABOUT and MENU_EXIT are added in
	 * onCreateOptionsMenu.
	 */
	public static final int MENU_RECOMMEND = Menu.FIRST + 2;
	public static final int MENU_FILEBROWSER = Menu.FIRST + 2;
	public static final int MENU_SETTING = Menu.FIRST + 3;
	public static final int MENU_HISTORY = Menu.FIRST + 4;
	public static final int MENU_HELP = Menu.FIRST + 5;
	public static final int MENU_ABOUT = Menu.FIRST + 6;
	public static final int MENU_EXIT = Menu.FIRST + 7;

	/**
	 * Request codes for startActivityForResult, dispatched in onActivityResult.
	 */
	public static final int CODE_SETTINGS = 0;
	public static final int CODE_RESTORE = 1;
	public static final int CODE_DEVICE_NOT_SAME = 2;
	
	/**
	 * Full scale of the progress bar; incoming progress values are clamped to it, so 1000 means
	 * complete.
	 */
	public static final float MAX_PROGRESS = 1000.0f;
	
	public static final int DLG_SKIN = 3;
	
	/**
	 * Local broadcast actions: the first three carry worker status for mReceiver, and the last
	 * carries a brightness value for mBrightReceiver.
	 */
	public static final String ACTION_BACKUP = "com.mellenia.android.Backup.action";
	public static final String ACTION_RESTORE = "com.mellenia.android.restore.action";
	public static final String ACTION_SMART_BACKUP = "com.mellenia.android.backup.smart.action";
	public static final String ACTION_BRIGHTNESS = "com.mellenia.android.Brightness.action";

	/**
	 * Extra key whose value selects the branch in mReceiver, and the command strings the workers
	 * send with it.
	 */
	public static final String COMMAND = "Command";
	public static final String CMD_FINISH = "finish";
	public static final String CMD_PROGRESS = "refreshui";
	public static final String CMD_FAILED = "failed";
	public static final String CMD_STOP = "stop";
	public static final String CMD_INVAILD = "invalid";
	
	/**
	 * Extra keys read from worker broadcasts in mReceiver and from brightness broadcasts in
	 * mBrightReceiver.
	 */
	public static final String PROGRESS = "progress";
	public static final String MESSAGE = "message";
	public static final String BACKUP_NAME = "backup_name";
	public static final String CURRENT_PROG = "current_progress";
	public static final String TOTAL_PROG = "total_progress";
	public static final String VALUE = "value";

	/**
	 * Results of isBackupFile, mapped to messages and next steps in restore().
	 */
	private static final int RET_NORMAL = 0;
	private static final int RET_NOT_HCR_FILE = 1;
	private static final int RET_NOT_SAME_DEVICE = 2;
	private static final int RET_NOT_FILE = 3;
	private static final int RET_READ_FAILED = 4;
	
	/**
	 * Sets up the screen in a fixed order: receivers, service, shared configuration and database
	 * helpers, then views, skin and summaries, and finally any restore request carried by the
	 * launching intent. BackupSettingConfig.initPreferences has to run before the many getters
	 * below, and decodeRestore comes last so a direct restore starts with the progress dialog and
	 * receivers already in place.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.backup_activity);
		// register BroadcastReceiver
		IntentFilter filter = new IntentFilter();
		// Status broadcasts from the backup, restore and smart-backup workers all go to mReceiver.
		filter.addAction(ACTION_BACKUP);
		filter.addAction(ACTION_RESTORE);
		filter.addAction(ACTION_SMART_BACKUP);
		BackupUtils.registerLocalReceiver(this, mReceiver, filter);
		
		IntentFilter filter2 = new IntentFilter();
		filter2.addAction(ACTION_BRIGHTNESS);
		BackupUtils.registerLocalReceiver(this, mBrightReceiver, filter2);

		// Start service
		Intent service = new Intent(this, BackupManagerService.class);
		// Started on every creation; startService on a running service just delivers another start
		// request.
		startService(service);

		// Hide status bar notifications
		if (!BackupSettingConfig.getBackupRunning()) {
			// The status-bar notification is cleared only when no backup is running, so an active
			// job keeps its notification.
			NotificationManager notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notifyManager.cancel(R.layout.backup_status_bar);
		}

		// initialize SoundPools
		SoundPools.init(this);

		// initialize global variable
		BackupSettingConfig.initPreferences(this);
		CalendarConfig.initPrefer(this);

		// settings skin
		BackupSkinUtils.setBackground(this);

		// bluetooth
		BackupSettings.setBtAdapter();

		// initialize SQLiteHelper
		MySQLiteHelper.init(getApplicationContext());

		// init ScanDialog
		mDlgProgress = new ScanProgressDialog(this, mDlgProgressListener, R.style.NoTitleDialog, getString(R.string.backup_name));
		// init TUpdate
		mTUpdate = new UpdateThread(this);

		// start logcat thread
		if (BackupSettingConfig.getFileLog()) {
			// Optional logcat-to-file worker; onActivityResult starts or stops it when the setting
			// changes.
			mLogThread = new FileLogcatThread();
			mLogThread.startWorker(this);
		}

		// Each toggle is restored from its persisted flag before the click listeners are attached.
		boolean value = BackupSettingConfig.getContacts();
		((ToggleButton) findViewById(R.id.btnBackupContact)).setChecked(value);

		value = BackupSettingConfig.getCallLog();
		((ToggleButton) findViewById(R.id.btnBackupCalllog)).setChecked(value);

		value = BackupSettingConfig.getSms();
		((ToggleButton) findViewById(R.id.btnBackupSms)).setChecked(value);

		value = BackupSettingConfig.getCalendar();
		((ToggleButton) findViewById(R.id.btnBackupCalendar)).setChecked(value);

		value = BackupSettingConfig.getBrowser();
		((ToggleButton) findViewById(R.id.btnBackupBrowser)).setChecked(value);

		value = BackupSettingConfig.getAlarm();
		((ToggleButton) findViewById(R.id.btnBackupAlarm)).setChecked(value);

		value = BackupSettingConfig.getSetting();
		((ToggleButton) findViewById(R.id.btnBackupSetting)).setChecked(value);

		((ToggleButton) findViewById(R.id.btnBackupContact)).setOnClickListener(this);
		((ToggleButton) findViewById(R.id.btnBackupCalllog)).setOnClickListener(this);
		((ToggleButton) findViewById(R.id.btnBackupSms)).setOnClickListener(this);
		((ToggleButton) findViewById(R.id.btnBackupCalendar)).setOnClickListener(this);
		((ToggleButton) findViewById(R.id.btnBackupAlarm)).setOnClickListener(this);
		((ToggleButton) findViewById(R.id.btnBackupBrowser)).setOnClickListener(this);
		((ToggleButton) findViewById(R.id.btnBackupSetting)).setOnClickListener(this);

		// The view buttons open browsers of the backed-up data; these clicks return early from
		// onClick.
		findViewById(R.id.btnContactView).setOnClickListener(this);
		findViewById(R.id.btnCalllogView).setOnClickListener(this);
		findViewById(R.id.btnSmsView).setOnClickListener(this);
		findViewById(R.id.btnCalendarView).setOnClickListener(this);
		findViewById(R.id.btnBrowserView).setOnClickListener(this);
		findViewById(R.id.btnAppsView).setOnClickListener(this);

		findViewById(R.id.llBackupTask).setOnClickListener(this);
		findViewById(R.id.llBackupTab).setOnClickListener(this);
		findViewById(R.id.llBackupSkin).setOnClickListener(this);
		findViewById(R.id.llBackupHistory).setOnClickListener(this);

		// Category rows either open the matching system app or flip the category toggle, depending
		// on the click-row setting.
		findViewById(R.id.trBackupContact).setOnClickListener(this);
		findViewById(R.id.trBackupCalllog).setOnClickListener(this);
		findViewById(R.id.trBackupSms).setOnClickListener(this);
		findViewById(R.id.trBackupCalendar).setOnClickListener(this);
		findViewById(R.id.trBackupAlarm).setOnClickListener(this);
		findViewById(R.id.trBackupBrowser).setOnClickListener(this);
		findViewById(R.id.trBackupSetting).setOnClickListener(this);
		findViewById(R.id.trBackupApplication).setOnClickListener(this);

		((Button) findViewById(R.id.ButtonBackup)).setOnClickListener(this);
		((Button) findViewById(R.id.ButtonRestore)).setOnClickListener(this);

		// Only the four header shortcuts get the touch listener here; onTouch casts any other view
		// to TableRow.
		findViewById(R.id.llBackupTask).setOnTouchListener(this);
		findViewById(R.id.llBackupTab).setOnTouchListener(this);
		findViewById(R.id.llBackupSkin).setOnTouchListener(this);
		findViewById(R.id.llBackupHistory).setOnTouchListener(this);

		// init skin
		mSkinBackground = BackupSettingConfig.getSkinBackground();
		// Remembers the current background so onActivityResult can detect a change after settings
		// return.
		mSkinBackPath = BackupSettingConfig.getSkinBackgroundPath();
		showSkin();
		// show time of last backup
		long time = BackupSettingConfig.getBackupLastTime();
		// -1 means no backup has been recorded yet, so the label keeps its layout text.
		if (time != -1) {
			String strTime = new StringBuilder().append(getString(R.string.backup_last_time)).append(" ").append(Datetime.longToString(time)).toString();
			((TextView) findViewById(R.id.tvBackupTime)).setText(strTime);
		}
		// init main listview
		mShowType = BackupSettingConfig.getShowType();
		// In mode 0 the summaries are filled by the update worker started here; other modes only
		// hide the summary views.
		if (mShowType == 0) {
			mTUpdate.startWorker();
		} else {
			showType(mShowType);
		}

		// get data from outside
		decodeRestore(getIntent());

		// The result is ignored here; the call is made only for its effect on the context.
		BackupUtils.isAvailable(this);
	}

	/**
	 * Handles a new launch intent while the activity already exists, so a file opened from outside
	 * while the screen is up still reaches decodeRestore.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Hide status bar notifications
		if (!BackupSettingConfig.getBackupRunning()) {
			NotificationManager notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notifyManager.cancel(R.layout.backup_status_bar);
		}
		// get data from outside
		decodeRestore(intent);
	}

	/**
	 * Stops all three workers so none keeps running after the activity is gone, and closes the
	 * shared database helper before the optional log worker.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mReceiver != null) unregisterReceiver(mReceiver);
		if (mBrightReceiver != null) unregisterReceiver(mBrightReceiver);
		interruptTBackup();
		interruptTSBackup();
		interruptTRestore();
		if (MySQLiteHelper.get() != null) MySQLiteHelper.get().close();
		if (mLogThread != null) mLogThread.stopWorker();
		mLogThread = null;
	}

	/**
	 * Recolors the texts of a row's second child, which is expected to be a RelativeLayout: its
	 * first child is treated as the title and gets titleColor, and every later TextView child gets
	 * textColor. Non-text children are skipped, and a row with a different structure fails the
	 * casts.
	 */
	private void changeColorOfTextChild(TableRow parent, int resTitle, int resText) {
		RelativeLayout tr1 = (RelativeLayout) parent.getVirtualChildAt(1);
		TextView tvTitle = (TextView) tr1.getChildAt(0);
		tvTitle.setTextColor(resTitle);
		for (int i = 1; i < tr1.getChildCount(); i++) {
			View tmpView = tr1.getChildAt(i);
			if (tmpView instanceof TextView) {
				((TextView) tmpView).setTextColor(resText);
			}
		}
	}

	/**
	 * Shows press feedback: on ACTION_DOWN the pressed background for the current skin is applied,
	 * and on any other action it is cleared. Returning false leaves the event unhandled, so the
	 * click listener still fires on release.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			int res = BackupSettingConfig.getSkin();
			// change click color of UI; drawables are laid out consecutively per skin
			switch (v.getId()) {
			case R.id.llBackupTask:
			case R.id.llBackupTab:
			case R.id.llBackupHistory:
			case R.id.llBackupSkin:
				// Drawable id offset by the skin index, e.g. skin 2 picks the resource two ids
				// after cal_button_selected.
				v.setBackgroundDrawable(getResources().getDrawable(R.drawable.cal_button_selected + res));
				break;
			default:
				// Rows get the skin's item background with white text, and the other branch
				// restores black text once the touch ends.
				v.setBackgroundResource(R.drawable.item + res);
				changeColorOfTextChild((TableRow) v, Color.WHITE, Color.WHITE);
				break;
			}
		} else {
			// change click color of UI
			switch (v.getId()) {
			case R.id.llBackupTask:
			case R.id.llBackupTab:
			case R.id.llBackupHistory:
			case R.id.llBackupSkin:
				v.setBackgroundDrawable(null);
				break;
			default:
				v.setBackgroundDrawable(null);
				changeColorOfTextChild((TableRow) v, Color.BLACK, Color.BLACK);
				break;
			}
		}
		return false;
	}

	/**
	 * Dispatches every click on the screen. The first switch performs the action. The view-browser
	 * cases return right away, while every other case falls through to the second switch, which
	 * plays click sound 1 when sound is enabled.
	 */
	public void onClick(View v) {
		Intent intent = new Intent();
		boolean value;
		switch (v.getId()) {
		case R.id.llBackupTab:
			intent.setClass(this, BackupTabActivity.class);
			startActivity(intent);
			break;
		case R.id.llBackupTask:
			intent.setClass(this, TaskManager.class);
			startActivity(intent);
			break;
		case R.id.llBackupHistory:
			intent.setClass(this, BackupHistoryListActivity.class);
			startActivity(intent);
			break;
		case R.id.llBackupSkin: {
			// List entry 0 means skins are off, and entry n maps to skin n-1; e.g. enabled skin 2
			// preselects entry 3, and a disabled skin preselects entry 0.
			int res = BackupSettingConfig.getSkin() + 1;
			if (!BackupSettingConfig.getSkinEnable()) {
				res = 0;
			}
			mDialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.ic_menu_skin)
				.setTitle(R.string.skin_manager)
				.setSingleChoiceItems(R.array.skin_main, res, new DialogInterface.OnClickListener() {
					// Saves the choice, repaints with showSkin and closes the dialog.
					public void onClick(DialogInterface dialog, int whichButton) {
						if (whichButton == 0) {
							BackupSettingConfig.setSkinEnable(false);
						} else {
							BackupSettingConfig.setSkinEnable(true);
							BackupSettingConfig.setSkin(whichButton - 1);
						}
						mShowSkin = BackupSettingConfig.getSkin();
						// show skin
						showSkin();
						mDialog.dismiss();
					}
				})
				.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						mDialog.dismiss();
					}
				})
				.create();
			mDialog.show();
			break;
		}
		case R.id.trBackupContact: {
			// With click-row enabled the row opens a contacts app; otherwise it flips the
			// persisted contacts flag.
			if (BackupSettingConfig.getClickRow()) {
				List<PackageActivity> intents = new ArrayList<PackageActivity>();
				PackageActivity intent1 = new PackageActivity("com.android.contacts", "com.android.contacts.ContactsListActivity");
				PackageActivity intent2 = new PackageActivity("com.android.htccontacts", "com.android.htccontacts.BrowseLayerCarouselActivity");
				PackageActivity intent3 = new PackageActivity("com.motorola.blur.contacts", "com.motorola.blur.contacts.ViewIdentitiesFacetActivity");
				intents.add(intent1);
				intents.add(intent2);
				intents.add(intent3);
				// Tries each candidate in order and stops at the first one that opens, either
				// through openApplication on the package or by starting the named component. An
				// ActivityNotFoundException just moves on to the next candidate, and if none opens
				// nothing happens.
				for (PackageActivity item : intents) {
					if (BackupUtils.openApplication(this, item.packagename)) break;
					try {
						ComponentName myComponentName = new ComponentName(item.packagename, item.activityname);
						intent.setComponent(myComponentName);
						startActivity(intent);
						break;
					} catch (android.content.ActivityNotFoundException ex) {
					}
				}
			} else {
				// The toggle is set from the value read back from config after saving, so the
				// button always shows what was stored.
				value = BackupSettingConfig.getContacts();
				value = value ? false : true;
				BackupSettingConfig.setContacts(value);
				value = BackupSettingConfig.getContacts();
				((ToggleButton) findViewById(R.id.btnBackupContact)).setChecked(value);
			}
			break;
		}
		case R.id.btnContactView:
			intent.setClass(this, ContactListActivity.class);
			startActivity(intent);
			return;
		// A direct tap on the toggle has already changed its checked state, so that state is
		// simply persisted.
		case R.id.btnBackupContact:
			value = ((ToggleButton) findViewById(R.id.btnBackupContact)).isChecked();
			BackupSettingConfig.setContacts(value);
			break;

		case R.id.trBackupCalllog:
			if (BackupSettingConfig.getClickRow()) {
				try {
					// Tries the generic recent-calls action first, and only if no activity handles
					// it does the code try the package list below.
					intent.setAction("com.android.phone.action.RECENT_CALLS");
					startActivity(intent);
				} catch (android.content.ActivityNotFoundException ex) {
					List<PackageActivity> intents = new ArrayList<PackageActivity>();
					PackageActivity intent1 = new PackageActivity("com.android.htccontacts", "com.android.htccontacts.ViewCallHistory");
					PackageActivity intent2 = new PackageActivity("com.motorola.dialer", "com.motorola.dialer.CallLogShortcut");
					intents.add(intent1);
					intents.add(intent2);
					for (PackageActivity item : intents) {
						if (BackupUtils.openApplication(this, item.packagename)) break;
						try {
							ComponentName myComponentName = new ComponentName(item.packagename, item.activityname);
							intent.setComponent(myComponentName);
							startActivity(intent);
							break;
						} catch (android.content.ActivityNotFoundException e) {
						}
					}
				}
			} else {
				value = BackupSettingConfig.getCallLog();
				value = value ? false : true;
				BackupSettingConfig.setCallLog(value);
				value = BackupSettingConfig.getCallLog();
				((ToggleButton) findViewById(R.id.btnBackupCalllog)).setChecked(value);
			}
			break;
		case R.id.btnCalllogView:
			intent.setClass(this, CallLogSortActivity.class);
			startActivity(intent);
			return;
		case R.id.btnBackupCalllog:
			value = ((ToggleButton) findViewById(R.id.btnBackupCalllog)).isChecked();
			BackupSettingConfig.setCallLog(value);
			break;

		case R.id.trBackupSms:
			if (BackupSettingConfig.getClickRow()) {
				List<PackageActivity> intents = new ArrayList<PackageActivity>();
				// An entry with a null activity name is tried only through openApplication on its
				// package, with no explicit component.
				PackageActivity intent1 = new PackageActivity("com.android.mms", null);
				PackageActivity intent2 = new PackageActivity("com.android.mms", "com.android.mms.ui.ConversationList");
				PackageActivity intent3 = new PackageActivity("com.motorola.blur.conversations", "com.motorola.blur.conversations.ui.ConversationList");
				intents.add(intent1);
				intents.add(intent2);
				intents.add(intent3);
				for (PackageActivity item : intents) {
					if (BackupUtils.openApplication(this, item.packagename)) break;
					if (item.activityname != null) {
						try {
							ComponentName myComponentName = new ComponentName(item.packagename, item.activityname);
							intent.setComponent(myComponentName);
							startActivity(intent);
							break;
						} catch (android.content.ActivityNotFoundException ex) {
						}
					}
				}
			} else {
				value = BackupSettingConfig.getSms();
				value = value ? false : true;
				BackupSettingConfig.setSms(value);
				value = BackupSettingConfig.getSms();
				((ToggleButton) findViewById(R.id.btnBackupSms)).setChecked(value);
			}
			break;
		case R.id.btnSmsView:
			intent.setClass(this, ConversationListActivity.class);
			startActivity(intent);
			return;
		case R.id.btnBackupSms:
			value = ((ToggleButton) findViewById(R.id.btnBackupSms)).isChecked();
			BackupSettingConfig.setSms(value);
			break;

		case R.id.trBackupCalendar:
			if (BackupSettingConfig.getClickRow()) {
				List<PackageActivity> intents = new ArrayList<PackageActivity>();
				// Every calendar candidate has a null activity, so each is tried only through
				// openApplication.
				PackageActivity intent1 = new PackageActivity("com.android.calendar", null);
				PackageActivity intent2 = new PackageActivity("com.google.android.calendar", null);
				PackageActivity intent3 = new PackageActivity("com.htc.calendar", null);
				intents.add(intent1);
				intents.add(intent2);
				intents.add(intent3);
				for (PackageActivity item : intents) {
					if (BackupUtils.openApplication(this, item.packagename)) break;
					if (item.activityname != null) {
						try {
							ComponentName myComponentName = new ComponentName(item.packagename, item.activityname);
							intent.setComponent(myComponentName);
							startActivity(intent);
							break;
						} catch (android.content.ActivityNotFoundException ex) {
						}
					}
				}
			} else {
				value = BackupSettingConfig.getCalendar();
				value = value ? false : true;
				BackupSettingConfig.setCalendar(value);
				value = BackupSettingConfig.getCalendar();
				((ToggleButton) findViewById(R.id.btnBackupCalendar)).setChecked(value);
			}
			break;
		case R.id.btnCalendarView:
			intent.setClass(this, CalendarEventListActivity.class);
			startActivity(intent);
			return;
		case R.id.btnBackupCalendar:
			value = ((ToggleButton) findViewById(R.id.btnBackupCalendar)).isChecked();
			BackupSettingConfig.setCalendar(value);
			break;

		case R.id.trBackupBrowser:
			if (BackupSettingConfig.getClickRow()) {
				// Only one package is tried for the browser, and its result is ignored.
				BackupUtils.openApplication(this, "com.android.browser");
			} else {
				value = BackupSettingConfig.getBrowser();
				value = value ? false : true;
				BackupSettingConfig.setBrowser(value);
				value = BackupSettingConfig.getBrowser();
				((ToggleButton) findViewById(R.id.btnBackupBrowser)).setChecked(value);
			}
			break;
		case R.id.btnBrowserView:
			intent.setClass(this, CombinedListActivity.class);
			startActivity(intent);
			return;
		case R.id.btnBackupBrowser:
			value = ((ToggleButton) findViewById(R.id.btnBackupBrowser)).isChecked();
			BackupSettingConfig.setBrowser(value);
			break;

		case R.id.trBackupAlarm:
			if (BackupSettingConfig.getClickRow()) {
				List<PackageActivity> intents = new ArrayList<PackageActivity>();
				PackageActivity intent1 = new PackageActivity("com.android.deskclock", null);
				PackageActivity intent2 = new PackageActivity("com.android.alarmclock", null);
				PackageActivity intent3 = new PackageActivity("com.htc.android.worldclock", null);
				PackageActivity intent4 = new PackageActivity("com.motorola.blur.alarmclock", "com.motorola.blur.alarmclock.AlarmClock");
				intents.add(intent1);
				intents.add(intent2);
				intents.add(intent3);
				intents.add(intent4);
				for (PackageActivity item : intents) {
					if (BackupUtils.openApplication(this, item.packagename)) break;
					if (item.activityname != null) {
						try {
							ComponentName myComponentName = new ComponentName(item.packagename, item.activityname);
							intent.setComponent(myComponentName);
							startActivity(intent);
							break;
						} catch (android.content.ActivityNotFoundException ex) {
						}
					}
				}
			} else {
				value = BackupSettingConfig.getAlarm();
				value = value ? false : true;
				BackupSettingConfig.setAlarm(value);
				value = BackupSettingConfig.getAlarm();
				((ToggleButton) findViewById(R.id.btnBackupAlarm)).setChecked(value);
			}
			break;
		case R.id.btnBackupAlarm:
			value = ((ToggleButton) findViewById(R.id.btnBackupAlarm)).isChecked();
			BackupSettingConfig.setAlarm(value);
			break;
		// The setting row always opens the settings-backup screen, whatever the click-row setting
		// says.
		case R.id.trBackupSetting: {
			Intent application = new Intent(BackupActivity.this, BackupSettingsActivity.class);
			startActivity(application);
			break;
		}
		case R.id.btnBackupSetting:
			value = ((ToggleButton) findViewById(R.id.btnBackupSetting)).isChecked();
			BackupSettingConfig.setSetting(value);
			break;

		// The application row always opens the application-backup screen and has no toggle.
		case R.id.trBackupApplication: {
			Intent application = new Intent(BackupActivity.this,
					BackupApplicationActivity.class);
			startActivity(application);
			break;
		}
		case R.id.btnAppsView: {
			// Opens the file picker at the backup path, or at its parent when that path is not an
			// existing directory, e.g. a file path or one not yet created.
			String path = BackupSettingConfig.getBackupPath();
			File temp = new File(BackupSettingConfig.getBackupPath());
			if (!temp.isDirectory()) {
				path = temp.getParent();
			}
			intent.setClass(this, FileSelectActivity.class);
			intent.putExtra("title", getString(R.string.backup_application_path));
			intent.putExtra("content_type", 0);
			intent.putExtra("FilePath", path);
			startActivity(intent);
			return;
		}
		// Backup and restore go through their own checks; restore(null) means the default file
		// derived from settings.
		case R.id.ButtonBackup:
			backup();
			break;
		case R.id.ButtonRestore:
			restore(null);
			break;
		default:
			break;
		}

		// Runs after the action for every case that did not return, so the sound follows the
		// action.
		switch (v.getId()) {
		case R.id.btnBackupContact:
		case R.id.btnContactView:
		case R.id.btnBackupCalllog:
		case R.id.btnCalllogView:
		case R.id.btnBackupSms:
		case R.id.btnSmsView:
		case R.id.btnBackupCalendar:
		case R.id.btnCalendarView:
		case R.id.btnBackupBrowser:
		case R.id.btnBrowserView:
		case R.id.btnBackupAlarm:
		case R.id.btnBackupSetting:
		case R.id.btnAppsView:
		case R.id.ButtonBackup:
		case R.id.ButtonRestore:
			if (BackupSettingConfig.getPlayMusic()) {
				SoundPools.get().playSound(1, 0);
			}
			break;
		}
	}

	/**
	 * Only three entries are added, so the other MENU_ ids handled in onOptionsItemSelected are
	 * never offered by this menu.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_SETTING, 0, R.string.menu_settings).setIcon(R.drawable.ic_menu_preferences);
		menu.add(0, MENU_ABOUT, 0, R.string.menu_helpabout).setIcon(R.drawable.ic_menu_info_details);
		menu.add(0, MENU_EXIT, 0, R.string.menu_exit).setIcon(R.drawable.ic_menu_close_cancel);
		return true;
	}

	/**
	 * Returns true only for the history, about and exit cases that break; the others return false
	 * after starting their screen.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = new Intent();
		switch (item.getItemId()) {
		case MENU_RECOMMEND:
			intent.setClass(this, RecommendListActivity.class);
			startActivity(intent);
			return false;
		case MENU_SETTING:
			intent.setClass(this, BackupSettingActivity.class);
			startActivityForResult(intent, CODE_SETTINGS);
			return false;
		case MENU_HISTORY:
			BackupUtils.funcHistory(this);
			break;
		case MENU_HELP:
			intent.setClass(this, HelpAbout.class);
			startActivity(intent);
			return false;
		case MENU_ABOUT:
			intent.setClass(this, HelpAbout.class);
			startActivity(intent);
			break;
		case MENU_EXIT:
			finish();
			// finish() alone would leave the process alive; System.exit ends the whole process,
			// including any worker threads still running in it.
			System.exit(0);
			break;
		default:
			return false;
		}
		return true;
	}

	/**
	 * Starts a backup only when external storage is mounted, no backup is marked running and at
	 * least one category is selected; each failed check shows a toast and returns. The progress
	 * dialog is shown before the worker starts so early progress broadcasts have somewhere to go.
	 */
	private void backup() {
		// check that sdcard is support
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)) {
			Toast.makeText(this, getText(R.string.no_sdcard), Toast.LENGTH_LONG).show();
			return;
		} else if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this, getText(R.string.failed_sdcard_message), Toast.LENGTH_LONG).show();
			return;
		}
		// check if backup is running
		if (BackupSettingConfig.getBackupRunning()) {
			Toast.makeText(this, getText(R.string.backup_is_running), Toast.LENGTH_LONG).show();
			return;
		}

		// Reads the live toggle states rather than the stored flags; onClick keeps the two in
		// sync.
		boolean bContact = ((ToggleButton) findViewById(R.id.btnBackupContact)).isChecked();
		boolean bCalllog = ((ToggleButton) findViewById(R.id.btnBackupCalllog)).isChecked();
		boolean bSms = ((ToggleButton) findViewById(R.id.btnBackupSms)).isChecked();
		boolean bCalendar = ((ToggleButton) findViewById(R.id.btnBackupCalendar)).isChecked();
		boolean bBrowser = ((ToggleButton) findViewById(R.id.btnBackupBrowser)).isChecked();
		boolean bAlarm = ((ToggleButton) findViewById(R.id.btnBackupAlarm)).isChecked();
		boolean bSetting = ((ToggleButton) findViewById(R.id.btnBackupSetting)).isChecked();
		if (!bContact && !bCalllog && !bSms && !bCalendar && !bBrowser && !bAlarm && !bSetting) {
			Toast.makeText(this, getText(R.string.backup_no_message), Toast.LENGTH_LONG).show();
			return;
		}

		// display ScanDialog
		showDialogProgress(ScanProgressDialog.TYPE_OTHER);

		// Any earlier worker of either kind is stopped first, so at most one backup thread runs.
		interruptTBackup();
		interruptTSBackup();

		// Smart prefix type uses the smart worker, whose temp file mReceiver promotes to the real
		// backup file on finish.
		if (BackupSettingConfig.getPrefixType() == PREFIX_TYPE_SMART) {
			// smart backup
			if (mTSBackup == null) mTSBackup = new BackupSmartThread(this);
			// startWorker is called before start on the new instance.
			mTSBackup.startWorker();
			mTSBackup.start();
		} else {
			// normal backup
			if (mTBackup == null) mTBackup = new BackupThread(this);
			mTBackup.startWorker();
			mTBackup.start();
		}
	}

	/**
	 * Validates the file with isBackupFile and acts on the result. Bad or missing files give a
	 * toast and, when no name was given, open the file picker. A file from another device opens a
	 * warning whose result is handled as CODE_DEVICE_NOT_SAME, and a valid file starts the restore
	 * at once.
	 */
	private void restore(String filename) {
		// check sdcard status
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)) {
			Toast.makeText(this, getText(R.string.no_sdcard), Toast.LENGTH_LONG).show();
			return;
		} else if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this, getText(R.string.failed_sdcard_message), Toast.LENGTH_LONG).show();
			return;
		}

		// check if it is safe to restore
		mRestoreName = null;
		// A null or empty name makes isBackupFile derive the default backup path from settings.
		int result = isBackupFile(filename);
		switch (result) {
		// selectHcrFile only opens the picker for an empty name, so an explicit bad file ends with
		// the toast alone.
		case RET_NOT_HCR_FILE:
			Toast.makeText(this, getString(R.string.backup_invalid), Toast.LENGTH_SHORT).show();
			selectHcrFile(filename);
			break;
		case RET_NOT_FILE:
			Toast.makeText(this, getString(R.string.failed_nofile_message), Toast.LENGTH_LONG).show();
			selectHcrFile(filename);
			break;
		case RET_READ_FAILED:
			Toast.makeText(this, getString(R.string.failed_readfile_message), Toast.LENGTH_LONG).show();
			selectHcrFile(filename);
			break;
		case RET_NOT_SAME_DEVICE:
			// set restore for first warning
			mRestoreName = filename;
			// display warning dialog
			String message = getString(R.string.warning_safe_deviceid_restore);
			// The restore waits for the warning's result; RESULT_OK there restores the file kept
			// in mRestoreName.
			Intent intent = new Intent(this, DialogWarningActivity.class);
			intent.putExtra("title", getString(R.string.warning_safe));
			intent.putExtra("message", message);
			startActivityForResult(intent, CODE_DEVICE_NOT_SAME);
			break;
		default:
			// restore backuped file
			startTRestore(filename);
			break;
		}
	}

	/**
	 * Turns an incoming intent's data URI into a path and restores it when direct restore is
	 * enabled; an intent without data does nothing.
	 */
	private void decodeRestore(Intent intent) {
		if (intent == null) return;

		Uri myUri = intent.getData();
		if (myUri == null) return;

		// Any non-file URI is passed on whole as a string and then fails the file checks in
		// isBackupFile.
		String sPathName = myUri.toString();
		if (myUri != null) {
			String scheme = myUri.getScheme();
			if ("file".equals(scheme)) {
				sPathName = myUri.getPath();
				try {
					// The path is URL-decoded once more and the raw path is kept if the decoded
					// one does not exist; e.g. a file named a+b.hcr decodes to "a b.hcr", which is
					// missing, so "a+b.hcr" is used.
					sPathName = URLDecoder.decode(sPathName, "UTF-8");
					File sd = new File(sPathName);
					if (!sd.exists()) sPathName = myUri.getPath();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}

		// Without direct restore the URI is ignored and the user must start the restore manually.
		if (BackupSettingConfig.getDirectRestore()) {
			restore(sPathName);
		}
	}

	/**
	 * Opens the file picker for a backup file, but only when no filename was given; the result
	 * comes back as CODE_RESTORE.
	 */
	private void selectHcrFile(String filename) {
		if (TextUtils.isEmpty(filename)) {
			Intent intent = new Intent(getApplicationContext(), FileSelectActivity.class);
			intent.putExtra("title", getString(R.string.file_restore_select));
			intent.putExtra("content_type", 1);
			String path = BackupSettingConfig.getFilePath();
			// Starts in the configured file directory when it exists as a directory, otherwise in
			// the sdcard default from the settings definitions.
			if (path != null) {
				File file = new File(path);
				if (file != null && file.isDirectory()) {
					intent.putExtra("FilePath", path);
				} else {
					intent.putExtra("FilePath", BackupSettingConfig.Defs.sdcard);
				}
			} else {
				intent.putExtra("FilePath", BackupSettingConfig.Defs.sdcard);
			}
			startActivityForResult(intent, CODE_RESTORE);
		}
	}

	/**
	 * Checks a backup file before restoring and returns one of the RET_ codes. The file must
	 * exist, end in .hcr (case ignored) and start with the expected UTF header. From format
	 * version 3 on, the header's device id must match this device. Missing files and open failures
	 * give RET_NOT_FILE, a file too short to hold the header gives RET_NOT_HCR_FILE, and other
	 * read errors give RET_READ_FAILED.
	 */
	private int isBackupFile(String filename) {
		int nResult = RET_NORMAL;

		RandomAccessFile input = null;
		try {
			String pathname = filename;
			// The default name follows the prefix type; e.g. serial type with index 42 gives
			// <filePath>/<prefix>_000042.hcr, date type appends the current datetime string, and
			// any other type uses <prefix>.hcr.
			if (TextUtils.isEmpty(filename)) {
				String pathFile = BackupSettingConfig.getFilePath();
				pathname = pathFile + "/" + BackupSettingConfig.getFilePrefix() + ".hcr";
				// select the file name by backup prefix type
				switch (BackupSettingConfig.getPrefixType()) {
				case PREFIX_TYPE_SNSORT:
					int index = BackupSettingConfig.getFileNameIndex();
					pathname = pathFile + "/" + BackupSettingConfig.getFilePrefix() + "_" + String.format("%06d", index) + ".hcr";
					break;
				case PREFIX_TYPE_DATE:
					pathname = pathFile + "/" + BackupSettingConfig.getFilePrefix() + "_" + Datetime.getCurrentDatetime2() + ".hcr";
					break;
				default:
					break;
				}
			}

			// Existence is checked before the extension, so a missing file reports RET_NOT_FILE
			// even when its name is wrong too.
			if (TextUtils.isEmpty(pathname) || !(new File(pathname)).isFile()) {
				return RET_NOT_FILE;
			}
			if (!pathname.toLowerCase().endsWith(".hcr")) {
				return RET_NOT_HCR_FILE;
			}

			// check version of hcr file
			input = new RandomAccessFile(pathname, "r");
			// check file header
			String head = input.readUTF();
			// Any other first string means the file was not written in this backup format.
			if (!"hchinabackup".equals(head)) {
				return RET_NOT_HCR_FILE;
			}
			// check device id
			int versionFile = input.readInt();
			// The size value is read only to advance past it to the version-3 fields.
			int size = input.readInt();
			// The single-pass loop lets break skip the rest of the checks once a mismatch is
			// found.
			do {
				// Files before version 3 carry no device fields and are accepted without a device
				// check.
				if (versionFile >= 3) {
					String model = input.readUTF();
					String version = input.readUTF();
					String deviceId = input.readUTF();
					String displayName = input.readUTF();
					int totalSize = input.readInt();
					double latitude = input.readDouble();
					double longitude = input.readDouble();

					// Null ids on either side are treated as empty strings, so two missing ids
					// count as a match.
					String deviceid = BackupUtils.getDeviceId(this);
					if (deviceid == null) deviceid = "";
					if (deviceId == null) deviceId = "";
					if (!deviceId.equals(deviceid)) {
						nResult = RET_NOT_SAME_DEVICE;
						break;
					}
				}
			} while (false);
		} catch (FileNotFoundException e) {
			nResult = RET_NOT_FILE;
			e.printStackTrace();
		} catch (EOFException e) {
			// EOF while reading the header means the file is shorter than a valid backup header.
			nResult = RET_NOT_HCR_FILE;
			e.printStackTrace();
		} catch (IOException e) {
			nResult = RET_READ_FAILED;
			e.printStackTrace();
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		return nResult;
	}

	/**
	 * Resets the shared progress dialog to a blank state and the current skin, then starts it and
	 * shows it; it is skipped if the dialog was never created.
	 */
	private void showDialogProgress(int type) {
		if (mDlgProgress != null) {
			mDlgProgress.setDialogSkin();
			mDlgProgress.setDialogType(type);
			mDlgProgress.setDialogMessage("");
			mDlgProgress.setMessageSingle();
			mDlgProgress.setDialogCurrentTotal("");
			mDlgProgress.setDialogPositionNull();
			mDlgProgress.startThread();
			mDlgProgress.show();
		}
	}

	/**
	 * Shows the progress dialog and starts a fresh restore worker for the file; a null or empty
	 * name leaves the choice of file to the worker.
	 */
	private void startTRestore(String filename) {
		// The temp backup file is deleted only when restoring a named file.
		if (!TextUtils.isEmpty(filename)) {
			// remove temp backup file
			BackupUtils.deleteTempBackupFile();
		}
		// display ScanDialog
		showDialogProgress(ScanProgressDialog.TYPE_OTHER);

		// start restore thread
		interruptTRestore();
		// interruptTRestore always clears the field, so a new worker is created here for every
		// restore.
		if (mTRestore == null) {
			mTRestore = new RestoreThread(this);
		}
		// The filename is handed over through startWorker before the thread is started.
		mTRestore.startWorker(filename);
		mTRestore.start();
	}

	/**
	 * Signals the worker with stopWorker and interrupt, then drops the reference so the next
	 * backup builds a new thread; the three interrupt methods do the same for their own workers.
	 */
	private void interruptTBackup() {
		if (mTBackup != null) {
			mTBackup.stopWorker();
			mTBackup.interrupt();
			mTBackup = null;
		}
	}

	private void interruptTSBackup() {
		if (mTSBackup != null) {
			mTSBackup.stopWorker();
			mTSBackup.interrupt();
			mTSBackup = null;
		}
	}

	private void interruptTRestore() {
		if (mTRestore != null) {
			mTRestore.stopWorker();
			mTRestore.interrupt();
			mTRestore = null;
		}
	}

	/**
	 * Pressing the dialog's OK button stops whichever worker is running.
	 */
	private ScanProgressDialog.OnDialogScanProgressListener mDlgProgressListener = new ScanProgressDialog.OnDialogScanProgressListener() {
		@Override
		public void onClickOk(View view) {
			interruptTBackup();
			interruptTSBackup();
			interruptTRestore();
		}
	};

	/**
	 * Handles the three request codes. After settings, only the parts that changed are reapplied:
	 * skin, wallpaper, summary mode and the file-log worker. A picked file is restored only for a
	 * file URI, and the device-mismatch warning restores the saved file on RESULT_OK.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case CODE_SETTINGS:
			int res = BackupSettingConfig.getSkin();
			// mShowSkin records the skin last painted, so an unchanged skin is not repainted.
			if (res != mShowSkin) {
				// show skin
				showSkin();
			}
			// A null cached path always counts as changed, so the wallpaper is reapplied and the
			// path cached.
			if (mSkinBackground != BackupSettingConfig.getSkinBackground() || mSkinBackPath == null || !mSkinBackPath.equals(BackupSettingConfig.getSkinBackgroundPath())) {
				mSkinBackground = BackupSettingConfig.getSkinBackground();
				mSkinBackPath = BackupSettingConfig.getSkinBackgroundPath();
				// set wallpaper image
				BackupSkinUtils.setBackground(this);
			}
			if (mShowType != BackupSettingConfig.getShowType()) {
				mShowType = BackupSettingConfig.getShowType();
				showType(mShowType);
			}

			// Creates the log worker only if none exists, and stops and drops it when logging is
			// turned off.
			if (BackupSettingConfig.getFileLog()) {
				if (mLogThread == null) {
					mLogThread = new FileLogcatThread();
					mLogThread.startWorker(this);
				}
			} else {
				if (mLogThread != null) mLogThread.stopWorker();
				mLogThread = null;
			}
			break;
		case CODE_RESTORE:
			if (resultCode == Activity.RESULT_OK && data != null) {
				Uri uri = data.getData();
				if (uri != null) {
					String scheme = uri.getScheme();
					// Picks with any other URI scheme are ignored.
					if ("file".equals(scheme)) {
						restore(uri.getPath());
					}
				}
			}
			break;
		case CODE_DEVICE_NOT_SAME:
			// mRestoreName was set in restore() just before the warning was shown.
			if (resultCode == Activity.RESULT_OK) startTRestore(mRestoreName);
			break;
		}
	}

	// receive brightness changes
	public BroadcastReceiver mBrightReceiver = new BroadcastReceiver() {
		// Applies a broadcast brightness level in the range 0 to 255 to this window only, scaled
		// to the window's 0 to 1 range.
		@Override
		public void onReceive(Context context, Intent intent) {
			// With no value extra, 100 is used, which gives a brightness of 100/255 ≈ 0.39; 255
			// gives full brightness 1.0.
			int value = intent.getIntExtra(VALUE, 100);
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.screenBrightness = value * (1f / 255);
			getWindow().setAttributes(lp);
		}
	};

	/**
	 * Receives worker status broadcasts and switches on the command extra. finish and failed close
	 * the progress dialog, progress updates it, and finish, failed, stop and invalid each clear
	 * the backup-running flag. Unknown commands are ignored.
	 */
	public BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String command = intent.getStringExtra(COMMAND);
			// Dismiss failures are swallowed so a dialog already gone does not stop the rest of
			// the finish handling, which plays completion sound 3.
			if (CMD_FINISH.equals(command)) {
				try {
					mDlgProgress.dismiss();
				} catch (RuntimeException ex) {
				}
				// play back voice
				if (BackupSettingConfig.getPlayMusic()) SoundPools.get().playSound(3, 0);
				// refresh view
				if (ACTION_RESTORE.equals(action)) {
					// After a restore the summaries are recomputed by restarting the update
					// worker.
					if (mTUpdate == null) mTUpdate = new UpdateThread(BackupActivity.this);
					mTUpdate.stopWorker();
					mTUpdate.startWorker();
				} else if (ACTION_BACKUP.equals(action)) {
					// The temp file is promoted only when the current prefix type is smart, and
					// the stored time is then read back to refresh the last-backup label.
					if (BackupSettingConfig.getPrefixType() == PREFIX_TYPE_SMART) {
						// change temp backup file to backup file
						BackupSmartThread.changeTempFileToBackupFile();
						if (mTSBackup != null) mTSBackup.stopWorker();
					}

					// show time of backup
					Date date = new Date();
					// The finish time recorded here is what onCreate shows as the last backup time
					// on the next launch.
					BackupSettingConfig.setBackupLastTime(date.getTime());
					long time = BackupSettingConfig.getBackupLastTime();
					if (time != -1) {
						String strTime = new StringBuilder().append(getString(R.string.backup_time)).append(" ").append(Datetime.longToString(time)).toString();
						((TextView) findViewById(R.id.tvBackupTime)).setText(strTime);
					}
				}
				// backup is no longer running
				BackupSettingConfig.setBackupRunning(false);
			} else if (CMD_PROGRESS.equals(command)) {
				String backupname = intent.getStringExtra(BACKUP_NAME);
				int current = intent.getIntExtra(CURRENT_PROG, 0);
				int total = intent.getIntExtra(TOTAL_PROG, 0);
				// A missing progress extra defaults to full scale, and larger values are clamped;
				// e.g. 1200 shows as 1000.
				int progress = intent.getIntExtra(PROGRESS, (int) MAX_PROGRESS);
				if (progress > MAX_PROGRESS) progress = (int) MAX_PROGRESS;
				if (mDlgProgress != null) {
					if (!TextUtils.isEmpty(backupname)) mDlgProgress.setDialogMessage(backupname);
					// Smart-backup progress only updates the message; the count and bar are not
					// changed for it.
					if (!ACTION_SMART_BACKUP.equals(action)) {
						mDlgProgress.setDialogCurrentTotal(new StringBuilder().append(current).append("/").append(total).toString());
						mDlgProgress.setDialogPosition(progress);
					}
				}
			} else if (CMD_FAILED.equals(command)) {
				String message = intent.getStringExtra(MESSAGE);
				if (!TextUtils.isEmpty(message)) {
					Toast.makeText(context, message, Toast.LENGTH_LONG).show();
				}
				// A failure toast shows only when a message was sent, but the running flag is
				// always cleared.
				BackupSettingConfig.setBackupRunning(false);
				try {
					mDlgProgress.dismiss();
				} catch (RuntimeException ex) {
				}
			} else if (CMD_STOP.equals(command)) {
				// Stop clears the running flag but leaves the progress dialog as it is.
				BackupSettingConfig.setBackupRunning(false);
			} else if (CMD_INVAILD.equals(command)) {
				// Invalid reuses the restore-time invalid-backup message and then closes the
				// dialog.
				Toast.makeText(context, context.getString(R.string.backup_invalid), Toast.LENGTH_LONG).show();
				BackupSettingConfig.setBackupRunning(false);
				try {
					mDlgProgress.dismiss();
				} catch (RuntimeException ex) {
				}
			}
		}
	};

	/**
	 * Reads the current skin once and applies it to the background, header, every category row,
	 * every push button and every toggle. The index is stored in mShowSkin so later code can tell
	 * whether a repaint is needed.
	 */
	private void showSkin() {
		mShowSkin = BackupSettingConfig.getSkin();
		// set wallpaper image
		BackupSkinUtils.setBackground(this);
		BackupSkinUtils.setHeaderTitle(this, findViewById(R.id.header_title), mShowSkin);
		BackupSkinUtils.setTableViewSkin(this, findViewById(R.id.trBackupContact), mShowSkin);
		BackupSkinUtils.setTableViewSkin(this, findViewById(R.id.trBackupCalllog), mShowSkin);
		BackupSkinUtils.setTableViewSkin(this, findViewById(R.id.trBackupSms), mShowSkin);
		BackupSkinUtils.setTableViewSkin(this, findViewById(R.id.trBackupCalendar), mShowSkin);
		BackupSkinUtils.setTableViewSkin(this, findViewById(R.id.trBackupAlarm), mShowSkin);
		BackupSkinUtils.setTableViewSkin(this, findViewById(R.id.trBackupBrowser), mShowSkin);
		BackupSkinUtils.setTableViewSkin(this, findViewById(R.id.trBackupSetting), mShowSkin);
		BackupSkinUtils.setTableViewSkin(this, findViewById(R.id.trBackupApplication), mShowSkin);

		BackupSkinUtils.setButtonSkin(this, (Button) findViewById(R.id.ButtonBackup), mShowSkin);
		BackupSkinUtils.setButtonSkin(this, (Button) findViewById(R.id.ButtonRestore), mShowSkin);
		BackupSkinUtils.setButtonSkin(this, (Button) findViewById(R.id.btnContactView), mShowSkin);
		BackupSkinUtils.setButtonSkin(this, (Button) findViewById(R.id.btnCalllogView), mShowSkin);
		BackupSkinUtils.setButtonSkin(this, (Button) findViewById(R.id.btnSmsView), mShowSkin);
		BackupSkinUtils.setButtonSkin(this, (Button) findViewById(R.id.btnCalendarView), mShowSkin);
		BackupSkinUtils.setButtonSkin(this, (Button) findViewById(R.id.btnBrowserView), mShowSkin);
		BackupSkinUtils.setButtonSkin(this, (Button) findViewById(R.id.btnAppsView), mShowSkin);

		BackupSkinUtils.setToggleSkin(this, (ToggleButton) findViewById(R.id.btnBackupContact), mShowSkin);
		BackupSkinUtils.setToggleSkin(this, (ToggleButton) findViewById(R.id.btnBackupCalllog), mShowSkin);
		BackupSkinUtils.setToggleSkin(this, (ToggleButton) findViewById(R.id.btnBackupSms), mShowSkin);
		BackupSkinUtils.setToggleSkin(this, (ToggleButton) findViewById(R.id.btnBackupCalendar), mShowSkin);
		BackupSkinUtils.setToggleSkin(this, (ToggleButton) findViewById(R.id.btnBackupAlarm), mShowSkin);
		BackupSkinUtils.setToggleSkin(this, (ToggleButton) findViewById(R.id.btnBackupBrowser), mShowSkin);
		BackupSkinUtils.setToggleSkin(this, (ToggleButton) findViewById(R.id.btnBackupSetting), mShowSkin);
	}

	/**
	 * Mode 0 stops the update worker and fills every summary view right away from its getters on
	 * the calling thread; any other mode hides the summaries. onCreate starts the worker instead
	 * of calling this for mode 0.
	 */
	private void showType(int type) {
		if (type == 0) {
			// Creates the worker if needed, since its getters are used even when it is not
			// running.
			if (mTUpdate == null) mTUpdate = new UpdateThread(this);
			mTUpdate.stopWorker();
			// show item summary
			((TextView) findViewById(R.id.backupContactMsg)).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.backupCalllogMsg)).setVisibility(View.VISIBLE);
			((TextViewTicker) findViewById(R.id.backupSmsMsg)).setVisibility(View.VISIBLE);
			((TextViewTicker) findViewById(R.id.backupCalendarMsg)).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.backupAlarmMsg)).setVisibility(View.VISIBLE);
			((TextViewTicker) findViewById(R.id.backupBrowserMsg)).setVisibility(View.VISIBLE);

			((TextView) findViewById(R.id.backupContactMsg)).setText(mTUpdate.getContactSummary(this));
			((TextView) findViewById(R.id.backupCalllogMsg)).setText(mTUpdate.getCallLogSummary(this));
			((TextViewTicker) findViewById(R.id.backupSmsMsg)).setText(mTUpdate.getSmsSummary(this));
			((TextViewTicker) findViewById(R.id.backupCalendarMsg)).setText(mTUpdate.getCalendarSummary(this));
			((TextView) findViewById(R.id.backupAlarmMsg)).setText(mTUpdate.getAlarmSummary(this));
			((TextView) findViewById(R.id.backupBrowserMsg)).setText(mTUpdate.getBrowserSummary(this));
		} else {
			// hide item summary
			((TextView) findViewById(R.id.backupContactMsg)).setVisibility(View.GONE);
			((TextView) findViewById(R.id.backupCalllogMsg)).setVisibility(View.GONE);
			((TextViewTicker) findViewById(R.id.backupSmsMsg)).setVisibility(View.GONE);
			((TextViewTicker) findViewById(R.id.backupCalendarMsg)).setVisibility(View.GONE);
			((TextView) findViewById(R.id.backupAlarmMsg)).setVisibility(View.GONE);
			((TextViewTicker) findViewById(R.id.backupBrowserMsg)).setVisibility(View.GONE);
		}
	}
}
