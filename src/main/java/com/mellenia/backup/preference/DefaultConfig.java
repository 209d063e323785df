/*
 * Holds one SharedPreferences instance in a static field shared by every subclass, with typed
 * getters and setters over it. initPrefer must run before any getter or setter, since all of them
 * read mPrefs directly.
 */
package com.mellenia.backup.preference;

import android.content.Context;
import android.content.SharedPreferences;

public class DefaultConfig {
	protected static SharedPreferences mPrefs = null;
	
	protected static void initPrefer(Context context, String name) {
		// Only the first call opens a file; later calls with another name keep the first one.
		if (mPrefs == null)
			mPrefs  = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}
	
	protected static SharedPreferences.Editor getEditor() {
		return mPrefs.edit();
	}
	
	/**
	 * The getters that take only a key return false, 0 or 0L when the key is missing.
	 */
	protected static boolean getSharedPrefBoolean(String key) {
		return mPrefs.getBoolean(key, false);
	}
	
	protected static int getSharedPrefInt(String key) {
		return mPrefs.getInt(key, 0);
	}
	
	protected static int getSharedPrefInt(String key, int defaultvalue) {
		return mPrefs.getInt(key, defaultvalue);
	}
	
	protected static long getSharedPrefLong(String key) {
		return mPrefs.getLong(key, 0);
	}
	
	protected static String getSharedPrefString(String key, String defaultvalue) {
		return mPrefs.getString(key, defaultvalue);
	}
	
	protected static void setSharedPref(String key, boolean value) {
		// Each setter opens its own editor and commits one key, so the write finishes
		// synchronously before the method returns.
		SharedPreferences.Editor ed = getEditor();
		ed.putBoolean(key, value);
		ed.commit();
	}
	
	protected static void setSharedPref(String key, int value) {
		SharedPreferences.Editor ed = getEditor();
		ed.putInt(key, value);
		ed.commit();
	}
	
	protected static void setSharedPref(String key, long value) {
		SharedPreferences.Editor ed = getEditor();
		ed.putLong(key, value);
		ed.commit();
	}
	
	protected static void setSharedPref(String key, String value) {
		SharedPreferences.Editor ed = getEditor();
		ed.putString(key, value);
		ed.commit();
	}
}
