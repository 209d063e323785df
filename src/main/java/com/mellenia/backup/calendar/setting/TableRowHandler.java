package com.mellenia.backup.calendar.setting;

import android.view.View;
import android.widget.CheckBox;

import com.mellenia.backup.R;
import com.mellenia.backup.customcontrol.TextViewTicker;

/**
 * Handles taps on the fake-event table row.
 */
public class TableRowHandler implements View.OnClickListener {

	private CalendarSettingActivity mActivity = null;

	public TableRowHandler(CalendarSettingActivity activity) {
		mActivity = activity;
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.trFakeEvent: {
				CheckBox btnFakeEvent = (CheckBox)mActivity.findViewById(R.id.btnFakeEvent);
				TextViewTicker tvFakeEventMsg = (TextViewTicker)mActivity.findViewById(R.id.tvFakeEventMsg);

				// A row tap does not toggle the box itself, so the stored value becomes the
				// opposite of what the box shows; the redraw then makes the box match.
				CalendarConfig.setFakeEvent(!btnFakeEvent.isChecked());
				ToggleButtonHandler.setFakeEvent(mActivity, btnFakeEvent, tvFakeEventMsg);
				break;
			}

			default:
				break;
		}
	}
}
