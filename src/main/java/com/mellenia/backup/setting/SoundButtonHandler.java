/*
 * Shows a single-choice dialog for the sound option when the sound button is clicked, and applies
 * the option the user picks. The dialog opens on the option DeviceControl reports, and
 * mSoundOption records the chosen index. A pick writes the option through DeviceControl, then
 * redraws the sound toggle, message and icon through ToggleButtonHandler.
 */
package com.mellenia.backup.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.mellenia.backup.R;

public class SoundButtonHandler implements View.OnClickListener, DialogInterface.OnClickListener
{
	private BackupSettingsActivity mActivity = null;

	private int mSoundOption = 0;

	public SoundButtonHandler(BackupSettingsActivity activity)
	{
		mActivity = activity;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.bnSound :
				setScreentimout();
				break;
		}
	}

	private void setScreentimout()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(R.string.setting_sound);

		// get current sound option.
		int whichSelected = DeviceControl.getSound(mActivity);
		// The value from DeviceControl.getSound is also used as the list position in btnSoundType,
		// so both must use the same numbering.
		setCurrentTimeoutOption(whichSelected);

		// set selection.
		builder.setSingleChoiceItems(R.array.btnSoundType, whichSelected, this);
		builder.setNegativeButton(android.R.string.cancel, null);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void setCurrentTimeoutOption(int value)
	{
		mSoundOption = value;
	}

	/**
	 * Applies the chosen sound option and refreshes the sound toggle.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Only non-negative values are list positions, because negative values are dialog button
		// codes. A tap on an item therefore applies it at once and closes the dialog, with no
		// separate confirm step.
		if (which >= 0)
		{
			// change selection option.
			mSoundOption = which;
			DeviceControl.setSound(mActivity, mSoundOption);

			// Get button handle.
			ToggleButton btnSound = (ToggleButton) mActivity.findViewById(R.id.btnSound);
			TextView tvSound = (TextView) mActivity.findViewById(R.id.tvSoundMsg);
			ImageView ivSound = (ImageView) mActivity.findViewById(R.id.ivSound);

			ToggleButtonHandler.setSound(mActivity, btnSound, tvSound, ivSound);
			dialog.dismiss();
		}
	}

}
