/*
 * Keeps the backup app's user settings in static fields. initPreferences loads them from the
 * inherited mPrefs, and the setters hand changed values to setSharedPref. initPreferences must run
 * first: until then the getters return the field initializers, and getSkin skips its range check
 * while the stored Context is null. Each stored setter ignores a value equal to the current one,
 * and the string setters also ignore null, so only real changes reach setSharedPref. The nested
 * Defs interface holds the preference keys, the default paths built from the external storage
 * directory, the file suffixes and the numeric codes.
 */
package com.mellenia.backup.preference;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.mellenia.backup.R;

/**
 * 设置值
 */
public class BackupSettingConfig extends DefaultConfig {

	/**
	 * Set by initPreferences; only getSkin reads it, to load the skin array, and it skips that
	 * check while this is still null.
	 */
	private static Context mContext = null;// 系统Static上下文
	/**
	 * Like the six flags below it, this starts true, and initPreferences replaces it with the
	 * stored value, defaulting to true when none is stored.
	 */
	private static boolean mbContact = true;// 备份联系人
	private static boolean mbCallLog = true;// 备份通话记录
	private static boolean mbSms = true;// 备份短信
	private static boolean mbCalendar = true;// 备份日历
	private static boolean mbBrowser = true;// 备份浏览器
	private static boolean mbAlarm = true;// 备份闹钟
	private static boolean mbSetting = true;// 备份设置
	/**
	 * Null until initPreferences runs; setFilePath also rewrites mBackupPath under the new folder.
	 */
	private static String mFilePath = null;// 设置的备份到的路径
	private static String mFilePrefix = null;// 备份文件的前缀
	/**
	 * getBackupPath falls back to Defs.BACKUP_APP_PATH while this is null, so callers never get
	 * null from it.
	 */
	private static String mBackupPath = null;// 设置的备份应用的路径
	/**
	 * Matches the Defs.PREFIX_TYPE_* codes 0 to 3; setPrefixType stores any int as given.
	 */
	private static int mPrefixType = 0;// 前缀的类型
	private static int mNameIndex = 0;// 备份文件命名风格
	/**
	 * Index into the R.array.skin string array; getSkin resets an index outside that array to 0.
	 */
	private static int mSkin = 0;// 皮肤
	private static int mShowType = 0;// 文件显示列表的风格
	private static boolean mbDirectResotre = true;// 直接回复或者提示回复
	private static boolean mbClickRow = true;// 显示按行点击的功能提示
	private static boolean mbPlayMusic = true;// 备份成功后播放音乐
	private static boolean mbSkinEnable = false;// 是否选择主题
	/**
	 * Starts true here, but initPreferences reads it with a default of false, so with nothing
	 * stored it becomes false after loading.
	 */
	private static boolean mbSkinBackground = true;// 是否显示背景图片
	private static boolean mbFileLog = false;// 是否备份日志
	private static String mBackgroundPath = null;// 设置的皮肤背景图路径
	/**
	 * Holds -1 until a time has been stored, both here and in the loaded default.
	 */
	private static long mBackupLastTime = -1;// 备份最后时间
	private static boolean mBackupTimeEnable = false;// 是否启动定时备份
	private static long mBackupTime = -1;// 定时备份时间点
	/**
	 * The loaded default is also 2; Defs.BACKUP_TIME_INTERVAL_MONTH is the code 4.
	 */
	private static int mBackupTimeInterval = 2;// 定时备份间隔
	private static boolean mGetRoot = false;// 是否获取root
	private static int mClickADS = Defs.DEFAULT_ADS;// 广告点击次数
	/**
	 * Never read from or written to the preferences, so it starts false each time the class is
	 * loaded and changes only through setBackupRunning.
	 */
	private static boolean mBackupRunning = false;// 备份是否在运行
	/**
	 * Loaded from the preferences by initPreferences, but setUserName and setPassword change only
	 * these fields.
	 */
	private static String mUserName = "";// 用户名
	private static String mPassword = "";// 用户密码

