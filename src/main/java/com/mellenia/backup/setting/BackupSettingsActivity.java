/*
 * Builds the settings screen of toggles and rows for airplane mode, Wi-Fi, Bluetooth, GPS, mobile
 * data, screen timeout, brightness, sound, ringtone, rotation, sync, USB debugging and app
 * installs, and hands each control to a handler object that holds this activity. onCreate inflates
 * the layout, creates the handlers and three receivers for airplane, Wi-Fi and Bluetooth
 * broadcasts, applies the saved skin, registers the receivers, then reads the current device state
 * into the toggles and summaries. onResume re-reads the settings that can change while the screen
 * is in the background and stops ringtone playback, and onDestroy unregisters what onCreate
 * registered. Brightness goes out through a dialog activity and comes back through
 * onActivityResult to the brightness handler.
 */
package com.mellenia.backup.setting;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.mellenia.backup.R;
import com.mellenia.backup.preference.BackupSettingConfig;
import com.mellenia.backup.preference.BackupSkinUtils;

/**
 * 备份设置
 */
public class BackupSettingsActivity extends Activity implements View.OnClickListener {
    /**
     * Created and registered in onCreate and unregistered in onDestroy; a new receiver needs both
     * steps, since unregistering a receiver that was never registered throws
     * IllegalArgumentException.
     */
    private AirplaneBroadcastReceiver mAirReceiver = null;
    private WifiBroadcastReceiver mWifiReceiver = null;
    private BluetoothBroadcastReceiver mBtReceiver = null;

