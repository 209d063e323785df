/*
 * Handles clicks on the settings screen's toggle buttons by applying each change through
 * DeviceControl and then reading the device state back to refresh the button, its message text and
 * sometimes its icon. onClick dispatches on the clicked view's id. Many branches disable the
 * button before the change, and the static refresh methods re-enable it once the state has been
 * read. If a setting cannot be read, they leave it disabled and show a grey error message instead.
 * A static field keeps the last real screen timeout, so switching the timeout toggle back on
 * restores it.
 */
package com.mellenia.backup.setting;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.provider.Settings.SettingNotFoundException;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.mellenia.backup.R;

public class ToggleButtonHandler implements OnClickListener {

	/**
	 * Fallback for mTimeout, used only until setTimeOut has read a timeout other than -1.
	 */
	public static final int DEFAULT_SCREEN_TIMEOUT = 60000;
	/**
	 * Static, so every handler instance shares it; setTimeOut updates it with each timeout other
	 * than -1, and the timeout branch of onClick writes it back when the toggle is switched on.
	 */
	private static int mTimeout = DEFAULT_SCREEN_TIMEOUT;
	private BackupSettingsActivity mActivity;

	public ToggleButtonHandler(BackupSettingsActivity activity) {
		mActivity = activity;
	}

	@Override
	public void onClick(View v) {
		// The cast assumes this listener is only attached to ToggleButtons; isChecked already
		// holds the state the click switched to, so it is the value to apply.
		ToggleButton target = (ToggleButton)v;
		boolean isChecked = target.isChecked();
		ToggleButton btnAirplane = (ToggleButton) mActivity.findViewById(R.id.btnAirplane);
		ToggleButton btnWifi = (ToggleButton) mActivity.findViewById(R.id.btnWifi);
		ToggleButton btnBT = (ToggleButton) mActivity.findViewById(R.id.btnBT);

		switch (v.getId()) {
		case R.id.btnAirplane:
			DeviceControl.setAirplaneMode(mActivity, isChecked);
			// Nothing in this method re-enables the airplane button; it stays disabled until other
			// code refreshes it.
			btnAirplane.setEnabled(false);
			break;
		case R.id.btnWifi:
			// If airplane mode is on, it is switched off before Wi-Fi is changed; a setting that
			// cannot be read counts as off.
			boolean isAirplaneEnable = false;
			try{
				isAirplaneEnable = DeviceControl.getAirplaneMode(mActivity);
			} catch (SettingNotFoundException snfe) {
				snfe.printStackTrace();
			}
			if(isAirplaneEnable) {
				DeviceControl.setAirplaneMode(mActivity, false);
				btnAirplane.setEnabled(false);
			}
			DeviceControl.setWifiMode(mActivity, isChecked);
			// For Wi-Fi, WifiBroadcastReceiver re-enables this button once the state reaches
			// enabled or disabled.
			btnWifi.setEnabled(false);
			break;
		case R.id.btnBT:
			// Same airplane-mode handling as the Wi-Fi branch, reusing the variable declared
			// there.
			isAirplaneEnable = false;
			try{
				isAirplaneEnable = DeviceControl.getAirplaneMode(mActivity);
			} catch (SettingNotFoundException snfe) {
				snfe.printStackTrace();
			}
			if(isAirplaneEnable) {
				DeviceControl.setAirplaneMode(mActivity, false);
				btnAirplane.setEnabled(false);
			}
			DeviceControl.setBluetoothMode(mActivity, isChecked);
			btnBT.setEnabled(false);
			break;
		case R.id.btnGPS:
			DeviceControl.setGPSMode(mActivity, isChecked);
			// The GPS state is read back and shown, so the toggle reverts if the change did not
			// take effect.
			isChecked = DeviceControl.getGPSMode(mActivity);
			target.setChecked(isChecked);
			break;
		case R.id.btn3G:
			DeviceControl.setDataRoaming(mActivity, isChecked);
			setDataRoaming(mActivity);
			break;
		case R.id.btnScreentimeout:
			ToggleButton btnTimeout = (ToggleButton) mActivity.findViewById(R.id.btnScreentimeout);
			TextView tvTimeout = (TextView) mActivity.findViewById(R.id.tvScreentimeoutMsg);

			btnTimeout.setEnabled(false);
			// Unchecked writes -1, which setTimeOut shows as no standby; checked restores
			// mTimeout, the last real timeout read, or the default if none was read yet.
			if(!isChecked){
				DeviceControl.setScreenTimeout(mActivity, -1);
			} else {
				DeviceControl.setScreenTimeout(mActivity, mTimeout);
			}
			ToggleButtonHandler.setTimeOut(mActivity, btnTimeout, tvTimeout);
			break;
		case R.id.btnBrightness:
			try {
				// If setBrightnessMode throws, setBrightness still runs and either re-enables the
				// button or shows the error state.
				target.setEnabled(false);
				DeviceControl.setBrightnessMode(mActivity, isChecked);
			} catch (SettingNotFoundException e) {
				e.printStackTrace();
			}
			ToggleButtonHandler.setBrightness(mActivity);
			break;
		case R.id.btnSound:
			ToggleButton btnSoundMode = (ToggleButton) mActivity.findViewById(R.id.btnSound);
			TextView tvSoundModeMsg = (TextView) mActivity.findViewById(R.id.tvSoundMsg);
			ImageView ivSoundMode = (ImageView) mActivity.findViewById(R.id.ivSound);

			btnSoundMode.setEnabled(false);
			DeviceControl.setSoundMode(mActivity, isChecked);
			ToggleButtonHandler.setSound(mActivity, btnSoundMode, tvSoundModeMsg, ivSoundMode);
			break;
		case R.id.btnRotate:
			ToggleButton btnRotate = (ToggleButton)mActivity.findViewById(R.id.btnRotate);
			TextView tvRotate = (TextView)mActivity.findViewById(R.id.tvRotateMsg);
			ImageView ivRotate = (ImageView)mActivity.findViewById(R.id.ivRotate);

			btnRotate.setEnabled(false);
			DeviceControl.setAutoRotate(mActivity, isChecked);
			ToggleButtonHandler.setAutoRotate(mActivity, btnRotate, tvRotate, ivRotate);
			break;
		case R.id.btnSyncAccount:
			DeviceControl.setSyncAutomatically(mActivity, isChecked);
			ToggleButtonHandler.setMasterSyncAutomatically(mActivity);
			break;
		case R.id.btnUsbDebug:
			ToggleButton btnUsbAdb = (ToggleButton) mActivity.findViewById(R.id.btnUsbDebug);
			btnUsbAdb.setEnabled(false);
			DeviceControl.setUsbDebug(mActivity, isChecked);
			ToggleButtonHandler.setUsbDebug(mActivity);
			break;
		case R.id.btnInstallApp:
			ToggleButton btnInstallApp = (ToggleButton) mActivity.findViewById(R.id.btnInstallApp);
			btnInstallApp.setEnabled(false);
			DeviceControl.setNonMarketAppsAllowed(mActivity, isChecked);
			ToggleButtonHandler.setNonMarketAppsAllowed(mActivity);
			break;
		default:
			break;
		}
	}