	/**
	 * 默认值接口
	 */
	public interface Defs {
		/** 对话框 */
		// 取名字对话框
		public int DIALOG_NAME = 1;
		/**
		 * Dialog ids 1 and 2 are kept distinct so a caller can tell which dialog a request is for.
		 */
		public int DIALOG_SORTBY = 2;
		/** 定义 */
		// 备份APP没备份
		public int BACKUP_APP_NOBACK = 0;
		// 备份APP备份坏了
		public int BACKUP_APP_BAD = 1;
		// 备份APP正常
		public int BACKUP_APP_NORMAL = 2;
		// 备份前缀命名类型
		public int PREFIX_TYPE_SMART = 0;
		/**
		 * With PREFIX_TYPE_SMART as 0, the prefix codes run 0 to 3, and 0 is the default that
		 * initPreferences loads.
		 */
		public int PREFIX_TYPE_NONE = 1;
		public int PREFIX_TYPE_SNSORT = 2;
		public int PREFIX_TYPE_DATE = 3;
		public int BACKUP_TIME_INTERVAL_MONTH = 4;// 週期为每月
		/**
		 * Serves as both the field initializer of mClickADS and its loaded default, so both start
		 * at 5.
		 */
		public int DEFAULT_ADS = 5;// 默认点击广告次数

		/**
		 * This is the full path of the external storage directory without its leading "/", so every
		 * path built from it is "/" plus that path. It is read once, when Defs is first used.
		 */
		public String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath().substring(1);// 获得SD卡名字，一般为"sdcard"
		/**
		 * Begins with "/", so appending it to the card path gives "/sdcard/.MelleNia" for a card
		 * named "sdcard".
		 */
		public String MELLENIA_PATH = "/.MelleNia";// 工作文件夹路径
		/**
		 * Relative to the card root: "/.MelleNia/backup"; initPreferences prefixes "/" and the
		 * card path to build the default backup folder.
		 */
		public String BACKUP_PATH = MELLENIA_PATH.concat("/backup");// 默认备份路径
		/**
		 * With a card named "sdcard" this yields "/sdcard/.MelleNia/backup/apps/", with a trailing
		 * slash.
		 */
		public String BACKUP_APP_PATH = "/".concat(sdcard).concat(BACKUP_PATH).concat("/apps/");// 默认备份APP路径
		// 气泡图片分享
		public String BACKUP_SHARE_PATH_NAME = "/".concat(sdcard).concat(BACKUP_PATH).concat("/.tempshare.png");
		// 算法密钥KEY
		public String KEY_DES_MELLENIA = "DES_KEY";
		/**
		 * Each suffix includes its leading dot, so it is appended directly to a base file name.
		 */
		public String DEFAULT_BACKUP_EXT = ".hcr";// 默认备份扩展名
		public String DEFAULT_BACKUP_EXT_UPT = ".upt";// 默认备份扩展名
		public String DEFAULT_BACKUP_EXT_DB = ".db";// 默认备份联系人和电话本扩展名
		public String DEFAULT_BACKUP_EXT_XML = ".xml";// 默认备份短信扩展名
		public String DEFAULT_BACKUP_EXT_IDX = ".idx";// 默认备份索引扩展名
		/**
		 * Same text as the literal default that initPreferences uses for mFilePrefix.
		 */
		public String DEFAULT_FILE_PREFIX = "Backup";// 默认备份文件名前缀
		public String FILELOG_NAME = "logcat.txt";// 备份日志名字
		public String HEAD_BACKUP = "hchinabackup";// 备份文件头标签
		/**
		 * Name passed to initPrefer when mPrefs is first created.
		 */
		public String PREFS_NAME = "example.owner.backup";// 系统变量
		/** 系统变量ＫＥＹ */
		public String KEY_CONTACTS = "contacts";
		/**
		 * Each setter writes under the same key that initPreferences reads, so renaming a key here
		 * makes earlier stored values unreachable and the loaded defaults return.
		 */
		public String KEY_CONTACTS_SIM = "contactssim";
		public String KEY_CALLLOG = "calllog";
		public String KEY_SMS = "sms";
		public String KEY_CALENAR = "calendar";
		public String KEY_BROWSER = "browser";
		public String KEY_ALARM = "alarm";
		public String KEY_SETTING = "setting";
		public String KEY_PATH = "path";
		public String KEY_PREFIX = "prefix";
		public String KEY_BACKUP_PATH = "backup_app_path";
		public String KEY_PREFIX_TYPE = "prefix_type";
		public String KEY_NAMEINDEX = "nameIndex";
		public String KEY_SKIN = "skin";
		public String KEY_SKIN_ENABLE = "skin_enable";
		public String KEY_SKIN_BACKG = "skin_background";
		public String KEY_SKIN_BACK_PATH = "skin_back_path";
		public String KEY_FILELOG = "filelog";
		public String KEY_SHOWTYPE = "showtype";
		public String KEY_DIRECT_RESTORE = "directrestore";
		public String KEY_CLICKROW = "clickrow";
		public String KEY_PLAYMUSIC = "playmusic";
		public String KEY_BACKUP_LAST_TIME = "backup_last_time";
		public String KEY_BACKUP_TIME_ENABLE = "backup_times_enable";
		public String KEY_BACKUP_TIME = "backup_times";
		public String KEY_BACKUP_TIME_INTERVAL = "backup_times_interval";
		public String KEY_ROOT = "root";
		public String KEY_ADS = "ads";
		public String KEY_USERNAME = "username";
		public String KEY_PASSWORD = "password";
		/** 内部使用 */
		public String KEY_VALUE_SETTING = ".setting";
		/**
		 * These names start with a dot, unlike the preference keys above, and are not read or
		 * written by the code in this class.
		 */
		public String KEY_SMSS = ".sms";
		public String KEY_SMSINBOX = ".smsinbox";
		public String KEY_SMSOUTBOX = ".smsoutbox";
		public String KEY_SMSFAILED = ".smsfailed";
		public String KEY_SMSQUEUED = ".smsqueued";
		public String KEY_SMSSENT = ".smssend";
		public String KEY_SMSDRAFT = ".smsdraft";
		public String KEY_SMSCONERSATIONS = ".smsconersations";
		public String KEY_SMSALL = ".smsall";
		public String KEY_SMSUNDELIVERED = ".smsundelivered";

