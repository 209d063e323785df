/*
 * Robolectric tests of the file browser opened to pick files. They cover listing folders on
 * external storage, renaming and deleting through a long-press menu and dialog activities started
 * for a result, and returning the picked file. Dialog activities are not launched for real. answer
 * builds the started activity from the caller's pending request, and reply hands its result back,
 * so each request needs answer before reply. Everything is written under a mybackup folder on
 * external storage, which the @After step removes.
 */
package com.mellenia.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.mellenia.backup.Screens.longPress;
import static com.mellenia.backup.Screens.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.mellenia.backup.R;
import com.mellenia.backup.Screens;
import com.mellenia.dialog.DialogChangeFileActivity;
import com.mellenia.dialog.DialogWarningActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileSelectActivityTest {

	/**
	 * The second test also puts a nested card path inside this folder, so one removal cleans up
	 * both tests.
	 */
	private File dir;

	@Before
	public void setUp() {
		Screens.phone(RuntimeEnvironment.getApplication());
		dir = new File(Environment.getExternalStorageDirectory(), "mybackup");
	}

	@After
	public void removeWhatWasWritten() {
		// Runs even when a test fails, so the next test starts with no mybackup folder.
		Screens.remove(dir);
	}

	@Test
	public void onTheCardRenamesDeletesAndReturnsPickedFile() throws Exception {
		new File(dir, "music").mkdirs();
		new File(dir, "notes.txt").createNewFile();
		new File(dir, "old.mp3").createNewFile();
		// Opened as from the main screen with no folder of its own, it shows the card; a tap opens a folder.
		Intent start = new Intent(RuntimeEnvironment.getApplication(), FileSelectActivity.class)
				.putExtra(FileSelectActivity.CONTENT_TYPE, FileSelectActivity.FILE_FILES);
		FileSelectActivity browser = Robolectric.buildActivity(FileSelectActivity.class, start).setup().get();
		// Found by name because the card may hold other entries. The position doubles as the row
		// id in the click.
		int folder = rows(browser).indexOf(dir.getName());
		browser.getListView().performItemClick(null, folder, folder);
		String up = browser.getString(R.string.up_one_level);
		// An "up one level" row comes first, then the folder's entries.
		assertEquals(Arrays.asList(up, "music", "notes.txt", "old.mp3"), rows(browser));

		// A long-press on a file offers Rename and Delete; an empty name or a taken one renames nothing.
		AlertDialog menu = longPress(browser.getListView(), 3);
		assertEquals(Arrays.asList(browser.getString(R.string.menu_rename), browser.getString(R.string.menu_delete)),
				titles(menu).subList(0, 2));
		// Item 0 is Rename, which starts the change-file dialog for a result.
		menu.getListView().performItemClick(null, 0, 0);
		Activity dialog = answer(browser, DialogChangeFileActivity.class);
		EditText name = dialog.findViewById(R.id.new_edit_filename);
		name.setText("");
		dialog.findViewById(R.id.ok).performClick();
		// With an empty name, OK keeps the dialog open.
		assertFalse(dialog.isFinishing());
		name.setText("music");
		dialog.findViewById(R.id.ok).performClick();
		// The name of an existing folder goes back to the browser, and the checks below show
		// nothing was renamed.
		reply(browser, dialog);
		assertTrue(new File(dir, "old.mp3").isFile());
		assertEquals(Arrays.asList(up, "music", "notes.txt", "old.mp3"), rows(browser));

		// Each rename needs a fresh long-press, since choosing an item closes the menu.
		longPress(browser.getListView(), 3).getListView().performItemClick(null, 0, 0);
		dialog = answer(browser, DialogChangeFileActivity.class);
		((EditText) dialog.findViewById(R.id.new_edit_filename)).setText("song.mp3");
		dialog.findViewById(R.id.ok).performClick();
		reply(browser, dialog);
		assertTrue(new File(dir, "song.mp3").isFile());
		// The list is refreshed with the new name in the same place.
		assertEquals(Arrays.asList(up, "music", "notes.txt", "song.mp3"), rows(browser));

		// Delete after the warning: FileOperator's worker reports back and the row goes.
		longPress(browser.getListView(), 2).getListView().performItemClick(null, 1, 1);
		dialog = answer(browser, DialogWarningActivity.class);
		dialog.findViewById(R.id.ButtonOk).performClick();
		reply(browser, dialog);
		// Polls because FileOperator deletes off the main thread.
		waitUntil(() -> !rows(browser).contains("notes.txt"));
		assertFalse(new File(dir, "notes.txt").exists());
		assertEquals(Arrays.asList(up, "music", "song.mp3"), rows(browser));
		// The progress dialog shown for the delete must be closed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// Picking a file returns it to the caller.
		browser.getListView().performItemClick(null, 2, 2);
		assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
		assertEquals("file://" + new File(dir, "song.mp3").getAbsolutePath(),
				shadowOf(browser).getResultIntent().getData().toString());
		// The type given to the caller starts with audio/ for this .mp3 file.
		assertTrue(shadowOf(browser).getResultIntent().getType().startsWith("audio/"));
	}

	@Test
	public void opensACardWithANestedPathAtThatPath() throws Exception {
		// Current phones keep the card at a path such as /storage/emulated/0.
		File card = new File(dir, "storage/emulated/0");
		card.mkdirs();
		new File(card, "notes.txt").createNewFile();
		// Points external storage at the nested path. The browser must open there and show its
		// contents under an up row.
		ShadowEnvironment.setExternalStorageDirectory(card.toPath());
		Intent start = new Intent(RuntimeEnvironment.getApplication(), FileSelectActivity.class)
				.putExtra(FileSelectActivity.CONTENT_TYPE, FileSelectActivity.FILE_FILES);
		FileSelectActivity browser = Robolectric.buildActivity(FileSelectActivity.class, start).setup().get();
		assertEquals(Arrays.asList(browser.getString(R.string.up_one_level), "notes.txt"), rows(browser));
		// A long-press on notes.txt, row 1, must still offer Rename first at this path.
		assertEquals(browser.getString(R.string.menu_rename), titles(longPress(browser.getListView(), 1)).get(0));
	}

	private static List<String> rows(FileSelectActivity browser) {
		ListAdapter adapter = browser.getListAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Builds a fresh view for each row and reads its first text line.
			TextView line1 = adapter.getView(i, null, browser.getListView()).findViewById(R.id.line1);
			names.add(line1.getText().toString());
		}
		return names;
	}

	private static List<String> titles(AlertDialog menu) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
			titles.add(menu.getListView().getAdapter().getItem(i).toString());
		}
		return titles;
	}

	private static Activity answer(Activity caller, Class<? extends Activity> type) {
		// Peeking leaves the request pending, so reply can take it later.
		ShadowActivity.IntentForResult started = shadowOf(caller).peekNextStartedActivityForResult();
		// Fails early if a different activity was started than the one the step expects.
		assertEquals(type.getName(), started.intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, started.intent).setup().get();
	}

	private static void reply(Activity caller, Activity dialog) {
		// Taking the request removes it. Passing its intent back delivers the dialog's result code
		// and data to the caller.
		ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
		shadowOf(caller).receiveResult(started.intent, shadowOf(dialog).getResultCode(),
				shadowOf(dialog).getResultIntent());
	}
}
