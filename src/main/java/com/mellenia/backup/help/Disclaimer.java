/*
 * Shows the disclaimer layout in the chosen skin and closes the screen when its back button is
 * pressed.
 */
package com.mellenia.backup.help;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.mellenia.backup.R;
import com.mellenia.backup.preference.BackupSettingConfig;
import com.mellenia.backup.preference.BackupSkinUtils;

/**
 * Disclaimer page with a back button.
 */
public class Disclaimer extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_disclaimer);

		BackupSkinUtils.setBackground(this);
		// The drawable id is getSkin() steps past bg_header, so skin 0 uses bg_header itself.
		findViewById(R.id.header_title).setBackgroundResource(
				R.drawable.bg_header + BackupSettingConfig.getSkin());
		findViewById(R.id.btnBack).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the back button is wired to this listener.
		if (v.getId() == R.id.btnBack) {
			finish();
		}
	}
}
