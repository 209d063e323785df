/*
 * Shows a five-tab host whose tabs each launch their own activity through an intent, with an
 * indicator inflated from a shared icon-and-label layout. The selected tab index goes to
 * TaskManagerConfig on every tab change and on pause, and is read back on resume, so the user
 * returns to the same tab. Skin-dependent header and tab backgrounds are reapplied on each resume.
 * TaskManagerConfig.initPrefer must run before any get() call, which is why onCreate calls it
 * first.
 */
package com.mellenia.taskmanager;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.mellenia.backup.R;
import com.mellenia.backup.app.BackupApplicationActivity;
import com.mellenia.backup.preference.BackupSettingConfig;
import com.mellenia.backup.preference.BackupSkinUtils;
import com.mellenia.backup.preference.TaskManagerConfig;
import com.mellenia.backup.setting.BackupSettingsActivity;

public class TaskManager extends TabActivity implements TabHost.OnTabChangeListener {
	/**
	 * Cached current tab index, written to TaskManagerConfig in onPause and onTabChanged and
	 * restored from it in onResume.
	 */
	private int mTabIndex = 0;
	private TabHost mTabHost = null;
	private TabWidget mTabWidget = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 设置内容
		setContentView(R.layout.tabhost_activity);
		
		// 初始化
		TaskManagerConfig.initPrefer(this);

		// 获取TabHost
		mTabHost = getTabHost();
		// The tab strip comes from the layout's android.R.id.tabs and is passed to the skin
		// utility to restyle the header.
		mTabWidget = (TabWidget) findViewById(android.R.id.tabs);

		// 初始化应用系统
		 TaskManagerConfig.initPrefer(this);

		// 添加标签到TabHost
		// 清理
		Intent intent1 = new Intent(this, ClearupActivity.class);
		// The order of these five calls fixes the tab indices 0 to 4 that TaskManagerConfig
		// stores, so reordering them changes which tab a saved index restores.
		setIndicator(R.drawable.tab_task, getString(R.string.task_clearup), intent1);

		// 监控进程
		Intent intent2 = new Intent(this, ProcessManagerActivity.class);
		setIndicator(R.drawable.tab_process, getString(R.string.task_process), intent2);

		// 获取系统应用信息
		Intent intent3 = new Intent(this, BackupApplicationActivity.class);
		setIndicator(R.drawable.tab_packages, getString(R.string.task_application), intent3);

		// 运行中的服务
		Intent intent4 = new Intent(this, RunningServices.class);
		setIndicator(R.drawable.tab_services, getString(R.string.task_service), intent4);

		// 设置
		Intent intent5 = new Intent(this, BackupSettingsActivity.class);
		setIndicator(R.drawable.tab_phonesetting, getString(R.string.task_setting), intent5);

		// 添加监听
		mTabHost.setOnTabChangedListener(this);

		// 判断皮肤
		int skin = BackupSettingConfig.getSkin();
		BackupSkinUtils.setHeaderTitle(this, mTabWidget, skin);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// 判断皮肤
		int skin = BackupSettingConfig.getSkin();
		BackupSkinUtils.setHeaderTitle(this, mTabWidget, skin);
		// Restores the last saved tab; when it differs from the shown tab, setCurrentTab fires
		// onTabChanged, which writes the same index back.
		mTabIndex = TaskManagerConfig.get().getCurTab();

		// 设置当前标签
		mTabHost.setCurrentTab(mTabIndex);

		// 改变界面颜色
		for (int i = 0; i < 5; i++) {
			View view = mTabHost.getTabWidget().getChildAt(i).findViewById(R.id.tabsLayout);
			if (view == null) {
				continue;
			}
			// 按皮肤序号偏移的背景图资源
			view.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.tab_item_bkg01 + skin));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the visible tab so the next onResume reopens it.
		mTabIndex = mTabHost.getCurrentTab();
		TaskManagerConfig.get().setCurTab(mTabIndex);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onTabChanged(String tabId) {
		// The tab id is the label string given to newTabSpec in setIndicator, so the title becomes
		// the tab's label.
		setTitle(tabId);
		mTabIndex = mTabHost.getCurrentTab();
		TaskManagerConfig.get().setCurTab(mTabIndex);
	}

	private void setIndicator(int resIcon, String resName, Intent intent) {
		// Each call inflates a fresh indicator; the icon is set as the image's background, and the
		// label serves both as the visible text and as the tab spec tag.
		View localView = LayoutInflater.from(this).inflate(R.layout.tabhost_item, null);

		ImageView imageView = (ImageView) localView.findViewById(R.id.tab_image);
		imageView.setBackgroundResource(resIcon);

		TextView textView = (TextView) localView.findViewById(R.id.tab_text);
		textView.setText(resName);

		// 添加
		mTabHost.addTab(mTabHost.newTabSpec(resName).setIndicator(localView).setContent(intent));
	}
}
