/*
 * Shows a device status screen with memory, CPU, internal storage, SD card, battery and signal
 * strength, and starts a CleanupThread when the optimize button is pressed. Receivers for ACTION
 * (CPU values) and CleanupThread.UPDATE_CONTENT are registered in onCreate and unregistered in
 * onDestroy. The CPU and memory listeners, the memory/process and power receivers and the signal
 * listener are started in onResume and stopped in onPause, so those updates arrive only while the
 * screen is in front. updateUI reads DeviceSize directly, while the receivers redraw single rows
 * from broadcast values. Layouts and drawables are picked by adding the skin index to a base
 * resource id, so the skin variants need consecutive ids.
 */
package com.mellenia.taskmanager;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mellenia.backup.BackupUtils;
import com.mellenia.backup.R;
import com.mellenia.backup.customcontrol.TextViewTicker;
import com.mellenia.backup.preference.BackupSettingConfig;
import com.mellenia.backup.preference.BackupSkinUtils;
import com.mellenia.taskmanager.event.CpuRateListener;
import com.mellenia.taskmanager.event.MemeryProcessListener;
import com.mellenia.taskmanager.event.PowerBroadcastReceiver;
import com.mellenia.taskmanager.tools.DeviceSize;

import java.util.List;

/**
 * 任务管理（任务一瞥）
 * 
 */
public class ClearupActivity extends Activity implements View.OnClickListener, BackupUtils.Defs {
	
	/**
	 * Intents with this action carry a COMMAND extra; when it equals CMD_CPUINFO, the long extra
	 * VALUES is the CPU usage percent for mReceiver.
	 */
	public final static String ACTION = "com.mellenia.mellenia.clearup.action";
	public final static String CMD_CPUINFO = "command.cpu";
	public final static String COMMAND = "command";
	public final static String VALUES = "value";
	/**
	 * What value of mHandler's message that hides the ad area once the delay set in init runs out.
	 */
	private final static int MSG_HIDE_ADS = 4;
	
	/**
	 * Latest value from mStateListener; it stays null until the first callback, and until then
	 * updateSignalStrength leaves the labels as set in init.
	 */
	private SignalStrength mSignal = null;		// 信号
	private TelephonyManager mTel = null;
	private PowerBroadcastReceiver mPowerReceiver = null; 
	private MemeryProcessListener mMemory = null;
	private CpuRateListener mCpuRate = null;
	/**
	 * Created on the first optimize click and reused; startWorker replaces a pass that is still
	 * running.
	 */
	private CleanupThread mThread = null;
	private String mUse = null;
	private String mNoUse = null;
	
	private long mCpuValue = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The skin index is added to the base layout id, so index 2 selects the id two above
		// task_clearup_activity01.
		int index = BackupSettingConfig.getSkin();
		// layout for the current skin
		setContentView(R.layout.task_clearup_activity01 + index);
		mUse = getString(R.string.task_use);
		mNoUse = getString(R.string.task_nouse);
		