	/**
	 * Refreshes the auto-brightness toggle; with auto brightness on, the manual brightness button
	 * is disabled, otherwise the message shows the current backlight level as a percentage.
	 */
	public static void setBrightness(Activity activity) {
		ToggleButton tbBright;
		Button bnBright;
		TextView tvBright;
		tbBright = (ToggleButton) activity.findViewById(R.id.btnBrightness);
		bnBright = (Button) activity.findViewById(R.id.bnBrightness);
		tvBright = (TextView) activity.findViewById(R.id.tvBrightnessMsg);
		try {
			boolean bBright = DeviceControl.getBrightnessMode(activity);
			tbBright.setChecked(bBright);
			if (bBright) {
				tvBright.setText(R.string.setting_brightness_on);
				bnBright.setEnabled(false);
			} else {
				// A negative backlight value is clamped to 0 before scaling to a percentage of
				// BRIGHTNESS_MAX with integer division; if the maximum were 255, a level of 128
				// would show 12800 / 255 = 50%.
				int nBacklight = (Math.max(DeviceControl.getBacklights(activity), 0) + 0) * 100 / BrightnessButtonHandler.BRIGHTNESS_MAX;
				String message = activity.getString(R.string.setting_brightness_current) + nBacklight + "%";
				tvBright.setText(message);
				bnBright.setEnabled(true);
			}
			tbBright.setEnabled(true);
			tvBright.setTextColor(Color.BLACK);
		} catch (SettingNotFoundException e) {
			e.printStackTrace();
			tbBright.setChecked(false);
			tbBright.setEnabled(false);
			tvBright.setText(R.string.setting_bt_summery_error);
			tvBright.setTextColor(Color.GRAY);
		}
	}

