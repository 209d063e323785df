/*
 * Robolectric tests of BackupSettingsActivity, the phone-settings screen. Each test sets system
 * state through Settings.System, WifiManager, AudioManager or MediaStore, builds the activity and
 * clicks a row or button. It then checks both the system value and the summary text, read with
 * text(). Dialogs are answered through Robolectric shadows, and summaries driven by broadcasts
 * need the main looper idled first.
 */
package com.mellenia.backup.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mellenia.backup.R;
import com.mellenia.backup.Screens;
import com.mellenia.dialog.DialogBrightnessActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class BackupSettingsActivityTest {

	private Context context;
	private ContentResolver resolver;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		resolver = context.getContentResolver();
		Screens.phone(context);
	}

	@Test
	public void aNewPhoneShowsEachSettingAndTogglingASwitchChangesIt() throws Exception {
		BackupSettingsActivity activity = Robolectric.buildActivity(BackupSettingsActivity.class).setup().get();
		// On a fresh phone, none of these six summaries shows the error text.
		for (int row : new int[] { R.id.tvAirplaneMsg, R.id.tvScreentimeoutMsg, R.id.tvBrightnessMsg,
				R.id.tvRotateMsg, R.id.tvUsbDebugMsg, R.id.tvInstallAppMsg }) {
			assertNotEquals(activity.getString(R.string.setting_bt_summery_error), text(activity, row));
		}
		assertEquals(activity.getString(R.string.setting_summery_close), text(activity, R.id.tvRotateMsg));

		// Rotation starts off; one click writes 1 to ACCELEROMETER_ROTATION and changes the
		// summary to open.
		activity.findViewById(R.id.btnRotate).performClick();

		assertEquals(1, Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION));
		assertEquals(activity.getString(R.string.setting_summery_open), text(activity, R.id.tvRotateMsg));
	}

	@Test
	public void brightnessChosenInItsDialogIsApplied() throws Exception {
		// Manual mode with brightness 100 on the 0 to 255 scale.
		Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 100);
		BackupSettingsActivity activity = Robolectric.buildActivity(BackupSettingsActivity.class).setup().get();

		activity.findViewById(R.id.bnBrightness).performClick();
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		DialogBrightnessActivity dialog = Robolectric.buildActivity(DialogBrightnessActivity.class, started.intent).setup().get();
		SeekBar bar = dialog.findViewById(R.id.pbProgressBar);
		// The dialog's bar starts at the current brightness.
		assertEquals(100, bar.getProgress());
		bar.setProgress(200);
		dialog.findViewById(R.id.ok).performClick();
		shadowOf(activity).receiveResult(started.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());

		assertEquals(200, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));
		// The summary is 200 out of 255, which is 78.4, shown as 78%.
		assertEquals(activity.getString(R.string.setting_brightness_current) + "78%", text(activity, R.id.tvBrightnessMsg));
	}

	@Test
	public void screenTimeoutOffMeansNeverAndOnRestoresTheLastTimeout() throws Exception {
		BackupSettingsActivity activity = Robolectric.buildActivity(BackupSettingsActivity.class).setup().get();
		// Index 2 of the label and value arrays is the one-minute timeout, which is also the
		// summary shown at start.
		String oneMinute = activity.getResources().getStringArray(R.array.seletionOfScreenTimeout)[2];
		assertEquals(60000, activity.getResources().getIntArray(R.array.realvalueOfScreenTimeout)[2]);
		assertEquals(oneMinute, text(activity, R.id.tvScreentimeoutMsg));

		activity.findViewById(R.id.btnScreentimeout).performClick();
		// Turning the timeout off writes -1 and shows the no-standby text.
		assertEquals(-1, Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT));
		assertEquals(activity.getString(R.string.setting_screentimeout_no_standby), text(activity, R.id.tvScreentimeoutMsg));

		activity.findViewById(R.id.btnScreentimeout).performClick();
		// Turning it back on restores the previous 60000 ms.
		assertEquals(60000, Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT));
		assertEquals(oneMinute, text(activity, R.id.tvScreentimeoutMsg));
	}

	@Test
	public void soundOptionSetsTheRingerAsItsLabelSays() {
		BackupSettingsActivity activity = Robolectric.buildActivity(BackupSettingsActivity.class).setup().get();
		String[] options = activity.getResources().getStringArray(R.array.btnSoundType);
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Robolectric keeps no vibrate setting, so "sound and vibrate" (0) reads back as sound only.
		int[] modes = { 0, AudioManager.RINGER_MODE_NORMAL, AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_SILENT };
		for (int option : new int[] { 2, 3, 1 }) {
			activity.findViewById(R.id.bnSound).performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			shadowOf(dialog).clickOnItem(option);
			assertEquals(modes[option], audio.getRingerMode());
			assertEquals(options[option], text(activity, R.id.tvSoundMsg));
			// Closed before the next click opens a new dialog.
			dialog.dismiss();
		}
	}

	@Test
	public void wifiSummaryNamesTheNetwork() {
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("Home");
		// The connection info with SSID "Home" is set before the activity is built.
		shadowOf(wifi).setConnectionInfo(info);
		BackupSettingsActivity activity = Robolectric.buildActivity(BackupSettingsActivity.class).setup().get();

		NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				0, 0, true, NetworkInfo.State.CONNECTED);
		// A connected network-state broadcast, then an idle so the activity's receiver runs.
		context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
		ShadowLooper.idleMainLooper();
		// The expected text is the array entry at the CONNECTED ordinal, with the SSID put in
		// through String.format.
		String connected = activity.getResources().getStringArray(R.array.wifi_status_with_ssid)[NetworkInfo.DetailedState.CONNECTED.ordinal()];
		assertEquals(String.format(connected, "Home"), text(activity, R.id.tvWifiMsg));
	}

	@Test
	public void airplaneModeOnSwitchesWifiOff() {
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		BackupSettingsActivity activity = Robolectric.buildActivity(BackupSettingsActivity.class).setup().get();

		// Turning airplane mode on should switch wifi off and set the summary to on.
		activity.findViewById(R.id.btnAirplane).performClick();
		ShadowLooper.idleMainLooper();

		assertFalse(wifi.isWifiEnabled());
		assertEquals(activity.getString(R.string.setting_summery_on), text(activity, R.id.tvAirplaneMsg));
	}

	@Test
	public void ringtoneChosenInTheDialogBecomesTheDefault() {
		// Every media source reports a 1000 ms duration with no preparation delay, so ringtone
		// previews can be prepared without real audio.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ContentValues bells = new ContentValues();
		bells.put(MediaStore.Audio.Media.TITLE, "Bells");
		bells.put(MediaStore.Audio.Media.MIME_TYPE, "audio/ogg");
		bells.put(MediaStore.Audio.Media.IS_RINGTONE, 1);
		Uri uri = resolver.insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, bells);
		BackupSettingsActivity activity = Robolectric.buildActivity(BackupSettingsActivity.class).setup().get();
		// Before any choice, the summary shows the not-found text.
		assertEquals(activity.getString(R.string.ringtone_nofound), text(activity, R.id.tvRingtoneMsg));

		activity.findViewById(R.id.trRingtone).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Chooses the first ringtone, which is Bells, and confirms; the default ringtone URI
		// should then be the one inserted.
		shadowOf(dialog).clickOnItem(0);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
		assertEquals("Bells", text(activity, R.id.tvRingtoneMsg));
	}

	private static String text(BackupSettingsActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
