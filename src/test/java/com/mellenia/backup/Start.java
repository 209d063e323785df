package com.mellenia.backup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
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

/**
 * The app's start under Robolectric, its host here: it does the host's part (the device, the SD
 * card at /sdcard, a backup folder), starts one activity (-Dstart=class, BackupActivity by default) and
 * prints what the screen shows. Run it with: mvn -B process-test-classes exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Screens.phone(context);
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
