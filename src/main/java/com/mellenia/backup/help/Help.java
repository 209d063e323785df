/*
 * Shows the help screen. It applies the current skin to the background and header, the back button
 * finishes it, and the options menu offers a rating item that opens the store page for this
 * package. A MENU_HELP selection opens an online help page in a browser.
 */
package com.mellenia.backup.help;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.mellenia.backup.R;
import com.mellenia.backup.preference.BackupSettingConfig;
import com.mellenia.backup.preference.BackupSkinUtils;

public class Help extends Activity implements View.OnClickListener {

	/**
	 * Ids count up from Menu.FIRST; onCreateOptionsMenu adds only MENU_RATE.
	 */
	public final static int MENU_HELP = Menu.FIRST + 1;
	public final static int MENU_RATE = Menu.FIRST + 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_help_center);

		int index = BackupSettingConfig.getSkin();
		BackupSkinUtils.setBackground(this);
		// 标题栏背景资源按皮肤序号连续排列
		findViewById(R.id.header_title).setBackgroundResource(
				R.drawable.bg_header + index);
		findViewById(R.id.btnBack).setOnClickListener(this);
    
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack: {
			finish();
		}
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		menu.add(0, MENU_RATE, 0, R.string.menu_rate).setIcon(
				android.R.drawable.ic_menu_edit);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bRet = super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case MENU_HELP:
			onlineHelp();
			break;
		case MENU_RATE: {
			// Store details URI for this package; if no app can open it, the exception is ignored
			// and the screen stays as it is.
			Uri uri = Uri.parse("market://details?id=com.mellenia.backup");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
			}
		}
			break;
		}
		return bRet;
	}

	private void onlineHelp() {
		Uri uri = Uri
				.parse("http://blog.example/archive/2010/10/20/5953129.aspx");
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(it);
	}

}
