package com.mellenia.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.mellenia.backup.R;
import com.mellenia.dialog.DialogChangeFileActivity;
import com.mellenia.dialog.DialogWarningActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FileSelectActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void listsRenamesDeletesAndReturnsPickedFile() throws Exception {
		File dir = tmp.getRoot();
		new File(dir, "music").mkdir();
		new File(dir, "notes.txt").createNewFile();
		new File(dir, "old.mp3").createNewFile();
		Intent start = new Intent(RuntimeEnvironment.getApplication(), FileSelectActivity.class)
				.putExtra(FileSelectActivity.CONTENT_TYPE, FileSelectActivity.FILE_FILES)
				.putExtra(FileSelectActivity.CONTENT_PATH, dir.getPath());
		FileSelectActivity browser = Robolectric.buildActivity(FileSelectActivity.class, start).setup().get();
		String up = browser.getString(R.string.up_one_level);
		assertEquals(Arrays.asList(up, "music", "notes.txt", "old.mp3"), rows(browser));

		// Rename through the rename dialog.
		browser.onContextItemSelected(row(FileSelectActivity.MENU_RENAME, 3));
		Activity dialog = answer(browser, DialogChangeFileActivity.class);
		((EditText) dialog.findViewById(R.id.new_edit_filename)).setText("song.mp3");
		dialog.findViewById(R.id.ok).performClick();
		reply(browser, dialog);
		assertTrue(new File(dir, "song.mp3").isFile());
		assertEquals(Arrays.asList(up, "music", "notes.txt", "song.mp3"), rows(browser));

		// Delete after the warning: FileOperator's worker reports back and the row goes.
		browser.onContextItemSelected(row(FileSelectActivity.MENU_DELETE, 2));
		dialog = answer(browser, DialogWarningActivity.class);
		dialog.findViewById(R.id.ButtonOk).performClick();
		reply(browser, dialog);
		for (int i = 0; i < 500 && rows(browser).contains("notes.txt"); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(new File(dir, "notes.txt").exists());
		assertEquals(Arrays.asList(up, "music", "song.mp3"), rows(browser));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// Picking a file returns it to the caller.
		browser.getListView().performItemClick(null, 2, 2);
		assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
		assertEquals("file://" + new File(dir, "song.mp3").getAbsolutePath(),
				shadowOf(browser).getResultIntent().getData().toString());
		assertTrue(shadowOf(browser).getResultIntent().getType().startsWith("audio/"));
	}

	private static List<String> rows(FileSelectActivity browser) {
		ListAdapter adapter = browser.getListAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			TextView line1 = adapter.getView(i, null, browser.getListView()).findViewById(R.id.line1);
			names.add(line1.getText().toString());
		}
		return names;
	}

	private static MenuItem row(int menuId, final int position) {
		return new RoboMenuItem(menuId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		};
	}

	private static Activity answer(Activity caller, Class<? extends Activity> type) {
		ShadowActivity.IntentForResult started = shadowOf(caller).peekNextStartedActivityForResult();
		assertEquals(type.getName(), started.intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, started.intent).setup().get();
	}

	private static void reply(Activity caller, Activity dialog) {
		ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
		shadowOf(caller).receiveResult(started.intent, shadowOf(dialog).getResultCode(),
				shadowOf(dialog).getResultIntent());
	}
}