	/**
	 * Shows the screen timeout; -1 means the screen never sleeps and unchecks the button, any
	 * other value checks it and is stored in mTimeout.
	 */
	public static void setTimeOut(Context context, ToggleButton button, TextView msg) {
		try {
			int nTimeout = DeviceControl.getScreenTimeout(context);
			if (nTimeout != -1) {
				mTimeout = nTimeout;
				String[] btnStrings = context.getResources().getStringArray(R.array.seletionOfScreenTimeout);
				int[] realOptions;
				realOptions = context.getResources().getIntArray(R.array.realvalueOfScreenTimeout);

				// The label and value arrays are parallel: the first value equal to the timeout
				// picks the label at the same index. If no value matches, the message keeps its
				// previous text.
				for (int i = 0; i < realOptions.length; i++) {
					if (realOptions[i] == nTimeout) {
						msg.setText(btnStrings[i]);
						break;
					}
				}
				button.setChecked(true);
			} else {
				msg.setText(R.string.setting_screentimeout_no_standby);
				button.setChecked(false);
			}
			button.setEnabled(true);
			msg.setTextColor(Color.BLACK);
		} catch (SettingNotFoundException e) {
			e.printStackTrace();
			button.setChecked(false);
			button.setEnabled(false);
			msg.setText(R.string.setting_bt_summery_error);
			msg.setTextColor(Color.GRAY);
		}
	}

