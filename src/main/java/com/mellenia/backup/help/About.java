package com.mellenia.backup.help;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellenia.backup.R;
import com.mellenia.backup.preference.BackupSettingConfig;
import com.mellenia.backup.preference.BackupSkinUtils;

public class About extends Activity implements View.OnClickListener {
	/**
	 * Intent extra keys read in onCreate; HelpAbout puts the title and the logo resource id under
	 * them.
	 */
	public final static String ABOUT_FILENAME = "about_filename"; // Intent	用
	public final static String ABOUT_LOGO = "about_logo"; // Intent 用
	// 菜单
	public final static int MENU_RATE = Menu.FIRST + 1;

	private TextView mCompany = null;
	private TextView mCopy = null;
	private TextView mAuthor = null;
	private TextView mEmail = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_about);

		// The skin index offsets the header drawable id, e.g. index 2 selects the resource two ids
		// above bg_header.
		int index = BackupSettingConfig.getSkin();
		BackupSkinUtils.setBackground(this);
		// 标题栏背景资源按皮肤序号连续排列
		findViewById(R.id.header_title).setBackgroundResource(
				R.drawable.bg_header + index);

		mCompany = (TextView) findViewById(R.id.about_company);
		mCopy = (TextView) findViewById(R.id.about_copyright);
		mAuthor = (TextView) findViewById(R.id.about_author);
		mEmail = (TextView) findViewById(R.id.about_email);
		findViewById(R.id.btnBack).setOnClickListener(this);

		// Shown only when the package lookup below throws NameNotFoundException; otherwise it is
		// replaced by the manifest versionName.
		String version = "1.00.0000";

		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			version = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException nnfe) {
		}
		TextView textView = (TextView) findViewById(R.id.about_version);
		textView.setText(version);

		// -----------------------------------------------------------------
		// 获得Intent， 得到作者应用程序的信息.
		// -----------------------------------------------------------------
		int logo_id = R.drawable.icon;
		String filename = getString(R.string.backup_name);

		Intent intent = getIntent();
		// The logo falls back to the app icon when the extra is absent, and a null or empty title
		// extra falls back to the app name.
		if (intent != null) {
			logo_id = intent.getIntExtra(ABOUT_LOGO, R.drawable.icon);
			filename = intent.getStringExtra(ABOUT_FILENAME);
			if (filename == null || filename.equals("")) {
				filename = getString(R.string.backup_name);
			}
		}

		ImageView imageView = (ImageView) findViewById(R.id.app_icon);
		// The logo is set as the view background rather than its image, so it is stretched to the
		// view's bounds.
		imageView.setBackgroundResource(logo_id);

		textView = (TextView) findViewById(R.id.about_filename);
		textView.setText(filename);

		mCompany.setOnClickListener(mTextCompanyClicked);
		mCopy.setOnClickListener(mTextCompanyClicked);
		mAuthor.setOnClickListener(mTextEmailClicked);
		mEmail.setOnClickListener(mTextEmailClicked);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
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
		case MENU_RATE: {
			// Opens the store details page for this package; if no app handles the market scheme,
			// the ActivityNotFoundException is swallowed and nothing happens.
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

	/**
	 * 作者的HomePage.
	 */
	private View.OnClickListener mTextCompanyClicked = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Uri uri = Uri.parse("http://blog.example");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			About.this.startActivity(it);
		}
	};

	private View.OnClickListener mTextEmailClicked = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// ACTION_SEND with type message/rfc822 narrows the chooser to email apps, prefilled
			// with recipient, subject and body.
			Intent it = new Intent(android.content.Intent.ACTION_SEND);
			it.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "author@mail.example" });
			it.putExtra(android.content.Intent.EXTRA_TEXT,"thank you filebrowser software");
			it.putExtra(android.content.Intent.EXTRA_SUBJECT,
					"The email subject text");
			it.setType("message/rfc822");
			About.this.startActivity(Intent.createChooser(it,"Choose Email Client"));

		}
	};
}
