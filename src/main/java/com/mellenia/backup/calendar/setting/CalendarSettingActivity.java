/*
 * Shows the calendar settings screen, which has a back button and one fake-event checkbox row.
 * Checkbox clicks go to ToggleButtonHandler, row clicks go to TableRowHandler, and the back button
 * goes to this activity's own onClick. onCreate loads the calendar preferences and applies the
 * current skin to the background, header, row and checkbox. It then syncs the checkbox and its
 * message with the stored value.
 */
package com.mellenia.backup.calendar.setting;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.mellenia.backup.R;
import com.mellenia.backup.customcontrol.TextViewTicker;
import com.mellenia.backup.preference.BackupSettingConfig;
import com.mellenia.backup.preference.BackupSkinUtils;

public class CalendarSettingActivity extends Activity implements View.OnClickListener {

	private ToggleButtonHandler mToggleHandler 	= null;
	private TableRowHandler 	mTableHandler 	= null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.calendar_setting_activity);
		mToggleHandler = new ToggleButtonHandler(this);
		mTableHandler = new TableRowHandler(this);
		
		findViewById(R.id.btnBack).setOnClickListener(this);
		
		((CheckBox)findViewById(R.id.btnFakeEvent)).setOnClickListener(mToggleHandler);
		findViewById(R.id.trFakeEvent).setOnClickListener(mTableHandler);
		
		// 初始化参数
		CalendarConfig.initPrefer(this);
		
		// 设置皮肤
		int iSkin = BackupSettingConfig.getSkin();
		
		BackupSkinUtils.setBackground(this);
		BackupSkinUtils.setHeaderTitle(this, findViewById(R.id.header_title), iSkin);
		
		BackupSkinUtils.setTableViewSkin(this,findViewById(R.id.trFakeEvent), iSkin);

		TextViewTicker tvFakeEventMsg = (TextViewTicker)findViewById(R.id.tvFakeEventMsg);
		CheckBox btnFakeEvent = (CheckBox)findViewById(R.id.btnFakeEvent);
		BackupSkinUtils.setCheckBoxSkin(getApplicationContext(), btnFakeEvent, iSkin);
		
		// Must come after CalendarConfig.initPrefer, because it sets the checkbox from the cached
		// preference and colours the message text to match.
		ToggleButtonHandler.setFakeEvent(this, btnFakeEvent, tvFakeEventMsg);
	}
	
	// 设置点击监听
	@Override
	public void onClick(View v) {
		// Only the back button reaches this listener, because the checkbox and its row were given
		// their own handlers above.
		switch (v.getId()) {
			case R.id.btnBack:
				finish();
				break;
		}
	}
	
}