    /**
     * Each handler keeps this activity and finds its own views through it, so one instance serves
     * every row or button it is attached to; all of them must exist before the listeners below are
     * set.
     */
    private TableRowHandler mTableHandler = null;
    private ToggleButtonHandler mToggleHandler = null;
    private TimeoutButtonHandler mTimeoutHandler = null;
    private SoundButtonHandler mSoundHandler = null;
    private PhoneRingtoneHandler mRingtonHandler = null;
    private BrightnessButtonHandler mBrightHandler = null;
    private SettingsContentListener mSettingListener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.backup_settings_activity);

        mAirReceiver = new AirplaneBroadcastReceiver(this);
        mWifiReceiver = new WifiBroadcastReceiver(this);
        mBtReceiver = new BluetoothBroadcastReceiver(this);
        mToggleHandler = new ToggleButtonHandler(this);
        mTableHandler = new TableRowHandler(this);
        mTimeoutHandler = new TimeoutButtonHandler(this);
        mSoundHandler = new SoundButtonHandler(this);
        mRingtonHandler = new PhoneRingtoneHandler(this);
        mBrightHandler = new BrightnessButtonHandler(this);
        mSettingListener = new SettingsContentListener(this);

        // 初始化点击事件
        findViewById(R.id.btnBack).setOnClickListener(this);

        // TableRowHandler takes both clicks and touches for the same fourteen rows, so a new row
        // must be added to both lists and to the row skin list below.
        findViewById(R.id.trAirplane).setOnClickListener(mTableHandler);
        findViewById(R.id.trWifi).setOnClickListener(mTableHandler);
        findViewById(R.id.trBT).setOnClickListener(mTableHandler);
        findViewById(R.id.trGPS).setOnClickListener(mTableHandler);
        findViewById(R.id.tr3G).setOnClickListener(mTableHandler);
        findViewById(R.id.trApn).setOnClickListener(mTableHandler);
        findViewById(R.id.trScreentimeout).setOnClickListener(mTableHandler);
        findViewById(R.id.trBrightness).setOnClickListener(mTableHandler);
        findViewById(R.id.trSound).setOnClickListener(mTableHandler);
        findViewById(R.id.trRingtone).setOnClickListener(mTableHandler);
        findViewById(R.id.trRotate).setOnClickListener(mTableHandler);
        findViewById(R.id.trSyncAccount).setOnClickListener(mTableHandler);
        findViewById(R.id.trUsbDebug).setOnClickListener(mTableHandler);
        findViewById(R.id.trInstallApp).setOnClickListener(mTableHandler);
        findViewById(R.id.trAirplane).setOnTouchListener(mTableHandler);
        findViewById(R.id.trWifi).setOnTouchListener(mTableHandler);
        findViewById(R.id.trBT).setOnTouchListener(mTableHandler);
        findViewById(R.id.trGPS).setOnTouchListener(mTableHandler);
        findViewById(R.id.tr3G).setOnTouchListener(mTableHandler);
        findViewById(R.id.trApn).setOnTouchListener(mTableHandler);
        findViewById(R.id.trScreentimeout).setOnTouchListener(mTableHandler);
        findViewById(R.id.trBrightness).setOnTouchListener(mTableHandler);
        findViewById(R.id.trSound).setOnTouchListener(mTableHandler);
        findViewById(R.id.trRingtone).setOnTouchListener(mTableHandler);
        findViewById(R.id.trRotate).setOnTouchListener(mTableHandler);
        findViewById(R.id.trSyncAccount).setOnTouchListener(mTableHandler);
        findViewById(R.id.trUsbDebug).setOnTouchListener(mTableHandler);
        findViewById(R.id.trInstallApp).setOnTouchListener(mTableHandler);

        ((ToggleButton) findViewById(R.id.btnAirplane)).setOnClickListener(mToggleHandler);
        ((ToggleButton) findViewById(R.id.btnWifi)).setOnClickListener(mToggleHandler);
        ((ToggleButton) findViewById(R.id.btnBT)).setOnClickListener(mToggleHandler);
        ((ToggleButton) findViewById(R.id.btnGPS)).setOnClickListener(mToggleHandler);
        ((ToggleButton) findViewById(R.id.btn3G)).setOnClickListener(mToggleHandler);
        ((ToggleButton) findViewById(R.id.btnScreentimeout)).setOnClickListener(mToggleHandler);
        ((ToggleButton) findViewById(R.id.btnBrightness)).setOnClickListener(mToggleHandler);
        ((ToggleButton) findViewById(R.id.btnSound)).setOnClickListener(mToggleHandler);
        ((ToggleButton) findViewById(R.id.btnRotate)).setOnClickListener(mToggleHandler);
        ((ToggleButton) findViewById(R.id.btnSyncAccount)).setOnClickListener(mToggleHandler);
        ((ToggleButton) findViewById(R.id.btnUsbDebug)).setOnClickListener(mToggleHandler);
        ((ToggleButton) findViewById(R.id.btnInstallApp)).setOnClickListener(mToggleHandler);
        ((Button) findViewById(R.id.bnScreentimeout)).setOnClickListener(mTimeoutHandler);
        ((Button) findViewById(R.id.bnBrightness)).setOnClickListener(mBrightHandler);
        ((Button) findViewById(R.id.bnSound)).setOnClickListener(mSoundHandler);

        // 设置皮肤
        int index = BackupSettingConfig.getSkin();
        // The skin index is read once per creation, so a new skin choice shows only after the
        // activity is created again.
        BackupSkinUtils.setBackground(this);
        // The skin index is added to a fixed resource id, so the header backgrounds must keep
        // consecutive ids in skin order. Index 0 uses the base id, and index 2 uses the base id
        // plus 2. public.xml pins these ids, so a rebuild keeps them in order.
        findViewById(R.id.header_title).setBackgroundResource(
                R.drawable.bg_header + index);

        // The same index styles all fourteen rows and, below, the twelve toggles; the APN and
        // ringtone rows have no toggle and get only the row skin.
        BackupSkinUtils.setTableViewSkin(this, findViewById(R.id.trAirplane), index);
        BackupSkinUtils.setTableViewSkin(this, findViewById(R.id.trWifi), index);
        BackupSkinUtils.setTableViewSkin(this, findViewById(R.id.trBT), index);
        BackupSkinUtils.setTableViewSkin(this, findViewById(R.id.trGPS), index);
        BackupSkinUtils.setTableViewSkin(this, findViewById(R.id.tr3G), index);
        BackupSkinUtils.setTableViewSkin(this, findViewById(R.id.trApn), index);
        BackupSkinUtils.setTableViewSkin(this, findViewById(R.id.trScreentimeout), index);
        BackupSkinUtils.setTableViewSkin(this, findViewById(R.id.trBrightness), index);
        BackupSkinUtils.setTableViewSkin(this, findViewById(R.id.trSound), index);
        BackupSkinUtils.setTableViewSkin(this, findViewById(R.id.trRingtone), index);
        BackupSkinUtils.setTableViewSkin(this, findViewById(R.id.trRotate), index);
        BackupSkinUtils.setTableViewSkin(this, findViewById(R.id.trSyncAccount), index);
        BackupSkinUtils.setTableViewSkin(this, findViewById(R.id.trUsbDebug), index);
        BackupSkinUtils.setTableViewSkin(this, findViewById(R.id.trInstallApp), index);

        // 设置皮肤
        BackupSkinUtils.setToggleSkin(this, ((ToggleButton) findViewById(R.id.btnAirplane)), index);
        BackupSkinUtils.setToggleSkin(this, ((ToggleButton) findViewById(R.id.btnWifi)), index);
        BackupSkinUtils.setToggleSkin(this, ((ToggleButton) findViewById(R.id.btnBT)), index);
        BackupSkinUtils.setToggleSkin(this, ((ToggleButton) findViewById(R.id.btnGPS)), index);
        BackupSkinUtils.setToggleSkin(this, ((ToggleButton) findViewById(R.id.btn3G)), index);
        BackupSkinUtils.setToggleSkin(this, ((ToggleButton) findViewById(R.id.btnScreentimeout)),
                index);
        BackupSkinUtils.setToggleSkin(this, ((ToggleButton) findViewById(R.id.btnBrightness)),
                index);
        BackupSkinUtils.setToggleSkin(this, ((ToggleButton) findViewById(R.id.btnSound)), index);
        BackupSkinUtils.setToggleSkin(this, ((ToggleButton) findViewById(R.id.btnRotate)), index);
        BackupSkinUtils.setToggleSkin(this, ((ToggleButton) findViewById(R.id.btnSyncAccount)),
                index);
        BackupSkinUtils.setToggleSkin(this, ((ToggleButton) findViewById(R.id.btnUsbDebug)), index);
        BackupSkinUtils.setToggleSkin(this, ((ToggleButton) findViewById(R.id.btnInstallApp)),
                index);

        // 注册事件监听
        {
            IntentFilter filter = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            registerReceiver(mAirReceiver, filter);
        }
        // WIFI Status
        {
            IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            registerReceiver(mWifiReceiver, filter);
        }
        // Bluetooth Status
        {
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            registerReceiver(mBtReceiver, filter);
        }

        // The airplane state decides whether the Wi-Fi and Bluetooth reads below run at all; if
        // reading it throws, it counts as off, the airplane toggle is disabled and the shared
        // error text is shown.
        boolean isAirplaneEnable = false;
        {
            ToggleButton btnAirplane = (ToggleButton) findViewById(R.id.btnAirplane);
            TextView tvAirplane = (TextView) findViewById(R.id.tvAirplaneMsg);
            try {
                isAirplaneEnable = DeviceControl.getAirplaneMode(this);
                btnAirplane.setChecked(isAirplaneEnable);
                tvAirplane.setText(isAirplaneEnable ? R.string.setting_summery_on
                        : R.string.setting_summery_off);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                isAirplaneEnable = false;
                btnAirplane.setEnabled(false);
                tvAirplane.setText(R.string.setting_bt_summery_error);
            }
        }
        // With airplane mode on, this block and the Bluetooth block are skipped, so those two
        // toggles keep the checked state the layout gives them.
        if (false == isAirplaneEnable) {
            ToggleButton btnWifi = (ToggleButton) findViewById(R.id.btnWifi);
            TextView tvWifi = (TextView) findViewById(R.id.tvWifiMsg);
            boolean isWifiEnable = DeviceControl.getWifiMode(this);
            btnWifi.setChecked(isWifiEnable);
            tvWifi.setText(isWifiEnable ? R.string.setting_wifi_summery_on
                    : R.string.setting_wifi_summery_off);
        }
        if (false == isAirplaneEnable) {
            ToggleButton btnBT = (ToggleButton) findViewById(R.id.btnBT);
            TextView tvBT = (TextView) findViewById(R.id.tvBTMsg);
            // getBluetoothMode can throw SettingNotFoundException; the Bluetooth toggle is then
            // disabled with the error summary, the same handling the airplane receiver uses.
            try {
                boolean isBtEnable = DeviceControl.getBluetoothMode(this);
                btnBT.setChecked(isBtEnable);
                tvBT.setText(isBtEnable ? R.string.setting_summery_on : R.string.setting_summery_off);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                btnBT.setEnabled(false);
                tvBT.setText(R.string.setting_bt_summery_error);
            }
        }

        // GPS 状态
        setGpsModeMsg();
        // These static helpers find their own views on this activity; timeout, sound, rotation and
        // auto-sync are left to onResume, which always runs after onCreate, so the roaming row and
        // the ringtone summary are filled twice at start.
        ToggleButtonHandler.setBrightness(this);
        PhoneRingtoneHandler.setRingtoneMsg(this);

        ToggleButtonHandler.setDataRoaming(this);
        ToggleButtonHandler.setUsbDebug(this);
        ToggleButtonHandler.setNonMarketAppsAllowed(this);
    }

    /*
     * 从选择铃声返回后会走到onResume中
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, including the first one after onCreate, so the
        // timeout, sound, rotation, roaming and auto-sync rows pick up changes made while the
        // screen was hidden.
        setPartPhone();
        if (mRingtonHandler != null) {
            // Any ringtone the handler is playing is stopped before the summary is refreshed from
            // the current selection.
            mRingtonHandler.stopRingtone();
        }
        PhoneRingtoneHandler.setRingtoneMsg(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping here keeps a ringtone started by the handler from playing on after the screen
        // leaves the foreground.
        if (mRingtonHandler != null) {
            mRingtonHandler.stopRingtone();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The three receiver fields are set before registration in onCreate, so once onCreate has
        // finished, each of them is non-null and registered here.
        if (mAirReceiver != null) {
            unregisterReceiver(mAirReceiver);
        }
        if (mWifiReceiver != null) {
            unregisterReceiver(mWifiReceiver);
        }
        if (mBtReceiver != null) {
            unregisterReceiver(mBtReceiver);
        }
        if (mSettingListener != null) {
            // The settings listener is released through its own destoryListener call; that call is
            // the only teardown it gets in this class.
            mSettingListener.destoryListener();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the back button uses the activity itself as listener; every other control goes to
        // one of the handler objects.
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the brightness dialog's result is handled, and only with RESULT_OK, so a cancelled
        // dialog leaves brightness unchanged; since REQ_BRIGHTNESS is 0, any other request started
        // with code 0 would also arrive here.
        switch (requestCode) {
            case BrightnessButtonHandler.REQ_BRIGHTNESS:
                if (resultCode == RESULT_OK) {
                    mBrightHandler.resultBrightness(data);
                }
                break;

            default:
                break;
        }
    }

    /**
     * 设置部分字组件
     */
    private void setPartPhone() {
        // 锁屏时间
        ToggleButton btnTimeout = (ToggleButton) findViewById(R.id.btnScreentimeout);
        // The toggle and its summary are passed in together, so the static helper updates both
        // from the same current setting.
        TextView tvTimeout = (TextView) findViewById(R.id.tvScreentimeoutMsg);
        ToggleButtonHandler.setTimeOut(this, btnTimeout, tvTimeout);

        // 声音
        ToggleButton btnSound = (ToggleButton) findViewById(R.id.btnSound);
        TextView tvSound = (TextView) findViewById(R.id.tvSoundMsg);
        ImageView ivSound = (ImageView) findViewById(R.id.ivSound);
        // The icon is passed as well, so the sound helper can change it along with the toggle and
        // the text.
        ToggleButtonHandler.setSound(this, btnSound, tvSound, ivSound);

         /* 屏幕 */
        // 自动旋转
        ToggleButton btnRotate = (ToggleButton) findViewById(R.id.btnRotate);
        TextView tvRotate = (TextView) findViewById(R.id.tvRotateMsg);
        ImageView ivRotate = (ImageView) findViewById(R.id.ivRotate);
        // The rotation row gets the same toggle, text and icon treatment as the sound row.
        ToggleButtonHandler.setAutoRotate(this, btnRotate, tvRotate, ivRotate);

        // 漫游同步的监听
        ToggleButtonHandler.setDataRoaming(this);

        // 自动同步的监听
        ToggleButtonHandler.setMasterSyncAutomatically(this);
    }

    /**
     * GPS 状态信息
     */
    public void setGpsModeMsg() {
        // The toggle's checked state and its on/off summary come from the same boolean, so the two
        // always agree after this call.
        boolean bGpsMode = DeviceControl.getGPSMode(getApplicationContext());
        ToggleButton btnGPS = (ToggleButton) findViewById(R.id.btnGPS);
        TextView tvGPS = (TextView) findViewById(R.id.tvGPSMsg);
        btnGPS.setChecked(bGpsMode);
        tvGPS.setText(bGpsMode ? R.string.setting_summery_on : R.string.setting_summery_off);
    }

    /**
     * 开启铃声列表
     */
    public void startRingtoneDialog() {
        // Delegates to the ringtone handler, with this activity as the host for what it creates;
        // onResume later stops any playback and refreshes the ringtone summary.
        if (mRingtonHandler != null) {
            mRingtonHandler.create(this);
        }
    }

}
