/*
 * Calendar-level record, mirroring StructCalendarCalendars field for field but with long sync
 * counters and strings left null by default.
 */
package com.mellenia.backup.parse;

public class StructCalendarEventEntities {
	public long	id;
	public String _sync_account;
	public String _sync_account_type;
	public String _sync_id;
	public String _sync_version;
	public long _sync_time;
	public long _sync_mark;
	public long _sync_dirty;
	public long _sync_data;
	
	public int access_level;
	public int color;
	public int selected;
	public int hidden;
	public int sync_events;
	
	public String timezone;
	public String url;
	public String name;
	public String displayName;
	public String location;
	public String alert;
	
	/**
	 * Starts at -1 here, while every other int field starts at 0.
	 */
	public int organizerCanRespond = -1;
	
	public int	backupType;					// 备份类型
}
