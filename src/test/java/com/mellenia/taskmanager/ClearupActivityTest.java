package com.mellenia.taskmanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mellenia.backup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class ClearupActivityTest {

	@Test
	public void dashboardShowsMemoryAndStorage() {
		Context context = RuntimeEnvironment.getApplication();
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.availMem = 512L * 1024 * 1024;
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		// 4096-byte blocks: 4 MB of phone storage with a quarter free, no SD card.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1024, 256, 256);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);

		ActivityController<ClearupActivity> controller = Robolectric.buildActivity(ClearupActivity.class).setup();
		ClearupActivity activity = controller.get();

		assertEquals("Free: 512.00MB", text(activity, R.id.tvNoUseMemory));
		assertEquals("Used: 3.00MB", text(activity, R.id.tvUsePhone));
		assertEquals("Free: 1.00MB", text(activity, R.id.tvNoUsePhone));
		assertEquals(75, ((ProgressBar) activity.findViewById(R.id.progressBarPhone)).getProgress());
		assertEquals("Used: 0B", text(activity, R.id.tvUseSdcard));
		assertEquals(0, ((ProgressBar) activity.findViewById(R.id.progressBarSdcard)).getProgress());
		controller.pause().stop().destroy();
	}

	private static String text(ClearupActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
