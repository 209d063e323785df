/*
 * Collects a fixed set of device, system, telephony, network and display readings as strings and
 * shows each one in its own labelled TextView. onCreate applies the skin, wires the back button,
 * and then calls update() before it fills any view, because the fields stay null until update()
 * has run. update() reads each value in its own try block, so one failing read stores the marker
 * "NULL" without stopping the others. onCreate then colours red every view whose value is null,
 * empty or exactly "NULL", so the user can see which readings could not be obtained.
 */
package com.mellenia.taskmanager;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.mellenia.backup.R;
import com.mellenia.backup.preference.BackupSettingConfig;
import com.mellenia.backup.preference.BackupSkinUtils;

import java.lang.reflect.Method;

public class MobileInfoActivity extends Activity implements View.OnClickListener {

	/**
	 * Each of these fields holds one reading as display text and is written only by update(); a
	 * read that throws leaves the literal "NULL", while a read that returns null leaves null, and
	 * onCreate treats both the same way.
	 */
	private String brand;
	private String model;
	private String serialno;

	private String android_id;
	private String release;
	private String sdk;

	private String bid;
	private String manufacturer;
	private String product;
	private String cpu_abi;
	private String display;
	private String device;
	private String fingerprint;

	private String imei;
	private String imsi;
	private String devicesoftwareversion;

	private String phonenum;
	private String phonetype;
	private String simserialnumber;
	private String simcountryiso;
	private String simoperator;
	private String simoperatorname;
	private String simstate;
	private String voicemailnumber;
	private String networkcountryiso;
	private String networkoperator;
	private String networkoperatorname;
	private String networktype;

