/*
 * Static helpers that read and write phone switches, each as a getter and setter pair. Each pair
 * works through one source: a Settings.Global, Secure or System row, or the Wi-Fi, Bluetooth,
 * location, audio or connectivity service. Rows used as switches store 1 for on and 0 for off, and
 * the getters treat any nonzero value as on. No state is kept between calls; every call fetches
 * its resolver or service again from the given context.
 */
package com.mellenia.backup.setting;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.provider.Settings;

/**
 * Reads and changes the phone's switches: radios, location, display, sound, sync and the developer
 * options. A getter that throws SettingNotFoundException reads a setting that may be absent.
 */
public final class DeviceControl {

	/** Indexes into R.array.btnSoundType. */
	public static final int SOUND_VIBRATE	= 0;
	/**
	 * These four values are what getSound returns and what setSound takes; setSound treats any
	 * other value like SILENT.
	 */
	public static final int SOUND_ONLY		= 1;
	public static final int VIBRATE_ONLY	= 2;
	public static final int SILENT			= 3;

	/**
	 * Only static members, so no instance is ever made.
	 */
	private DeviceControl() {
	}

	/* Airplane */

	public static boolean getAirplaneMode(Context context) throws Settings.SettingNotFoundException {
		// getInt without a default throws SettingNotFoundException when the row is absent.
		return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON) != 0;
	}

	public static void setAirplaneMode(Context context, boolean enabled) {
		// The row is written before the broadcast, so a receiver that reads the setting sees the
		// new value; the "state" extra carries the same flag.
		Settings.Global.putInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, enabled ? 1 : 0);
		Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		intent.putExtra("state", enabled);
		context.sendBroadcast(intent);
	}

	/* Wi-Fi */

	private static WifiManager getWifiManager(Context context) {
		return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public static boolean getWifiMode(Context context) {
		return getWifiManager(context).isWifiEnabled();
	}

	public static void setWifiMode(Context context, boolean enabled) {
		getWifiManager(context).setWifiEnabled(enabled);
	}

	public static boolean getWifiNotify(Context context) {
		// With a default of 0, a missing row reads as off and this getter never throws.
		return Settings.Global.getInt(context.getContentResolver(),
				Settings.Global.WIFI_NETWORKS_AVAILABLE_NOTIFICATION_ON, 0) != 0;
	}

	public static void setWifiNotify(Context context, boolean enabled) {
		Settings.Global.putInt(context.getContentResolver(),
				Settings.Global.WIFI_NETWORKS_AVAILABLE_NOTIFICATION_ON, enabled ? 1 : 0);
	}

	/* Bluetooth */

	public static boolean getBluetoothMode(Context context) throws Settings.SettingNotFoundException {
		// A device with no Bluetooth adapter is reported as a missing BLUETOOTH_ON setting, so
		// callers can handle both cases the same way.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			throw new Settings.SettingNotFoundException(Settings.Global.BLUETOOTH_ON);
		}
		return adapter.isEnabled();
	}

	public static void setBluetoothMode(Context context, boolean enabled) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Without an adapter the call does nothing.
		if (adapter == null) {
			return;
		}
		if (enabled) {
			adapter.enable();
		} else {
			adapter.disable();
		}
	}

	/**
	 * Calls target.name(arg) for a method that the SDK does not publish.
	 */
	public static Object invokeIntArgMethod(Context context, Object target, String name, int arg) throws Exception {
		// getMethod finds only a public method, declared or inherited, whose single parameter is
		// the primitive int; a method taking Integer does not match. Lookup and call failures
		// reach the caller as the thrown Exception, and the result is the method's boxed return
		// value, or null for a void method.
		return target.getClass().getMethod(name, int.class).invoke(target, arg);
	}

	/* Location */

	private static boolean isProviderEnabled(Context context, String provider) {
		// The getters read live provider state from LocationManager, while the setters write
		// Secure settings instead.
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return lm.isProviderEnabled(provider);
	}

	public static boolean getGPSMode(Context context) {
		return isProviderEnabled(context, LocationManager.GPS_PROVIDER);
	}

	public static void setGPSMode(Context context, boolean enabled) {
		Settings.Secure.setLocationProviderEnabled(context.getContentResolver(), LocationManager.GPS_PROVIDER, enabled);
	}

	public static boolean getLocationNetwork(Context context) {
		return isProviderEnabled(context, LocationManager.NETWORK_PROVIDER);
	}

	public static void setLocationNetwork(Context context, boolean enabled) {
		Settings.Secure.setLocationProviderEnabled(context.getContentResolver(), LocationManager.NETWORK_PROVIDER, enabled);
	}

	public static boolean getLocationShowPassword(Context context) {
		// The TEXT_SHOW_PASSWORD row defaults to 1, so a missing row reads as on.
		return Settings.System.getInt(context.getContentResolver(), Settings.System.TEXT_SHOW_PASSWORD, 1) != 0;
	}

	public static void setLocationShowPassword(Context context, boolean enabled) {
		Settings.System.putInt(context.getContentResolver(), Settings.System.TEXT_SHOW_PASSWORD, enabled ? 1 : 0);
	}

	/* Data roaming */

	public static boolean getDataRoaming(Context context) throws Settings.SettingNotFoundException {
		return Settings.Global.getInt(context.getContentResolver(), Settings.Global.DATA_ROAMING) != 0;
	}

	public static void setDataRoaming(Context context, boolean enabled) {
		Settings.Global.putInt(context.getContentResolver(), Settings.Global.DATA_ROAMING, enabled ? 1 : 0);
	}

	/* Display */

	/**
	 * The screen timeout in milliseconds; -1 means the screen never turns off.
	 */
	public static int getScreenTimeout(Context context) throws Settings.SettingNotFoundException {
		// The value is in milliseconds, e.g. 30000 for thirty seconds.
		return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
	}

	public static void setScreenTimeout(Context context, int timeout) {
		// The timeout is written as given, with no range check.
		Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, timeout);
	}

	public static boolean getBrightnessMode(Context context) throws Settings.SettingNotFoundException {
		// Only the automatic value reads true; any other stored value reads as manual.
		return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE)
				== Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
	}

	public static void setBrightnessMode(Context context, boolean automatic) throws Settings.SettingNotFoundException {
		Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, automatic
				? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC : Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
	}

	/**
	 * The backlight, 0 to 255.
	 */
	public static int getBacklights(Context context) throws Settings.SettingNotFoundException {
		return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
	}

	public static void setBacklights(Context context, int value) {
		// The value is clamped to 0..255 before it is stored: 300 is written as 255, and -5 as 0.
		Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS,
				Math.min(Math.max(value, 0), 255));
	}

	public static boolean getAutoRotate(Context context) throws Settings.SettingNotFoundException {
		return Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) != 0;
	}

	public static void setAutoRotate(Context context, boolean enabled) {
		Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, enabled ? 1 : 0);
	}

	/* Sound */

	private static AudioManager getAudioManager(Context context) {
		return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	public static int getSoundMode(Context context) {
		// This returns the raw ringer mode, which may be RINGER_MODE_VIBRATE, a value that
		// setSoundMode never writes.
		return getAudioManager(context).getRingerMode();
	}

	public static void setSoundMode(Context context, boolean enabled) {
		// true selects normal ringing and false selects silent.
		getAudioManager(context).setRingerMode(enabled ? AudioManager.RINGER_MODE_NORMAL : AudioManager.RINGER_MODE_SILENT);
	}

	public static int getVibrateMode(Context context) {
		// The result is VIBRATE_SETTING_ON, OFF or ONLY_SILENT for the ringer.
		return getAudioManager(context).getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
	}

	/**
	 * The sound option: SOUND_VIBRATE, SOUND_ONLY, VIBRATE_ONLY or SILENT.
	 */
	public static int getSound(Context context) {
		// Normal ringing with vibrate ON gives SOUND_VIBRATE; normal ringing with vibrate OFF or
		// ONLY_SILENT gives SOUND_ONLY; the vibrate mode gives VIBRATE_ONLY; silent or any other
		// mode gives SILENT.
		switch (getSoundMode(context)) {
		case AudioManager.RINGER_MODE_NORMAL:
			return getVibrateMode(context) == AudioManager.VIBRATE_SETTING_ON ? SOUND_VIBRATE : SOUND_ONLY;
		case AudioManager.RINGER_MODE_VIBRATE:
			return VIBRATE_ONLY;
		default:
			return SILENT;
		}
	}

	public static void setSound(Context context, int option) {
		AudioManager am = getAudioManager(context);
		switch (option) {
		case SOUND_VIBRATE:
		case SOUND_ONLY:
			// Normal mode is set first and the vibrate setting then picks between the two sound
			// options, so each option written here reads back the same through getSound.
			am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			am.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, option == SOUND_VIBRATE
					? AudioManager.VIBRATE_SETTING_ON : AudioManager.VIBRATE_SETTING_OFF);
			break;
		case VIBRATE_ONLY:
			am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
			break;
		default:
			am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
			break;
		}
	}

	public static int getRingerMode(Context context) {
		return getAudioManager(context).getRingerMode();
	}

	public static void setRingerMode(Context context, int mode) {
		// The mode is passed through unchanged and should be one of the AudioManager.RINGER_MODE_*
		// values.
		getAudioManager(context).setRingerMode(mode);
	}

	private static int getVolume(Context context, int stream) {
		return getAudioManager(context).getStreamVolume(stream);
	}

	private static void setVolume(Context context, int stream, int volume) {
		AudioManager am = getAudioManager(context);
		// The volume is clamped to the stream's range: with a maximum of 7, a request of 10 is
		// written as 7. Flags of 0 show no volume panel and play no sound.
		am.setStreamVolume(stream, Math.min(Math.max(volume, 0), am.getStreamMaxVolume(stream)), 0);
	}

	public static int getRingerVolume(Context context) {
		// Each get/set pair below binds one fixed audio stream.
		return getVolume(context, AudioManager.STREAM_RING);
	}

	public static void setRingerVolume(Context context, int volume) {
		setVolume(context, AudioManager.STREAM_RING, volume);
	}

	public static int getRingerMusicVolume(Context context) {
		return getVolume(context, AudioManager.STREAM_MUSIC);
	}

	public static void setRingerMusicVolume(Context context, int volume) {
		setVolume(context, AudioManager.STREAM_MUSIC, volume);
	}

	public static int getRingerAlarmVolume(Context context) {
		return getVolume(context, AudioManager.STREAM_ALARM);
	}

	public static void setRingerAlarmVolume(Context context, int volume) {
		setVolume(context, AudioManager.STREAM_ALARM, volume);
	}

	public static int getRingerNotifyVolume(Context context) {
		return getVolume(context, AudioManager.STREAM_NOTIFICATION);
	}

	public static void setRingerNotifyVolume(Context context, int volume) {
		setVolume(context, AudioManager.STREAM_NOTIFICATION, volume);
	}

	public static int getRingerSystemVolume(Context context) {
		return getVolume(context, AudioManager.STREAM_SYSTEM);
	}

	public static void setRingerSystemVolume(Context context, int volume) {
		setVolume(context, AudioManager.STREAM_SYSTEM, volume);
	}

	/* Sync */

	public static boolean getSyncAutomatically() {
		// The master sync switch covers all accounts on the device, so no context is needed to
		// read it.
		return ContentResolver.getMasterSyncAutomatically();
	}

	public static void setSyncAutomatically(Context context, boolean enabled) {
		ContentResolver.setMasterSyncAutomatically(enabled);
	}

	private static ConnectivityManager getConnectivityManager(Context context) {
		return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public static boolean getBackgroundData(Context context) {
		// The background-data flag of ConnectivityManager.
		return getConnectivityManager(context).getBackgroundDataSetting();
	}

	public static void setBackgroundData(Context context, boolean enabled) {
		getConnectivityManager(context).setBackgroundDataSetting(enabled);
	}

	/* Applications and development */

	public static boolean getUsbDebug(Context context) throws Settings.SettingNotFoundException {
		// There is no default here, so a missing ADB_ENABLED row throws.
		return Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED) != 0;
	}

	public static void setUsbDebug(Context context, boolean enabled) {
		Settings.Global.putInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, enabled ? 1 : 0);
	}

	public static boolean isNonMarketAppsAllowed(Context context) throws Settings.SettingNotFoundException {
		// A missing INSTALL_NON_MARKET_APPS row throws, just as for ADB_ENABLED.
		return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS) != 0;
	}

	public static void setNonMarketAppsAllowed(Context context, boolean enabled) {
		Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, enabled ? 1 : 0);
	}

	public static boolean getKeepScreenOn(Context context) {
		// The row holds a bit mask of plug types, so any nonzero mask, including one that lacks
		// the AC and USB bits, reads as on.
		return Settings.Global.getInt(context.getContentResolver(), Settings.Global.STAY_ON_WHILE_PLUGGED_IN, 0) != 0;
	}

	public static void setKeepScreenOn(Context context, boolean enabled) {
		// Enabling stores AC|USB, which is 1|2 = 3, so the screen stays on while charging from
		// either source.
		Settings.Global.putInt(context.getContentResolver(), Settings.Global.STAY_ON_WHILE_PLUGGED_IN,
				enabled ? BatteryManager.BATTERY_PLUGGED_AC | BatteryManager.BATTERY_PLUGGED_USB : 0);
	}

	public static boolean getAllowMockLocation(Context context) {
		// With a default of 0, a missing row reads as not allowed.
		return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, 0) != 0;
	}

	public static void setAllowMockLocation(Context context, boolean enabled) {
		Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, enabled ? 1 : 0);
	}
}
