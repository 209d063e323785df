/*
 * An activity version of the brightness picker. onCreate reads the current backlight value through
 * DeviceControl and shows it on the seek bar and label. If the setting cannot be found, it falls
 * back to BRIGHTNESS_DEF. It also applies the skin to the header, buttons and icon. OK returns the
 * bar position under PROGRESS_VALUE with RESULT_OK. Cancel just finishes. The range constants are
 * also used by DialogBrightness for its label.
 */
package com.mellenia.dialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mellenia.backup.R;
import com.mellenia.backup.preference.BackupSettingConfig;
import com.mellenia.backup.preference.BackupSkinUtils;
import com.mellenia.backup.setting.DeviceControl;

public class DialogBrightnessActivity extends Activity implements View.OnClickListener {

	/**
	 * Result-extra key for the chosen bar position.
	 */
	public static final String PROGRESS_VALUE	= "value";
	
	public static final int BRIGHTNESS_MIN		= 0;
	/**
	 * Divisor of the percentage label, so a position of 255 reads as "100%".
	 */
	public static final int BRIGHTNESS_MAX		= 255;
	/**
	 * Used only when reading the backlight fails: 100 * 100 / 255 = 39, shown as "39%".
	 */
	public static final int BRIGHTNESS_DEF		= 100;
	
	private ProgressBar mProgressBar = null;
	private TextView mProgress = null;
	private String mProgressValue = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_brightness);
		
		mProgressBar = (ProgressBar)findViewById(R.id.pbProgressBar);
	    mProgress = (TextView)findViewById(R.id.tvProgress);
		mProgressValue = getString(R.string.setting_brightness_current);
		
		if (mProgressBar instanceof SeekBar) {
            SeekBar seeker = (SeekBar) mProgressBar;
            seeker.setOnSeekBarChangeListener(mSeekListener);
        }
		
		findViewById(R.id.ok).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
		
		int value = BRIGHTNESS_DEF;
		
		try {
			// Replaces the default whenever the lookup succeeds. A SettingNotFoundException keeps
			// BRIGHTNESS_DEF.
			value = DeviceControl.getBacklights(this);
		} catch (Settings.SettingNotFoundException snfe) {
			snfe.printStackTrace();
		}
		
		// Goes through setProgressBar because the seek listener ignores non-user changes and would
		// leave the label empty.
		setProgressBar(value);
		
		
		int skinId = BackupSettingConfig.getSkin();
		BackupSkinUtils.setHeaderTitle(this, findViewById(R.id.header_title),skinId);
		//替换"ok按钮"背景皮肤
    	BackupSkinUtils.setButtonSkin(this,(Button)findViewById(R.id.ok), skinId);
    	//替换"cancel按钮"背景皮肤
    	BackupSkinUtils.setButtonSkin(this,(Button)findViewById(R.id.cancel), skinId);
		ImageView iv = (ImageView)findViewById(R.id.ivIcon);
		// 图标资源按皮肤序号偏移
		iv.setImageResource(R.drawable.dialogue_info + skinId);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.ok:
			{
				Intent intent = new Intent();
				// The raw bar position, not the percentage, is what the caller receives.
				intent.putExtra(PROGRESS_VALUE, mProgressBar.getProgress());
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
			break;
		case R.id.cancel:
			{
				// No setResult, so the caller gets the default RESULT_CANCELED and no value.
				finish();
			}
			break;
		}
	}
	
	private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener(){
		@Override
		public void onProgressChanged(SeekBar seekBar, 
				int progress, 
				boolean fromUser){
			// Only user drags update the label here. The initial value is labelled by
			// setProgressBar.
			if(fromUser){
				// 通知亮度改变
				if(mProgressValue!=null){
					String summary = getString(R.string.setting_brightness_current);
					// Truncating integer division, e.g. position 200 gives 20000 / 255 = 78, shown
					// as "78%".
					summary += (progress + BRIGHTNESS_MIN) * 100 / BRIGHTNESS_MAX + "%";
				    mProgress.setText(summary);
				    if(progress <= 2)
				    	mProgress.setTextColor(Color.RED);
				    else
				    	mProgress.setTextColor(Color.BLACK);
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		
		}
	
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// 通知亮度改变
			int progress = mProgressBar.getProgress();
			if(mProgressValue!=null){
				String summary = getString(R.string.setting_brightness_current);
				summary += (progress + BRIGHTNESS_MIN) * 100 / BRIGHTNESS_MAX + "%";
			    mProgress.setText(summary);
			    if(progress <= 2)
			    	mProgress.setTextColor(Color.RED);
			    else
			    	mProgress.setTextColor(Color.BLACK);
			}
		}
	};

	/**
	 * Sets the bar and label together for programmatic values. Positions 0–2 are shown in red.
	 */
	private void setProgressBar(int value){
		mProgressBar.setProgress(value);
		if(mProgressValue!=null){
			String summary = getString(R.string.setting_brightness_current);
			summary += (value + BRIGHTNESS_MIN) * 100 / BRIGHTNESS_MAX + "%";
		    if(value <= 2)
		    	mProgress.setTextColor(Color.RED);
		    else
		    	mProgress.setTextColor(Color.BLACK);
		    mProgress.setText(summary);
		}
	}
}