		mPowerReceiver = new PowerBroadcastReceiver(this);
		mCpuRate = new CpuRateListener();
		mMemory = new MemeryProcessListener();
		mTel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION);
		// This receiver stays registered while paused, so CPU broadcasts keep updating the views
		// until onDestroy.
		registerReceiver(mReceiver , filter);
		
		filter = new IntentFilter();
		filter.addAction(CleanupThread.UPDATE_CONTENT);
		registerReceiver(mUpdateReceiver, filter);
		
		init();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes a pending ad hide so mHandler does not touch views after the activity is gone.
		mHandler.removeMessages(MSG_HIDE_ADS);
		if(mCpuRate != null) {
			mCpuRate = null;
		}
		if(mMemory != null) {
			mMemory = null;
		}
		if(mThread != null) {
			// Stops a running cleanup pass; a pass stopped this way sends no report.
			mThread.stopWorker();
		}
		if(mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
		if(mUpdateReceiver != null) {
			unregisterReceiver(mUpdateReceiver);
		}
		
		mThread = null;
		mReceiver = null;
		mUpdateReceiver = null;
		mStateListener = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fills every row from current readings before the listeners start sending updates.
		updateUI();
		mCpuRate.startWorker(this);
		mMemory.startWorker(this);
		
		IntentFilter memFilter = new IntentFilter();
		memFilter.addAction("com.mellenia.systemcleanup.updateui.memprocess");
		// mMemProcessReceiver reads the extras memeryTotal, memeryNoUse, memeryUse and process
		// from intents with this action; it is unregistered in onPause.
		registerReceiver(mMemProcessReceiver, memFilter);
		
		
		IntentFilter mPowerFilter = new IntentFilter();
		mPowerFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		mPowerFilter.addAction(Intent.ACTION_BATTERY_LOW);
		mPowerFilter.addAction(Intent.ACTION_BATTERY_OKAY);
		mPowerFilter.addAction(Intent.ACTION_POWER_CONNECTED);
		mPowerFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		registerReceiver(mPowerReceiver , mPowerFilter);
		
		// Signal updates arrive only between onResume and onPause; the listener stores the value
		// and redraws the signal row.
		mTel.listen(mStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(mCpuRate != null) {
			mCpuRate.stopWorker();
		}
		if(mMemory != null) {
			mMemory.stopWorker();
		}
		if(mMemProcessReceiver != null) {
			unregisterReceiver(mMemProcessReceiver);
		}
		if(mPowerReceiver != null) {
			unregisterReceiver(mPowerReceiver);
		}
		// LISTEN_NONE stops the signal callbacks registered in onResume.
		mTel.listen(mStateListener, PhoneStateListener.LISTEN_NONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:	// 返回
			finish();
			break;
		case R.id.llDetail:	//详细
			Intent intent = new Intent(this, MobileInfoActivity.class);
			startActivity(intent);
			break;
		case R.id.BtnOptimize:	// 优化
			startOptimize();
			break;
		case R.id.tvPhoneStore:	// 存储空间
		case R.id.tvSDStore:
			Intent storage = new Intent();
			// Opens a system settings screen by explicit class name; if that class is missing,
			// ActivityNotFoundException is ignored and the click does nothing.
			storage.setClassName("com.android.settings", "com.android.settings.deviceinfo.Memory");
			try {
				startActivity(storage);
			}
			catch (ActivityNotFoundException e) {
			}
			break;
		case R.id.tvPower:
			Intent power = new Intent();
			power.setClassName("com.android.settings", "com.android.settings.fuelgauge.PowerUsageSummary");
			try {
				startActivity(power);
			}
			catch (ActivityNotFoundException e) {
			}
			break;
		}
	}
	
	@Override  
    public void onConfigurationChanged(Configuration newConfig) {  
        // The layout is inflated again, so every view is new: init sets skins and click listeners
        // again, and updateUI fills the memory, storage, process and signal rows. The CPU row
        // stays empty until the next CPU broadcast.
        super.onConfigurationChanged(newConfig);
        int index = BackupSettingConfig.getSkin();
        setContentView(R.layout.task_clearup_activity01 + index);
        init();
        updateUI();
	}
	
	/**
	 * Sets skin, images, listeners and the ad timer on the views of the current layout; it must
	 * run after each setContentView, because the views it finds are replaced.
	 */
	private void init() {
		int index = BackupSettingConfig.getSkin();
		BackupSkinUtils.setBackground(this);
		BackupSkinUtils.setHeaderTitle(this, findViewById(R.id.header_title), index);
		((TextView)findViewById(R.id.tvHeaderTitle)).setText(R.string.task_clearup_title);
		
		// bar image for the current skin
		((ImageView)findViewById(R.id.ivUseMemory)).setImageResource(R.drawable.use_icon01 + index);
		((ImageView)findViewById(R.id.ivUseCpu)).setImageResource(R.drawable.use_icon01 + index);
		((ImageView)findViewById(R.id.ivUsePhone)).setImageResource(R.drawable.use_icon01 + index);
		((ImageView)findViewById(R.id.ivUseSdcard)).setImageResource(R.drawable.use_icon01 + index);
		((ImageView)findViewById(R.id.ivUsePower)).setImageResource(R.drawable.use_icon01 + index);
		((ImageView)findViewById(R.id.ivSignalAsu)).setImageResource(R.drawable.use_icon01 + index);
		
		BackupSkinUtils.setButtonSkin(this, ((Button)findViewById(R.id.BtnRunProcess)), index);
		BackupSkinUtils.setButtonSkin(this, ((Button)findViewById(R.id.BtnOptimize)), index);
		
		findViewById(R.id.btnBack).setOnClickListener(this);
		// BtnRunProcess, tvMemory and tvCPU get the listener, but onClick has no case for them, so
		// their clicks do nothing.
		findViewById(R.id.BtnRunProcess).setOnClickListener(this);
		findViewById(R.id.BtnOptimize).setOnClickListener(this);
		findViewById(R.id.llDetail).setOnClickListener(this);
		findViewById(R.id.tvMemory).setOnClickListener(this);
		findViewById(R.id.tvCPU).setOnClickListener(this);
		findViewById(R.id.tvPhoneStore).setOnClickListener(this);
		findViewById(R.id.tvSDStore).setOnClickListener(this);
		findViewById(R.id.tvPower).setOnClickListener(this);
		
		TextView tvSignalAsu = (TextView)findViewById(R.id.tvSignalAsu);
		TextView tvSignalDbm = (TextView)findViewById(R.id.tvSignalDbm);
		tvSignalAsu.setText("asu: ");
		tvSignalDbm.setText("dbm: ");
		// The ad area is hidden by default and shown only when BackupUtils.isAvailable. It is
		// hidden again after 2 minutes, through mHandler, because views may
		// only be changed on the main thread. Every init call, including one from a configuration
		// change, restarts the timer.
		findViewById(R.id.lladLayout).setVisibility(View.GONE);
		if(BackupUtils.isAvailable(this)){
			findViewById(R.id.lladLayout).setVisibility(View.VISIBLE);
			mHandler.removeMessages(MSG_HIDE_ADS);
			mHandler.sendEmptyMessageDelayed(MSG_HIDE_ADS, SLEEP_TIME_2MIN);
		}
	}
	
	/**
	 * 清理任务
	 */
	private void startOptimize() {
		// One CleanupThread is kept, so a second click restarts the pass rather than running two
		// at once.
		if(mThread == null) {
			mThread = new CleanupThread(this);
		}
		if(mThread != null) {
			mThread.startWorker(this);
		}
	}
	
	public BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if(ACTION.equals(intent.getAction())) {
				String command = intent.getStringExtra(COMMAND);
				if(CMD_CPUINFO.equals(command)) {
					mCpuValue = intent.getLongExtra(VALUES, 0);
					ProgressBar progressBarCpu = (ProgressBar)findViewById(R.id.progressBarCpu);
					TextView tvUseCpu = (TextView)findViewById(R.id.tvUseCpu);
					TextView tvNoUseCpu = (TextView)findViewById(R.id.tvNoUseCpu);
					
					// Labels are built from the received value; the used and unused labels always
					// add up to 100.
					String message = mUse + (mCpuValue) + "%";
					tvUseCpu.setText(message);
					message = mNoUse + (100-mCpuValue) + "%";
					tvNoUseCpu.setText(message);
					
					// Only the progress bar value is kept within 0 to 100; for example, 120 sets
					// the bar to 100.
					if(mCpuValue > 100) {
						mCpuValue = 100;
					}
					else if(mCpuValue < 0) {
						mCpuValue = 0;
					}
					progressBarCpu.setProgress((int)mCpuValue);
				}
			}
		}
	};
	
	/**
	 * 更新界面
	 */
	private void updateUI() {
		long memTotal = DeviceSize.getMemoryTotal();
		long memNoUse = DeviceSize.getMemoryNoUse(this);
		long memUse = (memTotal - memNoUse);
		// Used memory as a whole percent; for example, total 1000 and free 400 gives 600 * 100 /
		// 1000 = 60.
		int memory = (int) (memUse * 100 / memTotal);
		
		ProgressBar progressBarMemory = (ProgressBar) findViewById(R.id.progressBarMemory);
		progressBarMemory.setProgress(memory);
		
		TextViewTicker tvUseMemory = (TextViewTicker)findViewById(R.id.tvUseMemory);
		String message = mUse + DeviceSize.getFileSize(memUse);
		tvUseMemory.setText(message);
		
		TextViewTicker tvNoUseMemory = (TextViewTicker)findViewById(R.id.tvNoUseMemory);
		message = mNoUse + DeviceSize.getFileSize(memNoUse);
		tvNoUseMemory.setText(message);
		
		memTotal = DeviceSize.getInternalTotalMemorySize();
		memUse = DeviceSize.getInternalUseMemorySize();
		memNoUse = DeviceSize.getInternalNouseMemorySize();
		int phone = (int) (memUse * 100 / memTotal);
		ProgressBar progressBarPhone = (ProgressBar) findViewById(R.id.progressBarPhone);
		progressBarPhone.setProgress(phone);
		
		TextViewTicker tvUsePhone = (TextViewTicker)findViewById(R.id.tvUsePhone);
		message = mUse + DeviceSize.getFileSize(memUse);
		tvUsePhone.setText(message);
		
		TextViewTicker tvNoUsePhone = (TextViewTicker)findViewById(R.id.tvNoUsePhone);
		message = mNoUse +DeviceSize.getFileSize(memNoUse);
		tvNoUsePhone.setText(message);
		
		memTotal = DeviceSize.getExternalTotalSize();
		memUse = DeviceSize.getExternalUseSize();
		memNoUse = DeviceSize.getExternalNouseSize();
		int sdcard = 0;
		// A total of 0 leaves the SD card bar at 0 instead of dividing by zero.
		if(memTotal != 0) {
			sdcard = (int) (memUse * 100 / memTotal);
		}
		ProgressBar progressBarSdcard = (ProgressBar) findViewById(R.id.progressBarSdcard);
		progressBarSdcard.setProgress(sdcard);
		
		TextViewTicker tvUseSdcard = (TextViewTicker)findViewById(R.id.tvUseSdcard);
		message = mUse +DeviceSize.getFileSize(memUse);
		tvUseSdcard.setText(message);
		
		TextViewTicker tvNoUseSdcard = (TextViewTicker)findViewById(R.id.tvNoUseSdcard);
		message = mNoUse +  DeviceSize.getFileSize(memNoUse);
		tvNoUseSdcard.setText(message);

		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> process = am.getRunningAppProcesses();
		Button runProcess = (Button) findViewById(R.id.BtnRunProcess);
		String format = getString(R.string.task_run_process);
		// The running process count goes into the button's format string, the same one
		// mMemProcessReceiver uses.
		message = String.format(format, process.size());
		runProcess.setText(message);
		
		updateSignalStrength();
	}
	
	private void updateSignalStrength() {
		if(mSignal != null) {
			TextView tvSignalAsu = (TextView)findViewById(R.id.tvSignalAsu);
			TextView tvSignalDbm = (TextView)findViewById(R.id.tvSignalDbm);
			ProgressBar progressBarSignal = (ProgressBar) findViewById(R.id.progressBarSignal);
			
			int asu = 0;
			int dbm = 0;
			// dBm and asu are converted with dbm = 2 * asu - 113; for example, GSM asu 15 gives
			// -83 dBm, and CDMA -85 dBm gives asu (−85 + 113) / 2 = 14.
			if (!mSignal.isGsm()) {  
				dbm = mSignal.getCdmaDbm();  
				asu = (dbm + 113) / 2;
			}
			else {  
				asu = mSignal.getGsmSignalStrength();  
				dbm = (asu * 2) - 113;
			}
			
			// A reading of -1 is shown as 0.
			if (-1 == dbm) {
				dbm = 0;
			}
			
			if (-1 == asu) {
				asu = 0;
			}
			
			tvSignalAsu.setText("asu: "+ asu);
			tvSignalDbm.setText("dbm: "+ dbm);
			// The signal bar shows asu, not dBm.
			progressBarSignal.setProgress(asu);
		}
	}

	private BroadcastReceiver mMemProcessReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Missing extras default to 0, which the guard below turns into an empty memory bar.
			long memoryTotal = intent.getLongExtra("memeryTotal", 0);
			long memoryNoUse = intent.getLongExtra("memeryNoUse", 0);
			long memeryUse = intent.getLongExtra("memeryUse", 0);
			long processCount = intent.getLongExtra("process", 0);
			intent.getStringExtra("prompt");

			int memory = 0;
			if(memoryTotal != 0) {
				memory = (int) (memeryUse * 100 / memoryTotal);
			}
			ProgressBar progressBarMemory = (ProgressBar) findViewById(R.id.progressBarMemory);
			progressBarMemory.setProgress(memory);
			
			TextViewTicker tvUseMemory = (TextViewTicker)findViewById(R.id.tvUseMemory);
			String message = mUse +  DeviceSize.getFileSize(memeryUse);
			tvUseMemory.setText(message);
			
			TextViewTicker tvNoUseMemory = (TextViewTicker)findViewById(R.id.tvNoUseMemory);
			message = mNoUse + DeviceSize.getFileSize(memoryNoUse);
			tvNoUseMemory.setText(message);
			
			Button runProcess = (Button) findViewById(R.id.BtnRunProcess);
			String format = getString(R.string.task_run_process);
			message = String.format(format, processCount);
			runProcess.setText(message);
		}
	};
	
	public BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			updateUI();
		}
	};
	
	public PhoneStateListener mStateListener = new PhoneStateListener() {
		
		@Override
		public void onSignalStrengthChanged(int asu) {
			super.onSignalStrengthChanged(asu);
		}

		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			super.onSignalStrengthsChanged(signalStrength);
			// Stored so that updateUI, including after a configuration change, can redraw the
			// signal row without waiting for the next callback.
			mSignal = signalStrength;
			updateSignalStrength();
		}
	};
	
	/**
	 * Built while the activity is constructed, so messages, including the delayed ad timer
	 * message, are handled on the main thread.
	 */
	public  Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case MSG_HIDE_ADS:
					// Runs when the delayed message sent in init arrives on the main thread.
					findViewById(R.id.lladLayout).setVisibility(View.GONE);
					break;
			}
			super.handleMessage(msg);
		}
	};
}
