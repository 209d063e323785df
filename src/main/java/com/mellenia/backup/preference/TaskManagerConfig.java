/*
 * Keeps the task manager's active tab in a single instance backed by DefaultConfig preferences.
 */
package com.mellenia.backup.preference;

import android.content.Context;

public class TaskManagerConfig extends DefaultConfig {
	public interface Defs {
		public static final String PREFS_NAME  = "taskmanger";
		public static final String TAB_ACTIVE  = "activetab";
	}
	private static TaskManagerConfig mConfig = null;
	public static void initPrefer(Context context) {
		if (mConfig == null) {
			mConfig = new TaskManagerConfig();
			initPrefer(context, Defs.PREFS_NAME);
		}
		// Re-read on every call, including after the first, so the cached tab matches the stored
		// value.
		mConfig.mCurTab = mPrefs.getInt(Defs.TAB_ACTIVE, 0);
	}
	
	public static TaskManagerConfig get() {
		return mConfig;
	}
	private int mCurTab = 0;
	public int getCurTab() {
		return mCurTab;
	}
	public void setCurTab(int value) {
		// Writes only when the tab changes, so selecting the same tab again skips a commit.
		if (mCurTab != value) {
			mCurTab = value;
			setSharedPref(Defs.TAB_ACTIVE, value);
		}
	}
}
