/*
 * One name-value pair attached to a calendar event by event_id, both strings empty by default.
 */
package com.mellenia.backup.parse;

public class StructCalendarExtendedProperties {
	public long id;
	public int backupType;
	public long			event_id;				// INT（必须）
	public String name			= "";					// TEXT（必须），以_开头的名字由提供者拥有，其他名字值提供者自己定义
	public String value			= "";					// TEXT
}
