/*
 * A generic warning activity. It takes its title, message and whether to show OK from intent
 * extras, and applies the current skin to the header, both buttons and the icon. OK finishes with
 * RESULT_OK and no data. Cancel finishes without a result. DialogOpenWarning starts it to report
 * files that could not be opened.
 */
package com.mellenia.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellenia.backup.R;
import com.mellenia.backup.preference.BackupSettingConfig;
import com.mellenia.backup.preference.BackupSkinUtils;

public class DialogWarningActivity extends Activity implements View.OnClickListener {

	public static final String HEADER_TITLE		= "title";
	public static final String MESSAGE		    = "message";
	/**
	 * Absent means true, so OK is shown unless a caller passes false.
	 */
	public static final String SHOW_OKBTN		= "show_ok";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_warning);
		
		//set skin
		int skinId = BackupSettingConfig.getSkin();
		BackupSkinUtils.setHeaderTitle(this, findViewById(R.id.header_title), skinId);
		BackupSkinUtils.setButtonSkin(this, (Button)findViewById(R.id.ButtonOk), skinId);
		BackupSkinUtils.setButtonSkin(this, (Button)findViewById(R.id.ButtonCancel), skinId);
    	
		ImageView iv = (ImageView)findViewById(R.id.ivIcon);
		// 图标资源按皮肤序号偏移
		iv.setImageResource(R.drawable.dialogue_info + skinId);
		
		Intent intent = getIntent();
		// Without an intent the title and message stay as the layout sets them.
		if(intent!=null){
			String title = intent.getStringExtra(HEADER_TITLE);
			String messg = intent.getStringExtra(MESSAGE);
			boolean bShowOk = intent.getBooleanExtra(SHOW_OKBTN, true);
			((TextView)findViewById(R.id.tvHeaderTitle)).setText(title);
			((TextView) findViewById(R.id.tvMessage)).setText(messg);
			showOkButton(bShowOk);
		}
		((Button)findViewById(R.id.ButtonOk)).setOnClickListener(this);
		((Button)findViewById(R.id.ButtonCancel)).setOnClickListener(this);
	}
	
	/**
	 * GONE also frees the button's space in the layout.
	 */
	public void showOkButton(boolean bShowWnd){
		if(bShowWnd){
			((Button)findViewById(R.id.ButtonOk)).setVisibility(View.VISIBLE);
		}else{
			((Button)findViewById(R.id.ButtonOk)).setVisibility(View.GONE);
		}
	}
	/**
	 * Toggles the Cancel button the same way showOkButton toggles OK.
	 */
	public void showCancelButton(boolean bShowWnd){
		if(bShowWnd){
			((Button)findViewById(R.id.ButtonCancel)).setVisibility(View.VISIBLE);
		}else{
			((Button)findViewById(R.id.ButtonCancel)).setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.ButtonOk:
			{
				// Callers can only tell OK apart by the result code; no extras are returned.
				setResult(Activity.RESULT_OK);
				finish();
			}
			break;
		case R.id.ButtonCancel:
			{
				// Leaves the default RESULT_CANCELED.
				finish();
			}
			break;
		}
	}

}
