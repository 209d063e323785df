/*
 * Mirrors Bluetooth adapter state broadcasts into the Bluetooth toggle and summary of the settings
 * activity given to the constructor. In the settled states, on and off, the toggle is enabled and
 * set to match. While the adapter is turning on or off, the toggle is disabled and an opening or
 * closing message is shown. Any other value disables and unchecks it and shows the error text.
 */
package com.mellenia.backup.setting;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.mellenia.backup.R;

/**
 * 蓝牙广播操作
 */
public class BluetoothBroadcastReceiver extends BroadcastReceiver {

    private BackupSettingsActivity mActivity = null;

    public BluetoothBroadcastReceiver(BackupSettingsActivity settingsActivity) {
        mActivity = settingsActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            ToggleButton btnBT = (ToggleButton) mActivity.findViewById(R.id.btnBT);
            TextView BTMsg = (TextView) mActivity.findViewById(R.id.tvBTMsg);
            // -1 is not an adapter state, so an intent without EXTRA_STATE falls through to the
            // error branch.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
                btnBT.setEnabled(true);
                if (state == BluetoothAdapter.STATE_OFF) {
                    btnBT.setChecked(false);
                    BTMsg.setText(R.string.setting_summery_off);
                } else if (state == BluetoothAdapter.STATE_ON) {
                    btnBT.setChecked(true);
                    BTMsg.setText(R.string.setting_summery_on);
                }
            } else {
                if (state == BluetoothAdapter.STATE_TURNING_ON
                        || state == BluetoothAdapter.STATE_TURNING_OFF) {
                    // The checked state is left alone during a transition, so the toggle keeps the
                    // previous state until STATE_ON or STATE_OFF arrives and enables it again.
                    btnBT.setEnabled(false);
                    if (state == BluetoothAdapter.STATE_TURNING_ON) {
                        BTMsg.setText(R.string.setting_bt_summery_opening);
                    } else {
                        BTMsg.setText(R.string.setting_bt_summery_closeing);
                    }
                } else {
                    btnBT.setEnabled(false);
                    btnBT.setChecked(false);
                    BTMsg.setText(R.string.setting_bt_summery_error);
                }
            }
        }
    }

}
