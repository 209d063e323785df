/*
 * Checks that tapping the fake-event row flips a stored option. The box is read before the tap. A
 * screen built afterwards must show the opposite state, and CalendarConfig.getFakeEvent must
 * return it.
 */
package com.mellenia.backup.calendar.setting;

import static org.junit.Assert.assertEquals;

import android.widget.CheckBox;

import com.mellenia.backup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalendarSettingActivityTest {

	@Test
	public void rowTapStoresTheFakeEventOption() {
		CalendarSettingActivity activity = Robolectric.buildActivity(CalendarSettingActivity.class).setup().get();
		// Reading the current state first keeps the test valid whichever value earlier runs left
		// stored.
		boolean before = ((CheckBox) activity.findViewById(R.id.btnFakeEvent)).isChecked();
		activity.findViewById(R.id.trFakeEvent).performClick();
		activity.finish();

		// a new screen and the restore read the stored value
		CalendarSettingActivity again = Robolectric.buildActivity(CalendarSettingActivity.class).setup().get();
		assertEquals(!before, ((CheckBox) again.findViewById(R.id.btnFakeEvent)).isChecked());
		assertEquals(!before, CalendarConfig.getFakeEvent());
	}
}
