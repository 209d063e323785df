/*
 * One calendar row: sync bookkeeping, display flags and text, strings defaulting to empty rather
 * than null.
 */
package com.mellenia.backup.parse;

public class StructCalendarCalendars {
	public long id;
	public int backupType;					// 备份类型
	public String _sync_account			= "";
	public String _sync_account_type	= "";
	public String _sync_id				= "";
	public String _sync_version			= "";
	/**
	 * _sync_time is an int here, while the event records hold it as long.
	 */
	public int _sync_time;
	public int _sync_mark;
	public int _sync_dirty;
	public int _sync_data;

	public int access_level;
	public int color;
	public int selected;
	public int hidden;
	public int sync_events;

	public String timezone	= "";
	public String url		= "";
	public String name		= "";
	public String displayName = "";
	public String location	= "";
	public String alert		= "";

	public int organizerCanRespond;
}
