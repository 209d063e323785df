/*
 * Acts as a hub screen whose rows lead to recommended software, version history, the disclaimer,
 * sharing, help and About. onCreate wires every row and the back button to the single onClick,
 * then skins the header and each row with one skin index. onClick switches on the view id to start
 * the matching activity or action.
 */
package com.mellenia.backup.help;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.mellenia.backup.BackupUtils;
import com.mellenia.backup.R;
import com.mellenia.backup.preference.BackupSettingConfig;
import com.mellenia.backup.preference.BackupSkinUtils;

/**
 * 备份软件界面的Help About页面，显示一些帮助信息或者相关信息
 */
public class HelpAbout extends Activity implements View.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.helpabout_activity);

		// 初始化相应按钮动作及监听
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.llRecommend).setOnClickListener(this);
		findViewById(R.id.llUpdateVersion).setOnClickListener(this);
		findViewById(R.id.llDisclaimer).setOnClickListener(this);
		findViewById(R.id.llShareFriend).setOnClickListener(this);
		findViewById(R.id.llHelp).setOnClickListener(this);
		findViewById(R.id.llAbout).setOnClickListener(this);

		// 设置皮肤颜色
		int index = BackupSettingConfig.getSkin();
		BackupSkinUtils.setBackground(this);
		findViewById(R.id.header_title).setBackgroundResource(
				R.drawable.bg_header + index);
		BackupSkinUtils.setTableViewSkin(this, findViewById(R.id.llRecommend),
				index);
		BackupSkinUtils.setTableViewSkin(this,
				findViewById(R.id.llUpdateVersion), index);
		BackupSkinUtils.setTableViewSkin(this, findViewById(R.id.llDisclaimer),
				index);
		BackupSkinUtils.setTableViewSkin(this,
				findViewById(R.id.llShareFriend), index);
		BackupSkinUtils.setTableViewSkin(this, findViewById(R.id.llHelp), index);
		BackupSkinUtils.setTableViewSkin(this, findViewById(R.id.llAbout),
				index);
	}

	@Override
	public void onClick(View v) {
		// A fresh Intent per click; each branch fills in only what its target needs.
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.llRecommend:
			// 跳转到推荐界面
			intent.setClass(HelpAbout.this, RecommendListActivity.class);
			this.startActivity(intent);
			break;
		case R.id.llUpdateVersion:
			// Version history is handed to BackupUtils.funcHistory with this activity as context.
			BackupUtils.funcHistory(this);
			break;
		case R.id.llShareFriend:
			// 分享给朋友
			try {
				intent.setAction(Intent.ACTION_SEND);
				// The text goes under both sms_body and EXTRA_TEXT, so SMS apps and other share
				// targets both receive it. If nothing handles ACTION_SEND, the exception is
				// ignored.
				intent.putExtra("sms_body",getString(R.string.share_friends));
				intent.putExtra(Intent.EXTRA_TEXT,
						getString(R.string.share_friends));
				intent.setType("text/plain");
				this.startActivity(intent);
			} catch (ActivityNotFoundException ex) {
			}
			break;
		case R.id.llDisclaimer:
			// 跳转到免责声明界面
			intent.setClass(HelpAbout.this, Disclaimer.class);
			this.startActivity(intent);
			break;
		case R.id.llHelp:
			// 跳转到帮助界面
			intent.setClass(HelpAbout.this, Help.class);
			this.startActivity(intent);
			break;
		case R.id.llAbout: {
			// 跳转到软件关于页面
			int logo_id = R.drawable.icon;
			String filename = getString(R.string.backup_name);
			intent.setClass(HelpAbout.this, About.class);
			intent.putExtra(About.ABOUT_LOGO, logo_id);
			intent.putExtra(About.ABOUT_FILENAME, filename);
			this.startActivity(intent);
		}
			break;
		}
	}
}
