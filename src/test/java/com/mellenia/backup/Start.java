package com.mellenia.backup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import device.standin.DeviceStandIn;

/**
 * The app's start under Robolectric, its host here: it does the host's part (the device, mounted
 * storage, a backup folder), starts one activity (-Dstart=class, BackupActivity by default) and
 * prints what the screen shows. Run it with: mvn -B process-test-classes exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		DeviceStandIn.install(context);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The phone's internal storage and SD card have the size of the host's disk.
		File disk = new File("/");
		for (File storage : new File[] { Environment.getDataDirectory(), Environment.getExternalStorageDirectory() }) {
			ShadowStatFs.registerStats(storage, (int) (disk.getTotalSpace() / 4096),
					(int) (disk.getFreeSpace() / 4096), (int) (disk.getUsableSpace() / 4096));
		}
		File folder = Files.createTempDirectory("backup").toFile();
		context.getSharedPreferences("example.owner.backup", 0).edit()
				.putString("path", folder.getAbsolutePath()).commit();

		String name = System.getProperty("start", "com.mellenia.backup.BackupActivity");
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type)
				.create().start().resume().visible();
		shadowOf(Looper.getMainLooper()).idle();

		Activity activity = controller.get();
		System.out.println("== " + activity.getClass().getName());
		print(activity, activity.getWindow().getDecorView());
	}

	private static void print(Activity activity, View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			String id = view.getId() == View.NO_ID ? "-" : activity.getResources().getResourceEntryName(view.getId());
			System.out.println(view.getClass().getSimpleName() + " " + id + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(activity, group.getChildAt(i));
			}
		}
	}
}
