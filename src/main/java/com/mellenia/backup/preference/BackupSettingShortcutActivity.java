/*
 * Shows three rows, each offering a home-screen shortcut to one screen: the backup screen, the
 * detail tab screen or the task manager. Each row's look comes from whether BackupUtils reports a
 * shortcut with that row's label as installed, and onCreate, touch release and the delayed handler
 * messages all repeat that check. A click builds a launch intent for the target activity and
 * passes it to BackupUtils.addSelfShortcut. It then posts a message so the matching show method
 * re-reads the state half a second later.
 */
package com.mellenia.backup.preference;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.mellenia.backup.BackupActivity;
import com.mellenia.backup.BackupTabActivity;
import com.mellenia.backup.BackupUtils;
import com.mellenia.backup.R;
import com.mellenia.taskmanager.TaskManager;

public class BackupSettingShortcutActivity extends Activity implements View.OnClickListener, View.OnTouchListener {
	/**
	 * Message codes sent to mHandler; each one picks which of the three rows to refresh.
	 */
	private static final int MSG_BACKUP  			= 1;
	private static final int MSG_CONTACT  			= 2;
	private static final int MSG_APPLICATION  		= 3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.backup_setting_shortcut);
		
		findViewById(R.id.btnBack).setOnClickListener(this);
		
		findViewById(R.id.trShortcutBackup).setOnClickListener(this);
		findViewById(R.id.trShortcutContact).setOnClickListener(this);
		findViewById(R.id.trShortcutApplication).setOnClickListener(this);
		findViewById(R.id.trShortcutBackup).setOnTouchListener(this);
		findViewById(R.id.trShortcutContact).setOnTouchListener(this);
		findViewById(R.id.trShortcutApplication).setOnTouchListener(this);


		CheckBox chbBackup = (CheckBox) findViewById(R.id.chbShortcutBackup);
		CheckBox chbContact = (CheckBox) findViewById(R.id.chbShortcutContact);
		CheckBox chbApplication = (CheckBox) findViewById(R.id.chbShortcutApplication);
		// The checkboxes are disabled so they only mirror the installed state set by the show
		// methods; a click on the row, not the box, adds a shortcut.
		chbBackup.setEnabled(false);
		chbContact.setEnabled(false);
		chbApplication.setEnabled(false);
		
		// The skin index is read once and used for the header, all three rows and their
		// checkboxes, so every skinned piece on this screen matches.
		final int mShowSkin = BackupSettingConfig.getSkin();
		BackupSkinUtils.setBackground (this);
		BackupSkinUtils.setHeaderTitle(this, findViewById(R.id.header_title), mShowSkin);
		
		BackupSkinUtils.setTableViewSkin(this, findViewById(R.id.trShortcutBackup), mShowSkin);
		BackupSkinUtils.setTableViewSkin(this, findViewById(R.id.trShortcutContact), mShowSkin);
		BackupSkinUtils.setTableViewSkin(this, findViewById(R.id.trShortcutApplication), mShowSkin);
		
		BackupSkinUtils.setButtonSkin(getApplicationContext(), chbBackup,  mShowSkin);
		BackupSkinUtils.setButtonSkin(getApplicationContext(), chbContact, mShowSkin);
		BackupSkinUtils.setButtonSkin(getApplicationContext(), chbApplication, mShowSkin);
		
		// Sets the checked and greyed state of each row before the user touches anything.
		showBackup();
		showViewDetail();
		showApplication();
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// On press the row gets the skin's selection drawable and white text; any other action,
		// including move, up and cancel, clears the background and restores the text color.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			final int index = BackupSettingConfig.getSkin();
			switch(v.getId()) {
			case R.id.trShortcutBackup:
			case R.id.trShortcutContact:
			case R.id.trShortcutApplication:
				// skin-indexed row selection drawable
				v.setBackgroundResource(R.drawable.item + index);
				changeColorOfTextChild((TableRow)v, Color.WHITE, Color.WHITE);
				break;
			}
		} else {
			// A row whose shortcut already exists goes back to grey text, otherwise to black,
			// which matches what the show methods painted.
			final int grayFont = getResources().getColor(R.color.gray_font);
			switch(v.getId()) {
			case R.id.trShortcutBackup:
				v.setBackgroundDrawable(null);
				if (BackupUtils.judgeShoutcutInstalled(this, getString(R.string.backup_name))) {
					changeColorOfTextChild((TableRow)v, grayFont, grayFont);
				} else {
					changeColorOfTextChild((TableRow)v, Color.BLACK, Color.BLACK);
				}
				break;
			case R.id.trShortcutContact:
				v.setBackgroundDrawable(null);
				if (BackupUtils.judgeShoutcutInstalled(this, getString(R.string.backup_view_detail))) {
					changeColorOfTextChild((TableRow)v, grayFont, grayFont);
				} else {
					changeColorOfTextChild((TableRow)v, Color.BLACK, Color.BLACK);
				}
				break;
			case R.id.trShortcutApplication:
				v.setBackgroundDrawable(null);
				if (BackupUtils.judgeShoutcutInstalled(this, getString(R.string.task_title))) {
					changeColorOfTextChild((TableRow)v, grayFont, grayFont);
				} else {
					changeColorOfTextChild((TableRow)v, Color.BLACK, Color.BLACK);
				}
				break;
			}
		}
		// Returning false leaves the event unconsumed, so the same row's onClick still runs after
		// the touch.
		return false;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.trShortcutBackup:
		{
			// The intent names BackupActivity explicitly with the MAIN action; it becomes the
			// intent the shortcut launches, labelled with backup_name, the same label showBackup
			// checks.
			Intent intent = new Intent();
            ComponentName comp = new ComponentName(this, BackupActivity.class);
            intent.setComponent(comp);
            intent.setAction("android.intent.action.MAIN");
            Parcelable icon = Intent.ShortcutIconResource.fromContext(this, R.drawable.icon);
            BackupUtils.addSelfShortcut(this, getString(R.string.backup_name), icon, intent);
            
            // The state is re-read 500 ms later through mHandler instead of right away, and only
            // this row is updated.
            mHandler.sendEmptyMessageDelayed(MSG_BACKUP, 500);
		}
            break;
		case R.id.trShortcutContact:
		{
			Intent intent = new Intent();
            ComponentName comp = new ComponentName(this, BackupTabActivity.class);
            intent.setComponent(comp);
            intent.setAction("android.intent.action.VIEW");
            Parcelable icon = Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_launcher_phone);
            BackupUtils.addSelfShortcut(this, getString(R.string.backup_view_detail), icon, intent);
            
            mHandler.sendEmptyMessageDelayed(MSG_CONTACT, 500);
		}
            break;
		case R.id.trShortcutApplication:
		{
			Intent intent = new Intent();
            ComponentName comp = new ComponentName(this, TaskManager.class);
            intent.setComponent(comp);
            intent.setAction("android.intent.action.VIEW");
            Parcelable icon = Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_task_monitor);
            BackupUtils.addSelfShortcut(this, getString(R.string.task_title), icon, intent);
            
            mHandler.sendEmptyMessageDelayed(MSG_APPLICATION, 500);
		}
            break;
		}
	}
	
	/**
	 * The handler is created during activity construction, so the show methods run on the UI
	 * thread; a message with an unknown what is ignored.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch(msg.what) {
			case MSG_BACKUP:
				showBackup();
				break;
			case MSG_CONTACT:
				showViewDetail();
				break;
			case MSG_APPLICATION:
				showApplication();
				break;
			}
		};
	};
	
	/**
	 * Precondition: the row's second child is a RelativeLayout whose first child is a TextView, or
	 * the casts fail; the first text gets titleColor, each later TextView gets descColor, and
	 * other views are left alone.
	 */
	private void changeColorOfTextChild(TableRow row, int titleColor, int descColor) {
		RelativeLayout textContainer = (RelativeLayout) row.getVirtualChildAt(1);
		((TextView)(textContainer.getChildAt(0))).setTextColor(titleColor);
		
		for (int i = 1; i < textContainer.getChildCount(); i++) {
			View tmpView = textContainer.getChildAt(i);
			if (tmpView instanceof TextView) {
				((TextView)tmpView).setTextColor(descColor);
			}
		}
	}
	
	/**
	 * When the shortcut is present the icon is dimmed to alpha 80 of 255, the title greyed and the
	 * box checked; otherwise the box is only unchecked.
	 */
	private void showBackup() {
		if (BackupUtils.judgeShoutcutInstalled(this, getString(R.string.backup_name))) {
			((ImageView)findViewById(R.id.ivShortcutBackup)).setAlpha(80);
			TextView tvShortcutBackup = (TextView)findViewById(R.id.tvShortcutBackup);
			tvShortcutBackup.setTextColor(getResources().getColor(R.color.gray_font));
			CheckBox chbShortcutBackup = (CheckBox)findViewById(R.id.chbShortcutBackup);
			chbShortcutBackup.setChecked(true);
		} else {
			CheckBox chbShortcutBackup = (CheckBox)findViewById(R.id.chbShortcutBackup);
			chbShortcutBackup.setChecked(false);
		}
	}
	
	/**
	 * Same check as showBackup, keyed on the backup_view_detail label.
	 */
	private void showViewDetail() {
		if (BackupUtils.judgeShoutcutInstalled(this, getString(R.string.backup_view_detail))) {
			((ImageView)findViewById(R.id.ivShortcutContact)).setAlpha(80);
			((TextView)findViewById(R.id.tvShortcutContact)).setTextColor(getResources().getColor(R.color.gray_font));
			CheckBox chbShortcutContact = (CheckBox)findViewById(R.id.chbShortcutContact);
			chbShortcutContact.setChecked(true);
		} else {
			CheckBox chbShortcutContact = (CheckBox)findViewById(R.id.chbShortcutContact);
			chbShortcutContact.setChecked(false);
		}
	}
	
	/**
	 * Same check as showBackup, keyed on the task_title label used for the task manager shortcut.
	 */
	private void showApplication() {
		if (BackupUtils.judgeShoutcutInstalled(this, getString(R.string.task_title))) {
			((ImageView)findViewById(R.id.ivShortcutApplication)).setAlpha(80);
			((TextView)findViewById(R.id.tvShortcutApplication)).setTextColor(getResources().getColor(R.color.gray_font));
			CheckBox chbShortcutApplication = (CheckBox)findViewById(R.id.chbShortcutApplication);
			chbShortcutApplication.setChecked(true);
		} else {
			CheckBox chbShortcutApplication = (CheckBox)findViewById(R.id.chbShortcutApplication);
			chbShortcutApplication.setChecked(false);
		}
	}
}
