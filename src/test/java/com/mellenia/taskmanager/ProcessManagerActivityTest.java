/*
 * Robolectric tests of the running-process list: ending a process, opening one that has no
 * launcher screen, and removing a row when its app's removal is broadcast. start installs fake
 * packages, gives each one running process, and polls until the list holds them all. Context menu
 * choices are passed straight to onContextItemSelected with an item whose menu info points at row
 * 0, so no menu is really shown.
 */
package com.mellenia.taskmanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ContextMenu;
import android.widget.AdapterView;

import com.mellenia.backup.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProcessManagerActivityTest {

	@Test
	public void endingAProcessRemovesItFromTheList() throws Exception {
		String[] packages = { "com.example.notes", "com.example.mail" };
		ActivityController<ProcessManagerActivity> controller = start(packages);
		ProcessManagerActivity activity = controller.get();
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);

		// The list order is not assumed. The test reads which process sits in row 0 before ending
		// it.
		String ended = activity.mLists.get(0).info.processName;
		activity.onContextItemSelected(firstRowItem(9));

		// The shadow records the package that was ended in the background.
		assertEquals(ended, shadowOf(am).getBackgroundPackage());
		assertEquals(1, activity.getListView().getAdapter().getCount());
		// The other package must remain. For example, if row 0 was com.example.mail,
		// com.example.notes is left.
		assertEquals(packages[ended.equals(packages[0]) ? 1 : 0], activity.mLists.get(0).info.processName);
		controller.pause().stop().destroy();
	}

	@Test
	public void openingAProcessWithoutALauncherScreenSaysSo() throws Exception {
		ActivityController<ProcessManagerActivity> controller = start("com.example.sync");
		ProcessManagerActivity activity = controller.get();

		// The package has no launcher activity, so opening it must show the open_task_failed
		// toast.
		activity.onContextItemSelected(firstRowItem(3));

		assertEquals(activity.getString(R.string.open_task_failed), ShadowToast.getTextOfLatestToast());
		controller.pause().stop().destroy();
	}

	@Test
	public void anUninstalledAppLeavesTheList() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ActivityController<ProcessManagerActivity> controller = start("com.example.notes", "com.example.mail");
		ProcessManagerActivity activity = controller.get();

		// The package is removed from the package manager before the broadcast, so both agree the
		// app is gone.
		shadowOf(context.getPackageManager()).deletePackage("com.example.notes");
		context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.notes")));
		// Idling delivers the broadcast to the activity's receiver on the main looper.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, activity.getListView().getAdapter().getCount());
		assertEquals("com.example.mail", activity.mLists.get(0).info.processName);
		controller.pause().stop().destroy();
	}

	/** A context menu item chosen on the first row of the list. */
	private static RoboMenuItem firstRowItem(int id) {
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				// Names position 0 and id 0 with no target view.
				return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
			}
		};
	}

	/** Opens the screen with one running process for each installed package and waits for the list. */
	private ActivityController<ProcessManagerActivity> start(String... packages) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ActivityManager.RunningAppProcessInfo[] processes = new ActivityManager.RunningAppProcessInfo[packages.length];
		for (int i = 0; i < packages.length; i++) {
			PackageInfo info = new PackageInfo();
			info.packageName = packages[i];
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = packages[i];
			// Each fake app is labelled with this app's string resource.
			info.applicationInfo.labelRes = R.string.task_title;
			shadowOf(context.getPackageManager()).installPackage(info);
			// Maps each fake package to this app's resources, so the label resource can be found
			// for it.
			ShadowPackageManager.resources.put(packages[i], context.getResources());
			// Pids 100, 101 and so on keep the processes distinct.
			processes[i] = new ActivityManager.RunningAppProcessInfo(packages[i], 100 + i, new String[] { packages[i] });
		}
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(processes));

		ActivityController<ProcessManagerActivity> controller = Robolectric.buildActivity(ProcessManagerActivity.class).setup();
		// The list fills on a worker. The test polls up to 500 rounds of 10 ms until mLists holds
		// one entry per package.
		for (int i = 0; i < 500 && controller.get().mLists.size() < packages.length; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The adapter must agree with mLists before the test goes on.
		assertEquals(packages.length, controller.get().getListView().getAdapter().getCount());
		return controller;
	}
}
