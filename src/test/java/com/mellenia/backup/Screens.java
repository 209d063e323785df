package com.mellenia.backup;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the screen tests share: waiting for the workers, reading list rows. */
public final class Screens {

	private Screens() {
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
