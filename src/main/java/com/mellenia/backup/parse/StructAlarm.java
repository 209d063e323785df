package com.mellenia.backup.parse;

/**
 * Holds one alarm row. message and alert start as empty strings, not null.
 */
public class StructAlarm {
	// 数据库原始信息
	public long		id;				// 主键
	public long		alarmtime;		// 告警时间
	public int		daysofweek;		// 一周中的哪些天告警
	public int		enabled;		// 是否有效，0：无效，1：有效
	public int		hour;			// 时，0~23
	public int		minutes;		// 分，0~59
	public String	message = "";	// 告警文字说明
	public String	alert = "";		// 告警具体操作
	public int		vibrate;		// 是否使用震动，0：不使用，1：使用

	// 备份参数信息
	public int		backupType;		// 是哪一种备份信息
}
