/*
 * Handles taps and touches on the settings screen's rows for BackupSettingActivity, which it keeps
 * a reference to. Toggle rows flip their stored setting in BackupSettingConfig and then pass the
 * button and its message view to ToggleButtonHandler. Other rows open a dialog on the activity,
 * start a file picker whose result returns to the activity, or open the shortcut screen.
 */
package com.mellenia.backup.preference;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.mellenia.backup.R;
import com.mellenia.file.FileSelectActivity;

import java.io.File;

public class TableRowHandler  implements View.OnClickListener, View.OnTouchListener {
	
	private BackupSettingActivity mActivity = null;
	
	public TableRowHandler(BackupSettingActivity activity) {
		mActivity = activity;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.trDirectrestore:
		{
			ToggleButton target = (ToggleButton) mActivity.findViewById(R.id.btnDirectrestore);
			TextView tvDirectrestoreMsg = (TextView) mActivity.findViewById(R.id.tvDirectrestoreMsg);

			// Stores the opposite of the button's current state, so the config is written first
			// and the button is updated from it afterwards; the next two rows follow the same
			// order.
			BackupSettingConfig.setDirectRestore(!target.isChecked());
			ToggleButtonHandler.setDirectRestore(mActivity, target, tvDirectrestoreMsg);
		} break;
		case R.id.trClickrow:
		{
			ToggleButton btnClickrow = (ToggleButton) mActivity.findViewById(R.id.btnClickrow);
			TextView tvClickrowMsg = (TextView) mActivity.findViewById(R.id.tvClickrowMsg);
			
			BackupSettingConfig.setClickRow(!btnClickrow.isChecked());
			ToggleButtonHandler.setClickRow(mActivity, btnClickrow, tvClickrowMsg);
		} break;
		case R.id.trPlayMusic:
		{
			ToggleButton btnPlayMusic = (ToggleButton) mActivity.findViewById(R.id.btnPlayMusic);
			TextView tvPlayMusicMsg = (TextView) mActivity.findViewById(R.id.tvPlayMusicMsg);
			
			BackupSettingConfig.setPlayMusic(!btnPlayMusic.isChecked());
			ToggleButtonHandler.setPlayMusic(mActivity, btnPlayMusic, tvPlayMusicMsg);
		} break;
		case R.id.trTimerBackup:
			mActivity.showDialog(BackupSettingActivity.DLG_TIMER_TIME);
			break;
		case R.id.trShowtype:
			mActivity.showDialog(BackupSettingActivity.DLG_SHOWTYPE);	
			break;
			
		case R.id.trBackupPath:
		{
			// Request code 1 marks the result as the backup folder pick, apart from code 2 for the
			// background image; the picker starts at the current backup path.
			Intent intent = new Intent(mActivity, FileSelectActivity.class);
			intent.putExtra("content_type", 2);
			intent.putExtra("title", mActivity.getString(R.string.file_dir_store));
			intent.putExtra("FilePath", BackupSettingConfig.getFilePath());
			mActivity.startActivityForResult(intent, 1);
			break;
		}
		case R.id.trPrefix:
		{
			mActivity.showDialogChangeFile(BackupSettingConfig.getFilePrefix());
			break;
		}
		case R.id.trSkinBackground:
		{
			Intent intent = new Intent(mActivity, FileSelectActivity.class);
			intent.putExtra("content_type", 1);
			intent.putExtra("title", mActivity.getString(R.string.file_background_select));
			// The picker opens in the folder of the current background image when that file still
			// exists, otherwise in the sdcard default from BackupSettingConfig.
			String path = BackupSettingConfig.getSkinBackgroundPath();
			if (path != null) {
				File file = new File(path);
				if (file != null && file.exists() && file.isFile()) {
					intent.putExtra("FilePath", file.getParent());
				} else {
					intent.putExtra("FilePath", BackupSettingConfig.Defs.sdcard);
				}
			} else {
				intent.putExtra("FilePath", BackupSettingConfig.Defs.sdcard);
			}
			mActivity.startActivityForResult(intent, 2);
			break;
		}
		case R.id.trSkin:
			mActivity.showDialog(BackupSettingActivity.DLG_SKIN);
			break;
		case R.id.trShortcut:
		{
			Intent intent = new Intent(mActivity, BackupSettingShortcutActivity.class);
			mActivity.startActivity(intent);
		} break;
		default:
			break;
		}

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Same press highlight as the shortcut screen but without recoloring text; any non-down
		// action clears the background, and returning false lets onClick still fire.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			final int index = BackupSettingConfig.getSkin();
			// skin-indexed row selection drawable
			v.setBackgroundResource(R.drawable.item + index);
		} else {
			v.setBackgroundDrawable(null);
		}
		return false;
	}

	@SuppressWarnings("unused")
	private void changeColorOfTextChild(TableRow row, int titleColor, int descColor) {
		LinearLayout textContainer = (LinearLayout) row.getVirtualChildAt(1);
		((TextView)(textContainer.getChildAt(0))).setTextColor(titleColor);
		
		for (int i = 1; i < textContainer.getChildCount(); i++) {
			View tmpView = textContainer.getChildAt(i);
			if (tmpView instanceof TextView) {
				((TextView)tmpView).setTextColor(descColor);
			}
		}
	}
}
