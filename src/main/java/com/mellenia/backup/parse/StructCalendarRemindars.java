/*
 * One reminder for an event: delivery method and minutes, linked by event_id.
 */
package com.mellenia.backup.parse;

public class StructCalendarRemindars {
	public long id;
	public int backupType;				// 备份类型
	public long event_id;
	public int method;			// 0：默认，1：警报，2：电子邮件：3：SMS
	public int minutes;
}
