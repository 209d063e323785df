/*
 * Keeps the Wi-Fi toggle and its message on the settings screen in step with system Wi-Fi
 * broadcasts. Wi-Fi state broadcasts set the button's enabled and checked state and a fixed
 * message. Supplicant and network state broadcasts replace the message with connection details
 * from WifiSummary, but only while the toggle is checked. Views are looked up by id from the
 * activity on each broadcast.
 */
package com.mellenia.backup.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.mellenia.backup.R;

public class WifiBroadcastReceiver extends BroadcastReceiver {
	private BackupSettingsActivity mActivity;
	private final WifiManager mWifiManager;

	public WifiBroadcastReceiver(BackupSettingsActivity activity) {
		mActivity = activity;
		// Obtained once here and used by handleStateChanged to read the current connection info.
		mWifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
			ToggleButton btnWifi = (ToggleButton) mActivity.findViewById(R.id.btnWifi);
			TextView tvWifi = (TextView) mActivity.findViewById(R.id.tvWifiMsg);
			// A broadcast without the state extra yields WIFI_STATE_UNKNOWN, which falls to the
			// default branch.
			int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
			switch (wifiState) {
			case WifiManager.WIFI_STATE_ENABLED:
			case WifiManager.WIFI_STATE_DISABLED:
				// A settled state re-enables the button that ToggleButtonHandler disabled when
				// Wi-Fi was clicked.
				btnWifi.setEnabled(true);
				if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
					btnWifi.setChecked(true);
					tvWifi.setText(R.string.setting_summery_on);
				} else {
					btnWifi.setChecked(false);
					tvWifi.setText(R.string.setting_wifi_summery_off);
				}
				break;
			case WifiManager.WIFI_STATE_ENABLING:
			case WifiManager.WIFI_STATE_DISABLING:
				// While Wi-Fi is turning on or off, the button stays disabled so it cannot be
				// clicked again mid-transition.
				btnWifi.setEnabled(false);
				if (wifiState == WifiManager.WIFI_STATE_DISABLING) {
					tvWifi.setText(R.string.setting_wifi_summery_closeing);
				} else {
					tvWifi.setText(R.string.setting_wifi_summery_opening);
				}
				break;
			default:
				btnWifi.setEnabled(false);
				btnWifi.setChecked(false);
				tvWifi.setText(R.string.setting_wifi_summery_error);
				break;
			}
		} else if (intent.getAction().equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
			// The supplicant state is converted to the same detailed network state used for
			// network-state broadcasts, so both paths share one handler.
			handleStateChanged(WifiInfo.getDetailedStateOf((SupplicantState) intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE)));
		} else if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
			handleStateChanged(((NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO)).getDetailedState());
		}
	}

	private void handleStateChanged(NetworkInfo.DetailedState state) {
		ToggleButton btnWifi = (ToggleButton) mActivity.findViewById(R.id.btnWifi);
		TextView tvWifi = (TextView) mActivity.findViewById(R.id.tvWifiMsg);
		// A null state is ignored, and nothing happens while the toggle is unchecked, so the off
		// message set above is not overwritten.
		if (state != null && btnWifi.isChecked()) {
			WifiInfo info = mWifiManager.getConnectionInfo();
			if (info != null) {
				String summary = WifiSummary.get(mActivity, info.getSSID(), state);
				tvWifi.setText(summary);
			}
		}
	}
}
