/*
 * Flat record of one calendar event instance, combining event, calendar and sync fields, each
 * field public and set directly by callers. toString writes the main fields to the verbose log,
 * then returns Object's default text, not the field dump.
 */
package com.mellenia.backup.parse;

import android.util.Log;

public class StructCalendarByInstance {
	/**
	 * Log tag used by toString.
	 */
	private static final String TAG = "StructCalendarByInstance";
	
	public int backupType;
	public long calendar_id;
	public int color;
	public String description;
	public long dtend;
	public long dtstart;
	public long id;
	public String eventLocation;
	public int access_level;
	public int allDay;
	public int eventStatus;
	public int selected;
	public String timezone;
	public String title;

	public int selfAttendeeStatus;
	public String _sync_account;
	public String _sync_account_type;
	public long _sync_time;
	public String _sync_version;
	public long _sync_local_id;
	public long _sync_dirty;

	public int deleted;
	public String rrule;			// DURATION 和 RRULE 是互斥的，不能同时存在。
	public String duration;
	public int hasAlarm;
	public int guestsCanInviteOthers;
	public int guestsCanSeeGuests;
	public String ownerAccount;
	public String organizer;
	public String eventTimezone;
	/**
	 * lastDate is stored as is; nothing here derives it from the recurrence fields.
	 */
	public long lastDate;

	public String htmlUri;
	public String commentsUri;

	/**
	 * rdate, exrule and exdate are kept as raw text, with no parsing here.
	 */
	public String rdate;
	public String exrule; 		// EXRULE和EXDATE属性 表示一个事件不再出现（即取消该事件），可以使用这两个属性。
	public String exdate;
	
	public int visibility;
	
	public String originalEvent;
	public long originalInstanceTime;
	public int originalAllDay;
	public int hasAttendeeData;
	public int hasExtendedProperties;
	public int transparency;
	public int guestsCanModify;

	@Override
	public String toString() {
		// Logs 22 of the 45 fields; dtstart, dtend, rrule, backupType and the guest flags are not
		// included.
		Log.v(TAG, "toString()"
				 + ", id: "					+ id
				 + ", color: "				+ color
				 + ", access_level: "		+ access_level
				 + ", selected: "			+ selected
				 + ", timezone: "			+ timezone
				 + ", _sync_account: "		+ _sync_account
				 + ", _sync_account_type: "	+ _sync_account_type
				 + ", _sync_id: "			+ _sync_id
				 + ", _sync_time: "			+ _sync_time
				 + ", _sync_version: "		+ _sync_version
				 + ", _sync_local_id: "		+ _sync_local_id
				 + ", _sync_dirty: "		+ _sync_dirty
				 + ", calendar_id: "		+ calendar_id
				 + ", htmlUri: "			+ htmlUri
				 + ", title: "				+ title
				 + ", description: "        + description
				 + ", eventLocation: "		+ eventLocation
				 + ", eventStatus: "		+ eventStatus
				 + ", selfAttendeeStatus: "	+ selfAttendeeStatus
				 + ", commentsUri: "		+ commentsUri
				 + ", duration: "			+ duration
				 + ", eventTimezone: "		+ eventTimezone);
				
		// Returns Object's class-and-hash text, so callers printing this get no field values.
		return super.toString();
	}
	
	/**
	 * _sync_id sits below toString but is an ordinary field, logged with the sync fields.
	 */
	public String _sync_id;
}
