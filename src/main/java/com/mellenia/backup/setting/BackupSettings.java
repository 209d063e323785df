/*
 * Saves, restores and merges 29 device settings in six sections (wireless, sound, display,
 * location, account sync, application), each written to a RandomAccessFile as a fixed sequence of
 * values closed by two reserved ints and two reserved strings. The backup methods read live values
 * through DeviceControl, the Bluetooth adapter, RingtoneManager and the APN provider. The restore
 * methods read the same sequence back and apply it only when BackupSettingConfig.getSetting() is
 * true. The smart methods copy an earlier file from input to output item by item, and merge only
 * the two APN lists with the provider's current rows by ID. All three families share the static
 * progress fields, so setBackup must reset the count before a run, and setBtAdapter must run first
 * for Bluetooth items to see an adapter; writer, reader and merger must keep one item order, since
 * no item carries a tag.
 */
package com.mellenia.backup.setting;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import com.mellenia.backup.BackupDataStream;
import com.mellenia.backup.R;
import com.mellenia.backup.apn.BackupApn;
import com.mellenia.backup.parse.StructSettingApn;
import com.mellenia.backup.preference.BackupSettingConfig;

import java.io.RandomAccessFile;

/**
 * Every member is static, so the values set by setBackup and setBtAdapter persist across calls and
 * affect every later backup, restore or smart method until they are set again.
 */
public class BackupSettings extends BackupDataStream {
	
	/** 常量：日志标签 */
	static private final String TAG = "BackupSettings";
	
	/** 常量：设置数量 */
	public static final int MAX_COUNT = 29;
	
	/** 变量：蓝牙适配器 */
	static private BluetoothAdapter mAdapter = null;
	/** 调试开关 */
	private static final boolean DBG = false;
	/** 变量：设置索引 */
	private static int mIndex = 0;
	/** 变量：当前项目 */
	private static int mBackupCurrent = 0;
	/** 变量：总项目数 */
	private static int mBackupTotal = 0;
	/** 常量：设置状态值 */
	static private final int SET_FAILED	= -1;
	static private final int SET_OFF	= 0;
	static private final int SET_ON		= 1;
	
	/**
	 * 方法：初始化蓝牙
	 */
	public static void setBtAdapter() {
		// Must run before backupWireless or restoreWireless. The Bluetooth steps read mAdapter and
		// do nothing useful while it is null.
		mAdapter = BluetoothAdapter.getDefaultAdapter();
	}
	
	/**
	 * 方法：更新备份项目
	 * @param index
	 * @param total
	 */
	public static void setBackup(int index, int total) {
		// Starts a new run: progress restarts at item 0. current and total are only stored for the
		// broadcasts; they are not checked against each other or against MAX_COUNT.
		mIndex = 0;
		mBackupCurrent = index;
		mBackupTotal   = total;
	}
	
	/**
	 * 方法：发送广播，显示最新进度
	 * @param context
	 * @param msg
	 * @param value
	 */
	private static void sendBroadcast(Context context, final String msg, final float value) {
		// Posts progress for a normal backup. The float value is truncated by the int cast, so
		// 372.41 is sent as 372.
		Intent intent = new Intent();
		intent.setAction("com.mellenia.android.Backup.action");
		intent.putExtra("Command", "refreshui");
		intent.putExtra("backup_name", msg);
		intent.putExtra("progress", (int)value);
		intent.putExtra("current_progress", mBackupCurrent);
		intent.putExtra("total_progress", mBackupTotal);
		context.sendBroadcast(intent);
	}
	
	/**
	 * 方法：发送广播，显示最新进度
	 * @param context
	 * @param msg
	 * @param index
	 * @param range
	 * @param result
	 */
	private static void sendBroadcast(Context context, final String msg, final float index, final float range, final float result) {
		// With a single item in the run, the value sent is 1000/29, about 34.48, which the int
		// cast in the three-argument overload turns into 34.
		if(mBackupTotal == 1) {
			sendBroadcast(context, msg, 1000/(float)MAX_COUNT);
		} else {
			// index is the item's position in the run, range the share of the progress bar given
			// to this block, and result the offset already reached. For example, index 10, range
			// 500 and result 200 give 10/29*500 + 200 = 372.41, sent as 372.
			int value = (int)((index/(float)MAX_COUNT)*range + result);
			sendBroadcast(context, msg, value);
		}
	}
	
	/**
	 * 方法：发送广播，显示最新进度
	 * @param context
	 * @param msg
	 * @param value
	 */
	private static void sendSmartBroadcast(Context context, final String msg, final float value) {
		// Carries the same extras as sendBroadcast but uses the smart-backup action, so a receiver
		// can tell the merge runs of the backupSmart* methods apart from plain backups.
		Intent intent = new Intent();
		intent.setAction("com.mellenia.android.backup.smart.action");
		intent.putExtra("Command", "refreshui");
		intent.putExtra("backup_name", msg);
		intent.putExtra("progress", (int)value);
		intent.putExtra("current_progress", mBackupCurrent);
		intent.putExtra("total_progress", mBackupTotal);
		context.sendBroadcast(intent);
	}
	
	/**
	 * 方法：发送广播，显示最新进度
	 * @param context
	 * @param msg
	 * @param index
	 * @param range
	 * @param result
	 */
	private static void sendSmartBroadcast(Context context, final String msg, final float index, final float range, final float result) {
		// Uses the same formula and the same single-item shortcut as the backup overload, sent on
		// the smart action.
		if(mBackupTotal == 1) {
			sendSmartBroadcast(context, msg, 1000/(float)MAX_COUNT);
		} else {
			int value = (int)((index/(float)MAX_COUNT)*range + result);
			sendSmartBroadcast(context, msg, value);
		}
	}
	
	/**
	 * @param context
	 * @param msg
	 * @param value
	 */
	private static void sendBroadRestore(Context context, final String msg, final float value) {
		// Posts progress on the restore action for the restore* methods. The extras are identical
		// to the backup ones, including the backup_name key that holds the restore or read title.
		Intent intent = new Intent();
		intent.setAction("com.mellenia.android.restore.action");
		intent.putExtra("Command", "refreshui");
		intent.putExtra("backup_name", msg);
		intent.putExtra("progress", (int)value);
		intent.putExtra("current_progress", mBackupCurrent);
		intent.putExtra("total_progress", mBackupTotal);
		context.sendBroadcast(intent);
	}
	
	/**
	 * @param context
	 * @param msg
	 * @param index
	 * @param range
	 * @param result
	 */
	private static void sendBroadRestore(Context context, final String msg, final float index, final float range, final float result) {
		// Uses the same formula and single-item shortcut as the other two progress helpers.
		if(mBackupTotal == 1) {
			sendBroadRestore(context, msg, 1000/(float)MAX_COUNT);
		} else {
			int value = (int)((index/(float)MAX_COUNT)*range + result);
			sendBroadRestore(context, msg, value);
		}
	}
	
	/**
	 * @param context
	 * @param value
	 */
	private static void sendBrightness(Context context, final int value) {
		// Posts the brightness that restoreDisplay has just written to Settings.System, under its
		// own action with only a value extra and no progress fields.
		Intent intent = new Intent();
		intent.setAction("com.mellenia.android.Brightness.action");
		intent.putExtra("value", value);
		context.sendBroadcast(intent);
	}
	
