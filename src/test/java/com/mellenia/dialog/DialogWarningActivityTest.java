/*
 * Robolectric test that the warning dialog activity shows its MESSAGE extra, finishes when either
 * button is pressed, and reports RESULT_OK or RESULT_CANCELED. press builds a fresh activity for
 * each button, so the two cases do not affect each other.
 */
package com.mellenia.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.mellenia.backup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DialogWarningActivityTest {

	@Test
	public void okAndCancelAreItsResults() {
		assertEquals(Activity.RESULT_OK, press(R.id.ButtonOk));
		assertEquals(Activity.RESULT_CANCELED, press(R.id.ButtonCancel));
	}

	private static int press(int button) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DialogWarningActivity.class)
				.putExtra(DialogWarningActivity.HEADER_TITLE, "Clear history")
				.putExtra(DialogWarningActivity.MESSAGE, "Delete all restore points?");
		Activity dialog = Robolectric.buildActivity(DialogWarningActivity.class, intent).setup().get();
		assertEquals("Delete all restore points?", ((TextView) dialog.findViewById(R.id.tvMessage)).getText().toString());
		dialog.findViewById(button).performClick();
		// The activity must finish on the click; the result code is read from its shadow
		// afterwards.
		assertEquals(true, dialog.isFinishing());
		return shadowOf(dialog).getResultCode();
	}
}
