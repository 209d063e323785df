/*
 * Exercises the browser history list and its detail screen against rows inserted through the
 * content resolver at the browser's history URI. Each test first calls Screens.phone, inserts
 * pages, and builds the list with Robolectric. It then waits on firstTitle, polling the main
 * looper, until the list's loader has filled the adapter. Context menus are built directly with
 * ContextMenuBuilder and AdapterContextMenuInfo, and items are fired by id through
 * onContextItemSelected. Results are checked by querying history and bookmarks again.
 */
package com.mellenia.backup.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static com.mellenia.backup.Screens.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mellenia.backup.R;
import com.mellenia.backup.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CombinedListActivityTest {

	private static final Uri HISTORY = Uri.parse("content://com.android.browser/history");

	private static void visit(ContentResolver resolver, String title, long date) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("url", "http://" + title.toLowerCase() + ".example/");
		values.put("date", date);
		values.put("visits", 1);
		resolver.insert(HISTORY, values);
	}

	/** A page without a title, as the browser keeps it. */
	private static long visitUntitled(ContentResolver resolver) {
		// No title column is put, so the row's title stays empty as it does for an untitled page.
		ContentValues values = new ContentValues();
		values.put("url", "http://untitled.example/");
		values.put("date", 1000);
		values.put("visits", 1);
		// The id is parsed from the returned row URI; the detail tests pass it in their "list"
		// extra.
		return ContentUris.parseId(resolver.insert(HISTORY, values));
	}

	private static int historyCount(ContentResolver resolver) {
		Cursor c = resolver.query(HISTORY, null, null, null, null);
		int count = c.getCount();
		c.close();
		return count;
	}

	/**
	 * Returns null until the adapter exists and has a row, which is what waitUntil polls on.
	 */
	private static String firstTitle(CombinedListActivity activity) {
		ListView list = activity.getListView();
		if (list.getAdapter() == null || list.getAdapter().getCount() == 0) {
			return null;
		}
		return ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.line1)).getText().toString();
	}

	@Test
	public void sortsByTitleTogglesBookmarkAndDetailShowsSameRow() throws Exception {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		Screens.phone(RuntimeEnvironment.getApplication());
		visit(resolver, "Beta", 1000);
		visit(resolver, "Alpha", 2000);

		final CombinedListActivity activity = Robolectric.buildActivity(CombinedListActivity.class).setup().get();
		waitUntil(() -> firstTitle(activity) != null);
		// Before any sort, Beta (date 1000) is listed ahead of Alpha (date 2000).
		assertEquals("Beta", firstTitle(activity));

		// menu Sort, by title, ascending
		shadowOf(activity).clickMenuItem(2);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Item 0 picks sorting by title, and the neutral button applies the choice, so Alpha moves
		// to the top.
		shadowOf(dialog).clickOnItem(0);
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		waitUntil(() -> "Alpha".equals(firstTitle(activity)));
		assertEquals("Alpha", firstTitle(activity));

		// the bookmark box of the first row adds a bookmark
		ListView list = activity.getListView();
		View row = list.getAdapter().getView(0, null, list);
		// The box sits on a row view built from the adapter, and its click must write exactly one
		// bookmark, titled after the row.
		row.findViewById(R.id.bookmark).performClick();
		Cursor c = resolver.query(Uri.parse("content://com.android.browser/bookmarks"), new String[] { "title" }, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("Alpha", c.getString(0));
		c.close();

		// Details of the context menu opens the same row in the detail screen
		activity.onCreateContextMenu(new com.android.internal.view.menu.ContextMenuBuilder(activity), row, new android.widget.AdapterView.AdapterContextMenuInfo(row, 0, 0));
		// Menu.FIRST + 7 is Details; the intent it starts is fed into a real BrowserDetailActivity
		// to check that it shows the same row.
		activity.onContextItemSelected(new RoboMenuItem(android.view.Menu.FIRST + 7));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		BrowserDetailActivity detail = Robolectric.buildActivity(BrowserDetailActivity.class, intent).setup().get();
		assertEquals("Alpha", ((TextView) detail.findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void contextMenuDeletesTheHistoryOfAnUntitledPage() throws Exception {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		Screens.phone(RuntimeEnvironment.getApplication());
		visitUntitled(resolver);

		final CombinedListActivity activity = Robolectric.buildActivity(CombinedListActivity.class).setup().get();
		waitUntil(() -> firstTitle(activity) != null);
		ListView list = activity.getListView();
		View row = list.getAdapter().getView(0, null, list);
		com.android.internal.view.menu.ContextMenuBuilder menu = new com.android.internal.view.menu.ContextMenuBuilder(activity);
		activity.onCreateContextMenu(menu, row, new android.widget.AdapterView.AdapterContextMenuInfo(row, 0, 0));
		// The delete item, Menu.FIRST + 2, must be offered even when the page has no title.
		assertNotNull(menu.findItem(Menu.FIRST + 2));
		activity.onContextItemSelected(new RoboMenuItem(Menu.FIRST + 2));
		assertEquals(0, historyCount(resolver));
	}

	@Test
	public void detailDeletesTheOnlyPageWhenItHasNoTitleAndStaysUsable() {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		Screens.phone(RuntimeEnvironment.getApplication());
		long id = visitUntitled(resolver);

		// The detail screen reads its rows from "list", the history ids, and starts at index
		// "position".
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserDetailActivity.class)
				.putExtra("position", 0).putExtra("list", new long[] { id });
		BrowserDetailActivity detail = Robolectric.buildActivity(BrowserDetailActivity.class, intent).setup().get();
		detail.findViewById(R.id.llDelete).performClick();
		assertEquals(0, historyCount(resolver));

		// on the empty list, back one entry, then delete and the bookmark box again
		detail.findViewById(R.id.llPrev).performClick();
		detail.findViewById(R.id.llDelete).performClick();
		detail.findViewById(R.id.chbBookmark).performClick();
		Cursor c = resolver.query(Uri.parse("content://com.android.browser/bookmarks"), null, null, null, null);
		assertEquals(0, c.getCount());
		c.close();
	}
}
