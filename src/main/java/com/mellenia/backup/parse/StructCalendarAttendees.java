package com.mellenia.backup.parse;

/**
 * One attendee row. attendeeName and attendeeEmail start null, unlike the empty-string defaults in
 * StructCalendarEvent.
 */
public class StructCalendarAttendees {
	public long id;
	public int backupType;				// 备份类型
	public long		event_id;			// INT（必须）
	public String attendeeName;			// TEXT
	public String attendeeEmail;		// TEXT（必须）
	public int attendeeStatus;			// INT ，这个字段为下列其中一个值
										//   ATTENDEE_STATUS_ACCEPTED
										//   ATTENDEE_STATUS_DECLINED
										//   ATTENDEE_STATUS_INVITED
										//   ATTENDEE_STATUS_NONE
										//   ATTENDEE_STATUS_TENTATIVE
	public int attendeeRelationship;	// INT ，ATTENDEE_RELATIONSHIP_*
	public int attendeeType;			// INT ，ATTENDEE_TYPE_*

}
