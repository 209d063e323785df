/*
 * Handles taps and touch feedback on the rows of the settings screen. A click maps the row's id to
 * a system settings screen and starts it. Rows whose screen may be absent try a second action or
 * an explicit component before giving up, and the ringtone row opens the activity's own dialog
 * instead. While a row is pressed it shows the skin's highlight and white text; otherwise it has
 * no background and black text.
 */
package com.mellenia.backup.setting;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.mellenia.backup.R;
import com.mellenia.backup.preference.BackupSettingConfig;

public class TableRowHandler implements View.OnClickListener, View.OnTouchListener
{
	private BackupSettingsActivity mActivity = null;
	
	public TableRowHandler(BackupSettingsActivity activity)
	{
		mActivity = activity;
	}
	
	@Override
	public void onClick(View v)
	{
		// The same Intent object is used for both attempts, so a fallback keeps whatever the first
		// attempt set on it.
		Intent intent = new Intent();
		switch(v.getId())
		{
			case R.id.trAirplane:
				intent.setAction("android.settings.WIRELESS_SETTINGS");
				break;
				
			case R.id.trWifi:
				intent.setAction("android.settings.WIFI_SETTINGS");
				break;
				
			case R.id.trBT:
				intent.setAction("android.settings.BLUETOOTH_SETTINGS");
				break;
				
			case R.id.trGPS:
				intent.setAction("android.settings.LOCATION_SOURCE_SETTINGS");
				break;
			case R.id.tr3G:
				// Rows with a fallback start the activity themselves and return, which skips the
				// shared start at the end of the method. If both attempts fail, only a stack trace
				// is printed.
				try
				{
					intent.setAction("android.settings.DATA_ROAMING_SETTINGS");
					mActivity.startActivity(intent);
				}
				catch (ActivityNotFoundException e)
				{
					try
					{
						// setComponent keeps the roaming action set above, so the retry is an
						// explicit intent to the phone settings that still carries that action.
						intent.setComponent(new ComponentName("com.android.phone", "com.android.phone.Settings"));
						mActivity.startActivity(intent);
					}
					catch (ActivityNotFoundException e2)
					{
						e2.printStackTrace();
					}
				}
				return;
				
			case R.id.trApn:
				intent.setAction("android.settings.APN_SETTINGS");
				break;
				
			case R.id.trScreentimeout:
			case R.id.trBrightness:
			case R.id.trRotate:
				try
				{
					// The display rows and the sound row retry by swapping only the action, from
					// the com.android.settings form to the android.settings form.
					intent.setAction("com.android.settings.DISPLAY_SETTINGS");
					mActivity.startActivity(intent);
				}
				catch (ActivityNotFoundException e)
				{
					try
					{
						intent.setAction("android.settings.DISPLAY_SETTINGS");
						mActivity.startActivity(intent);
					}
					catch (ActivityNotFoundException e2)
					{
						e2.printStackTrace();
					}
				}
				return;
			case R.id.trSound:
				try
				{
					intent.setAction("com.android.settings.SOUND_SETTINGS");
					mActivity.startActivity(intent);
				}
				catch (ActivityNotFoundException e)
				{
					try
					{
						intent.setAction("android.settings.SOUND_SETTINGS");
						mActivity.startActivity(intent);
					}
					catch (ActivityNotFoundException e2)
					{
						e2.printStackTrace();
					}
				}
				return;
		
			case R.id.trRingtone:
				mActivity.startRingtoneDialog();
				return;

			case R.id.trSyncAccount:
				
				try
				{
					intent.setAction("android.settings.SYNC_SETTINGS");
					mActivity.startActivity(intent);
				}
				catch (ActivityNotFoundException e)
				{
					try
					{
						intent.setComponent(new ComponentName("com.android.providers.subscribedfeeds", "com.android.settings.ManageAccountsSettings"));
						mActivity.startActivity(intent);
					}
					catch (ActivityNotFoundException e2)
					{
						e2.printStackTrace();
					}
				}
				
				return;
				
			case R.id.trUsbDebug:
				
				try
				{
					intent.setAction("android.settings.APPLICATION_DEVELOPMENT_SETTINGS");
					mActivity.startActivity(intent);
				}
				catch (ActivityNotFoundException e)
				{
					try
					{
						intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.DevelopmentSettings"));
						mActivity.startActivity(intent);
					}
					catch (ActivityNotFoundException e2)
					{
						e2.printStackTrace();
					}
				}
				
				return;
				
			case R.id.trInstallApp:
				
				try
				{
					intent.setAction("android.settings.APPLICATION_SETTINGS");
					mActivity.startActivity(intent);
				}
				catch (ActivityNotFoundException e)
				{
					try
					{
						intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.ApplicationSettings"));
						mActivity.startActivity(intent);
					}
					catch (ActivityNotFoundException e2)
					{
						e2.printStackTrace();
					}
				}
				
				return;
				
			// Any other id starts nothing.
			default:
				return;
		}
		
		// Reached only by the airplane, Wi-Fi, Bluetooth, location and APN rows, which break out
		// of the switch with just an action set.
		try
		{
			mActivity.startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Any action other than down restores the normal look, including move, up and cancel.
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			// With skin index 2, the background is the drawable whose id is R.drawable.item plus
			// 2. The skin drawables must therefore have consecutive ids starting at item.
			int index = BackupSettingConfig.getSkin();
			
			// processing for down touch; the selected-row background is offset by the skin index.
			v.setBackgroundResource(R.drawable.item + index);
			this.changeColorOfTextChild((TableRow) v, Color.WHITE, Color.WHITE);
		}
		else
		{
			// processing for up touch.
			v.setBackgroundDrawable(null);
			this.changeColorOfTextChild((TableRow) v, Color.BLACK, Color.BLACK);
		}
		
		// Returning false leaves the event unconsumed, so the row still handles it and its click
		// listener can fire.
		return false;
	}
	
	/**
	 * Expects the row's second virtual child to be a RelativeLayout whose first child is the title
	 * TextView. Every later child that is a TextView gets the description color, and other views
	 * are skipped.
	 */
	private void changeColorOfTextChild(TableRow row, int titleColor, int descColor)
	{
		RelativeLayout textContainer = (RelativeLayout) row.getVirtualChildAt(1);
		TextView title = (TextView) textContainer.getChildAt(0);
		title.setTextColor(titleColor);
		
		for (int i = 1; i < textContainer.getChildCount(); i++)
		{
			View tmpView = textContainer.getChildAt(i);
			if (tmpView instanceof TextView)
			{
				TextView child = (TextView) tmpView;
				child.setTextColor(descColor);
			}
		}
	}
	
}