		public String KEY_CALENDAR_CALENDARS = ".cal_calendars";
		public String KEY_CALENDAR_ATTENDEES = ".cal_attendees";
		public String KEY_CALENDAR_BY_INSTANCE = ".cal_by_instance";
		public String KEY_CALENDAR_DELETED_EVENT = ".cal_deleted_event";
		public String KEY_CALENDAR_ALERTS = ".cal_alerts";
		public String KEY_CALENDAR_EVENT_ENTITIES = ".cal_event_entities";
		public String KEY_CALENDAR_EVENT = ".cal_event";
		public String KEY_CALENDAR_EXTENDEDPROPERTIES = ".cal_extendedproperties";
		public String KEY_CALENDAR_GROUPBYDAY = ".cal_groupbyday";
		public String KEY_CALENDAR_REMINDARS = ".cal_remindars";
		public String KEY_CALENDAR_WHEN = ".cal_when";
		public String KEY_CALENDAR_WHENBYDAY = ".cal_whenbyday";

		public String KEY_CALLLOG_CALLS = ".calllogcalls";
		public String KEY_CALLLOG_FILTER = ".calllogfilter";
		public String KEY_BROWSER_SEARCH = ".browser_search";
		public String KEY_BROWSER_BOOKMARK = ".browser_bookmark";
		public String KEY_ALARMCLOCK = ".alarm";

		/**
		 * Temporary names, each starting with a dot and ending in ".tmp".
		 */
		public String TEMP_BACKUP = ".backup.tmp";// 默认备份扩展名
		public String TEMP_BACKUP_IDX = ".backupidx.tmp";// 默认备份扩展名
		public String TEMP_BACKUP_XML = ".backup.xml.tmp";// 默认备份扩展名
	}

