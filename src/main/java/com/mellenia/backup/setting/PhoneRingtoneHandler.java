package com.mellenia.backup.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import com.mellenia.backup.R;

/**
 * The phone ringtone row: shows the default ringtone, and picks a new one in a dialog that plays
 * each choice as a preview.
 */
public class PhoneRingtoneHandler implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
	private BackupSettingsActivity mActivity = null;
	private RingtoneManager mManager = null;
	private Ringtone mRingtone = null;
	private int mSelected = -1;

	public PhoneRingtoneHandler(BackupSettingsActivity activity) {
		mActivity = activity;
	}

	/**
	 * Shows the title of the default ringtone in tvRingtoneMsg.
	 */
	public static void setRingtoneMsg(BackupSettingsActivity activity) {
		TextView tvRingtone = (TextView) activity.findViewById(R.id.tvRingtoneMsg);
		Ringtone ringtone = null;
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE);
		if (uri != null) {
			ringtone = RingtoneManager.getRingtone(activity, uri);
		}
		if (ringtone != null) {
			tvRingtone.setText(ringtone.getTitle(activity));
		} else {
			tvRingtone.setText(R.string.ringtone_nofound);
		}
	}

	/**
	 * Opens the list of the phone's ringtones with the default one checked.
	 */
	public void create(BackupSettingsActivity activity) {
		mActivity = activity;
		mManager = new RingtoneManager(activity);
		mManager.setType(RingtoneManager.TYPE_RINGTONE);
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE);
		mSelected = mManager.getRingtonePosition(uri);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.setting_ringtone);
		builder.setSingleChoiceItems(mManager.getCursor(), mSelected, MediaStore.MediaColumns.TITLE, this);
		builder.setPositiveButton(android.R.string.ok, this);
		builder.setNegativeButton(android.R.string.cancel, this);
		builder.setOnCancelListener(this);
		builder.create().show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which >= 0) {
			// A choice only plays; OK makes it the default.
			mSelected = which;
			stopRingtone();
			mRingtone = mManager.getRingtone(which);
			if (mRingtone != null) {
				mRingtone.play();
			}
			return;
		}
		stopRingtone();
		if (which == DialogInterface.BUTTON_POSITIVE && mSelected >= 0) {
			RingtoneManager.setActualDefaultRingtoneUri(mActivity, RingtoneManager.TYPE_RINGTONE,
					mManager.getRingtoneUri(mSelected));
			setRingtoneMsg(mActivity);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		stopRingtone();
	}

	/**
	 * Stops the preview, if one plays.
	 */
	public void stopRingtone() {
		if (mRingtone != null) {
			mRingtone.stop();
			mRingtone = null;
		}
	}
}
