/*
 * Checks that the tab screen remembers its tab across instances: a first instance with five tabs
 * selects the fourth, which retitles it "Calendars", and is torn down. A new instance must then
 * open on that tab and draw with it selected.
 */
package com.mellenia.backup;

import static org.junit.Assert.assertEquals;

import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class BackupTabActivityTest {

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void reopensOnTheLastTabSelected() {
		ActivityController<BackupTabActivity> first = Robolectric.buildActivity(BackupTabActivity.class).setup();
		TabHost host = first.get().getTabHost();
		assertEquals(5, host.getTabWidget().getTabCount());
		host.getTabWidget().getChildTabViewAt(3).performClick();
		assertEquals("Calendars", first.get().getTitle().toString());
		// The full pause, stop and destroy sequence runs before the second instance is built, so
		// whatever the first saves on leaving is in place.
		first.pause().stop().destroy();

		BackupTabActivity again = Robolectric.buildActivity(BackupTabActivity.class).setup().get();
		Screens.drawsWithTabSelected(again, 3);
	}
}
