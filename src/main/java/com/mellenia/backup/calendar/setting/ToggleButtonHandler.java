/*
 * Handles clicks on the fake-event checkbox by storing the new checked state in CalendarConfig and
 * then redrawing the checkbox and its message from that stored value. The static setFakeEvent also
 * paints the screen's first state when the activity is created.
 */
package com.mellenia.backup.calendar.setting;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;

import com.mellenia.backup.R;
import com.mellenia.backup.customcontrol.TextViewTicker;

public class ToggleButtonHandler implements View.OnClickListener {
	
	private CalendarSettingActivity 		mActivity 			= null;
	public ToggleButtonHandler(CalendarSettingActivity activity) {
		mActivity 		= activity;
	}
	
	@Override
	public void onClick(View v) {
		CheckBox target = (CheckBox) v;
		boolean bIsChecked = target.isChecked();
		
		switch (v.getId()) {
			case R.id.btnFakeEvent:{
				TextViewTicker tvFakeEventMsg 	= (TextViewTicker)mActivity.findViewById(R.id.tvFakeEventMsg);
				// The value is stored before the redraw because setFakeEvent reads it back from
				// CalendarConfig, not from the checkbox.
				CalendarConfig.setFakeEvent(bIsChecked);
				setFakeEvent(mActivity, target, tvFakeEventMsg);
			}break;
		}
	}
	
	/**
	 * The message text is the same in both branches, and only its colour shows the state: black
	 * when enabled, gray when disabled; target may be null, view may not.
	 */
	public static void setFakeEvent(Context c, CheckBox target, TextViewTicker view) {
		if (target != null) {
			target.setChecked(CalendarConfig.getFakeEvent());
		}
		if (CalendarConfig.getFakeEvent()) {
			view.setText(c.getString(R.string.calendar_setting_fake_event_msg));
			view.setTextColor(Color.BLACK);
		} else {
			view.setText(c.getString(R.string.calendar_setting_fake_event_msg));
			view.setTextColor(Color.GRAY);
		}
	}
	
}