	/* ************************************************************************************************************************* */
	/**
	 * 方法：备份无线网络
	 * @param context
	 * @param output
	 */
	public static boolean backupWireless(final Context context, final RandomAccessFile output, final float range, final float result) { 
		// Returns false before any broadcast or mIndex change when there is no file. Otherwise the
		// method reaches the end and returns true; the results of the write helpers are not
		// checked.
		if(output == null) {
			return false;
		}
		
		// One buffer is cleared and refilled for each item: the "backup" word followed by
		// settingsName formatted with that item's label. The result becomes backup_name in the
		// broadcast.
		StringBuffer title = new StringBuffer(); 
		final String backup 	  = context.getString(R.string.backup_backup);
		final String settingsName = context.getString(R.string.backup_settings_wireless);
		// Starts as SET_FAILED so that a SettingNotFoundException from the airplane read leaves -1
		// in the file.
		int data = SET_FAILED;
		
		/* 1、飞行模式 */
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_airplane)));
		// The broadcast goes out before the value is read, so the listener shows the item in
		// progress. The post-increment passes the old mIndex.
		sendBroadcast(context, title.toString(), mIndex++, range, result);
		try {
			data = DeviceControl.getAirplaneMode(context) ? SET_ON : SET_OFF;
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		// Write order here is the file layout. restoreWireless and backupSmartWireless read the
		// same sequence: airplane, Wi-Fi, Wi-Fi notify, Bluetooth on, scan mode, name, 3G value,
		// then two APN lists.
		writeInt(output, data);
		
		/* 2、WIFI模式 */
		title.delete(0, title.length());
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_wifi)));
		sendBroadcast(context, title.toString(), mIndex++, range, result);
		data = DeviceControl.getWifiMode(context) ? SET_ON : SET_OFF;
		writeInt(output, data);
		
		/* 3、WIFI通知 */
		title.delete(0, title.length());
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_wifi_notify)));
		sendBroadcast(context, title.toString(), mIndex++, range, result);
		data = DeviceControl.getWifiNotify(context) ? SET_ON : SET_OFF;
		writeInt(output, data);
		
		/* 4、蓝牙模式 */
		title.delete(0, title.length());
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_bt)));
		sendBroadcast(context, title.toString(), mIndex++, range, result);
		// Reset because data still holds the Wi-Fi notify result. Without the reset, a missing
		// adapter would store that value as the Bluetooth state.
		data = SET_FAILED;
		if(mAdapter != null) {
			data = mAdapter.isEnabled() ? SET_ON : SET_OFF;
		}
		writeInt(output, data);
		
		/* 5、蓝牙可见 */
		title.delete(0, title.length());
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_bt_discoverable)));
		sendBroadcast(context, title.toString(), mIndex++, range, result);
		data = SET_FAILED;
		if(mAdapter != null) {
			// Stores the adapter's scan-mode constant as it is, not a SET_ON/SET_OFF code.
			// restoreWireless compares it with getScanMode and passes it back unchanged.
			data = mAdapter.getScanMode();
		}
		writeInt(output, data);
		
		/* 6、蓝牙名称 */
		title.delete(0, title.length());
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_bt_device_name)));
		sendBroadcast(context, title.toString(), mIndex++, range, result);
		// Stays empty when there is no adapter; writeString is always called, so the layout keeps
		// a string slot here.
		String deviceName = "";
		if(mAdapter != null) {
			deviceName = mAdapter.getName();
		}
		writeString(output, deviceName);
		
		/* 7、3G模式 */
		title.delete(0, title.length());
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_3g)));
		sendBroadcast(context, title.toString(), mIndex++, range, result);
		data = SET_FAILED;
		// The value under the 3G label comes from DeviceControl.getDataRoaming. Any exception is
		// caught and logged, and the item keeps SET_FAILED.
		try{
			data = DeviceControl.getDataRoaming(context) ? SET_ON : SET_OFF;
		}catch(Exception e){
			e.printStackTrace();
		}
		writeInt(output, data);
		
		/* 8、APN模式 */
		title.delete(0, title.length());
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_apn)));
		sendBroadcast(context, title.toString(), mIndex++, range, result);
		long lMaxId = 0;
		Cursor cur = null;
		// Ascending _ID order here matters: the ID merge in backupSmartWireless expects history
		// records read back from this file in ascending ID order.
		String sortOrder = "_ID ASC";
		cur = context.getContentResolver().query(URI_APN_PREFERAPN, BackupApn.mApnCols, null, null, sortOrder);
		lMaxId = 0;
		if(cur != null) {
			// A null cursor counts as 0 rows, so the file still holds a count and restore reads an
			// empty list instead of running past it.
			lMaxId = cur.getCount();
		}
		writeLong(output, lMaxId);
		// A positive count implies a non-null cursor with at least one row, so moveToFirst lands
		// on a row before the do/while writes each one.
		if(lMaxId > 0) {
			cur.moveToFirst();
			do {
				BackupApn.backupCursor(output, cur);
			} while (cur.moveToNext());
		}
		if(cur != null) {
			cur.close();
		}
		// Second APN list, queried from URI_APN_CURRENT and written with the same
		// count-then-records layout that restoreWireless reads as its second list.
		cur = context.getContentResolver().query(URI_APN_CURRENT, BackupApn.mApnCols, null, null, sortOrder);
		lMaxId = 0;
		if(cur != null) {
			lMaxId = cur.getCount();
		}
		writeLong(output, lMaxId);
		if(lMaxId > 0) {
			cur.moveToFirst();
			do {
				BackupApn.backupCursor(output, cur);
			} while (cur.moveToNext());
		}
		if(cur != null) {
			cur.close();
		}
		
		/* 预留字段 */
		writeInt(output, SET_FAILED);
		data = SET_FAILED;
		writeInt(output, data);
		writeString(output, "");
		writeString(output, "");
		return true;
	}
	
	/**
	 * 方法：备份声音
	 * @param context
	 * @param output
	 */
	public static boolean backupSound(final Context context, final RandomAccessFile output, final float range, final float result) {
		// Returns false before writing or broadcasting; otherwise the method always returns true.
		if(output == null) {
			return false;
		}
		
		StringBuffer title = new StringBuffer();
		final String backup 	  = context.getString(R.string.backup_backup);
		final String settingsName = context.getString(R.string.backup_settings_sound);
		
		int data = SET_FAILED;
		
		/* 1、声音模式 */
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_sound_mode)));
		sendBroadcast(context, title.toString(), mIndex++, range, result);
		// The ringer mode is stored as DeviceControl returns it. restoreSound applies it unless it
		// equals SET_FAILED.
		data = DeviceControl.getRingerMode(context);
		writeInt(output, data);
		
		/* 2、铃声音量 */
		title.delete(0, title.length());
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_sound_ringervolume)));
		sendBroadcast(context, title.toString(), mIndex++, range, result);
		// Volumes are stored as returned, with no SET_FAILED fallback, and restoreSound applies
		// them without any check.
		data = DeviceControl.getRingerVolume(context);
		writeInt(output, data);
		
		/* 3、音乐音量 */
		title.delete(0, title.length());
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_sound_musicvolume)));
		sendBroadcast(context, title.toString(), mIndex++, range, result);
		data = DeviceControl.getRingerMusicVolume(context);
		writeInt(output, data);
		
		/* 4、闹钟音量 */
		title.delete(0, title.length());
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_sound_alarmvolume)));
		sendBroadcast(context, title.toString(), mIndex++, range, result);
		data = DeviceControl.getRingerAlarmVolume(context);
		writeInt(output, data);
		
		/* 5、提示音量 */
		title.delete(0, title.length());
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_sound_notifyvolume)));
		sendBroadcast(context, title.toString(), mIndex++, range, result);
		data = DeviceControl.getRingerNotifyVolume(context);
		writeInt(output, data);
		
		/* 6、系统音量 */
		title.delete(0, title.length());
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_sound_systemvolume)));
		sendBroadcast(context, title.toString(), mIndex++, range, result);
		data = DeviceControl.getRingerSystemVolume(context);
		writeInt(output, data);
		
		/* 7、默认手机铃声 */
		title.delete(0, title.length());
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_sound_phone_ringtone)));
		sendBroadcast(context, title.toString(), mIndex++, range, result);
		String ringtone = "";
		// A null default URI is stored as an empty string. restoreSound turns an empty or null
		// string back into a null URI.
		Uri systemUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
		if(systemUri != null){
			ringtone = systemUri.toString();
		}
		writeString(output, ringtone);
		
		/* 8、默认通知铃声 */
		title.delete(0, title.length());
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_sound_notify_ringtone)));
		sendBroadcast(context, title.toString(), mIndex++, range, result);
		ringtone = "";
		systemUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
		if(systemUri != null){
			ringtone = systemUri.toString();
		}
		writeString(output, ringtone);
		
		/* 预留字段 */
		writeInt(output, SET_FAILED);
		data = SET_FAILED;
		writeInt(output, data);
		writeString(output, "");
		writeString(output, "");
		return true;
	}
	
	/**
	 * 方法：备份显示
	 * @param context
	 * @param output
	 */
	public static boolean backupDisplay(final Context context, final RandomAccessFile output, final float range, final float result) {
		// Returns false on a null file before any progress; otherwise true at the end.
		if(output == null) {
			return false;
		}
		
		StringBuffer title = new StringBuffer(); 
		final String backup 	  = context.getString(R.string.backup_backup);
		final String settingsName = context.getString(R.string.backup_settings_display);
		int data = SET_FAILED;
		
		/* 1、亮度模式 */
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_brightness_mode)));
		sendBroadcast(context, title.toString(), mIndex++, range, result);
		try {
			// A SettingNotFoundException leaves data at SET_FAILED, and restoreDisplay then skips
			// the brightness mode.
			data = DeviceControl.getBrightnessMode(context) ? SET_ON : SET_OFF;
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		writeInt(output, data);
		
		/* 2、当前亮度值 */
		title.delete(0, title.length());
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_brightness_value)));
		sendBroadcast(context, title.toString(), mIndex++, range, result);
		data = SET_FAILED;
		try {
			data = DeviceControl.getBacklights(context);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
			// Falls back to 100 when the setting is missing. This is the same value restoreDisplay
			// uses for any stored brightness outside 1..255.
			data = 100;
		}
		writeInt(output, data);
		
		/* 3、横竖自转 */
		title.delete(0, title.length());
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_auto_rotate)));
		sendBroadcast(context, title.toString(), mIndex++, range, result);
		data = SET_FAILED;
		try {
			data = DeviceControl.getAutoRotate(context) ? SET_ON : SET_OFF;
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		writeInt(output, data);
		
		/* 4、自动锁屏 */
		title.delete(0, title.length());
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_screentimeout)));
		sendBroadcast(context, title.toString(), mIndex++, range, result);
		// data is not reset before this try because both paths assign it: the read on success, or
		// 60000 in the catch.
		try {
			data = DeviceControl.getScreenTimeout(context);
		} catch (Settings.SettingNotFoundException e) {
			data = 60000;
			e.printStackTrace();
		}
		writeInt(output, data);
		
		/* 预留字段 */
		data = SET_FAILED;
		writeInt(output, data);
		writeInt(output, data);
		writeString(output, "");
		writeString(output, "");
		return true;
	}
	
	/**
	 * 方法：备份定位安全
	 * @param context
	 * @param output
	 */
	public static boolean backupLocationSecurity(final Context context, final RandomAccessFile output, final float range, final float result) {
		// Returns false on a null file; otherwise writes three on/off codes plus the reserved tail
		// and returns true.
		if(output == null) {
			return false;
		}
		
		StringBuffer title = new StringBuffer(); 
		final String backup 	  = context.getString(R.string.backup_backup);
		final String settingsName = context.getString(R.string.backup_settings_location);
		int data = SET_FAILED;
		
		/* 1、启用网络定位 */
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_location_network)));
		sendBroadcast(context, title.toString(), mIndex++, range, result);
		// These three reads are not wrapped in try blocks, so each item is written as SET_ON or
		// SET_OFF and never as SET_FAILED.
		data = DeviceControl.getLocationNetwork(context) ? SET_ON : SET_OFF;
		writeInt(output, data);
		
		/* 2、启用GPS */
		title.delete(0, title.length());
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_gps)));
		sendBroadcast(context, title.toString(), mIndex++, range, result);
		data = DeviceControl.getGPSMode(context) ? SET_ON : SET_OFF;
		writeInt(output, data);
		
		/* 3、密码可见 */
		title.delete(0, title.length());
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_location_show_password)));
		sendBroadcast(context, title.toString(), mIndex++, range, result);
		data = DeviceControl.getLocationShowPassword(context) ? SET_ON : SET_OFF;
		writeInt(output, data);
		
		/* 预留字段 */
		data = SET_FAILED;
		writeInt(output, data);
		writeInt(output, data);
		writeString(output, "");
		writeString(output, "");
		return true;
	}
	
	/**
	 * 方法：备份账户同步
	 * @param context
	 * @param output
	 */
	public static boolean backupAccountSync(final Context context, final RandomAccessFile output, final float range, final float result) {
		if(output == null) {
			return false;
		}
		
		StringBuffer title = new StringBuffer(); 
		final String backup 	  = context.getString(R.string.backup_backup);
		final String settingsName = context.getString(R.string.backup_settings_accountsync);
		// This section stores booleans rather than int codes, so it has no SET_FAILED state.
		// restoreAccountSync and backupSmartAccountSync must use readBoolean for these two items.
		boolean data = false;
		
		/* 1、自动同步 */
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_sync_account)));
		sendBroadcast(context, title.toString(), mIndex++, range, result);
		// Unlike the other getters, getSyncAutomatically takes no Context.
		data = DeviceControl.getSyncAutomatically();
		writeBoolean(output, data);
		
		/* 2、后台数据 */
		title.delete(0, title.length());
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_backgrounddata)));
		sendBroadcast(context, title.toString(), mIndex++, range, result);
		data = DeviceControl.getBackgroundData(context);
		writeBoolean(output, data);
		
		/* 预留字段 */
		writeInt(output, SET_FAILED);
		writeInt(output, SET_FAILED);
		writeString(output, "");
		writeString(output, "");
		return true;
	}
	
	/**
	 * 方法：备份应用
	 * @param context
	 * @param output
	 */
	public static boolean backupApplication(final Context context, final RandomAccessFile output, final float range, final float result) {
		// Returns false on a null file; otherwise writes four on/off codes and the reserved tail.
		if(output == null) {
			return false;
		}
		
		StringBuffer title = new StringBuffer(); 
		final String backup 	  = context.getString(R.string.backup_backup);
		final String settingsName = context.getString(R.string.backup_settings_application);
		int data = SET_FAILED;
		
		/* 1、USB调试 */
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_usb_debug)));
		sendBroadcast(context, title.toString(), mIndex++, range, result);
		try {
			// USB debugging and unknown sources can throw SettingNotFoundException and then keep
			// SET_FAILED. Keep-screen-on and mock location have no such fallback.
			data = DeviceControl.getUsbDebug(context) ? SET_ON : SET_OFF;
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		writeInt(output, data);
		
		/* 2、启用未知来源应用 */
		title.delete(0, title.length());
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_install_unknown_app)));
		sendBroadcast(context, title.toString(), mIndex++, range, result);
		// Reset so that a failed read is stored as SET_FAILED and not as the USB debugging value.
		data = SET_FAILED;
		try {
			data = DeviceControl.isNonMarketAppsAllowed(context) ? SET_ON : SET_OFF;
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		writeInt(output, data);
		
		/* 3、不锁屏 */
		title.delete(0, title.length());
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_keepscreenon)));
		sendBroadcast(context, title.toString(), mIndex++, range, result);
		data = DeviceControl.getKeepScreenOn(context) ? SET_ON : SET_OFF;
		writeInt(output, data);
		
		/* 4、允许模拟位置 */
		title.delete(0, title.length());
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_allowmocklocation)));
		sendBroadcast(context, title.toString(), mIndex++, range, result);
		data = DeviceControl.getAllowMockLocation(context) ? SET_ON : SET_OFF;
		writeInt(output, data);
		
		/* 预留字段 */
		writeInt(output, SET_FAILED);
		writeInt(output, SET_FAILED);
		writeString(output, "");
		writeString(output, "");
		return true;
	}
	
	/* ****************************************************************************************************************************** */
	
	/**
	 * 方法：恢复无线网络
	 * @param context
	 */
	public static boolean restoreWireless(final Context context, final RandomAccessFile input, final float range, final float result) {
		// Returns false before reading anything. Otherwise it consumes the whole wireless section
		// and returns true.
		if(input == null) {
			return false;
		}
		
		StringBuffer title = new StringBuffer(); 
		// getSetting decides two things: the label (restore versus read) and, item by item below,
		// whether the value read is applied to the device or only consumed.
		final String backup 	  = BackupSettingConfig.getSetting() ? context.getString(R.string.backup_restore) : context.getString(R.string.backup_read);
		final String settingsName = context.getString(R.string.backup_settings_wireless);
		int data = SET_FAILED;
		
		/* 1、飞行模式 */
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_airplane)));
		sendBroadRestore(context, title.toString(), mIndex++, range, result);
		// Each item is read before the flag check, so the file position stays aligned with the
		// layout even when nothing is applied.
		data = readInt(input);
		// SET_FAILED items are skipped. Any other value than SET_OFF, including 1, turns airplane
		// mode on.
		if(BackupSettingConfig.getSetting() && (data != SET_FAILED)) {
			DeviceControl.setAirplaneMode(context, data != SET_OFF);
		}
		
		/* 2、WIFI模式 */
		title.delete(0, title.length());
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_wifi)));
		sendBroadRestore(context, title.toString(), mIndex++, range, result);
		data = readInt(input);
		if(BackupSettingConfig.getSetting() && (data != SET_FAILED)) {
			DeviceControl.setWifiMode(context, data != SET_OFF);
		}
		
		/* 3、WIFI通知 */
		title.delete(0, title.length());
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_wifi_notify)));
		sendBroadRestore(context, title.toString(), mIndex++, range, result);
		data = readInt(input);
		if(BackupSettingConfig.getSetting() && (data != SET_FAILED)) {
			// Changes the setting only when the stored state differs from the device. A
			// SecurityException is logged, so the rest of the restore continues.
			boolean backupSet = (data != SET_OFF);
			boolean deviceSet = DeviceControl.getWifiNotify(context);
			if(backupSet != deviceSet) {
				try {
					DeviceControl.setWifiNotify(context, (data != SET_OFF));
				} catch (SecurityException e) {
					e.printStackTrace();
				}
			}
		}
		
		/* 4、蓝牙模式 */
		title.delete(0, title.length());
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_bt)));
		sendBroadRestore(context, title.toString(), mIndex++, range, result);
		data = readInt(input);
		if(BackupSettingConfig.getSetting() && (data != SET_FAILED)) {
			if(mAdapter != null) {
				// A stored SET_OFF disables the adapter and any other value enables it; nothing
				// happens when mAdapter is null.
				if(data != SET_OFF) {
					mAdapter.enable();
				} else {
					mAdapter.disable();
				}
			}
		}
		
		/* 5、蓝牙可见 */
		title.delete(0, title.length());
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_bt_discoverable)));
		sendBroadRestore(context, title.toString(), mIndex++, range, result);
		data = readInt(input);
		if(BackupSettingConfig.getSetting() && (data != SET_FAILED)) {
			// The stored scan mode is compared with the current one. A change goes through
			// DeviceControl.invokeIntArgMethod by method name, and any exception is only logged.
			if(mAdapter != null && (data != mAdapter.getScanMode())) {
				try {
					DeviceControl.invokeIntArgMethod(context, mAdapter, "setScanMode", data);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		/* 6、蓝牙名称 */
		title.delete(0, title.length());
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_bt_device_name)));
		sendBroadRestore(context, title.toString(), mIndex++, range, result);
		String deviceName = "";
		// The name is read before the flag check so the stream advances even in read-only mode.
		deviceName = readString(input);
		if(BackupSettingConfig.getSetting()) {
			if(mAdapter != null) {
				mAdapter.setName(deviceName);
			}
		}
		
		/* 7、3G模式 */
		title.delete(0, title.length());
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_3g)));
		sendBroadRestore(context, title.toString(), mIndex++, range, result);
		data = readInt(input);
		if(BackupSettingConfig.getSetting() && (data != SET_FAILED)) {
			try{
				boolean backupSet = (data != SET_OFF);
				boolean deviceSet = DeviceControl.getDataRoaming(context);
				// Roaming is changed only on a mismatch. Any exception from reading or writing it
				// is logged and the restore moves on.
				if(backupSet != deviceSet) {
					DeviceControl.setDataRoaming(context, backupSet);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		/* 8、APN模式 */
		title.delete(0, title.length());
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_apn)));
		sendBroadRestore(context, title.toString(), mIndex++, range, result);
		// Each of the two APN lists is a long count followed by that many records, each record a
		// long ID plus a body. The first list is restored as type 1 and the second as type 2.
		long i = 0;
		long lReadId = 0;
		long lMaxId = 0;
		/* 8.1、APN_PREFERAPN（类型1） */
		lMaxId = readLong(input);
		for(i = 0; i < lMaxId; i++) {
			lReadId = readLong(input);
			// Both calls receive the stream positioned at the record body. The next readLong
			// expects the following record's ID directly after it, so both must consume exactly
			// one body.
			if(BackupSettingConfig.getSetting()) {
				BackupApn.restoreApnCursor(context, input, 1, lReadId);
			} else {
				BackupApn.parse(input, lReadId);
			}
		}
		/* 8.2、APN_CURRENT（类型2） */
		lMaxId = readLong(input);
		for(i = 0; i < lMaxId; i++) {
			lReadId = readLong(input);
			if(BackupSettingConfig.getSetting()) {
				BackupApn.restoreApnCursor(context, input, 2, lReadId);
			} else {
				BackupApn.parse(input, lReadId);
			}
		}
		
		/* 预留字段 */
		readInt(input);
		readInt(input);
		readString(input);
		readString(input);
		return true;
	}
	
	/**
	 * 方法：恢复声音响铃
	 * @param context
	 * @param input
	 */
	public static boolean restoreSound(final Context context, final RandomAccessFile input, final float range, final float result) {
		// Returns false on a null file; otherwise reads all eight sound items and the tail.
		if(input == null) {
			return false;
		}
		
		StringBuffer title = new StringBuffer(); 
		final String backup 	  = BackupSettingConfig.getSetting() ? context.getString(R.string.backup_restore) : context.getString(R.string.backup_read);
		final String settingsName = context.getString(R.string.backup_settings_sound);
		int data = SET_FAILED;
		
		/* 1、声音模式 */
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_sound_mode)));
		sendBroadRestore(context, title.toString(), mIndex++, range, result);
		data = readInt(input);
		// Only the ringer mode is guarded against SET_FAILED.
		if(BackupSettingConfig.getSetting() && (data != SET_FAILED)) {
			DeviceControl.setRingerMode(context, data);
		}
		
		/* 2、铃声音量 */
		title.delete(0, title.length());
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_sound_ringervolume)));
		sendBroadRestore(context, title.toString(), mIndex++, range, result);
		data = readInt(input);
		// Volumes are applied exactly as stored whenever the flag is set.
		if(BackupSettingConfig.getSetting()) {
			DeviceControl.setRingerVolume(context, data);
		}
		
		/* 3、音乐音量 */
		title.delete(0, title.length());
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_sound_musicvolume)));
		sendBroadRestore(context, title.toString(), mIndex++, range, result);
		data = readInt(input);
		if(BackupSettingConfig.getSetting()) {
			DeviceControl.setRingerMusicVolume(context, data);
		}
		
		/* 4、闹钟音量 */
		title.delete(0, title.length());
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_sound_alarmvolume)));
		sendBroadRestore(context, title.toString(), mIndex++, range, result);
		data = readInt(input);
		if(BackupSettingConfig.getSetting()) {
			DeviceControl.setRingerAlarmVolume(context, data);
		}
		
		/* 5、提示音量 */
		title.delete(0, title.length());
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_sound_notifyvolume)));
		sendBroadRestore(context, title.toString(), mIndex++, range, result);
		data = readInt(input);
		if(BackupSettingConfig.getSetting()) {
			DeviceControl.setRingerNotifyVolume(context, data);
		}
		
		/* 6、系统音量 */
		title.delete(0, title.length());
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_sound_systemvolume)));
		sendBroadRestore(context, title.toString(), mIndex++, range, result);
		data = readInt(input);
		if(BackupSettingConfig.getSetting()) {
			DeviceControl.setRingerSystemVolume(context, data);
		}
		
		/* 7、默认手机铃声 */
		title.delete(0, title.length());
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_sound_phone_ringtone)));
		sendBroadRestore(context, title.toString(), mIndex++, range, result);
		String phoneRingtone = "";
		phoneRingtone = readString(input);
		if(BackupSettingConfig.getSetting()) {
			// An empty or null string stands for an absent default ringtone, and passing null
			// restores that state. Otherwise the string is parsed back into a Uri.
			if(phoneRingtone != null && phoneRingtone.length() > 0) {
				RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, Uri.parse(phoneRingtone));
			} else {
				RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, null);
			}
		}
		
		/* 8、默认通知铃声 */
		title.delete(0, title.length());
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_sound_notify_ringtone)));
		sendBroadRestore(context, title.toString(), mIndex++, range, result);
		String notifyRingtone = "";
		notifyRingtone = readString(input);
		if(BackupSettingConfig.getSetting()) {
			// Same handling as the phone ringtone, for the notification default.
			if(notifyRingtone != null && notifyRingtone.length() > 0) {
				RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION, Uri.parse(notifyRingtone));
			} else {
				RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION, null);
			}
		}
		
		/* 预留字段 */
		readInt(input);
		readInt(input);
		readString(input);
		readString(input);
		return true;
	}
	
	/**
	 * 方法：恢复显示
	 * @param context
	 * @param input
	 */
	public static boolean restoreDisplay(final Context context, final RandomAccessFile input, final float range, final float result) {
		// Returns false on a null file; otherwise reads four display items and the tail.
		if(input == null) {
			return false;
		}
		
		StringBuffer title = new StringBuffer(); 
		final String backup 	  = BackupSettingConfig.getSetting() ? context.getString(R.string.backup_restore) : context.getString(R.string.backup_read);
		final String settingsName = context.getString(R.string.backup_settings_display);
		int data = SET_FAILED;
		
		/* 1、亮度模式 */
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_brightness_mode)));
		sendBroadRestore(context, title.toString(), mIndex++, range, result);
		data = readInt(input);
		if(BackupSettingConfig.getSetting() && (data != SET_FAILED)) {
			// A SettingNotFoundException from setBrightnessMode is logged and restoring continues
			// with the brightness value.
			try {
				DeviceControl.setBrightnessMode(context, data != SET_OFF);
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		/* 2、当前亮度值 */
		title.delete(0, title.length());
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_brightness_value)));
		sendBroadRestore(context, title.toString(), mIndex++, range, result);
		data = readInt(input);
		if(BackupSettingConfig.getSetting()) {
			// Any stored value outside 1..255 becomes 100. For example, 0, -1 (SET_FAILED) and 300
			// all give 100, while 180 stays 180, so no separate SET_FAILED check is needed here.
			if(data <= 0 || data > 255) {
				data = 100;
			}
			// Writes SCREEN_BRIGHTNESS directly through Settings.System rather than through
			// DeviceControl, then broadcasts the same value.
			android.provider.Settings.System.putInt(context.getContentResolver(), 
                    android.provider.Settings.System.SCREEN_BRIGHTNESS,
                    data);
			sendBrightness(context, data);
		}
		
		/* 3、横竖自转 */
		title.delete(0, title.length());
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_auto_rotate)));
		sendBroadRestore(context, title.toString(), mIndex++, range, result);
		data = readInt(input);
		if(BackupSettingConfig.getSetting() && (data != SET_FAILED)) {
			DeviceControl.setAutoRotate(context, data != SET_OFF);
		}
		
		/* 4、自动锁屏 */
		title.delete(0, title.length());
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_screentimeout)));
		sendBroadRestore(context, title.toString(), mIndex++, range, result);
		data = readInt(input);
		// The screen timeout is passed on as stored, including the 60000 fallback that
		// backupDisplay writes when the read fails.
		if(BackupSettingConfig.getSetting()) {
			DeviceControl.setScreenTimeout(context, data);
		}
		
		/* 预留字段 */
		readInt(input);
		readInt(input);
		readString(input);
		readString(input);
		return true;
	}
	
	/**
	 * 方法：恢复定位安全
	 * @param context
	 * @param input
	 */
	public static boolean restoreLocationSecurity(final Context context, final RandomAccessFile input, final float range, final float result) {
		// Returns false on a null file; otherwise reads three items and the tail.
		if(input == null) {
			return false;
		}
		
		StringBuffer title = new StringBuffer(); 
		final String backup 	  = BackupSettingConfig.getSetting() ? context.getString(R.string.backup_restore) : context.getString(R.string.backup_read);
		final String settingsName = context.getString(R.string.backup_settings_location);
		int data = SET_FAILED;
		
		/* 1、启用网络定位 */
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_location_network)));
		sendBroadRestore(context, title.toString(), mIndex++, range, result);
		data = readInt(input);
		if(BackupSettingConfig.getSetting() && (data != SET_FAILED)) {
			boolean backupSet = (data != SET_OFF);
			boolean deviceSet = DeviceControl.getLocationNetwork(context);
			// Changes network location only when the stored state differs; a SecurityException is
			// logged.
			if(backupSet != deviceSet) {
				try {
					DeviceControl.setLocationNetwork(context, (data != SET_OFF));
				} catch (SecurityException e) {
					e.printStackTrace();
				}
			}
		}
		/* 2、启用GPS */
		title.delete(0, title.length());
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_gps)));
		sendBroadRestore(context, title.toString(), mIndex++, range, result);
		data = readInt(input);
		if(BackupSettingConfig.getSetting() && (data != SET_FAILED)) {
			// Converts the current GPS state to SET_ON/SET_OFF so that it can be compared with the
			// stored int before changing anything.
			int getGPS = DeviceControl.getGPSMode(context) ? SET_ON : SET_OFF;
			if(getGPS != data) {
				DeviceControl.setGPSMode(context, data != SET_OFF);
			}
		}
		/* 3、密码可见 */
		title.delete(0, title.length());
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_location_show_password)));
		sendBroadRestore(context, title.toString(), mIndex++, range, result);
		data = readInt(input);
		if(BackupSettingConfig.getSetting() && (data != SET_FAILED))  {
			// Applied whenever the flag is set and the value is not SET_FAILED, without comparing
			// it with the current state.
			DeviceControl.setLocationShowPassword(context, data != SET_OFF);
		}
		
		/* 预留字段 */
		readInt(input);
		readInt(input);
		readString(input);
		readString(input);
		return true;
	}
	
	/**
	 * 方法：恢复同步账号
	 * @param context
	 * @param input
	 */
	public static boolean restoreAccountSync(final Context context, final RandomAccessFile input, final float range, final float result) {
		// Returns false on a null file; otherwise reads two booleans and the tail.
		if(input == null) {
			return false;
		}
		
		StringBuffer title = new StringBuffer(); 
		final String backup 	  = BackupSettingConfig.getSetting() ? context.getString(R.string.backup_restore) : context.getString(R.string.backup_read);
		final String settingsName = context.getString(R.string.backup_settings_accountsync);
		boolean data = false;
		
		/* 1、自动同步 */
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_sync_account)));
		sendBroadRestore(context, title.toString(), mIndex++, range, result);
		data = readBoolean(input);
		// Auto sync is set whenever the flag is on, even if it already matches.
		if(BackupSettingConfig.getSetting())  {
			DeviceControl.setSyncAutomatically(context, data);
		}
		
		/* 2、后台数据 */
		title.delete(0, title.length());
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_backgrounddata)));
		sendBroadRestore(context, title.toString(), mIndex++, range, result);
		data = readBoolean(input);
		// Background data is changed only when it differs from the device, and any exception from
		// the setter is logged.
		if(BackupSettingConfig.getSetting() && (data != DeviceControl.getBackgroundData(context)))  {
			try {
				DeviceControl.setBackgroundData(context, data);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/* 预留字段 */
		readInt(input);
		readInt(input);
		readString(input);
		readString(input);
		return true;
	}
	
	/**
	 * 方法：恢复设备应用
	 * @param context
	 * @param input
	 */
	public static boolean restoreApplication(final Context context, final RandomAccessFile input, final float range, final float result) {
		// Returns false on a null file; otherwise reads four items and the tail.
		if(input == null) {
			return false;
		}
		
		StringBuffer title = new StringBuffer(); 
		final String backup 	  = BackupSettingConfig.getSetting() ? context.getString(R.string.backup_restore) : context.getString(R.string.backup_read);
		final String settingsName = context.getString(R.string.backup_settings_application);
		int data = SET_FAILED;
		
		/* 1、USB调试 */
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_usb_debug)));
		sendBroadRestore(context, title.toString(), mIndex++, range, result);
		data = readInt(input);
		// Changes USB debugging only on a mismatch; a SettingNotFoundException from the read is
		// logged.
		if(BackupSettingConfig.getSetting() && (data != SET_FAILED)) {
			try {
				boolean backupSet = (data != SET_OFF);
				boolean deviceSet = DeviceControl.getUsbDebug(context);
				if(backupSet != deviceSet) {
					DeviceControl.setUsbDebug(context, backupSet);
				}
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		/* 2、启用未知来源应用 */
		title.delete(0, title.length());
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_install_unknown_app)));
		sendBroadRestore(context, title.toString(), mIndex++, range, result);
		data = readInt(input);
		// Unknown sources follows the same compare-then-set pattern as USB debugging.
		if(BackupSettingConfig.getSetting() && (data != SET_FAILED)) {
			try {
				boolean backupSet = (data != SET_OFF);
				boolean deviceSet = DeviceControl.isNonMarketAppsAllowed(context);
				if(backupSet != deviceSet) {
					DeviceControl.setNonMarketAppsAllowed(context, (data != SET_OFF));
				}
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		/* 3、不锁屏 */
		title.delete(0, title.length());
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_keepscreenon)));
		sendBroadRestore(context, title.toString(), mIndex++, range, result);
		data = readInt(input);
		if(BackupSettingConfig.getSetting()  && (data != SET_FAILED)) {
			// Keep-screen-on is applied without a comparison and without catching exceptions.
			DeviceControl.setKeepScreenOn(context, data != SET_OFF);
		}
		
		/* 4、允许模拟位置 */
		title.delete(0, title.length());
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_allowmocklocation)));
		sendBroadRestore(context, title.toString(), mIndex++, range, result);
		data = readInt(input);
		if(BackupSettingConfig.getSetting() && (data != SET_FAILED)) {
			// Mock location changes only on a mismatch; a SecurityException is logged and the
			// section still finishes.
			try {
				boolean backupSet = (data != SET_OFF);
				boolean deviceSet = DeviceControl.getAllowMockLocation(context);
				if(backupSet != deviceSet) {
					DeviceControl.setAllowMockLocation(context, (data != SET_OFF));
				}
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}
		
		/* 预留字段 */
		readInt(input);
		readInt(input);
		readString(input);
		readString(input);
		return true;
	}
	
	/* ************************************************************************************************************************* */
	
	/**
	 * 方法：智能备份无线网络
	 * @param context
	 * @param input
	 * @param output
	 */
	public static boolean backupSmartWireless(final Context context, final RandomAccessFile input, final RandomAccessFile output, final float range, final float result) {
		// Only output is checked for null; input goes straight to the read helpers.
		if(output == null) {
			return false;
		}
		
		StringBuffer title = new StringBuffer(); 
		final String backup 	  = context.getString(R.string.backup_backup);
		final String settingsName = context.getString(R.string.backup_settings_wireless);
		int data = SET_FAILED;
		
		/* 1、飞行模式 */
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_airplane)));
		sendSmartBroadcast(context, title.toString(), mIndex++, range, result);
		// The smart methods copy the stored value unchanged and do not query the device. Except
		// for the APN lists, the output repeats the earlier backup.
		data = BackupDataStream.readInt(input);
		writeInt(output, data);
		
		/* 2、WIFI模式 */
		title.delete(0, title.length());
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_wifi)));
		sendSmartBroadcast(context, title.toString(), mIndex++, range, result);
		data = BackupDataStream.readInt(input);
		writeInt(output, data);
		
		/* 3、WIFI通知 */
		title.delete(0, title.length());
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_wifi_notify)));
		sendSmartBroadcast(context, title.toString(), mIndex++, range, result);
		data = BackupDataStream.readInt(input);
		writeInt(output, data);
		
		/* 4、蓝牙模式 */
		title.delete(0, title.length());
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_bt)));
		sendSmartBroadcast(context, title.toString(), mIndex++, range, result);
		data = BackupDataStream.readInt(input);
		writeInt(output, data);
		
		/* 5、蓝牙可见 */
		title.delete(0, title.length());
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_bt_discoverable)));
		sendSmartBroadcast(context, title.toString(), mIndex++, range, result);
		data = BackupDataStream.readInt(input);
		writeInt(output, data);
		
		/* 6、蓝牙名称 */
		title.delete(0, title.length());
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_bt_device_name)));
		sendSmartBroadcast(context, title.toString(), mIndex++, range, result);
		String deviceName = "";
		// The name string is copied as stored, in the same position as in backupWireless.
		deviceName = BackupDataStream.readString(input);
		writeString(output, deviceName);
		
		/* 7、3G模式 */
		title.delete(0, title.length());
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_3g)));
		sendSmartBroadcast(context, title.toString(), mIndex++, range, result);
		data = BackupDataStream.readInt(input);
		writeInt(output, data);
		
		/* 8、APN模式 */
		title.delete(0, title.length());
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_apn)));
		sendSmartBroadcast(context, title.toString(), mIndex++, range, result);
		long i = 0;
		long lMaxId = 0;
		Cursor cur = null;
		long lCurId = 0;
		String sortOrder = "_ID ASC";
		cur = context.getContentResolver().query(URI_APN_PREFERAPN, BackupApn.mApnCols, null, null, sortOrder);
		// The history count is read after the query, at the position where backupWireless wrote
		// the first list's count.
		lMaxId = readLong(input);
		// Because && binds tighter than ||, this reads as (no history and no cursor) or (no
		// history and an empty cursor). When cur is null, the first part is already true, so
		// getCount is never called on null.
		if(lMaxId <= 0 && cur == null || lMaxId <= 0 && cur.getCount() <= 0) {
			// Neither history nor the phone has rows: an empty list, since restore reads a count.
			writeLong(output, 0);
		} else {
			// The number of live provider rows; it stays 0 when the query returned no cursor.
			lCurId = 0;
			if(cur != null) {
				lCurId = cur.getCount();
			}
			Log.v(TAG, "backupSmartWireless(), URI_APN_PREFERAPN lReadCount: " + lMaxId + ", lCurscount: " + lCurId);
			// Three cases follow: both sides have rows, so merge by ID; provider only, so copy the
			// cursor; history only, so copy the stored records.
			if(cur != null && lCurId > 0) {
				if(lMaxId > 0) {
					/* 按ID合并历史记录与当前记录，最后回写实际条数 */
					long lSeekPos = getCurrentPosition(output);
					int nTotalSize = 0;
					// A placeholder count; the merge can write more records than lCurId when
					// history holds IDs the provider lacks.
					writeLong(output, lCurId);
					cur.moveToFirst();
					boolean bReadHistory = true;
					// lTempId is the pending history ID (-1 once history is used up), lCurTempId
					// the ID of the provider row at lCurPos (-1 past the end), lHistRead the
					// history IDs read so far, and lCurPos the next provider row.
					long lTempId = -1;
					long lCurTempId = -1;
					long lHistRead = 0;
					long lCurPos = 0;
					// Walks both APN lists in ascending ID order until both are used up, writing
					// one record per pass. With 3 history records and 5 provider rows of distinct
					// IDs it runs 8 times and writes 8 records. bReadHistory says
					// whether the last history ID was used up. When it is false, the ID already
					// read is kept for the next pass and no new one is read, because its record
					// still sits unread in input.
					for(i = 0; lHistRead < lMaxId || !bReadHistory || lCurPos < lCurId; i++) {
						lCurTempId = -1;
						
						// A new ID is read only after the previous history record has been
						// written. Once all lMaxId have been read, -1 marks history as used up.
						if(bReadHistory && lHistRead < lMaxId) {
							lTempId = readLong(input);
							lHistRead++;
						} else if(bReadHistory) {
							lTempId = -1;
						}
						if(lCurPos < lCurId) {
							// The cursor is placed by its own counter, which advances only when
							// a provider row is written, so no provider row is skipped.
							cur.moveToPosition((int)lCurPos);
							// Column 0 of BackupApn.mApnCols is taken as the row ID compared with
							// the history ID.
							lCurTempId = cur.getLong(0);
						}
						// History is used up, so only provider rows remain and each pass writes
						// the current one.
						if(lTempId == -1) {
							BackupApn.backupCursor(output, cur);
							lCurPos++;
						} else if(lCurTempId == -1) {
							StructSettingApn curObj = BackupApn.parse(input, lTempId);
							BackupApn.backupStruectApn(output, curObj);
							bReadHistory = true;
						} else {
							// The smaller ID is written first. For history IDs 1,4 and provider
							// IDs 2,4,6: pass 1 writes history 1, pass 2 writes provider 2, pass 3
							// merges ID 4, pass 4 writes provider 6.
							if(lTempId < lCurTempId) {
								StructSettingApn curObj = BackupApn.parse(input, lTempId);
								BackupApn.backupStruectApn(output, curObj);
								bReadHistory = true;
							} else if(lTempId > lCurTempId) {
								BackupApn.backupCursor(output, cur);
								lCurPos++;
								// The history ID is larger, so it is kept for a later pass; its
								// record body has not been read yet.
								bReadHistory = false;
							} else {
								StructSettingApn curObj = BackupApn.parse(input, lTempId);
								// Equal IDs produce one record built from both the provider row
								// and the stored record, and both sides advance.
								BackupApn.backupSmartApn(output, cur, curObj);
								lCurPos++;
								bReadHistory = true;
							}
						}
						// Counts the records written, one per pass. In the 1,4 / 2,4,6 example it
						// ends at 4, one fewer than the five inputs because of the shared ID.
						nTotalSize++;
					}
					// updateLong gets the saved slot position, the placeholder lCurId and the real
					// count. In the example above these are 3 and 4.
					updateLong(output, lSeekPos, lCurId, nTotalSize);
				} else {
					// With no history the output is a straight copy of the provider rows, so the
					// count written already matches. lCurId is positive here, so the inner check
					// always passes.
					writeLong(output, lCurId);
					if(lCurId > 0) {
						cur.moveToFirst();
						do {
							BackupApn.backupCursor(output, cur);
						} while (cur.moveToNext());
					}
				}
			} else {
				// With no provider rows, each stored record is read (ID, then body) and written
				// back, keeping its count.
				writeLong(output, lMaxId);
				StructSettingApn curObj;
				for(i = 0; i < lMaxId; i++) {
					long lTempId = readLong(input);
					curObj = BackupApn.parse(input, lTempId);
					BackupApn.backupStruectApn(output, curObj);
				}
			}
		}
		// Closes the preferred-APN cursor before the second query reuses the variable.
		if(cur != null) { cur.close(); }
		
		cur = context.getContentResolver().query(URI_APN_CURRENT, BackupApn.mApnCols, null, null, sortOrder);
		// The second history count is reachable only after every first-list record has been
		// consumed above, whichever branch ran.
		lMaxId = readLong(input);
		// Same null-safe emptiness test as for the preferred list.
		if(lMaxId <= 0 && cur == null || lMaxId <= 0 && cur.getCount() <= 0) {
			// Neither history nor the phone has rows: an empty list, since restore reads a count.
			writeLong(output, 0);
		} else {
			lCurId = 0;
			if(cur != null) {
				lCurId = cur.getCount();
			}
			Log.v(TAG, "backupSmartWireless(), URI_APN_CURRENT lReadCount: " + lMaxId + ", lCurscount: " + lCurId);
			if(cur != null && lCurId > 0) {
				if(lMaxId > 0) {
					/* 按ID合并历史记录与当前记录，最后回写实际条数 */
					long lSeekPos = getCurrentPosition(output);
					int nTotalSize = 0;
					writeLong(output, lCurId);
					cur.moveToFirst();
					boolean bReadHistory = true;
					long lTempId = -1;
					long lCurTempId = -1;
					long lHistRead = 0;
					long lCurPos = 0;
					for(i = 0; lHistRead < lMaxId || !bReadHistory || lCurPos < lCurId; i++) {
						lCurTempId = -1;
						
						if(bReadHistory && lHistRead < lMaxId) {
							lTempId = readLong(input);
							lHistRead++;
						} else if(bReadHistory) {
							lTempId = -1;
						}
						if(lCurPos < lCurId) {
							cur.moveToPosition((int)lCurPos);
							lCurTempId = cur.getLong(0);
						}
						if(lTempId == -1) {
							BackupApn.backupCursor(output, cur);
							lCurPos++;
						} else if(lCurTempId == -1) {
							StructSettingApn curObj = BackupApn.parse(input, lTempId);
							BackupApn.backupStruectApn(output, curObj);
							bReadHistory = true;
						} else {
							if(lTempId < lCurTempId) {
								StructSettingApn curObj = BackupApn.parse(input, lTempId);
								BackupApn.backupStruectApn(output, curObj);
								bReadHistory = true;
							} else if(lTempId > lCurTempId) {
								BackupApn.backupCursor(output, cur);
								lCurPos++;
								// As above, a larger history ID is held back while the smaller
								// provider row is written.
								bReadHistory = false;
							} else {
								StructSettingApn curObj = BackupApn.parse(input, lTempId);
								BackupApn.backupSmartApn(output, cur, curObj);
								lCurPos++;
								bReadHistory = true;
							}
						}
						nTotalSize++;
					}
					// Patches the second list's count slot from lCurId to nTotalSize.
					updateLong(output, lSeekPos, lCurId, nTotalSize);
				} else {
					writeLong(output, lCurId);
					if(lCurId > 0) {
						cur.moveToFirst();
						do {
							BackupApn.backupCursor(output, cur);
						} while (cur.moveToNext());
					}
				}
			} else {
				writeLong(output, lMaxId);
				StructSettingApn curObj;
				for(i = 0; i < lMaxId; i++) {
					long lTempId = readLong(input);
					curObj = BackupApn.parse(input, lTempId);
					BackupApn.backupStruectApn(output, curObj);
				}
			}
		}
		if(cur != null) { cur.close(); }
		
		/* 预留字段 */
		data = readInt(input);
		writeInt(output, data);
		data = readInt(input);
		writeInt(output, data);
		String sValue;
		sValue = readString(input);
		writeString(output, sValue);
		sValue = readString(input);
		writeString(output, sValue);
		return true;
	}
	
	/**
	 * 方法：智能备份声音
	 * @param context
	 * @param input
	 * @param output
	 */
	public static boolean backupSmartSound(final Context context, final RandomAccessFile input, final RandomAccessFile output, final float range, final float result) {
		// Returns false on a null output; otherwise copies the eight sound items and the tail.
		if(output == null) {
			return false;
		}
		
		StringBuffer title = new StringBuffer(); 
		final String backup 	  = context.getString(R.string.backup_backup);
		final String settingsName = context.getString(R.string.backup_settings_sound);
		int data = SET_FAILED;
		
		/* 1、声音模式 */
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_sound_mode)));
		sendSmartBroadcast(context, title.toString(), mIndex++, range, result);
		// Straight copies: the count and order must match backupSound exactly, or every later
		// section would be read out of step.
		data = readInt(input);
		writeInt(output, data);
		
		/* 2、铃声音量 */
		title.delete(0, title.length());
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_sound_ringervolume)));
		sendSmartBroadcast(context, title.toString(), mIndex++, range, result);
		data = readInt(input);
		writeInt(output, data);
		
		/* 3、音乐音量 */
		title.delete(0, title.length());
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_sound_musicvolume)));
		sendSmartBroadcast(context, title.toString(), mIndex++, range, result);
		data = readInt(input);
		writeInt(output, data);
		
		/* 4、闹钟音量 */
		title.delete(0, title.length());
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_sound_alarmvolume)));
		sendSmartBroadcast(context, title.toString(), mIndex++, range, result);
		data = readInt(input);
		writeInt(output, data);
		
		/* 5、提示音量 */
		title.delete(0, title.length());
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_sound_notifyvolume)));
		sendSmartBroadcast(context, title.toString(), mIndex++, range, result);
		data = readInt(input);
		writeInt(output, data);
		
		/* 6、系统音量 */
		title.delete(0, title.length());
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_sound_systemvolume)));
		sendSmartBroadcast(context, title.toString(), mIndex++, range, result);
		data = readInt(input);
		writeInt(output, data);
		
		/* 7、默认手机铃声 */
		title.delete(0, title.length());
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_sound_phone_ringtone)));
		sendSmartBroadcast(context, title.toString(), mIndex++, range, result);
		String phoneRingtone = "";
		// Ringtone strings are copied even when empty, keeping the empty-means-null rule for
		// restore.
		phoneRingtone = readString(input);
		writeString(output, phoneRingtone);
		
		/* 8、默认通知铃声 */
		title.delete(0, title.length());
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_sound_notify_ringtone)));
		sendSmartBroadcast(context, title.toString(), mIndex++, range, result);
		String notifyRingtone = "";
		notifyRingtone = readString(input);
		writeString(output, notifyRingtone);
		
		/* 预留字段 */
		data = readInt(input);
		writeInt(output, data);
		data = readInt(input);
		writeInt(output, data);
		String value;
		value = readString(input);
		writeString(output, value);
		value = readString(input);
		writeString(output, value);
		return true;
	}
	
	/**
	 * 方法：智能备份显示
	 * @param context
	 * @param input
	 * @param output
	 */
	public static boolean backupSmartDisplay(final Context context, final RandomAccessFile input, final RandomAccessFile output, final float range, final float result) {
		// Returns false on a null output; otherwise copies four display items and the tail.
		if(output == null) {
			return false;
		}
		
		StringBuffer title = new StringBuffer(); 
		final String backup 	  = context.getString(R.string.backup_backup);
		final String settingsName = context.getString(R.string.backup_settings_display);
		int data = SET_FAILED;
		
		/* 1、亮度模式 */
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_brightness_mode)));
		sendSmartBroadcast(context, title.toString(), mIndex++, range, result);
		data = readInt(input);
		writeInt(output, data);
		
		/* 2、当前亮度值 */
		title.delete(0, title.length());
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_brightness_value)));
		sendSmartBroadcast(context, title.toString(), mIndex++, range, result);
		// The brightness value is copied as stored; the 1..255 check happens only in
		// restoreDisplay.
		data = readInt(input);
		writeInt(output, data);
		
		/* 3、横竖自转 */
		title.delete(0, title.length());
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_auto_rotate)));
		sendSmartBroadcast(context, title.toString(), mIndex++, range, result);
		data = readInt(input);
		writeInt(output, data);
		
		/* 4、自动锁屏 */
		title.delete(0, title.length());
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_screentimeout)));
		sendSmartBroadcast(context, title.toString(), mIndex++, range, result);
		data = readInt(input);
		writeInt(output, data);
		
		/* 预留字段 */
		data = readInt(input);
		writeInt(output, data);
		data = readInt(input);
		writeInt(output, data);
		String value;
		value = readString(input);
		writeString(output, value);
		value = readString(input);
		writeString(output, value);
		return true;
	}
	
	/**
	 * 方法：智能备份定位安全
	 * @param context
	 * @param input
	 * @param output
	 */
	public static boolean backupSmartLocationSecurity(final Context context, final RandomAccessFile input, final RandomAccessFile output, final float range, final float result) {
		// Returns false on a null output; otherwise copies three location items and the tail.
		if(output == null) {
			return false;
		}
		
		StringBuffer title = new StringBuffer(); 
		final String backup 	  = context.getString(R.string.backup_backup);
		final String settingsName = context.getString(R.string.backup_settings_location);
		int data = SET_FAILED;
		
		/* 1、启用网络定位 */
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_location_network)));
		sendSmartBroadcast(context, title.toString(), mIndex++, range, result);
		data = readInt(input);
		writeInt(output, data);
		/* 2、启用GPS */
		title.delete(0, title.length());
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_gps)));
		sendSmartBroadcast(context, title.toString(), mIndex++, range, result);
		data = readInt(input);
		writeInt(output, data);
		/* 3、密码可见 */
		title.delete(0, title.length());
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_location_show_password)));
		sendSmartBroadcast(context, title.toString(), mIndex++, range, result);
		data = readInt(input);
		writeInt(output, data);
		
		/* 预留字段 */
		data = readInt(input);
		writeInt(output, data);
		data = readInt(input);
		writeInt(output, data);
		String value;
		value = readString(input);
		writeString(output, value);
		value = readString(input);
		writeString(output, value);
		return true;
	}
	
	/**
	 * 方法：智能备份同步账号
	 * @param context
	 * @param input
	 * @param output
	 */
	public static boolean backupSmartAccountSync(final Context context, final RandomAccessFile input, final RandomAccessFile output, final float range, final float result) {
		// Returns false on a null output; otherwise copies two booleans and the tail.
		if(output == null) {
			return false;
		}
		
		StringBuffer title = new StringBuffer(); 
		final String backup 	  = context.getString(R.string.backup_backup);
		final String settingsName = context.getString(R.string.backup_settings_accountsync);
		boolean data = false;
		
		/* 1、自动同步 */
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_sync_account)));
		sendSmartBroadcast(context, title.toString(), mIndex++, range, result);
		// Read and written as booleans, matching the writeBoolean layout of backupAccountSync.
		data = readBoolean(input);
		writeBoolean(output, data);
		
		/* 2、后台数据 */
		title.delete(0, title.length());
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_backgrounddata)));
		sendSmartBroadcast(context, title.toString(), mIndex++, range, result);
		data = readBoolean(input);
		writeBoolean(output, data);
		
		/* 预留字段 */
		int nReserved = readInt(input);
		writeInt(output, nReserved);
		nReserved = readInt(input);
		writeInt(output, nReserved);
		String sReserved = readString(input);
		writeString(output, sReserved);
		sReserved = readString(input);
		writeString(output, sReserved);
		return true;
	}
	
	/**
	 * 方法：智能备份设备应用
	 * @param context
	 * @param input
	 * @param output
	 */
	public static boolean backupSmartApplication(final Context context, final RandomAccessFile input, final RandomAccessFile output, final float range, final float result) {
		// Returns false on a null output; otherwise copies four application items and the tail.
		if(output == null) {
			return false;
		}
		
		StringBuffer title = new StringBuffer(); 
		final String backup 	  = context.getString(R.string.backup_backup);
		final String settingsName = context.getString(R.string.backup_settings_application);
		int data = SET_FAILED;
		
		/* 1、USB调试 */
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_usb_debug)));
		sendSmartBroadcast(context, title.toString(), mIndex++, range, result);
		// Each code is copied as stored, SET_FAILED included, so restoreApplication still skips
		// items that failed in the original backup.
		data = readInt(input);
		writeInt(output, data);
		
		/* 2、启用未知来源应用 */
		title.delete(0, title.length());
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_install_unknown_app)));
		sendSmartBroadcast(context, title.toString(), mIndex++, range, result);
		data = readInt(input);
		writeInt(output, data);
		
		/* 3、不锁屏 */
		title.delete(0, title.length());
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_keepscreenon)));
		sendSmartBroadcast(context, title.toString(), mIndex++, range, result);
		data = readInt(input);
		writeInt(output, data);
		
		/* 4、允许模拟位置 */
		title.delete(0, title.length());
		title.append(backup);
		title.append(String.format(settingsName, context.getString(R.string.setting_allowmocklocation)));
		sendSmartBroadcast(context, title.toString(), mIndex++, range, result);
		data = readInt(input);
		writeInt(output, data);
		
		/* 预留字段 */
		data = readInt(input);
		writeInt(output, data);
		data = readInt(input);
		writeInt(output, data);
		String sReserved = readString(input);
		writeString(output, sReserved);
		sReserved = readString(input);
		writeString(output, sReserved);
		return true;
	}
}
