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
		// Providers are probed in order, and -1 from getCount means no answer. A count of 0 still
		// counts as an answer: if the first URI fails and URI_ALARMCLOCK2 returns 0, the type is
		// 1. When all five fail, 4 is returned.
		int alarmType = 0;
		int count = -1;

		count = BackupUtils.getCount(context, URI_ALARMCLOCK);
		if(count == -1){
			alarmType = 1;
			count = BackupUtils.getCount(context, URI_ALARMCLOCK2);
		}
		
		if(count == -1){
			alarmType = 2;
			count = BackupUtils.getCount(context, URI_ALARMGOOGLE);
		}
		
		if(count == -1){
			alarmType = 3;
			count = BackupUtils.getCount(context, URI_ALARMHTC);
		}
		
		if(count == -1){
			alarmType = 4;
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
		// Any type outside 0 to 4 gives null.
		Uri uri = null;
		if(alarmType == 0)uri = URI_ALARMCLOCK;
		else if(alarmType == 1)uri = URI_ALARMCLOCK2;
		else if(alarmType == 2){
			uri = URI_ALARMGOOGLE;
		}
		else if(alarmType == 3)uri = URI_ALARMHTC;
		else if(alarmType == 4)uri = URI_ALARMMOTO;
		return uri;
	}
}
