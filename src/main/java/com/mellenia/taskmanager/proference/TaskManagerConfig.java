/*
 * Holds the only-app flag in a static field backed by the "taskmanager" shared preferences;
 * initPrefer must run before getOnlyApp returns the saved value, which defaults to true.
 */
package com.mellenia.taskmanager.proference;

import android.content.Context;

import com.mellenia.backup.preference.DefaultConfig;

public class TaskManagerConfig extends DefaultConfig {
	
	private static boolean mOnlyApp = true;
	
	private static Context mContext = null;
	
	public interface Defs {
		String PREFS_NAME	= "taskmanager";
		
		String KEY_ONLY_APP	= "onlyapp";
	}

	public static void initPrefer(Context context) {
		mContext = context;
		initPrefer(context, Defs.PREFS_NAME);
		
		// Load the saved only-app setting.
		mOnlyApp = mPrefs.getBoolean(Defs.KEY_ONLY_APP, true);
	}
	
	public static boolean getOnlyApp() {
		return mOnlyApp;
	}
	
	public static void setOnlyApp(boolean nValue) {
		// Writes to storage only when the value actually changes.
		if (mOnlyApp != nValue) {
			mOnlyApp = nValue;
			
			setSharedPref(Defs.KEY_ONLY_APP, nValue);
		}
	}
}
