/*
 * Handles clicks on the backup settings screen's toggle buttons: each click stores the button's
 * new checked state in BackupSettingConfig, then redraws the button and its summary from the value
 * read back. The static set* helpers hold that redraw logic and can be called without a click,
 * passing a null button to refresh only the summary. The skin cases also re-apply the background
 * through BackupSkinUtils, and the timer case goes through BackupSettingActivity.setAlarm.
 */
package com.mellenia.backup.preference;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.mellenia.backup.R;
import com.mellenia.backup.customcontrol.TextViewTicker;

import java.io.File;

public class ToggleButtonHandler implements View.OnClickListener 
{
	/**
	 * Activity whose summary views are looked up by id on a click; every case except btnFileLog
	 * reads it, so a null activity fails those cases with NullPointerException.
	 */
	private BackupSettingActivity mActivity = null;
	
	/**
	 * Toggle button handler constructor.
	 * @param activity Activity, you can use BackupSettingActivity object.
	 */
	public ToggleButtonHandler(BackupSettingActivity activity)	{
		this.mActivity = activity;
	}

	@Override
	public void onClick(View view) 	{
		// The cast runs before the id switch, so attaching this listener to any view that is not a
		// ToggleButton throws ClassCastException, even for ids the switch ignores.
		final ToggleButton btn = (ToggleButton)view;
		// A ToggleButton flips its state before its click listener runs, so this is already the
		// new state the user chose.
		final boolean bChecked = btn.isChecked();
		
		switch (view.getId()) 	{
		case R.id.btnFileLog:{
			BackupSettingConfig.setFileLog(bChecked);
			// The button is set from the stored value rather than bChecked, so it shows whatever
			// BackupSettingConfig holds after the write.
			btn.setChecked(BackupSettingConfig.getFileLog());
			break;
		}
		case R.id.btnDirectrestore:{
			final TextView tv = (TextView)mActivity.findViewById(R.id.tvDirectrestoreMsg);
			// The config must be written first, because setDirectRestore reads the config, not
			// bChecked, to choose text and colour; swapping these lines would show the previous
			// state.
			BackupSettingConfig.setDirectRestore(bChecked);
			setDirectRestore(mActivity, btn, tv);
			break;
		}
		case R.id.btnClickrow: {
			final TextView tv = (TextView)mActivity.findViewById(R.id.tvClickrowMsg);
			BackupSettingConfig.setClickRow(bChecked);
			setClickRow(mActivity, btn, tv);
			break;
		}
		case R.id.btnPlayMusic:	{
			final TextView tv = (TextView)mActivity.findViewById(R.id.tvPlayMusicMsg);
			BackupSettingConfig.setPlayMusic(bChecked);
			setPlayMusic(mActivity, btn, tv);
			break;
		}
		case R.id.btnTimerBackup:{
			final TextViewTicker tv = (TextViewTicker)mActivity.findViewById(R.id.tvTimerBackupMsg);
			// Stored before setAlarm runs, so setAlarm sees the new value when choosing between
			// scheduling and cancelling.
			BackupSettingConfig.setBackupTimeEnable(bChecked);
			// setAlarm schedules the alarm when the timer is on and cancels it when it is off.
			BackupSettingActivity.setAlarm(mActivity, true);
			// Only the colour changes here, black while enabled and gray while disabled; the
			// summary text keeps its current value.
			if (BackupSettingConfig.getBackupTimeEnable()) {
				tv.setTextColor(Color.BLACK);
			} else {
				tv.setTextColor(Color.GRAY);
			}
			break;
		}
		case R.id.btnSkinBackground:{
			BackupSettingConfig.setSkinBackground(bChecked);
			// The summary is refreshed first, then the real background is applied; both read the
			// value stored just above.
			setSkinBackground(mActivity, btn);
			BackupSkinUtils.setBackground(mActivity);
			break;
		}
		case R.id.btnSkinEnable:{
			// This toggle has no summary to refresh, so only the background is re-applied from the
			// new setting.
			BackupSettingConfig.setSkinEnable(bChecked);
			BackupSkinUtils.setBackground(mActivity);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Set Summary value.
	 * @param context Context object.
	 * @param btn ToggleButton object.
	 * @param tv TextView summary object.
	 */
	public static void setDirectRestore(final Context context, final ToggleButton btn, final TextView tv)	{
		// A null button is skipped so the method can refresh only the summary; tv and context must
		// be non-null.
		if (btn != null)
			btn.setChecked(BackupSettingConfig.getDirectRestore());
		// On shows the summaryon string in black, off shows summaryoff in gray; setClickRow and
		// setPlayMusic follow the same pattern with their own strings.
		if (BackupSettingConfig.getDirectRestore())	{
			tv.setText(context.getString(R.string.directrestore_summaryon));
			tv.setTextColor(Color.BLACK);
		}
		else 	{
			tv.setText(context.getString(R.string.directrestore_summaryoff));
			tv.setTextColor(Color.GRAY);
		}
	}
	
	/**
	 * Set Summary value.
	 * @param context Context object.
	 * @param btn ToggleButton object.
	 * @param tv TextView summary object.
	 */
	public static void setClickRow(final Context context, final ToggleButton btn, final TextView tv)	{
		if (btn != null)
			btn.setChecked(BackupSettingConfig.getClickRow());
		if (BackupSettingConfig.getClickRow()) 	{
			tv.setText(context.getString(R.string.clickrow_summaryon));
			tv.setTextColor(Color.BLACK);
		}
		else 	{
			tv.setText(context.getString(R.string.clickrow_summaryoff));
			tv.setTextColor(Color.GRAY);
		}
	}
	
	/**
	 * Set Summary value.
	 * @param context Context object.
	 * @param btn ToggleButton object.
	 * @param tv TextView summary object.
	 */
	public static void setPlayMusic(final Context context, final ToggleButton btn, final TextView tv)	{
		if (btn != null)
			btn.setChecked(BackupSettingConfig.getPlayMusic());
		if (BackupSettingConfig.getPlayMusic())	{
			tv.setText(context.getString(R.string.playmusic_summaryon));
			tv.setTextColor(Color.BLACK);
		}
		else	{
			tv.setText(context.getString(R.string.playmusic_summaryoff));
			tv.setTextColor(Color.GRAY);
		}
	}

	/**
	 * Set Summary value.
	 * @param activity Activity object.
	 * @param btnSkinBackground ToggleButton object.
	 */
	public static void setSkinBackground(final Activity activity, final ToggleButton btnSkinBackground) {
		if (btnSkinBackground != null)
			btnSkinBackground.setChecked(BackupSettingConfig.getSkinBackground());
		// A null path means no background was chosen: the message shows the not-set string in gray
		// and the title keeps whatever text it had.
		final String fileName = BackupSettingConfig.getSkinBackgroundPath();
		if (fileName != null) {
			final File file = new File(fileName);
			// A path naming a missing file or a directory counts as invalid: the title gets the
			// invalid string appended in parentheses, and the path is still shown, in gray.
			if (file == null || file.exists() == false || file.isFile() == false) {
				((TextView)activity.findViewById(R.id.tvSkinBackground)).setText(activity.getString(R.string.skin_manager_background) + "(" + activity.getString(R.string.skin_manager_background_invalid) + ")");
				((TextViewTicker)activity.findViewById(R.id.tvSkinBackgroundMsg)).setTextColor(Color.GRAY);
				((TextViewTicker)activity.findViewById(R.id.tvSkinBackgroundMsg)).setText(fileName);		
			} else {
				((TextView)activity.findViewById(R.id.tvSkinBackground)).setText(activity.getString(R.string.skin_manager_background));
				((TextViewTicker)activity.findViewById(R.id.tvSkinBackgroundMsg)).setTextColor(Color.BLACK);
				((TextViewTicker)activity.findViewById(R.id.tvSkinBackgroundMsg)).setText(fileName);		
			}
		} else {
			((TextViewTicker)activity.findViewById(R.id.tvSkinBackgroundMsg)).setTextColor(Color.GRAY);
			((TextViewTicker)activity.findViewById(R.id.tvSkinBackgroundMsg)).setText(activity.getString(R.string.skin_manager_background_not));
		}
	}
}
