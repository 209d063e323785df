/*
 * Drives the running-services screen against shadow package and activity managers. One installed
 * app with one foreground service should appear as a single row with the app's label and a
 * foreground count of one. Confirming the stop dialog on that row should then stop that service's
 * component.
 */
package com.mellenia.taskmanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.mellenia.backup.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RunningServicesTest {

	@Test
	public void listsAndStopsAService() {
		Context context = RuntimeEnvironment.getApplication();
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.music";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		info.applicationInfo.nonLocalizedLabel = "Music";
		// The row's expected name comes from this label, so the package must be known before the
		// activity lists services.
		shadowOf(context.getPackageManager()).installPackage(info);
		ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
		service.service = new ComponentName(info.packageName, "com.example.music.PlaybackService");
		service.process = info.packageName;
		service.foreground = true;
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// The service list must be in place before setup() takes the activity through create,
		// start and resume.
		shadowOf(am).setServices(Arrays.asList(service));

		RunningServices activity = Robolectric.buildActivity(RunningServices.class).setup().get();
		ListView list = activity.getListView();
		assertEquals(1, list.getAdapter().getCount());
		TextView name = list.getAdapter().getView(0, null, list).findViewById(R.id.line1);
		assertEquals("Music", name.getText().toString());
		// The one here counts the single service whose foreground flag is true.
		assertEquals("Foreground: 1", ((TextView) activity.findViewById(R.id.foregroundText)).getText().toString());

		// A null view with position 0 is enough to reach the list's item-click listener for the
		// only row.
		list.performItemClick(null, 0, 0);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.confirm_stop_service_msg), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs whatever the click queued on the main looper before the stopped service is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(service.service, shadowOf(activity).getNextStoppedService().getComponent());
	}
}
