/*
 * Settings screen for the only-app option. onCreate inflates the layout and wires the back button,
 * the checkbox and its row to their handlers. It then loads the preferences, applies the current
 * skin, and finally syncs the checkbox and summary text from the stored flag.
 */
package com.mellenia.taskmanager.proference;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.mellenia.backup.R;
import com.mellenia.backup.customcontrol.TextViewTicker;
import com.mellenia.backup.preference.BackupSettingConfig;
import com.mellenia.backup.preference.BackupSkinUtils;

public class TaskManagerSettingActivity extends Activity implements View.OnClickListener {
	
	private ToggleButtonHandler mToggleHandler = null;
	
	private TableRowHandler mTableHandler = null;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	
    	setContentView(R.layout.taskmanager_setting_activity);

    	mToggleHandler			= new ToggleButtonHandler(this);
    	mTableHandler			= new TableRowHandler(this);

		findViewById(R.id.btnBack).setOnClickListener(this);
    	
    	((CheckBox)findViewById(R.id.btnOnlyApp)).setOnClickListener(mToggleHandler);
    	
    	// The same handler serves both clicks and touches on the row: touches draw the pressed
    	// background, and clicks toggle the option.
    	findViewById(R.id.trOnlyApp).setOnClickListener(mTableHandler);
    	findViewById(R.id.trOnlyApp).setOnTouchListener(mTableHandler);
    	
    	// Initialize the pref. 
		TaskManagerConfig.initPrefer(this);

		// Load theme
		int skinId = BackupSettingConfig.getSkin();
		BackupSkinUtils.setBackground(this);
		BackupSkinUtils.setHeaderTitle(this, findViewById(R.id.header_title), skinId);
		BackupSkinUtils.setTableViewSkin(this, findViewById(R.id.trOnlyApp), skinId);

		// Initialize the only-app option.
		CheckBox btnOnlyApp	= (CheckBox)findViewById(R.id.btnOnlyApp);
		BackupSkinUtils.setCheckBoxSkin(getApplicationContext(), btnOnlyApp, skinId);
		TextViewTicker tvOnlyApp= (TextViewTicker)findViewById(R.id.tvOnlyAppMsg);
		// Must follow TaskManagerConfig.initPrefer, since it reads the flag that call loads;
		// otherwise it shows whatever the static field held before, initially true.
		ToggleButtonHandler.setOnlyApp(this, btnOnlyApp, tvOnlyApp);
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
