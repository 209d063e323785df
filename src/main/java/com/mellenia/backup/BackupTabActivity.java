/*
 * Hosts the backup screens as five tabs (contacts, call log, messages, calendar, browser), each
 * running its own list activity, and applies the chosen skin to the header and to every tab
 * background. onCreate must initialise TaskManagerConfig before the lifecycle methods call
 * TaskManagerConfig.get(). The selected tab index is saved on every tab change and on pause and
 * restored in onResume, so the user comes back to the last tab.
 */
package com.mellenia.backup;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.mellenia.backup.browser.CombinedListActivity;
import com.mellenia.backup.calendar.CalendarEventListActivity;
import com.mellenia.backup.calllog.CallLogSortActivity;
import com.mellenia.backup.contact.ui.ContactListActivity;
import com.mellenia.backup.preference.BackupSettingConfig;
import com.mellenia.backup.preference.BackupSkinUtils;
import com.mellenia.backup.preference.TaskManagerConfig;
import com.mellenia.backup.sms.ui.ConversationListActivity;

public class BackupTabActivity extends TabActivity implements TabHost.OnTabChangeListener {
	
	/**
	 * Index of the selected tab, mirrored into TaskManagerConfig so it outlives the activity.
	 */
	private int mTabIndex = 0;
	
	private TabHost		mTabHost	= null;
	private TabWidget	mTabWidget	= null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.tabhost_activity);
		
		// Must run before onResume and onPause, which read and write the current tab through
		// TaskManagerConfig.get().
		TaskManagerConfig.initPrefer(this);

		this.mTabHost = this.getTabHost();
		this.mTabWidget = (TabWidget)this.findViewById(android.R.id.tabs);

		Intent	intent = null;
		
		intent = new Intent(this, ContactListActivity.class);
		// Tabs are added in this order, so indices 0 to 4 correspond to contacts through browser
		// in the stored current tab and in the loop in onResume.
		this.setIndicator(R.drawable.ic_tab_contact, this.getString(R.string.backup_contacts).trim(), intent);

		intent = new Intent(this, CallLogSortActivity.class);
		this.setIndicator(R.drawable.ic_tab_calllog, this.getString(R.string.backup_calllog).trim(), intent);
		
		intent = new Intent(this, ConversationListActivity.class);
		this.setIndicator(R.drawable.ic_tab_message, this.getString(R.string.backup_sms).trim(), intent);
		
		intent = new Intent(this, CalendarEventListActivity.class);
		this.setIndicator(R.drawable.ic_tab_calendar, this.getString(R.string.backup_calendar).trim(), intent);
		
		intent = new Intent(this, CombinedListActivity.class);
		this.setIndicator(R.drawable.ic_tab_browser, this.getString(R.string.backup_browser_title).trim(), intent);
		
		this.mTabHost.setOnTabChangedListener(this);
		
		// Setting title resource
		int skinIndex = BackupSettingConfig.getSkin();
		BackupSkinUtils.setHeaderTitle(this, this.mTabWidget, skinIndex);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Setting title resource
		int BS = BackupSettingConfig.getSkin();
		// The skin is read again on every resume so a change made in settings shows without
		// recreating the activity.
		BackupSkinUtils.setHeaderTitle(this, this.mTabWidget, BS);
		
		// Init currentTab
		this.mTabIndex = TaskManagerConfig.get().getCurTab();
		this.mTabHost.setCurrentTab(this.mTabIndex);
		
		// The bound 5 must match the number of tabs added in onCreate.
		for (int index = 0; index < 5; index++) {
			View viewLayout = this.mTabHost.getTabWidget().getChildAt(index).findViewById(R.id.tabsLayout);
			if (viewLayout != null) {
				// header drawables of the skins follow each other in resource order
				viewLayout.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.tab_item_bkg01 + BS));
			}
		}
	}
		
	@Override
	protected void onPause() {
		super.onPause();

		this.mTabIndex = this.mTabHost.getCurrentTab();
		TaskManagerConfig.get().setCurTab(this.mTabIndex);		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onTabChanged(String tabId) {
		// tabId is the tag set in setIndicator, the trimmed tab label, so the window title follows
		// the selected label.
		this.setTitle(tabId);
		
		this.mTabIndex = this.mTabHost.getCurrentTab();
		TaskManagerConfig.get().setCurTab(this.mTabIndex);
	}
	
	private void setIndicator(final int icoId, final String name, Intent intent) {
		
		final LayoutInflater localInflater = LayoutInflater.from(this);

		View localView = localInflater.inflate(R.layout.tabhost_item, null);
		((ImageView) localView.findViewById(R.id.tab_image)).setBackgroundResource(icoId);
		((TextView) localView.findViewById(R.id.tab_text)).setText(name);

		// The label doubles as the tab tag that onTabChanged receives.
		this.mTabHost.addTab(this.mTabHost.newTabSpec(name).setIndicator(localView).setContent(intent));
	}
}