	/** 初始化preference缺省值 */
	public static void initPreferences(final Context context) {
		// Stored before loading so that getSkin can later reach the resources.
		mContext = context;
		// initPrefer runs only while mPrefs is null, so a second call reuses the same mPrefs and
		// just reloads every field from it.
		if (mPrefs == null) {
			initPrefer(context, Defs.PREFS_NAME);
		}

		// Every loaded default matches its field initializer, except mbSkinBackground, whose
		// default here is false.
		mbContact = mPrefs.getBoolean(Defs.KEY_CONTACTS, true);
		mbCallLog = mPrefs.getBoolean(Defs.KEY_CALLLOG, true);
		mbSms = mPrefs.getBoolean(Defs.KEY_SMS, true);
		mbCalendar = mPrefs.getBoolean(Defs.KEY_CALENAR, true);
		mbBrowser = mPrefs.getBoolean(Defs.KEY_BROWSER, true);
		mbAlarm = mPrefs.getBoolean(Defs.KEY_ALARM, true);
		mbSetting = mPrefs.getBoolean(Defs.KEY_SETTING, true);
		// The default is built the same way as BACKUP_PATH under the card name, e.g.
		// "/sdcard/.MelleNia/backup".
		mFilePath = mPrefs.getString(Defs.KEY_PATH, "/" + Defs.sdcard + Defs.BACKUP_PATH);
		mFilePrefix = mPrefs.getString(Defs.KEY_PREFIX, "Backup");
		// The default keeps the trailing slash of Defs.BACKUP_APP_PATH, as setFilePath does when
		// it derives this path.
		mBackupPath = mPrefs.getString(Defs.KEY_BACKUP_PATH, Defs.BACKUP_APP_PATH);
		mPrefixType = mPrefs.getInt(Defs.KEY_PREFIX_TYPE, 0);
		mNameIndex = mPrefs.getInt(Defs.KEY_NAMEINDEX, 0);
		mSkin = mPrefs.getInt(Defs.KEY_SKIN, 0);
		mbSkinEnable = mPrefs.getBoolean(Defs.KEY_SKIN_ENABLE, false);
		mbSkinBackground = mPrefs.getBoolean(Defs.KEY_SKIN_BACKG, false);
		mbFileLog = mPrefs.getBoolean(Defs.KEY_FILELOG, false);
		// With no stored path this stays null, so callers of getSkinBackgroundPath must allow
		// null.
		mBackgroundPath = mPrefs.getString(Defs.KEY_SKIN_BACK_PATH, null);
		mbDirectResotre = mPrefs.getBoolean(Defs.KEY_DIRECT_RESTORE, true);
		mbClickRow = mPrefs.getBoolean(Defs.KEY_CLICKROW, true);
		mbPlayMusic = mPrefs.getBoolean(Defs.KEY_PLAYMUSIC, true);
		mShowType = mPrefs.getInt(Defs.KEY_SHOWTYPE, 0);
		mBackupLastTime = mPrefs.getLong(Defs.KEY_BACKUP_LAST_TIME, -1);
		mBackupTimeEnable = mPrefs.getBoolean(Defs.KEY_BACKUP_TIME_ENABLE, false);
		mBackupTime = mPrefs.getLong(Defs.KEY_BACKUP_TIME, -1);
		mBackupTimeInterval = mPrefs.getInt(Defs.KEY_BACKUP_TIME_INTERVAL, 2);
		mGetRoot = mPrefs.getBoolean(Defs.KEY_ROOT, false);
		// Defaults to Defs.DEFAULT_ADS, 5.
		mClickADS = mPrefs.getInt(Defs.KEY_ADS, Defs.DEFAULT_ADS);
		// Both credentials load as "" when nothing is stored.
		mUserName = mPrefs.getString(Defs.KEY_USERNAME, "");
		mPassword = mPrefs.getString(Defs.KEY_PASSWORD, "");
	}

