package com.mellenia.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.TabActivity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import device.standin.DeviceStandIn;

/** What the start and the screen tests share: the phone, waiting for the workers, reading list rows. */
public final class Screens {

	/** Where the phone's SD card is mounted; the app builds its paths from this name. */
	private static final File CARD = new File("/sdcard");

	private Screens() {
	}

	/**
	 * The host's part of a phone, before any app class reads Environment: the device stand-in and
	 * the SD card mounted at /sdcard (made when missing); the card and internal storage have the
	 * size of the host's disk.
	 */
	public static void phone(Context context) {
		DeviceStandIn.install(context);
		CARD.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(CARD.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File disk = new File("/");
		for (File storage : new File[] { Environment.getDataDirectory(), CARD }) {
			ShadowStatFs.registerStats(storage, (int) (disk.getTotalSpace() / 4096),
					(int) (disk.getFreeSpace() / 4096), (int) (disk.getUsableSpace() / 4096));
		}
	}

	/** Removes what a test wrote on the card: a file, or a folder with what it holds. */
	public static void remove(File file) {
		File[] files = file.listFiles();
		if (files != null) {
			for (File inside : files) {
				remove(inside);
			}
		}
		file.delete();
	}

	/** Runs the main looper until the condition holds, as the screens' workers post to it. */
	public static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Draws the tab host's window as the phone's screen would (native graphics: @GraphicsMode(NATIVE))
	 * and checks that the tab at index is the current one, selected and within the tab bar.
	 */
	public static void drawsWithTabSelected(TabActivity activity, int index) {
		assertEquals(index, activity.getTabHost().getCurrentTab());
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
		View tab = activity.getTabWidget().getChildTabViewAt(index);
		assertTrue(tab.isSelected());
		assertTrue(tab.getWidth() > 0 && tab.getRight() <= activity.getTabWidget().getWidth());
	}

	/** Long-presses a list row, as a user does, and returns the context menu it opens. */
	public static AlertDialog longPress(ListView list, int position) {
		list.layout(0, 0, 480, 800);
		list.getChildAt(position).performLongClick();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	public static View row(ListActivity activity, int position) {
		ListView list = activity.getListView();
		return list.getAdapter().getView(position, null, list);
	}

	public static List<String> texts(ListActivity activity, int id) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < activity.getListView().getAdapter().getCount(); i++) {
			texts.add(((TextView) row(activity, i).findViewById(id)).getText().toString());
		}
		return texts;
	}
}
