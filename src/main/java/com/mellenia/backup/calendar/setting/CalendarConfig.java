/*
 * Keeps the calendar "fake_event" preference in a static field, loaded by initPrefer from the
 * "calendar" preference set with a default of true. getFakeEvent reads only the cached value, so
 * initPrefer must run first for it to match what is stored.
 */
package com.mellenia.backup.calendar.setting;

import android.content.Context;

import com.mellenia.backup.preference.DefaultConfig;

/****
 * 方便读取、设置Preference的配置
 */
public class CalendarConfig extends DefaultConfig {

	private static Context mContext = null;
	private static boolean mFakeEvent = true;
	
	public static interface Defs {
		public static final String	PREFS_NAME = "calendar";
		
		public static final String	KEY_RESTORE_FAKE 	= "fake_event";
	}
	
	// 初始化参数
	public static void initPrefer(Context context) {
		mContext = context;
		initPrefer(mContext, Defs.PREFS_NAME);
		mFakeEvent = mPrefs.getBoolean(Defs.KEY_RESTORE_FAKE, true);
	}
	
	/****
	 * 获取fake_event设置
	 */
	public static boolean getFakeEvent() {
		return mFakeEvent;
	}
	public static void setFakeEvent(boolean bSet) {
		// Writes to shared preferences only when the value actually changes, so repeating the same
		// value costs no write.
		if (mFakeEvent != bSet) {
			mFakeEvent = bSet;
			setSharedPref(Defs.KEY_RESTORE_FAKE, bSet);
		}
	}
	
}