	/** 获得是否导出联系人设置 */
	public static boolean getContacts() {
		return mbContact;
	}

	/** 获得是否导出通话记录设置 */
	public static boolean getCallLog() {
		return mbCallLog;
	}

	/** 获得是否导出短信设置 */
	public static boolean getSms() {
		return mbSms;
	}

	/** 获得是否导出日历设置 */
	public static boolean getCalendar() {
		return mbCalendar;
	}

	/** 获得是否导出浏览历史设置 */
	public static boolean getBrowser() {
		return mbBrowser;
	}

	/** 获得是否导出 闹钟设置 */
	public static boolean getAlarm() {
		return mbAlarm;
	}

	/** 获得是否导出系统设置 */
	public static boolean getSetting() {
		return mbSetting;
	}

	/** 获得备份文件路径默认值 */
	public static String getFilePath() {
		return mFilePath;
	}

	/** 获得备份文件路径前缀默认值 */
	public static String getFilePrefix() {
		return mFilePrefix;
	}

	/** 获得备份Apps路径 */
	public static String getBackupPath() {
		// Covers calls made before initPreferences, and any stored null, by returning the default
		// apps folder.
		if (mBackupPath == null) {
			mBackupPath = Defs.BACKUP_APP_PATH;
		}
		return mBackupPath;
	}

	/** 获得备份文件路径前缀类型: 智能、时间、无、排序 */
	public static int getPrefixType() {
		return mPrefixType;
	}

	/** 获得备份文件路径请缀顺序标志 */
	public static int getFileNameIndex() {
		return mNameIndex;
	}

	/** 获得直接恢复设置 */
	public static boolean getDirectRestore() {
		return mbDirectResotre;
	}

	/** 获得按行单击操作 */
	public static boolean getClickRow() {
		return mbClickRow;
	}

	/** 获得备份成功播放音乐 */
	public static boolean getPlayMusic() {
		return mbPlayMusic;
	}

	/** 获得显示类型设置 */
	public static int getShowType() {
		return mShowType;
	}

	public static int getSkin() {
		// Without a Context the index is returned unchecked.
		if (mContext != null) {
			final String[] ss = mContext.getResources().getStringArray(R.array.skin);
			final int len = ss.length;
			// For example, with a three-entry skin array an index of 3 or -1 becomes 0, while 2 is
			// kept.
			if (mSkin < 0 || mSkin >= len) {
				mSkin = 0;
				setSkin(mSkin);
			}
		}
		return mSkin;
	}

	public static boolean getSkinEnable() {
		return mbSkinEnable;
	}

	public static boolean getSkinBackground() {
		return mbSkinBackground;
	}

	public static String getSkinBackgroundPath() {
		return mBackgroundPath;
	}

	public static boolean getFileLog() {
		return mbFileLog;
	}

	public static long getBackupLastTime() {
		return mBackupLastTime;
	}

	public static boolean getBackupTimeEnable() {
		return mBackupTimeEnable;
	}

	public static long getBackupTime() {
		return mBackupTime;
	}

	public static int getBackupTimeInterval() {
		return mBackupTimeInterval;
	}

	public static boolean getRoot() {
		return mGetRoot;
	}

	public static int getAds() {
		return mClickADS;
	}

	public static boolean getBackupRunning() {
		return mBackupRunning;
	}

	public static String getUserName() {
		// Replaces a null with "" so callers can always use the result as a string.
		if (mUserName == null) {
			mUserName = "";
		}
		return mUserName;
	}

	public static String getPassword() {
		// Same null-to-empty rule as getUserName.
		if (mPassword == null) {
			mPassword = "";
		}
		return mPassword;
	}

	/** 设置导出联系人 */
	public static void setContacts(final boolean value) {
		// Returning early for an unchanged value keeps setSharedPref from being called when
		// nothing changes; the other setters follow the same pattern.
		if (mbContact == value) {
			return;
		}
		mbContact = value;
		setSharedPref(Defs.KEY_CONTACTS, value);
	}

