/*
 * Watches four secure system settings and pushes each change back into the settings screen:
 * allowed location providers, data roaming, ADB enabled and installing non-market apps. The
 * constructor opens one cursor per setting and wraps it in a ContentQueryMap that is kept updated.
 * Each map gets an observer that refreshes the matching display: the location one calls the
 * activity directly, and the other three go through ToggleButtonHandler. The cursors and maps stay
 * open until destoryListener is called, so the owner must call it once updates are no longer
 * wanted.
 */
package com.mellenia.backup.setting;

import android.content.ContentQueryMap;
import android.database.Cursor;
import android.provider.Settings;

import java.util.Observable;
import java.util.Observer;

public class SettingsContentListener
{
	private BackupSettingsActivity mActivity = null;

	private ContentQueryMap mContentQueryGps = null;
	private ContentQueryMap mContentDataRoam = null;
	private ContentQueryMap mContentQueryUsb = null;
	private ContentQueryMap mContentInstApp = null;

	private Cursor mQueryGpsCursor = null;
	private Cursor mDataRoamCursor = null;
	private Cursor mQueryUsbCursor = null;
	private Cursor mInstAppCursor = null;

	public SettingsContentListener(BackupSettingsActivity activity)
	{
		mActivity = activity;

		// Each query selects only the row whose name column equals the given key, so each map
		// holds at most one entry. Passing true to ContentQueryMap makes it re-read the cursor
		// when the content changes and then notify its observers.
		mQueryGpsCursor = activity.getContentResolver().query(Settings.Secure.CONTENT_URI, null, "(" + Settings.System.NAME + "=?)", new String[] { Settings.Secure.LOCATION_PROVIDERS_ALLOWED }, null);
		mContentQueryGps = new ContentQueryMap(mQueryGpsCursor, Settings.System.NAME, true, null);
		mContentQueryGps.addObserver(new SettingsObserver());

		mDataRoamCursor = activity.getContentResolver().query(Settings.Secure.CONTENT_URI, null, "(" + Settings.System.NAME + "=?)", new String[] { Settings.Secure.DATA_ROAMING }, null);
		mContentDataRoam = new ContentQueryMap(mDataRoamCursor, Settings.System.NAME, true, null);
		mContentDataRoam.addObserver(new SettingsDataRoamingObserver());

		mQueryUsbCursor = activity.getContentResolver().query(Settings.Secure.CONTENT_URI, null, "(" + Settings.System.NAME + "=?)", new String[] { Settings.Secure.ADB_ENABLED }, null);
		mContentQueryUsb = new ContentQueryMap(mQueryUsbCursor, Settings.System.NAME, true, null);
		mContentQueryUsb.addObserver(new SettingsUsbAdbObserver());

		mInstAppCursor = activity.getContentResolver().query(Settings.Secure.CONTENT_URI, null, "(" + Settings.System.NAME + "=?)", new String[] { Settings.Secure.INSTALL_NON_MARKET_APPS }, null);
		mContentInstApp = new ContentQueryMap(mInstAppCursor, Settings.System.NAME, true, null);
		mContentInstApp.addObserver(new SettingsInstAppObserver());
	}

	/**
	 * Closes every cursor first and then every map, and clears all eight fields. Because of the
	 * null checks, a second call does nothing.
	 */
	public void destoryListener()
	{
		if (null != mQueryGpsCursor)
		{
			mQueryGpsCursor.close();
		}

		if (null != mDataRoamCursor)
		{
			mDataRoamCursor.close();
		}

		if (null != mQueryUsbCursor)
		{
			mQueryUsbCursor.close();
		}

		if (null != mInstAppCursor)
		{
			mInstAppCursor.close();
		}

		if (null != mContentQueryGps)
		{
			mContentQueryGps.close();
		}

		if (null != mContentDataRoam)
		{
			mContentDataRoam.close();
		}

		if (null != mContentQueryUsb)
		{
			mContentQueryUsb.close();
		}

		if (null != mContentInstApp)
		{
			mContentInstApp.close();
		}

		mQueryGpsCursor = null;
		mDataRoamCursor = null;
		mQueryUsbCursor = null;
		mInstAppCursor = null;

		mContentQueryGps = null;
		mContentDataRoam = null;
		mContentQueryUsb = null;
		mContentInstApp = null;
	}

	/**
	 * Fires on any change to the location-providers map. The Observable and arg are ignored, so
	 * the activity only learns that something changed and not what the new value is.
	 */
	private final class SettingsObserver implements Observer
	{
		@Override
		public void update(Observable o, Object arg)
		{
			mActivity.setGpsModeMsg();
		}
	}

	/**
	 * Same pattern for data roaming: the change details are dropped and ToggleButtonHandler is
	 * handed the activity to redraw from.
	 */
	private final class SettingsDataRoamingObserver implements Observer
	{
		@Override
		public void update(Observable o, Object arg)
		{
			ToggleButtonHandler.setDataRoaming(mActivity);
		}
	}

	private final class SettingsUsbAdbObserver implements Observer
	{
		@Override
		public void update(Observable o, Object arg)
		{
			ToggleButtonHandler.setUsbDebug(mActivity);
		}
	}

	private final class SettingsInstAppObserver implements Observer
	{
		@Override
		public void update(Observable o, Object arg)
		{
			ToggleButtonHandler.setNonMarketAppsAllowed(mActivity);
		}
	}

}
