/*
 * A rename dialog as an activity. It reads the header title and current file name from intent
 * extras and pre-fills both the old-name and new-name fields with that name. OK returns both names
 * with RESULT_OK only when the new name is non-empty and differs from the old one. An unchanged
 * name finishes with no result, and an empty one keeps the dialog open. Cancel simply finishes.
 */
package com.mellenia.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mellenia.backup.R;
import com.mellenia.backup.preference.BackupSettingConfig;
import com.mellenia.backup.preference.BackupSkinUtils;

public class DialogChangeFileActivity extends Activity implements View.OnClickListener {

	public static final String HEADER_TITLE = "header_title";
	
	/**
	 * Used both as the incoming extra and as a result key.
	 */
	public static final String OLD_NAME			= "old_filename";
	public static final String NEW_NAME			= "new_filename";
	
	private EditText mOldName;
	private EditText mNewName;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_change_filename);
		
		//set skin
    	int skinId = BackupSettingConfig.getSkin();
		BackupSkinUtils.setHeaderTitle(this, findViewById(R.id.header_title), skinId);
		
		//替换"ok按钮"背景皮肤
    	BackupSkinUtils.setButtonSkin(this,(Button)findViewById(R.id.ok), skinId);
    	//替换"cancel按钮"背景皮肤
    	BackupSkinUtils.setButtonSkin(this,(Button)findViewById(R.id.cancel), skinId);
		
		
		Intent intent = getIntent();
		if(intent!=null){
			String title = intent.getStringExtra(HEADER_TITLE);
			String oldFilename = intent.getStringExtra(OLD_NAME);
			((TextView)findViewById(R.id.tvHeaderTitle)).setText(title);
			// Both fields are looked up only inside this branch, and onClick reads them.
			mOldName = (EditText)findViewById(R.id.old_edit_filename);
			mNewName = (EditText)findViewById(R.id.new_edit_filename);
			mOldName.setText(oldFilename);
			// The new-name field starts with the old name so the user edits it rather than typing
			// from scratch.
			mNewName.setText(oldFilename);
			mNewName.setFocusable(true);
		}
		
		((Button)findViewById(R.id.ok)).setOnClickListener(this);
		((Button)findViewById(R.id.cancel)).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.ok:
			{
				// The old value is read back from its editable field, so the returned name
				// reflects any edit made there too.
				String oldV = mOldName.getText().toString();
				String newV = mNewName.getText().toString();
				// An empty new name ignores the click; the activity stays open.
				if(!TextUtils.isEmpty(newV)){
					// When the name is unchanged no result is set, so the caller sees
					// RESULT_CANCELED even though OK was pressed.
					if(!TextUtils.equals(oldV, newV)){
						Intent intent = new Intent();
						intent.putExtra(OLD_NAME, oldV);
						intent.putExtra(NEW_NAME, newV);
						setResult(Activity.RESULT_OK, intent);
					}
					finish();
				}
			}
			break;
		case R.id.cancel:
			{
				finish();
			}
			break;
		}
	}

}
