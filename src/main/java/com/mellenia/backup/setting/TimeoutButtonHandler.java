/*
 * Shows a single-choice dialog of screen timeout options when the timeout button is clicked, and
 * applies the option the user picks. Two resource arrays run in parallel: seletionOfScreenTimeout
 * holds the labels and realvalueOfScreenTimeout holds the timeout value at the same position. They
 * must keep the same length and order. The dialog opens on the position matching the current
 * timeout, and a pick writes the matching value through DeviceControl and redraws the toggle and
 * message.
 */
package com.mellenia.backup.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.mellenia.backup.R;

public class TimeoutButtonHandler implements View.OnClickListener, DialogInterface.OnClickListener
{
	/**
	 * Used when DeviceControl throws SettingNotFoundException. It then also goes through the
	 * search below, so it preselects an option only if the value array contains 60000.
	 */
	public static final int DEFAULT_SCREEN_TIMEOUT = 60 * 1000; // 60 seconds.
	
	private BackupSettingsActivity mActivity = null;
	
	private int mTimeoutOption = 0;
	
	public TimeoutButtonHandler(BackupSettingsActivity activity)
	{
		mActivity = activity;
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.bnScreentimeout:
				setScreentimout();
				break;
		}
	}
	
	private void setScreentimout()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(R.string.setting_screentimeout);
		
		// get real time out option array.
		int realTimeoutArray[] = mActivity.getResources().getIntArray(R.array.realvalueOfScreenTimeout);
		
		// get current screen timeout option.
		int currentTimeout = DEFAULT_SCREEN_TIMEOUT;
		try
		{
			currentTimeout = DeviceControl.getScreenTimeout(mActivity);
		}
		catch (Settings.SettingNotFoundException e)
		{
			// warning it.
			currentTimeout = DEFAULT_SCREEN_TIMEOUT;
			e.printStackTrace();
		}
		// Only an exact match moves the selection. If the current timeout is 45000 and that value
		// is not in the array, position 0 is preselected.
		int whichSelected = 0;
		// search in array, for current timeout.
		for (int i = 0; i < realTimeoutArray.length; i++)
		{
			if (realTimeoutArray[i] == currentTimeout)
			{
				whichSelected = i;
				break;
			}
		}
		setCurrentTimeoutOption(whichSelected);
		
		// set selection.
		builder.setSingleChoiceItems(R.array.seletionOfScreenTimeout, whichSelected, this);
		builder.setNegativeButton(android.R.string.cancel, null);
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	private void setCurrentTimeoutOption(int value)
	{
		mTimeoutOption = value;
	}
	
	/**
	 * Applies the chosen screen timeout and refreshes the timeout toggle.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if (which >= 0)
		{
			mTimeoutOption = which;
			
			// The picked position indexes the value array directly. A label array longer than the
			// value array would therefore throw ArrayIndexOutOfBoundsException for the extra
			// labels.
			int realValTable[] = mActivity.getResources().getIntArray(R.array.realvalueOfScreenTimeout);
			
			// Change screen timeout.
			DeviceControl.setScreenTimeout(mActivity, realValTable[mTimeoutOption]);
			
			// Get button handle.
			ToggleButton btnTimeout = (ToggleButton) mActivity.findViewById(R.id.btnScreentimeout);
			TextView tvTimeout = (TextView) mActivity.findViewById(R.id.tvScreentimeoutMsg);
			ToggleButtonHandler.setTimeOut(mActivity, btnTimeout, tvTimeout);
			
			dialog.dismiss();
		}
	}
	
}
