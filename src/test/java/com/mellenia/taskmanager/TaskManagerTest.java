/*
 * Checks that TaskManager's tab bar shows five labelled tabs in a fixed order. It also checks that
 * after the fourth tab is picked and the activity destroyed, a new instance opens drawn with that
 * tab selected.
 */
package com.mellenia.taskmanager;

import static org.junit.Assert.assertEquals;

import android.widget.TabWidget;
import android.widget.TextView;

import com.mellenia.backup.R;
import com.mellenia.backup.Screens;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class TaskManagerTest {

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void showsTheFiveTabsAndReopensTheLastOneSelected() {
		ActivityController<TaskManager> controller = Robolectric.buildActivity(TaskManager.class).setup();
		TaskManager manager = controller.get();
		TabWidget tabs = manager.getTabWidget();
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			labels.add(((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.tab_text)).getText().toString());
		}
		assertEquals(Arrays.asList(manager.getString(R.string.task_clearup), manager.getString(R.string.task_process),
				manager.getString(R.string.task_application), manager.getString(R.string.task_service),
				manager.getString(R.string.task_setting)), labels);

		// Index 3 is the fourth label, the service tab. The click reaches the indicator's click
		// listener, which selects the tab and so changes the title.
		tabs.getChildTabViewAt(3).performClick();
		assertEquals(manager.getString(R.string.task_service), manager.getTitle().toString());
		// The first instance is fully torn down, so the tab the second one opens on can only come
		// from what the first left behind.
		controller.pause().stop().destroy();

		TaskManager again = Robolectric.buildActivity(TaskManager.class).setup().get();
		Screens.drawsWithTabSelected(again, 3);
	}
}
