/*
 * Robolectric tests of the clean-up dashboard. The first checks that faked memory and storage
 * figures appear in its labels and progress bars. The second checks that the optimize button ends
 * a running app's background processes, writes a summary prompt, and that the detail row opens the
 * mobile info screen. Figures come from the shadowed ActivityManager and StatFs, so the expected
 * strings can be worked out exactly. Each test ends by destroying the activity through its
 * controller.
 */
package com.mellenia.taskmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mellenia.backup.R;

import java.util.Arrays;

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
		// 512 * 1024 * 1024 = 536870912 bytes, shown as 512.00MB.
		memory.availMem = 512L * 1024 * 1024;
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		// 4096-byte blocks: 4 MB of phone storage with a quarter free, no SD card.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1024, 256, 256);
		// With the SD card removed, the card's figures are expected to be zero.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);

		ActivityController<ClearupActivity> controller = Robolectric.buildActivity(ClearupActivity.class).setup();
		ClearupActivity activity = controller.get();

		String used = activity.getString(R.string.task_use);
		String free = activity.getString(R.string.task_nouse);
		assertEquals(free + "512.00MB", text(activity, R.id.tvNoUseMemory));
		// Used is (1024 - 256) * 4096 bytes = 3MB and free is 256 * 4096 = 1MB. The bar shows 3 of
		// 4MB, which is 75.
		assertEquals(used + "3.00MB", text(activity, R.id.tvUsePhone));
		assertEquals(free + "1.00MB", text(activity, R.id.tvNoUsePhone));
		assertEquals(75, ((ProgressBar) activity.findViewById(R.id.progressBarPhone)).getProgress());
		// No card gives 0B used and an empty bar.
		assertEquals(used + "0B", text(activity, R.id.tvUseSdcard));
		assertEquals(0, ((ProgressBar) activity.findViewById(R.id.progressBarSdcard)).getProgress());
		controller.pause().stop().destroy();
	}

	@Test
	public void optimizeEndsTheRunningProcessesAndReports() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		PackageInfo notes = new PackageInfo();
		notes.packageName = "com.example.notes";
		notes.applicationInfo = new ApplicationInfo();
		notes.applicationInfo.packageName = notes.packageName;
		// Installing the package lets the package manager know the app behind the running process.
		shadowOf(context.getPackageManager()).installPackage(notes);
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// One process, pid 100, named after the package.
		shadowOf(am).setProcesses(Arrays.asList(
				new ActivityManager.RunningAppProcessInfo(notes.packageName, 100, new String[] { notes.packageName })));
		// Registered as in the first test so the dashboard has phone storage figures.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1024, 256, 256);
		ActivityController<ClearupActivity> controller = Robolectric.buildActivity(ClearupActivity.class).setup();
		ClearupActivity activity = controller.get();

		activity.findViewById(R.id.BtnOptimize).performClick();
		// Optimizing finishes off the main thread. The test waits up to 500 rounds of 10 ms for
		// the prompt to be filled.
		for (int i = 0; i < 500 && text(activity, R.id.tvPrompt).isEmpty(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}

		// The shadow records the package the activity asked to end in the background.
		assertEquals(notes.packageName, shadowOf(am).getBackgroundPackage());
		// Only the end of the prompt is checked. Memory in the shadow does not change, so the
		// freed amount is 0B and the process count is 0.
		assertTrue(text(activity, R.id.tvPrompt).endsWith(", " + activity.getString(R.string.task_free_memory) + "0B, "
				+ String.format(activity.getString(R.string.task_free_process), 0)));
		activity.findViewById(R.id.llDetail).performClick();
		assertEquals(MobileInfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		controller.pause().stop().destroy();
	}

	private static String text(ClearupActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