	/** 设置导出通话记录 */
	public static void setCallLog(final boolean value) {
		if (mbCallLog == value) {
			return;
		}
		mbCallLog = value;
		setSharedPref(Defs.KEY_CALLLOG, value);
	}

	/** 设置导出短信 */
	public static void setSms(final boolean value) {
		if (mbSms == value) {
			return;
		}
		mbSms = value;
		setSharedPref(Defs.KEY_SMS, value);
	}

	/** 设置导出日历 */
	public static void setCalendar(final boolean value) {
		if (mbCalendar == value) {
			return;
		}
		mbCalendar = value;
		setSharedPref(Defs.KEY_CALENAR, value);
	}

	/** 设置导出浏览历史记录 */
	public static void setBrowser(final boolean value) {
		if (mbBrowser == value) {
			return;
		}
		mbBrowser = value;
		setSharedPref(Defs.KEY_BROWSER, value);
	}

	/** 设置导出闹钟记录 */
	public static void setAlarm(final boolean value) {
		if (mbAlarm == value) {
			return;
		}
		mbAlarm = value;
		setSharedPref(Defs.KEY_ALARM, value);
	}

	/** 设置导出系统设置记录 */
	public static void setSetting(final boolean value) {
		if (mbSetting == value) {
			return;
		}
		mbSetting = value;
		setSharedPref(Defs.KEY_SETTING, value);
	}

	/** 设置导出路径 */
	public static void setFilePath(final String value) {
		// A null path is ignored, so the folder can't be cleared to null through this method.
		if (value == null || value.equals(mFilePath)) {
			return;
		}
		mFilePath = value;
		setSharedPref(Defs.KEY_PATH, value);
		// This also sets the apps path under the new folder, e.g. "/mnt/x" becomes
		// "/mnt/x/apps/", both in memory and in the preferences.
		mBackupPath = value + "/apps/";
		setSharedPref(Defs.KEY_BACKUP_PATH, value + "/apps/");
	}

	/** 设置导出设置前缀 */
	public static void setFilePrefix(final String value) {
		if (value == null || value.equals(mFilePrefix)) {
			return;
		}
		mFilePrefix = value;
		setSharedPref(Defs.KEY_PREFIX, value);
	}

	/** 设置导出前缀类型: 智能、时间、无、排序 */
	public static void setPrefixType(final int value) {
		// No range check against the Defs.PREFIX_TYPE_* codes; any int is stored.
		if (mPrefixType == value) {
			return;
		}
		mPrefixType = value;
		setSharedPref(Defs.KEY_PREFIX_TYPE, value);
	}

	/** 设置导出路径请缀顺序标志 */
	public static void setFileNameIndex(final int value) {
		if (mNameIndex == value) {
			return;
		}
		mNameIndex = value;
		setSharedPref(Defs.KEY_NAMEINDEX, mNameIndex);
	}

	/** 设置备份Apps路径 */
	public static void setBackupPath(final String value) {
		// Sets only the apps path; a later setFilePath call replaces it with the new folder plus
		// "/apps/".
		if (value == null || value.equals(mBackupPath)) {
			return;
		}
		mBackupPath = value;
		setSharedPref(Defs.KEY_BACKUP_PATH, value);
	}

	public static void setSkin(final int value) {
		// getSkin also calls this method after it has already set mSkin to 0.
		if (mSkin == value) {
			return;
		}
		mSkin = value;
		setSharedPref(Defs.KEY_SKIN, mSkin);
	}

	public static void setSkinEnable(final boolean value) {
		if (mbSkinEnable == value) {
			return;
		}
		mbSkinEnable = value;
		setSharedPref(Defs.KEY_SKIN_ENABLE, value);
	}

	public static void setSkinBackground(final boolean value) {
		if (mbSkinBackground == value) {
			return;
		}
		mbSkinBackground = value;
		setSharedPref(Defs.KEY_SKIN_BACKG, mbSkinBackground);
	}

