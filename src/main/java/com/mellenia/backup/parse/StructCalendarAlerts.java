package com.mellenia.backup.parse;

/**
 * Holds one calendar alert. All fields start at zero until assigned.
 */
public class StructCalendarAlerts {
	public long id;
	public int backupType;			// 备份类型
	public long event_id;		// 事件ID
	public long begin;		// 开始时间
	public long end;		// 结束时间
	public long alarmTime;		// 提醒时间
	public int state;		// 状态0初始，1告警，2忽略
	public int minutes;		// 分钟数
}
