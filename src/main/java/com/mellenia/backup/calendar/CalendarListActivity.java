/*
 * Shows the device's calendars in a list, reading the name and account of each from the calendar
 * provider. The Uri and the column names are chosen by API level. The cursor is bound to a
 * SimpleCursorAdapter and kept in mCursor until onDestroy closes it; when the query gives nothing,
 * a prompt replaces the list. The back button finishes the activity.
 */
package com.mellenia.backup.calendar;

import android.app.ListActivity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.mellenia.backup.BackupUtils;
import com.mellenia.backup.R;
import com.mellenia.backup.preference.BackupSettingConfig;
import com.mellenia.backup.preference.BackupSkinUtils;

/**
 * Lists the phone's calendars by name, each with its account.
 */
public class CalendarListActivity extends ListActivity implements BackupUtils.Defs, View.OnClickListener {

	private static final int apiLevel = Build.VERSION.SDK_INT;

	private Cursor mCursor = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_list_view);

		((TextView)findViewById(R.id.tvHeaderTitle)).setText(R.string.backup_calendar_title);
		findViewById(R.id.btnBack).setOnClickListener(this);

		ListView listView = getListView();
		int skin = BackupSettingConfig.getSkin();
		BackupSkinUtils.setBackground(this);
		BackupSkinUtils.setHeaderTitle(this, findViewById(R.id.header_title), skin);
		BackupSkinUtils.setListView(this, listView, skin);

		// Column names of the calendars table before and from API 14.
		Uri uri = apiLevel <= 7 ? URI_CALENDARS_07 : URI_CALENDARS;
		String name = apiLevel >= 14 ? "calendar_displayName" : "displayName";
		String account = apiLevel >= 14 ? "account_name" : "_sync_account";
		// _id is projected because SimpleCursorAdapter needs that column, and rows are sorted by
		// the display-name column. The query may return null, which the check below handles.
		mCursor = getContentResolver().query(uri, new String[] { "_id", name, account }, null, null, name);

		TextView tvPrompt = (TextView)findViewById(R.id.tvPrompt);
		// A null cursor and an empty one both show the prompt instead of the list.
		if (mCursor != null && mCursor.getCount() > 0) {
			setListAdapter(new SimpleCursorAdapter(this, R.layout.calendar_list_item, mCursor,
					new String[] { name, account }, new int[] { R.id.line1, R.id.line2 }));
			tvPrompt.setVisibility(View.INVISIBLE);
			findViewById(R.id.id_main).setVisibility(View.VISIBLE);
		} else {
			tvPrompt.setText(R.string.backup_no_calendar);
			tvPrompt.setTextColor(getResources().getColor(R.color.read_font));
			tvPrompt.setVisibility(View.VISIBLE);
			findViewById(R.id.id_main).setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onDestroy() {
		// The adapter is detached before the cursor is closed, so the list no longer reads from
		// it.
		setListAdapter(null);
		if (mCursor != null) {
			mCursor.close();
		}
		mCursor = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		}
	}
}