	/**
	 * Maps the ringer mode to a label and icon. Normal ringing with vibration on shows sound plus
	 * vibration, normal alone shows sound only, and vibrate mode shows vibrate only. Any other
	 * mode unchecks the button as silent.
	 */
	public static void setSound(Context context, ToggleButton button, TextView msg, ImageView icon) {
		int nSound = DeviceControl.getSoundMode(context);
		if (nSound == AudioManager.RINGER_MODE_VIBRATE || nSound == AudioManager.RINGER_MODE_NORMAL) {
			int vibrate = DeviceControl.getVibrateMode(context);
			if (nSound == AudioManager.RINGER_MODE_NORMAL && vibrate == AudioManager.VIBRATE_SETTING_ON) {
				msg.setText(R.string.setting_sound_on );
				icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_vibro_sound));
			} else if (nSound == AudioManager.RINGER_MODE_NORMAL) {
				msg.setText(R.string.setting_sound_only_sound);
				icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_sound));
			} else {
				msg.setText(R.string.setting_sound_only_slient);
				icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_vibro));
			}
			button.setChecked(true);
		} else {
			button.setChecked(false);
			msg.setText(R.string.setting_sound_silent);
			icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_silent));
		}
		// There is no failure path here, so the button is always re-enabled and the message colour
		// is left as it was.
		button.setEnabled(true);
	}

	public static void setAutoRotate(Context context, ToggleButton button, TextView msg, ImageView icon) {
		try {
			boolean enabled = DeviceControl.getAutoRotate(context);
			if (enabled) {
				msg.setText(R.string.setting_summery_open);
				icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_rotate));
			} else {
				msg.setText(R.string.setting_summery_close);
				icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_rotate_off));
			}
			button.setChecked(enabled);
			button.setEnabled(true);
			msg.setTextColor(Color.BLACK);
		} catch (SettingNotFoundException e) {
			e.printStackTrace();
			button.setChecked(false);
			button.setEnabled(false);
			msg.setText(R.string.setting_bt_summery_error);
			msg.setTextColor(Color.GRAY);
		}
	}

	/**
	 * Catches any Exception, not only a missing setting; in both outcomes the message text itself
	 * is left unchanged and only its colour changes.
	 */
	public static void setDataRoaming(Activity activity) {
		ToggleButton btn3G = (ToggleButton) activity.findViewById(R.id.btn3G);
		TextView tv3GMsg = (TextView) activity.findViewById(R.id.tv3GMsg);
		try {
			boolean enabled = DeviceControl.getDataRoaming(activity);
			btn3G.setChecked(enabled);
			btn3G.setEnabled(true);
			tv3GMsg.setTextColor(Color.BLACK);
		} catch (Exception e) {
			e.printStackTrace();
			btn3G.setChecked(false);
			btn3G.setEnabled(false);
			tv3GMsg.setTextColor(Color.GRAY);
		}
	}

	/**
	 * Reads the sync setting without a Context and has no failure path, so the button is always
	 * re-enabled.
	 */
	public static void setMasterSyncAutomatically(Activity activity) {
		ToggleButton btnSyncAccount;
		btnSyncAccount = (ToggleButton) activity.findViewById(R.id.btnSyncAccount);
		boolean enabled = DeviceControl.getSyncAutomatically();
		btnSyncAccount.setChecked(enabled);
		btnSyncAccount.setEnabled(true);
	}

	public static void setUsbDebug(Activity activity) {
		ToggleButton tbUsbAdb;
		ImageView ivUsbAdb;
		TextView tvUsbAdb;
		tbUsbAdb = (ToggleButton) activity.findViewById(R.id.btnUsbDebug);
		ivUsbAdb = (ImageView) activity.findViewById(R.id.ivUsbDebug);
		tvUsbAdb = (TextView) activity.findViewById(R.id.tvUsbDebugMsg);
		try {
			// A readable setting re-enables the button disabled in onClick; the icon reflects the
			// new state.
			boolean enabled = DeviceControl.getUsbDebug(activity);
			tbUsbAdb.setChecked(enabled);
			tbUsbAdb.setEnabled(true);
			if (enabled) {
				ivUsbAdb.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_usb));
			} else {
				ivUsbAdb.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_usb_close));
			}
			tvUsbAdb.setTextColor(Color.BLACK);
		} catch (SettingNotFoundException e) {
			e.printStackTrace();
			tbUsbAdb.setChecked(false);
			tbUsbAdb.setEnabled(false);
			tvUsbAdb.setText(R.string.setting_bt_summery_error);
			tvUsbAdb.setTextColor(Color.GRAY);
		}
	}

	public static void setNonMarketAppsAllowed(Activity activity) {
		ToggleButton tbInstallApp;
		ImageView ivInstallApp;
		TextView tvInstallApp;
		tbInstallApp = (ToggleButton) activity.findViewById(R.id.btnInstallApp);
		ivInstallApp = (ImageView) activity.findViewById(R.id.ivInstallApp);
		tvInstallApp = (TextView) activity.findViewById(R.id.tvInstallAppMsg);
		try {
			// Same pattern as setUsbDebug: the checked state and icon follow the setting, and a
			// missing setting leaves the button disabled with a grey error message.
			boolean enabled = DeviceControl.isNonMarketAppsAllowed(activity);
			tbInstallApp.setChecked(enabled);
			tbInstallApp.setEnabled(true);
			if (enabled) {
				ivInstallApp.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_market_off));
			} else {
				ivInstallApp.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_market_on));
			}
			tvInstallApp.setTextColor(Color.BLACK);
		} catch (SettingNotFoundException e) {
			e.printStackTrace();
			tbInstallApp.setChecked(false);
			tbInstallApp.setEnabled(false);
			tvInstallApp.setText(R.string.setting_bt_summery_error);
			tvInstallApp.setTextColor(Color.GRAY);
		}
	}
}
