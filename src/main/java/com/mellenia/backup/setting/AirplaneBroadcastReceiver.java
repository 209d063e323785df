/*
 * Keeps the airplane-mode row of the settings screen in step with system airplane-mode broadcasts,
 * finding its views through the activity given to the constructor each time one arrives. When
 * airplane mode turns on, it switches Wi-Fi and Bluetooth off if they were on and disables their
 * toggles. For every matching broadcast it then sets the airplane toggle's checked state and
 * summary and enables the toggle.
 */
package com.mellenia.backup.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.mellenia.backup.R;

/**
 * 飞行模式广播操作
 */
public class AirplaneBroadcastReceiver extends BroadcastReceiver {
    private BackupSettingsActivity mActivity = null;

    public AirplaneBroadcastReceiver(BackupSettingsActivity settingsActivity) {
        mActivity = settingsActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
            ToggleButton btnAirplane = (ToggleButton) mActivity.findViewById(R.id.btnAirplane);
            TextView tvAirplane = (TextView) mActivity.findViewById(R.id.tvAirplaneMsg);

            // 开启/关闭
            boolean enabled = intent.getBooleanExtra("state", false);
            // A broadcast without the "state" extra reads as false, so it is handled as airplane
            // mode turning off.
            if (enabled) {
                // 开启飞行模式：wifi、蓝牙
                boolean isWifiEnable = DeviceControl.getWifiMode(context);
                // Wi-Fi is switched off and its toggle disabled only when it was on; when it was
                // already off, the Wi-Fi toggle is left untouched.
                if (isWifiEnable) {
                    DeviceControl.setWifiMode(context, false);
                    ToggleButton btnWifi = (ToggleButton) mActivity.findViewById(R.id.btnWifi);
                    btnWifi.setEnabled(false);
                }

                ToggleButton btnBT = (ToggleButton) mActivity.findViewById(R.id.btnBT);
                TextView tvBT = (TextView) mActivity.findViewById(R.id.tvBTMsg);
                // getBluetoothMode can throw SettingNotFoundException when the setting can't be
                // read; that path disables the Bluetooth toggle and shows the error summary
                // instead of turning anything off.
                try {
                    boolean isBtEnable = DeviceControl.getBluetoothMode(context);
                    if (isBtEnable) {
                        DeviceControl.setBluetoothMode(context, false);
                        btnBT.setEnabled(false);
                    }
                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                    btnBT.setEnabled(false);
                    tvBT.setText(R.string.setting_bt_summery_error);
                }
                tvAirplane.setText(R.string.setting_summery_on);
            } else {
                // Leaving airplane mode updates only the airplane summary; the Bluetooth receiver
                // re-enables the Bluetooth toggle once the adapter reports on or off.
                tvAirplane.setText(R.string.setting_summery_off);
            }

            btnAirplane.setChecked(enabled);
            // Enabled on every airplane broadcast, so a toggle disabled by a failed read in the
            // activity's onCreate becomes usable again here.
            btnAirplane.setEnabled(true);
        }
    }

}
