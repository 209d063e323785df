/*
 * Finds which clock app's alarm provider is present on the device and maps that choice to its
 * content URI, so alarm backup and restore address the right table. getAlarmType gives the type
 * that getAlarmUri expects.
 */
package com.mellenia.backup.alarm;

import android.content.Context;
import android.net.Uri;

import com.mellenia.backup.BackupUtils;

public class BackupAlarmUtils implements BackupUtils.Defs{
	/**
	 * 取得当前手机闹铃数据库类型
	 * 0: ALARMCLOCK, 1: ALARMCLOCK2, 2: ALARMGOOGLE, 3: ALARMHTC, 4: ALARMMOTO
	 * 
	 * @param context
	 * @return
	 */
	public static int getAlarmType(Context context){
		// Providers are probed in a fixed order and the first whose count is not -1 wins; a count
		// of 0 still counts as found.
		int alarmType = CLOCK_TYPE_DESK;
		int count = -1;

		count = BackupUtils.getCount(context, URI_ALARMCLOCK);
		if(count == -1){
			alarmType = CLOCK_TYPE_ALARM;
			count = BackupUtils.getCount(context, URI_ALARMCLOCK2);
		}
		
		if(count == -1){
			alarmType = CLOCK_TYPE_GOOGLE;
			count = BackupUtils.getCount(context, URI_ALARMGOOGLE);
		}
		
		if(count == -1){
			alarmType = CLOCK_TYPE_HTC;
			count = BackupUtils.getCount(context, URI_ALARMHTC);
		}
		
		// If every probe returns -1, the last type tried, CLOCK_TYPE_MOTO, is what is returned.
		if(count == -1){
			alarmType = CLOCK_TYPE_MOTO;
			count = BackupUtils.getCount(context, URI_ALARMMOTO);
		}
		
		return alarmType;
	}
	
	/**
	 * 取得当前手机闹铃数据库CONTENT URI
	 * 
	 * @param alarmType
	 * @return
	 */
	public static Uri getAlarmUri(int alarmType){
		// Any value other than the five clock types gives null.
		Uri uri = null;
		if(alarmType == CLOCK_TYPE_DESK)uri = URI_ALARMCLOCK;
		else if(alarmType == CLOCK_TYPE_ALARM)uri = URI_ALARMCLOCK2;
		else if(alarmType == CLOCK_TYPE_GOOGLE){
			uri = URI_ALARMGOOGLE;
		}
		else if(alarmType == CLOCK_TYPE_HTC)uri = URI_ALARMHTC;
		else if(alarmType == CLOCK_TYPE_MOTO)uri = URI_ALARMMOTO;
		return uri;
	}
}
