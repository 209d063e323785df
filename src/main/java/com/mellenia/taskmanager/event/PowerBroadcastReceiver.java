/*
 * Updates a ClearupActivity's battery views from battery broadcasts. On ACTION_BATTERY_CHANGED it
 * writes the remaining and used percentages into two text views and sets the used share on a
 * progress bar. The other listed actions are matched but do nothing.
 */
package com.mellenia.taskmanager.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mellenia.backup.R;
import com.mellenia.taskmanager.ClearupActivity;

/**
 * 获取power信息
 * 
 */
public class PowerBroadcastReceiver extends BroadcastReceiver {
	private ClearupActivity mActivity;

	/**
	 * The activity is kept so that its views can be looked up again on every broadcast.
	 */
	public PowerBroadcastReceiver(ClearupActivity activity) {
		mActivity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action != null) {
			if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
				// 界面更新
				ProgressBar progressBarPower = (ProgressBar) mActivity.findViewById(R.id.progressBarPower);

				TextView tvUsePower = (TextView) mActivity.findViewById(R.id.tvUsePower);
				TextView tvNoUsePower = (TextView) mActivity.findViewById(R.id.tvNoUsePower);
				String strUse = mActivity.getString(R.string.task_use);
				String strNoUse = mActivity.getString(R.string.task_nouse);
				// Example: level 40, scale 100 shows 40% unused and 60% used, and sets progress to
				// 60. A missing or zero scale makes the divisions below throw ArithmeticException.
				int level = intent.getIntExtra("level", 0);
				int scale = intent.getIntExtra("scale", 0);

				// NoUse power
				String strValue = strNoUse + (level * 100 / scale) + "%";
				tvNoUsePower.setText(strValue);

				// Use power
				strValue = strUse + ((scale - level) * 100 / scale) + "%";
				tvUsePower.setText(strValue);

				// power use
				if (level > scale) {
					level = scale;
				} else if (level < 0) {
					level = 0;
				}
				progressBarPower.setProgress((scale - level) * 100 / scale);
			} else if (action.equals(Intent.ACTION_BATTERY_LOW)) {
				// 低电量
			} else if (action.equals(Intent.ACTION_BATTERY_OKAY)) {
				//电池电量充足
			} else if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
				// 连接充电器
			} else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
				// 断开充电器
			}
		}
	}
}