	public static void setSkinBackgroundPath(final String value) {
		// Null is ignored, so once a background path is set, this method can't clear it.
		if (value == null || value.equals(mBackgroundPath)) {
			return;
		}
		mBackgroundPath = value;
		setSharedPref(Defs.KEY_SKIN_BACK_PATH, value);
	}

	public static void setFileLog(final boolean value) {
		if (mbFileLog == value) {
			return;
		}
		mbFileLog = value;
		setSharedPref(Defs.KEY_FILELOG, value);
	}

	/** 设置直接回复或者提示 */
	public static void setDirectRestore(final boolean value) {
		if (mbDirectResotre == value) {
			return;
		}
		mbDirectResotre = value;
		setSharedPref(Defs.KEY_DIRECT_RESTORE, value);
	}

	/** 设置按行点击功能提示 */
	public static void setClickRow(final boolean value) {
		if (mbClickRow == value) {
			return;
		}
		mbClickRow = value;
		setSharedPref(Defs.KEY_CLICKROW, value);
	}

	/** 设置播放音乐 */
	public static void setPlayMusic(final boolean value) {
		if (mbPlayMusic == value) {
			return;
		}
		mbPlayMusic = value;
		setSharedPref(Defs.KEY_PLAYMUSIC, value);
	}

	/** 设置列表显示类型 */
	public static void setShowType(final int value) {
		if (mShowType == value) {
			return;
		}
		mShowType = value;
		setSharedPref(Defs.KEY_SHOWTYPE, value);
	}

	/** 设置备份最后时间 */
	public static void setBackupLastTime(final long value) {
		// A time equal to the stored one, including the starting -1, is not passed on again.
		if (mBackupLastTime == value) {
			return;
		}
		mBackupLastTime = value;
		setSharedPref(Defs.KEY_BACKUP_LAST_TIME, value);
	}

	/** 设置是否启动定时备份 */
	public static void setBackupTimeEnable(final boolean value) {
		if (mBackupTimeEnable == value) {
			return;
		}
		mBackupTimeEnable = value;
		setSharedPref(Defs.KEY_BACKUP_TIME_ENABLE, value);
	}

	/** 设置定时备份时间点 */
	public static void setBackupTime(final long value) {
		if (mBackupTime == value) {
			return;
		}
		mBackupTime = value;
		setSharedPref(Defs.KEY_BACKUP_TIME, value);
	}

	/** 定时备份间隔 */
	public static void setBackupTimeInterval(final int value) {
		// Any int is accepted, including the monthly code Defs.BACKUP_TIME_INTERVAL_MONTH.
		if (mBackupTimeInterval == value) {
			return;
		}
		mBackupTimeInterval = value;
		setSharedPref(Defs.KEY_BACKUP_TIME_INTERVAL, value);
	}

	public static void setRoot(final boolean value) {
		if (mGetRoot == value) {
			return;
		}
		mGetRoot = value;
		setSharedPref(Defs.KEY_ROOT, value);
	}

	public static void setAds(final int value) {
		if (mClickADS == value) {
			return;
		}
		mClickADS = value;
		setSharedPref(Defs.KEY_ADS, value);
	}

	public static void setBackupRunning(final boolean value) {
		// No equality check and no storage: this is a flag for the running process only.
		mBackupRunning = value;
	}

	/** 设置用户名 */
	public static void setUserName(final String value) {
		// TextUtils.isEmpty treats null and "" the same, so neither can replace an existing name.
		if (TextUtils.isEmpty(value) || value.equals(mUserName)) {
			return;
		}
		// Only the field changes; nothing is passed to setSharedPref, so on the next
		// initPreferences the field reloads from the KEY_USERNAME entry.
		mUserName = value;
	}

	/** 设置用户密码 */
	public static void setPassword(final String value) {
		// Same rules as setUserName: an empty or null password is ignored, and only the field
		// changes.
		if (TextUtils.isEmpty(value) || value.equals(mPassword)) {
			return;
		}
		mPassword = value;
	}
}
