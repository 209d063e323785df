/*
 * Record for one calendar event row, holding timing, recurrence, sync and guest fields; every
 * string starts empty, so readers need no null checks unless a caller assigns null.
 */
package com.mellenia.backup.parse;

public class StructCalendarEvent {
	public long id;
	public int backupType;					// 备份类型
	public long calendar_id;
	public long _sync_local_id;
	public String _sync_account = "";
	public String _sync_account_type = "";
	public String _sync_id = "";
	public long _sync_time;
	/**
	 * _sync_dirty is long here but int in StructCalendarCalendars.
	 */
	public long _sync_dirty;
	public String _sync_version = "";
	public String title = "";
	public String description = "";
	public String eventLocation = "";
	public String commentsUri = "";
	public String duration = "";
	public String eventTimezone = "";
	public int allDay;
	public int eventStatus;
	public String rrule = "";
	public String rdate = "";
	public String exrule = "";
	public String exdate = "";
	/**
	 * dtstart and dtend are longs; allDay is a separate int flag, not derived from them here.
	 */
	public long dtstart;
	public long dtend;
	public String originalEvent = "";
	public long originalInstanceTime;

	public String organizer = "";
	public int guestsCanModify;
	public int guestsCanInviteOthers;
	public int guestsCanSeeGuests;
	public long lastDate;			// 当有rrule/rdate/exrule/exdate时，这个值指定最后一次事件。
	public int hasAlarm;
	public int transparency;
	public int visibility;

	public int hasAttendeeData;
	public int hasExtendedProperties;

	public int originalAllDay;
	public int deleted;
}
