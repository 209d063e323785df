/*
 * Handles clicks on the only-app checkbox and provides setOnlyApp, which both click handlers and
 * the settings screen use to show the stored flag. setOnlyApp sets the checkbox and renders the
 * summary in black when the flag is on and gray when it is off.
 */
package com.mellenia.taskmanager.proference;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;

import com.mellenia.backup.R;
import com.mellenia.backup.customcontrol.TextViewTicker;

public class ToggleButtonHandler implements View.OnClickListener {
	
	private TaskManagerSettingActivity mActivity = null;

	public ToggleButtonHandler(TaskManagerSettingActivity activity) {
		mActivity = activity;
	}
	
	public void onClick(View v) {
		CheckBox checkbox = (CheckBox)v;

		// A CheckBox toggles itself before its click listener runs, so this is already the new
		// state.
		boolean bState = checkbox.isChecked();
		switch (v.getId()) {
			case R.id.btnOnlyApp: {
				TextViewTicker tvOnlyApp=(TextViewTicker)mActivity.findViewById(R.id.tvOnlyAppMsg);
				TaskManagerConfig.setOnlyApp(bState);
				setOnlyApp(mActivity, checkbox, tvOnlyApp);
				break;
			}
			
			default:
				break;
		}
	}

	public static void setOnlyApp(Context context, CheckBox checkbox, TextViewTicker textview) {
		// The checkbox may be null, but textview must not be.
		if (checkbox != null) {
			checkbox.setChecked(TaskManagerConfig.getOnlyApp());	
		}
		
		if (TaskManagerConfig.getOnlyApp()) {
			textview.setText(context.getString(R.string.task_setting_onlyapp_summery));
			textview.setTextColor(Color.BLACK);
		} else {
			textview.setText(context.getString(R.string.task_setting_onlyapp_summery));
			textview.setTextColor(Color.GRAY);
		}
	}

}