	private String wifiadess;
	private String bluetoothadess;
	private String screensize;
	private String screendensity;
	private String getcid;
	private String getlac;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mobile_info_activity);

		// The skin index from the backup settings decides how the header title is styled, while
		// the background helper takes only the activity.
		int skinIndex = BackupSettingConfig.getSkin();
		BackupSkinUtils.setBackground(this);
		BackupSkinUtils.setHeaderTitle(this,
				findViewById(R.id.header_title), skinIndex);

		// The back button is the only view given this activity as its click listener, so onClick
		// only needs to handle that id.
		findViewById(R.id.btnBack).setOnClickListener(this);

		// update() must run before the setText calls below, or every view would receive null and
		// be flagged red.
		update();
		((TextView) findViewById(R.id.tvMobileBrand)).setText(brand);
		// TextUtils.isEmpty is true for both null and "", and the equals check catches the marker
		// set by a failed read, so all three cases turn the text opaque red (ARGB 0xFFFF0000); a
		// normal value keeps the layout's colour.
		if (TextUtils.isEmpty(brand) || brand.equals("NULL")) {
			((TextView) findViewById(R.id.tvMobileBrand))
					.setTextColor(0xFFFF0000);
		}
		((TextView) findViewById(R.id.tvMobileModel)).setText(model);
		if (TextUtils.isEmpty(model) || model.equals("NULL")) {
			((TextView) findViewById(R.id.tvMobileModel))
					.setTextColor(0xFFFF0000);
		}
		((TextView) findViewById(R.id.tvMobileSerialNo)).setText(serialno);
		// The serial number comes from a system property read by reflection in update(), so it is
		// more likely than the Build fields to end up as "NULL".
		if (TextUtils.isEmpty(serialno) || serialno.equals("NULL")) {
			((TextView) findViewById(R.id.tvMobileSerialNo))
					.setTextColor(0xFFFF0000);
		}

		((TextView) findViewById(R.id.tvMobileAndroidId)).setText(android_id);
		if (TextUtils.isEmpty(android_id) || android_id.equals("NULL")) {
			((TextView) findViewById(R.id.tvMobileAndroidId))
					.setTextColor(0xFFFF0000);
		}
		((TextView) findViewById(R.id.tvMobileAndroidVer)).setText(release);
		if (TextUtils.isEmpty(release) || release.equals("NULL")) {
			((TextView) findViewById(R.id.tvMobileAndroidVer))
					.setTextColor(0xFFFF0000);
		}
		((TextView) findViewById(R.id.tvMobileAndroidSdk)).setText(sdk);
		if (TextUtils.isEmpty(sdk) || sdk.equals("NULL")) {
			((TextView) findViewById(R.id.tvMobileAndroidSdk))
					.setTextColor(0xFFFF0000);
		}

		((TextView) findViewById(R.id.tvMobileBid)).setText(bid);
		if (TextUtils.isEmpty(bid) || bid.equals("NULL")) {
			((TextView) findViewById(R.id.tvMobileBid))
					.setTextColor(0xFFFF0000);
		}

		((TextView) findViewById(R.id.tvMobileManufacturer))
				.setText(manufacturer);
		if (TextUtils.isEmpty(manufacturer) || manufacturer.equals("NULL")) {
			((TextView) findViewById(R.id.tvMobileManufacturer))
					.setTextColor(0xFFFF0000);
		}
		((TextView) findViewById(R.id.tvMobileProduct)).setText(product);
		if (TextUtils.isEmpty(product) || product.equals("NULL")) {
			((TextView) findViewById(R.id.tvMobileProduct))
					.setTextColor(0xFFFF0000);
		}
		((TextView) findViewById(R.id.tvMobileCpuAbi)).setText(cpu_abi);
		if (TextUtils.isEmpty(cpu_abi) || cpu_abi.equals("NULL")) {
			((TextView) findViewById(R.id.tvMobileCpuAbi))
					.setTextColor(0xFFFF0000);
		}
		((TextView) findViewById(R.id.tvMobileDisplay)).setText(display);
		if (TextUtils.isEmpty(display) || display.equals("NULL")) {
			((TextView) findViewById(R.id.tvMobileDisplay))
					.setTextColor(0xFFFF0000);
		}
		((TextView) findViewById(R.id.tvMobileDevice)).setText(device);
		if (TextUtils.isEmpty(device) || device.equals("NULL")) {
			((TextView) findViewById(R.id.tvMobileDevice))
					.setTextColor(0xFFFF0000);
		}
		((TextView) findViewById(R.id.tvMobileFingerprint))
				.setText(fingerprint);
		if (TextUtils.isEmpty(fingerprint) || fingerprint.equals("NULL")) {
			((TextView) findViewById(R.id.tvMobileFingerprint))
					.setTextColor(0xFFFF0000);
		}

		((TextView) findViewById(R.id.tvMobileImei)).setText(imei);
		// The identifiers from here down come from TelephonyManager; one that returns null without
		// throwing is stored as null and still gets the red colour through the isEmpty test.
		if (TextUtils.isEmpty(imei) || imei.equals("NULL")) {
			((TextView) findViewById(R.id.tvMobileImei))
					.setTextColor(0xFFFF0000);
		}
		((TextView) findViewById(R.id.tvMobileImsi)).setText(imsi);
		if (TextUtils.isEmpty(imsi) || imsi.equals("NULL")) {
			((TextView) findViewById(R.id.tvMobileImsi))
					.setTextColor(0xFFFF0000);
		}
		((TextView) findViewById(R.id.tvMobileDevicesoftwareversion))
				.setText(devicesoftwareversion);
		if (TextUtils.isEmpty(devicesoftwareversion)
				|| devicesoftwareversion.equals("NULL")) {
			((TextView) findViewById(R.id.tvMobileDevicesoftwareversion))
					.setTextColor(0xFFFF0000);
		}

		((TextView) findViewById(R.id.tvMobilePhoneNumber)).setText(phonenum);
		if (TextUtils.isEmpty(phonenum) || phonenum.equals("NULL")) {
			((TextView) findViewById(R.id.tvMobilePhoneNumber))
					.setTextColor(0xFFFF0000);
		}
		((TextView) findViewById(R.id.tvMobilePhoneType)).setText(phonetype);
		// Phone type, SIM state and network type are shown as raw integer codes, for example "1",
		// because update() stores them with Integer.toString without mapping them to names.
		if (TextUtils.isEmpty(phonetype) || phonetype.equals("NULL")) {
			((TextView) findViewById(R.id.tvMobilePhoneType))
					.setTextColor(0xFFFF0000);
		}

		((TextView) findViewById(R.id.tvMobileSimserialnumber))
				.setText(simserialnumber);
		if (TextUtils.isEmpty(simserialnumber)
				|| simserialnumber.equals("NULL")) {
			((TextView) findViewById(R.id.tvMobileSimserialnumber))
					.setTextColor(0xFFFF0000);
		}
		((TextView) findViewById(R.id.tvMobileSimcountryiso))
				.setText(simcountryiso);
		if (TextUtils.isEmpty(simcountryiso) || simcountryiso.equals("NULL")) {
			((TextView) findViewById(R.id.tvMobileSimcountryiso))
					.setTextColor(0xFFFF0000);
		}
		((TextView) findViewById(R.id.tvMobileSimoperator))
				.setText(simoperator);
		if (TextUtils.isEmpty(simoperator) || simoperator.equals("NULL")) {
			((TextView) findViewById(R.id.tvMobileSimoperator))
					.setTextColor(0xFFFF0000);
		}
		((TextView) findViewById(R.id.tvMobileSimoperatorname))
				.setText(simoperatorname);
		if (TextUtils.isEmpty(simoperatorname)
				|| simoperatorname.equals("NULL")) {
			((TextView) findViewById(R.id.tvMobileSimoperatorname))
					.setTextColor(0xFFFF0000);
		}
		((TextView) findViewById(R.id.tvMobileSimstate)).setText(simstate);
		if (TextUtils.isEmpty(simstate) || simstate.equals("NULL")) {
			((TextView) findViewById(R.id.tvMobileSimstate))
					.setTextColor(0xFFFF0000);
		}
		((TextView) findViewById(R.id.tvMobileVoicemailnumber))
				.setText(voicemailnumber);
		if (TextUtils.isEmpty(voicemailnumber) || voicemailnumber.equals("NULL")) {
			((TextView) findViewById(R.id.tvMobileVoicemailnumber))
					.setTextColor(0xFFFF0000);
		}
		((TextView) findViewById(R.id.tvMobileNetworkcountryiso))
				.setText(networkcountryiso);
		if (TextUtils.isEmpty(networkcountryiso)
				|| networkcountryiso.equals("NULL")) {
			((TextView) findViewById(R.id.tvMobileNetworkcountryiso))
					.setTextColor(0xFFFF0000);
		}
		((TextView) findViewById(R.id.tvMobileNetworkoperator))
				.setText(networkoperator);
		if (TextUtils.isEmpty(networkoperator) || networkoperator.equals("NULL")) {
			((TextView) findViewById(R.id.tvMobileNetworkoperator))
					.setTextColor(0xFFFF0000);
		}
		((TextView) findViewById(R.id.tvMobileNetworkoperatorname))
				.setText(networkoperatorname);
		if (TextUtils.isEmpty(networkoperatorname)
				|| networkoperatorname.equals("NULL")) {
			((TextView) findViewById(R.id.tvMobileNetworkoperatorname))
					.setTextColor(0xFFFF0000);
		}
		((TextView) findViewById(R.id.tvMobileNetworktype))
				.setText(networktype);
		if (TextUtils.isEmpty(networktype) || networktype.equals("NULL")) {
			((TextView) findViewById(R.id.tvMobileNetworktype))
					.setTextColor(0xFFFF0000);
		}

		((TextView) findViewById(R.id.tvMobileWifiadess)).setText(wifiadess);
		if (TextUtils.isEmpty(wifiadess) || wifiadess.equals("NULL")) {
			((TextView) findViewById(R.id.tvMobileWifiadess))
					.setTextColor(0xFFFF0000);
		}
		((TextView) findViewById(R.id.tvMobileBluetoothadess))
				.setText(bluetoothadess);
		if (TextUtils.isEmpty(bluetoothadess) || bluetoothadess.equals("NULL")) {
			((TextView) findViewById(R.id.tvMobileBluetoothadess))
					.setTextColor(0xFFFF0000);
		}
		((TextView) findViewById(R.id.tvMobileScreensize)).setText(screensize);
		// The screen size is shown as "width*height" in pixels, for example "1080*1920".
		if (TextUtils.isEmpty(screensize) || screensize.equals("NULL")) {
			((TextView) findViewById(R.id.tvMobileScreensize))
					.setTextColor(0xFFFF0000);
		}
		((TextView) findViewById(R.id.tvMobileScreendensity))
				.setText(screendensity);
		if (TextUtils.isEmpty(screendensity) || screendensity.equals("NULL")) {
			((TextView) findViewById(R.id.tvMobileScreendensity))
					.setTextColor(0xFFFF0000);
		}
		((TextView) findViewById(R.id.tvMobileGetcid)).setText(getcid);
		// Cell id and area code are red whenever the current cell location is not a
		// GsmCellLocation or is null, since update() stores "NULL" in both cases.
		if (TextUtils.isEmpty(getcid) || getcid.equals("NULL")) {
			((TextView) findViewById(R.id.tvMobileGetcid)).setTextColor(0xFFFF0000);
		}
		((TextView) findViewById(R.id.tvMobileGetlac)).setText(getlac);
		if (TextUtils.isEmpty(getlac) || getlac.equals("NULL")) {
			((TextView) findViewById(R.id.tvMobileGetlac)).setTextColor(0xFFFF0000);
		}
	}

	@Override
	public void onClick(View v) {
		// Only the back button id leads to an action; finish() closes this screen, and any other
		// id is ignored.
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Fills every reading field, one try/catch per value, so an exception from one source such as
	 * a missing service or a refused permission only affects that field. The calls run one after
	 * another on the calling thread, and nothing is cached between calls, so calling it again
	 * refreshes every field.
	 */
	private void update() {
		try {
			brand = android.os.Build.BRAND;
		} catch (Exception e) {
			brand = "NULL";
		}
		try {
			model = android.os.Build.MODEL;
		} catch (Exception e) {
			model = "NULL";
		}
		try {
			// android.os.SystemProperties is reached through reflection because the class is not
			// part of the public SDK; if the class or its get(String) method cannot be found or
			// invoked, the catch stores "NULL".
			Class<?> cls = Class.forName("android.os.SystemProperties");
			Method get = cls.getMethod("get", String.class);
			serialno = (String) (get.invoke(cls, "ro.serialno"));
		} catch (Exception e) {
			serialno = "NULL";
		}

		try {
			android_id = Settings.Secure.getString(getContentResolver(),
					Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			android_id = "NULL";
		}
		try {
			release = Build.VERSION.RELEASE;
		} catch (Exception e) {
			release = "NULL";
		}
		try {
			// Build.VERSION.SDK is already a String, so it is stored as is, unlike the integer
			// readings further down.
			sdk = Build.VERSION.SDK;
		} catch (Exception e) {
			sdk = "NULL";
		}

		try {
			bid = Build.ID;
		} catch (Exception e) {
			bid = "NULL";
		}
		try {
			manufacturer = Build.MANUFACTURER;
		} catch (Exception e) {
			manufacturer = "NULL";
		}
		try {
			product = Build.PRODUCT;
		} catch (Exception e) {
			product = "NULL";
		}
		try {
			cpu_abi = Build.CPU_ABI;
		} catch (Exception e) {
			cpu_abi = "NULL";
		}
		try {
			display = Build.DISPLAY;
		} catch (Exception e) {
			display = "NULL";
		}
		try {
			device = Build.DEVICE;
		} catch (Exception e) {
			device = "NULL";
		}
		try {
			fingerprint = Build.FINGERPRINT;
		} catch (Exception e) {
			fingerprint = "NULL";
		}

		try {
			// Each telephony read fetches TelephonyManager again in its own try block, so a
			// failure to obtain or use the service marks only that one field.
			TelephonyManager phoneMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			imei = phoneMgr.getDeviceId();
		} catch (Exception e) {
			imei = "NULL";
		}
		try {
			TelephonyManager phoneMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			imsi = phoneMgr.getSubscriberId();
		} catch (Exception e) {
			imsi = "NULL";
		}
		try {
			TelephonyManager phoneMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			devicesoftwareversion = phoneMgr.getDeviceSoftwareVersion();
		} catch (Exception e) {
			devicesoftwareversion = "NULL";
		}
		try {
			TelephonyManager phoneMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			phonenum = phoneMgr.getLine1Number();
		} catch (Exception e) {
			phonenum = "NULL";
		}
		try {
			TelephonyManager phoneMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			// getPhoneType returns an int, and Integer.toString stores it as digits, for example 1
			// becomes "1".
			phonetype = Integer.toString(phoneMgr.getPhoneType());
		} catch (Exception e) {
			phonetype = "NULL";
		}
		try {
			TelephonyManager phoneMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			simserialnumber = phoneMgr.getSimSerialNumber();
		} catch (Exception e) {
			simserialnumber = "NULL";
		}
		try {
			TelephonyManager phoneMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			simcountryiso = phoneMgr.getSimCountryIso();
		} catch (Exception e) {
			simcountryiso = "NULL";
		}
		try {
			TelephonyManager phoneMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			simoperator = phoneMgr.getSimOperator();
		} catch (Exception e) {
			simoperator = "NULL";
		}
		try {
			TelephonyManager phoneMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			simoperatorname = phoneMgr.getSimOperatorName();
		} catch (Exception e) {
			simoperatorname = "NULL";
		}
		try {
			TelephonyManager phoneMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			simstate = Integer.toString(phoneMgr.getSimState());
		} catch (Exception e) {
			simstate = "NULL";
		}
		try {
			TelephonyManager phoneMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			voicemailnumber = phoneMgr.getVoiceMailNumber();
		} catch (Exception e) {
			voicemailnumber = "NULL";
		}
		try {
			TelephonyManager phoneMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			networkcountryiso = phoneMgr.getNetworkCountryIso();
		} catch (Exception e) {
			networkcountryiso = "NULL";
		}
		try {
			TelephonyManager phoneMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			networkoperator = phoneMgr.getNetworkOperator();
		} catch (Exception e) {
			networkoperator = "NULL";
		}
		try {
			TelephonyManager phoneMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			networkoperatorname = phoneMgr.getNetworkOperatorName();
		} catch (Exception e) {
			networkoperatorname = "NULL";
		}
		try {
			TelephonyManager phoneMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			networktype = Integer.toString(phoneMgr.getNetworkType());
		} catch (Exception e) {
			networktype = "NULL";
		}
		try {
			// A null WifiManager or a null connection info makes the chained calls throw
			// NullPointerException, which the catch turns into "NULL".
			android.net.wifi.WifiManager wm = (android.net.wifi.WifiManager) getSystemService(WIFI_SERVICE);
			android.net.wifi.WifiInfo winfo = wm.getConnectionInfo();
			wifiadess = winfo.getMacAddress();
		} catch (Exception e) {
			wifiadess = "NULL";
		}

		try {
			// getDefaultAdapter can give null on a device without Bluetooth; the call on ba then
			// throws, and the address becomes "NULL".
			BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
			bluetoothadess = ba.getAddress();
		} catch (Exception e) {
			bluetoothadess = "NULL";
		}

		try {
			// Metrics are filled from the default display of this activity's window; width and
			// height are joined with "*", so 720 and 1280 give "720*1280".
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int width = dm.widthPixels;
			int height = dm.heightPixels;
			screensize = Integer.toString(width) + "*" + Integer.toString(height);
		} catch (Exception e) {
			screensize = "NULL";
		}

		try {
			// The stored value is dm.density, the display's scale factor, turned into text with
			// Float.toString, so 2.0f becomes "2.0".
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			float densityDpi = dm.density;
			screendensity = Float.toString(densityDpi);
		} catch (Exception e) {
			screendensity = "NULL";
		}

		try {
			TelephonyManager mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			// The cast throws ClassCastException when the location is not a GsmCellLocation, and a
			// null location makes getCid throw NullPointerException; either way getcid becomes
			// "NULL".
			CellLocation cellLocation = mTelephonyManager.getCellLocation();
			GsmCellLocation gsmCell = (GsmCellLocation) cellLocation;
			getcid = Integer.toString(gsmCell.getCid());
		} catch (Exception e) {
			getcid = "NULL";
		}
		
		try {
			// The same lookup is repeated for the area code, so it follows the same null and cast
			// rules as the cell id above.
			TelephonyManager mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			CellLocation cellLocation = mTelephonyManager.getCellLocation();
			GsmCellLocation gsmCell = (GsmCellLocation) cellLocation;
			getlac = Integer.toString(gsmCell.getLac());
		} catch (Exception e) {
			getlac = "NULL";
		}
	}
}
