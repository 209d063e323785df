/*
 * Mirrors backup records into a second history stream and records where each one starts. For each
 * kind of data (contact groups, contacts, call logs, four SMS boxes, calendars with their
 * attendees, events, reminders, alerts and extended properties, bookmarks, searches, alarms) there
 * is a cursor form, a struct form and a cursor-plus-struct form, and every one of them does
 * nothing when mbFirstBackup is true. The cursor and struct forms first call the kind's
 * save…PosToTable method. That method stores the stream's current position against the record id
 * in TableHistory under the kind's IDX_ slot. The form then passes the record to the kind's
 * Backup… class, which writes it. The cursor-plus-struct forms leave all of this to that class's
 * history routine, while backupKey and backupEndIdx write a key string and a -1 long into the same
 * stream.
 */
package com.mellenia.backup.history;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;

import com.mellenia.backup.BackupDataStream;
import com.mellenia.backup.BackupUtils;
import com.mellenia.backup.alarm.BackupAlarm;
import com.mellenia.backup.browser.BackupBrowser;
import com.mellenia.backup.browser.BackupBrowser14;
import com.mellenia.backup.calendar.BackupCalendar;
import com.mellenia.backup.calendar.BackupCalendar11;
import com.mellenia.backup.calendar.BackupCalendar14;
import com.mellenia.backup.calendar.BackupCalendarAlerts;
import com.mellenia.backup.calendar.BackupCalendarAttendees;
import com.mellenia.backup.calendar.BackupCalendarEvents;
import com.mellenia.backup.calendar.BackupCalendarEvents14;
import com.mellenia.backup.calendar.BackupCalendarExtendedProperties;
import com.mellenia.backup.calendar.BackupCalendarReminders;
import com.mellenia.backup.calllog.BackupCallLog;
import com.mellenia.backup.contact.BackupContact;
import com.mellenia.backup.contact.BackupContactGroup;
import com.mellenia.backup.parse.StructAlarm;
import com.mellenia.backup.parse.StructBrowserBookmark;
import com.mellenia.backup.parse.StructBrowserSearch;
import com.mellenia.backup.parse.StructCalendarAlerts;
import com.mellenia.backup.parse.StructCalendarAttendees;
import com.mellenia.backup.parse.StructCalendarCalendars;
import com.mellenia.backup.parse.StructCalendarEvent;
import com.mellenia.backup.parse.StructCalendarExtendedProperties;
import com.mellenia.backup.parse.StructCalendarRemindars;
import com.mellenia.backup.parse.StructCallLog;
import com.mellenia.backup.parse.StructContact;
import com.mellenia.backup.parse.StructContactGroup;
import com.mellenia.backup.parse.StructSmsFailed;
import com.mellenia.backup.parse.StructSmsInbox;
import com.mellenia.backup.parse.StructSmsOutbox;
import com.mellenia.backup.parse.StructSmsSent;
import com.mellenia.backup.provider.TableHistory;
import com.mellenia.backup.sms.BackupSmsFailed;
import com.mellenia.backup.sms.BackupSmsInbox;
import com.mellenia.backup.sms.BackupSmsOutbox;
import com.mellenia.backup.sms.BackupSmsSent;

import java.io.RandomAccessFile;

/**
 * 备份历史数据
 * 
 */
public class BackupHistoryData implements BackupUtils.Defs {
	private static final String TAG = "BackupHistoryData";
	private static final boolean DBG = false;
	
	// API level.
	static final int apiLevel = Build.VERSION.SDK_INT;
	
	//////////////////////////////////////
	// Backup
	//////////////////////////////////////
	
	public static void backupEndIdx(boolean mbFirstBackup, RandomAccessFile mHistoryStream) {		
		// Appends the long -1 to the history stream, but only when this is not a first backup; on
		// a first backup the stream is left exactly as it was, like every other method here.
		if (mbFirstBackup == false) {
			BackupDataStream.writeLong(mHistoryStream, -1L);
		}		
	}
	
	/**
	 * Writes the key string into the history stream and reports where the stream stands
	 * afterwards, so the returned position points just past the key rather than at its start.
	 */
	public static long backupKey(boolean mbFirstBackup, RandomAccessFile mHistoryStream, String key) {		
		// -1 is what the caller gets back on a first backup, when nothing is written; the save
		// methods below also treat -1 as "no usable position".
		long pos = -1;		
		if (mbFirstBackup == false) {
			BackupDataStream.writeString(mHistoryStream, key);
			// Taken after writeString, so if the key occupies bytes 100 to 119 the value returned
			// is the position following them, not 100.
			pos = BackupDataStream.getCurrentPosition(mHistoryStream);
		} 
		
		return pos;		
	}
	
	// ContactGroup
	public static void backupContactGroup(boolean mbFirstBackup, RandomAccessFile mHistoryStream, Cursor cursor, long date) {		
		// Cursor form: the row under the cursor's current position is indexed and then copied into
		// the history stream.
		if (mbFirstBackup == false) {
			// The position must be saved before backupCursor writes the row, so the stored offset
			// is where the row's bytes begin; swapping the two calls would index the end of the
			// row instead.
			saveContactGroupPosToTable(mHistoryStream, cursor, date);
			BackupContactGroup.backupCursor(mHistoryStream, cursor);
		}		
	}	
	public static void backupContactGroup(boolean mbFirstBackup, int backupType, RandomAccessFile mHistoryStream, 
			StructContactGroup object, long date) {		
		// Struct form: skipped entirely when backupType is 2, in addition to the first-backup
		// check; the cursor forms have no such check.
		if (mbFirstBackup == false && backupType != 2) {
			// The id comes from the struct's own field, so no cursor is needed here, and the
			// position is again captured before the struct is written.
			saveContactGroupPosToTable(mHistoryStream, object.id, date);
			// The leading true is passed on to the group writer unchanged; its meaning lives in
			// BackupContactGroup.
			BackupContactGroup.backupStructGroup(true, mHistoryStream, object);
		}		
	}
	public static void backupContactGroup(boolean mbFirstBackup, RandomAccessFile mHistoryStream,
			Cursor cursor, StructContactGroup object, long date) {	
		// Cursor-plus-struct form: no position is saved here, so any indexing for this path is
		// left to backupHistoryGroup, which also receives the date.
		if (mbFirstBackup == false) {
			BackupContactGroup.backupHistoryGroup(mHistoryStream, cursor, object, date);
		}	
	}
	public static void saveContactGroupPosToTable(RandomAccessFile mHistoryStream, Cursor cursor, long date) {		
		// Returns silently on a null stream or cursor, so nothing is indexed; the caller still
		// goes on to backupCursor afterwards.
		if (mHistoryStream == null || cursor == null) return;		
		// Assumes the record id is the cursor's first column; a query that puts another column
		// first would index the wrong id.
		long id = cursor.getLong(0);
		saveContactGroupPosToTable(mHistoryStream, id, date);		
	}
	public static void saveContactGroupPosToTable(RandomAccessFile mHistoryStream, long id, long date) {		
		if (mHistoryStream == null) return;		
		// Whatever position the stream reports right now becomes the offset stored for this id,
		// e.g. position 2048 for group id 7 gives TableHistory.save(IDX_CONTACT_GROUP, 7, 2048,
		// date).
		long pos = BackupDataStream.getCurrentPosition(mHistoryStream);
		// A position of -1 means none was available, and then no row is saved for this id at all.
		if (pos != -1) {
			// Each kind in this class passes its own IDX_ slot. Reusing a slot would mix the ids of
			// two kinds in TableHistory.
			TableHistory.save(IDX_CONTACT_GROUP, id, pos, date);
		}		
	}
	//ContactGroup end.	
	
	// Contact
	public static void backupContact(Context context, boolean mbFirstBackup, RandomAccessFile mHistoryStream, Cursor cursor, long date) {		
		// Same order as the other cursor forms: index the current position under the contact id,
		// then let BackupContact write the row; this one also needs the Context for the write.
		if (mbFirstBackup == false) {
			saveContactPosToTable(mHistoryStream, cursor, date);
			BackupContact.backupCursor(context, mHistoryStream, cursor);
		}		
	}
	public static void backupContact(Context context, boolean mbFirstBackup, int backupType, RandomAccessFile mHistoryStream, 
			StructContact object, long date) {
		// backupType 2 suppresses the struct write; the id stored is object.contactId, not a field
		// called id as in the other kinds.
		if (mbFirstBackup == false && backupType != 2) {
			saveContactPosToTable(mHistoryStream, object.contactId, date);
			BackupContact.backupStructContact(true, mHistoryStream, object);
		}		
	}
	/**
	 * Unlike the other cursor-plus-struct forms, this one carries a version number and hands off
	 * to BackupContactHistory rather than to BackupContact.
	 */
	public static void backupContact(Context context, int version, boolean mbFirstBackup, RandomAccessFile mHistoryStream,
			Cursor cursor, StructContact object, long date) {
		if (mbFirstBackup == false) {			
			BackupContactHistory.backupContact(context, version, mHistoryStream, cursor, object, date);
		}		
	}
	public static void saveContactPosToTable(RandomAccessFile mHistoryStream, Cursor cursor, long date) {		
		if (mHistoryStream == null || cursor == null) return;		
		// Column 0 is read as the contact id.
		long id = cursor.getLong(0);
		saveContactPosToTable(mHistoryStream, id, date);
	}
	public static void saveContactPosToTable(RandomAccessFile mHistoryStream, long id, long date) {		
		if (mHistoryStream == null) return;		
		// Position taken before the contact bytes are written, so it marks the start of the
		// record.
		long pos = BackupDataStream.getCurrentPosition(mHistoryStream);
		if (pos != -1) {
			TableHistory.save(IDX_CONTACT, id, pos, date);
		}		
	}
	// Contact end.
	
	
	
	// Call log
	public static void backupCallLog(boolean mbFirstBackup, RandomAccessFile mHistoryStream, Cursor cursor, long date) {		
		// Indexes the call-log row's start position under its id, then writes the row.
		if (mbFirstBackup == false) {
			saveCalllogPosToTable(mHistoryStream, cursor, date);
			BackupCallLog.backupCursor(mHistoryStream, cursor);
		}		
	}	
	public static void backupCalllog(boolean mbFirstBackup, int backupType, RandomAccessFile mHistoryStream, 
			StructCallLog object, long date) {		
		// Struct path for call logs; backupType 2 skips both the indexing and the write.
		if (mbFirstBackup == false && backupType != 2) {
			saveCalllogPosToTable(mHistoryStream, object.id, date);
			BackupCallLog.backupStructCalllog(true, mHistoryStream, object);
		}		
	}
	public static void backupCalllog(boolean mbFirstBackup, RandomAccessFile mHistoryStream,
			Cursor cursor, StructCallLog object, long date) {		
		if (mbFirstBackup == false) {
			// All work, including any indexing, is done by backupHistoryCalllog, which is given
			// the date as well.
			BackupCallLog.backupHistoryCalllog(mHistoryStream, cursor, object, date);
		}		
	}
	public static void saveCalllogPosToTable(RandomAccessFile mHistoryStream, Cursor cursor, long date) {		
		if (mHistoryStream == null || cursor == null) return;		
		// Call-log id read from the first cursor column.
		long id = cursor.getLong(0);
		saveCalllogPosToTable(mHistoryStream, id, date);		
	}
	public static void saveCalllogPosToTable(RandomAccessFile mHistoryStream, long id, long date) {		
		if (mHistoryStream == null) return;		
		// Only a real position (not -1) is stored, under the call-log slot.
		long pos = BackupDataStream.getCurrentPosition(mHistoryStream);
		if (pos != -1) {
			TableHistory.save(IDX_CALLLOG, id, pos, date);
		}		
	}
	// Call log end.
	
	// SMS Inbox
	public static void backupSmsInbox(boolean mbFirstBackup, RandomAccessFile mHistoryStream, Cursor cursor, long date) {		
		// Inbox cursor form: position saved first, then the message row is written.
		if (mbFirstBackup == false) {
			saveSmsInboxPosToTable(mHistoryStream, cursor, date);
			BackupSmsInbox.backupCursor(mHistoryStream, cursor);
		}		
	}	
	public static void backupSmsInbox(boolean mbFirstBackup, int backupType, RandomAccessFile mHistoryStream, 
			StructSmsInbox object, long date) {		
		// Inbox struct form, skipped for backupType 2.
		if (mbFirstBackup == false && backupType != 2) {
			saveSmsInboxPosToTable(mHistoryStream, object.id, date);
			BackupSmsInbox.backupStructInbox(true, mHistoryStream, object);
		}		
	}
	public static void backupSmsInbox(boolean mbFirstBackup, RandomAccessFile mHistoryStream,
			Cursor cursor, StructSmsInbox object, long date) {		
		if (mbFirstBackup == false) {
			// The history routine here gets no date, unlike the group, contact, call-log and alarm
			// variants.
			BackupSmsInbox.backupHistoryInbox(mHistoryStream, cursor, object);
		}		
	}
	public static void saveSmsInboxPosToTable(RandomAccessFile mHistoryStream, Cursor cursor, long date) {		
		if (mHistoryStream == null || cursor == null) return;		
		// Inbox message id taken from column 0.
		long id = cursor.getLong(0);
		saveSmsInboxPosToTable(mHistoryStream, id, date);		
	}
	public static void saveSmsInboxPosToTable(RandomAccessFile mHistoryStream, long id, long date) {		
		if (mHistoryStream == null) return;		
		// Start position of the inbox record, skipped when -1.
		long pos = BackupDataStream.getCurrentPosition(mHistoryStream);
		if (pos != -1) {
			TableHistory.save(IDX_SMS_INBOX, id, pos, date);
		}		
	}
	// SMS Inbox end.
	
	// SMS Failed
	public static void backupSmsFailed(boolean mbFirstBackup, RandomAccessFile mHistoryStream, Cursor cursor, long date) {		
		// Failed-SMS cursor form: index then write, in that order.
		if (mbFirstBackup == false) {
			saveSmsFailedPosToTable(mHistoryStream, cursor, date);
			BackupSmsFailed.backupCursor(mHistoryStream, cursor);
		}		
	}	
	public static void backupSmsFailed(boolean mbFirstBackup, int backupType, RandomAccessFile mHistoryStream, 
			StructSmsFailed object, long date) {		
		// Failed-SMS struct form, skipped for backupType 2.
		if (mbFirstBackup == false && backupType != 2) {
			saveSmsFailedPosToTable(mHistoryStream, object.id, date);
			BackupSmsFailed.backupStructFailed(true, mHistoryStream, object);
		}		
	}
	public static void backupSmsFailed(boolean mbFirstBackup, RandomAccessFile mHistoryStream,
			Cursor cursor, StructSmsFailed object, long date) {		
		if (mbFirstBackup == false) {
			// Delegates fully to backupHistoryFailed without a date.
			BackupSmsFailed.backupHistoryFailed(mHistoryStream, cursor, object);
		}		
	}
	public static void saveSmsFailedPosToTable(RandomAccessFile mHistoryStream, Cursor cursor, long date) {		
		if (mHistoryStream == null || cursor == null) return;		
		// Failed message id from column 0.
		long id = cursor.getLong(0);
		saveSmsFailedPosToTable(mHistoryStream, id, date);		
	}
	public static void saveSmsFailedPosToTable(RandomAccessFile mHistoryStream, long id, long date) {		
		if (mHistoryStream == null) return;		
		// Stored under the failed-SMS slot only when a position is available.
		long pos = BackupDataStream.getCurrentPosition(mHistoryStream);
		if (pos != -1) {
			TableHistory.save(IDX_SMS_FAILED, id, pos, date);
		}		
	}	
	// SMS Failed end.
	
	// SMS Sent
	public static void backupSmsSent(boolean mbFirstBackup, RandomAccessFile mHistoryStream, Cursor cursor, long date) {		
		// Sent-SMS cursor form: index the start position, then write the row.
		if (mbFirstBackup == false) {
			saveSmsSentPosToTable(mHistoryStream, cursor, date);
			BackupSmsSent.backupCursor(mHistoryStream, cursor);
		}		
	}	
	public static void backupSmsSent(boolean mbFirstBackup, int backupType, RandomAccessFile mHistoryStream, 
			StructSmsSent object, long date) {		
		// Sent-SMS struct form, skipped for backupType 2.
		if (mbFirstBackup == false && backupType != 2) {
			saveSmsSentPosToTable(mHistoryStream, object.id, date);
			BackupSmsSent.backupStructSent(true, mHistoryStream, object);
		}		
	}
	public static void backupSmsSent(boolean mbFirstBackup, RandomAccessFile mHistoryStream,
			Cursor cursor, StructSmsSent object, long date) {		
		if (mbFirstBackup == false) {
			// Delegates fully to backupHistorySent without a date.
			BackupSmsSent.backupHistorySent(mHistoryStream, cursor, object);
		}		
	}
	public static void saveSmsSentPosToTable(RandomAccessFile mHistoryStream, Cursor cursor, long date) {		
		if (mHistoryStream == null || cursor == null) return;		
		// Sent message id from column 0.
		long id = cursor.getLong(0);
		saveSmsSentPosToTable(mHistoryStream, id, date);		
	}
	public static void saveSmsSentPosToTable(RandomAccessFile mHistoryStream, long id, long date) {		
		if (mHistoryStream == null) return;		
		// Stored under the sent-SMS slot only when not -1.
		long pos = BackupDataStream.getCurrentPosition(mHistoryStream);
		if (pos != -1) {
			TableHistory.save(IDX_SMS_SENT, id, pos, date);
		}		
	}	
	// SMS Sent end.
	
	// SMS Outbox
	public static void backupSmsOutbox(boolean mbFirstBackup, RandomAccessFile mHistoryStream, Cursor cursor, long date) {		
		// Outbox cursor form: index then write.
		if (mbFirstBackup == false) {
			saveSmsOutboxPosToTable(mHistoryStream, cursor, date);
			BackupSmsOutbox.backupCursor(mHistoryStream, cursor);
		}		
	}	
	public static void backupSmsOutbox(boolean mbFirstBackup, int backupType, RandomAccessFile mHistoryStream, 
			StructSmsOutbox object, long date) {		
		// Outbox struct form, skipped for backupType 2.
		if (mbFirstBackup == false && backupType != 2) {
			saveSmsOutboxPosToTable(mHistoryStream, object.id, date);
			BackupSmsOutbox.backupStructOutbox(true, mHistoryStream, object);
		}		
	}
	public static void backupSmsOutbox(boolean mbFirstBackup, RandomAccessFile mHistoryStream,
			Cursor cursor, StructSmsOutbox object, long date) {		
		if (mbFirstBackup == false) {
			// Delegates fully to backupHistoryOutbox without a date.
			BackupSmsOutbox.backupHistoryOutbox(mHistoryStream, cursor, object);
		}		
	}
	public static void saveSmsOutboxPosToTable(RandomAccessFile mHistoryStream, Cursor cursor, long date) {		
		if (mHistoryStream == null || cursor == null) return;		
		// Outbox message id from column 0.
		long id = cursor.getLong(0);
		saveSmsOutboxPosToTable(mHistoryStream, id, date);		
	}
	public static void saveSmsOutboxPosToTable(RandomAccessFile mHistoryStream, long id, long date) {		
		if (mHistoryStream == null) return;		
		// Stored under the outbox slot only when not -1.
		long pos = BackupDataStream.getCurrentPosition(mHistoryStream);
		if (pos != -1) {
			TableHistory.save(IDX_SMS_OUTBOX, id, pos, date);
		}		
	}
	// SMS Outbox end.
	
	// Calendar
	public static void backupCalendars(boolean mbFirstBackup, RandomAccessFile mHistoryStream, Cursor cursor, long date) {		
		// The position is saved once, before the branch, so all three calendar writers start at
		// the indexed offset.
		if (mbFirstBackup == false) {
			saveCalendarPosToTable(mHistoryStream, cursor, date);
			
			// Three-way split on the device API level: below 11, 11 to 13, and 14 or higher each
			// use their own writer; e.g. apiLevel 13 goes to BackupCalendar11, 14 to
			// BackupCalendar14.
			if (apiLevel < 11) {
				// backup as usual.
				BackupCalendar.backupCursor(mHistoryStream, cursor);	
			} else if (apiLevel >= 11 && apiLevel < 14) {
				// backup the new Calendar format API level 11 to 14
				BackupCalendar11.backupCursor(mHistoryStream, cursor);
			} else {
				// backup the new Calendar format API level 14+
				BackupCalendar14.backupCursor(mHistoryStream, cursor);
			}
		}		
	}
	public static void backupCalendars(boolean mbFirstBackup, int backupType, RandomAccessFile mHistoryStream,
			StructCalendarCalendars object, long date) {	
		// Struct form for calendars, skipped for backupType 2.
		if (mbFirstBackup == false && backupType != 2) {
			saveCalendarPosToTable(mHistoryStream, object.id, date);
			// Only a two-way split here: API 11 and above, including 14+, use BackupCalendar11 for
			// struct writes, unlike the cursor and history forms.
			if (apiLevel < 11) {
				// backup as usual.
				BackupCalendar.backupStructCalendar(true, mHistoryStream, object);	
			} else {
				// backup the new Calendar format API level 11+.
				BackupCalendar11.backupStructCalendar(true, mHistoryStream, object);
			}
		}
	}
	public static void backupCalendars(boolean mbFirstBackup, RandomAccessFile mHistoryStream,
			Cursor cursor, StructCalendarCalendars object, long date) {
		if (mbFirstBackup == false) {
			// Same three-way API split as the cursor form, applied to the history routines.
			if (apiLevel < 11) {
				// backup as usual.
				BackupCalendar.backupHistoryCalendar(mHistoryStream, cursor, object);
			} else if (apiLevel >= 11 && apiLevel < 14) {
				// backup the new Calendar format API level 11 to 14
				BackupCalendar11.backupHistoryCalendar(mHistoryStream, cursor, object);
			} else {
				// backup the new Calendar format API level 14+
				BackupCalendar14.backupHistoryCalendar(mHistoryStream, cursor, object);
			}
		}		
	}
	public static void saveCalendarPosToTable(RandomAccessFile mHistoryStream, Cursor cursor, long date) {		
		if (mHistoryStream == null || cursor == null) return;
		
		// Calendar ids are looked up by the "_id" column name rather than assumed to be column 0,
		// because getColumnIndex finds the column wherever the query placed it.
		long id = cursor.getLong(cursor.getColumnIndex("_id"));
		saveCalendarPosToTable(mHistoryStream, id, date);		
	}
	public static void saveCalendarPosToTable(RandomAccessFile mHistoryStream, long id, long date) {		
		if (mHistoryStream == null) return;		
		// Calendar start position, stored only when not -1.
		long pos = BackupDataStream.getCurrentPosition(mHistoryStream);
		if (pos != -1) {
			TableHistory.save(IDX_CALENDAR, id, pos, date);
		}		
	}
	// Calendar end.
	
	// Calendar Attendees
	public static void backupCalendarAttendees(boolean mbFirstBackup, RandomAccessFile mHistoryStream, Cursor cursor, long date) {		
		// Attendee cursor form: index then write, with no API-level split.
		if (mbFirstBackup == false) {
			saveCalendarAttendeesPosToTable(mHistoryStream, cursor, date);
			BackupCalendarAttendees.backupCursor(mHistoryStream, cursor);
		}		
	}	
	public static void backupCalendarAttendees(boolean mbFirstBackup, int backupType, RandomAccessFile mHistoryStream, 
			StructCalendarAttendees object, long date) {		
		// Attendee struct form, skipped for backupType 2.
		if (mbFirstBackup == false && backupType != 2) {
			saveCalendarAttendeesPosToTable(mHistoryStream, object.id, date);
			BackupCalendarAttendees.backupStructAttendees(true, mHistoryStream, object);
		}		
	}
	public static void backupCalendarAttendees(boolean mbFirstBackup, RandomAccessFile mHistoryStream,
			Cursor cursor, StructCalendarAttendees object, long date) {		
		if (mbFirstBackup == false) {
			// Delegates fully to backupHistoryAttendees.
			BackupCalendarAttendees.backupHistoryAttendees(mHistoryStream, cursor, object);
		}		
	}
	public static void saveCalendarAttendeesPosToTable(RandomAccessFile mHistoryStream, Cursor cursor, long date) {		
		if (mHistoryStream == null || cursor == null) return;		
		// Attendee id from column 0.
		long id = cursor.getLong(0);
		saveCalendarAttendeesPosToTable(mHistoryStream, id, date);		
	}
	public static void saveCalendarAttendeesPosToTable(RandomAccessFile mHistoryStream, long id, long date) {		
		if (mHistoryStream == null) return;		
		// Stored under the attendees slot only when not -1.
		long pos = BackupDataStream.getCurrentPosition(mHistoryStream);
		if (pos != -1) {
			TableHistory.save(IDX_CALENDAR_ATTENDEES, id, pos, date);
		}		
	}
	// Calendar Attendees end.
	
	// Calendar Calendar Event
	public static void backupCalendarEvent(boolean mbFirstBackup, RandomAccessFile mHistoryStream, Cursor cursor, long date) {		
		if (mbFirstBackup == false) {
			// Position saved before the API split so either event writer starts at the indexed
			// offset.
			saveCalendarEventPosToTable(mHistoryStream, cursor, date);
			
			// Events split at API 14: below it BackupCalendarEvents, at 14 and above
			// BackupCalendarEvents14.
			if (apiLevel < 14) {
				// backup as usual.
				BackupCalendarEvents.backupCursor(mHistoryStream, cursor);
			} else {
				// API 14+ event rows go through the separate BackupCalendarEvents14 writer.
				BackupCalendarEvents14.backupCursor(mHistoryStream, cursor);	
			}
		}		
	}
	public static void backupCalendarEvent(boolean mbFirstBackup, int backupType, RandomAccessFile mHistoryStream, 
			StructCalendarEvent object, long date) {		
		// Event struct form, skipped for backupType 2.
		if (mbFirstBackup == false && backupType != 2) {
			saveCalendarEventPosToTable(mHistoryStream, object.id, date);
			// Struct events always go through BackupCalendarEvents, whatever apiLevel is.
			BackupCalendarEvents.backupStructEvent(true, mHistoryStream, object);
		}		
	}
	public static void backupCalendarEvent(boolean mbFirstBackup, RandomAccessFile mHistoryStream,
			Cursor cursor, StructCalendarEvent object, long date) {		
		if (mbFirstBackup == false) {
			// History routine chosen by the same API-14 split as the cursor form.
			if (apiLevel < 14) {
				BackupCalendarEvents.backupHistoryEvent(mHistoryStream, cursor, object);				
			} else {
				BackupCalendarEvents14.backupHistoryEvent(mHistoryStream, cursor, object);
			}
		}		
	}
	public static void saveCalendarEventPosToTable(RandomAccessFile mHistoryStream, Cursor cursor, long date) {		
		if (mHistoryStream == null || cursor == null) return;		
		// Event ids found by the "_id" column name, as for calendars.
		long id = cursor.getLong(cursor.getColumnIndex("_id"));
		saveCalendarEventPosToTable(mHistoryStream, id, date);		
	}
	public static void saveCalendarEventPosToTable(RandomAccessFile mHistoryStream, long id, long date) {		
		if (mHistoryStream == null) return;		
		// Event start position, stored only when not -1.
		long pos = BackupDataStream.getCurrentPosition(mHistoryStream);
		if (pos != -1) {
			TableHistory.save(IDX_CALENDAR_EVENT, id, pos, date);
		}		
	}
	// Calendar Calendar Event end.
	
	// Calendar Reminder
	public static void backupCalendarReminder(boolean mbFirstBackup, RandomAccessFile mHistoryStream, Cursor cursor, long date) {		
		if (mbFirstBackup == false) {
			// Reminder cursor form: index then write.
			saveCalendarReminderPosToTable(mHistoryStream, cursor, date);
			BackupCalendarReminders.backupCursor(mHistoryStream, cursor);
		}		
	}	
	public static void backupCalendarReminder(boolean mbFirstBackup, int backupType, RandomAccessFile mHistoryStream, 
			StructCalendarRemindars object, long date) {		
		if (mbFirstBackup == false && backupType != 2) {
			// Reminder struct form, skipped for backupType 2; indexing and writing both use the
			// struct's id field.
			saveCalendarReminderPosToTable(mHistoryStream, object.id, date);
			BackupCalendarReminders.backupStructReminder(true, mHistoryStream, object);
		}		
	}
	public static void backupCalendarReminder(boolean mbFirstBackup, RandomAccessFile mHistoryStream,
			Cursor cursor, StructCalendarRemindars object, long date) {		
		if (mbFirstBackup == false) {
			// Delegates fully to backupHistoryReminder.
			BackupCalendarReminders.backupHistoryReminder(mHistoryStream, cursor, object);
		}		
	}
	public static void saveCalendarReminderPosToTable(RandomAccessFile mHistoryStream, Cursor cursor, long date) {		
		if (mHistoryStream == null || cursor == null) return;		
		// Reminder id from column 0.
		long id = cursor.getLong(0);
		saveCalendarReminderPosToTable(mHistoryStream, id, date);		
	}
	public static void saveCalendarReminderPosToTable(RandomAccessFile mHistoryStream, long id, long date) {		
		if (mHistoryStream == null) return;		
		// Stored under the reminder slot only when not -1.
		long pos = BackupDataStream.getCurrentPosition(mHistoryStream);
		if (pos != -1) {
			TableHistory.save(IDX_CALENDAR_REMINDER, id, pos, date);
		}		
	}
	// Calendar Reminder end.
	
	// Calendar Alerts
	public static void backupCalendarAlert(boolean mbFirstBackup, RandomAccessFile mHistoryStream, Cursor cursor, long date) {		
		if (mbFirstBackup == false) {
			// Alert cursor form: index then write.
			saveCalendarAlertPosToTable(mHistoryStream, cursor, date);
			BackupCalendarAlerts.backupCursor(mHistoryStream, cursor);
		}		
	}	
	public static void backupCalendarAlert(boolean mbFirstBackup, int backupType, RandomAccessFile mHistoryStream, 
			StructCalendarAlerts object, long date) {		
		if (mbFirstBackup == false && backupType != 2) {
			// Alert struct form, skipped for backupType 2.
			saveCalendarAlertPosToTable(mHistoryStream, object.id, date);
			BackupCalendarAlerts.backupStructAlerts(true, mHistoryStream, object);
		}		
	}
	public static void backupCalendarAlert(boolean mbFirstBackup, RandomAccessFile mHistoryStream,
			Cursor cursor, StructCalendarAlerts object, long date) {		
		if (mbFirstBackup == false) {
			// Delegates fully to backupHistoryAlerts.
			BackupCalendarAlerts.backupHistoryAlerts(mHistoryStream, cursor, object);
		}		
	}
	public static void saveCalendarAlertPosToTable(RandomAccessFile mHistoryStream, Cursor cursor, long date) {		
		if (mHistoryStream == null || cursor == null) return;		
		// Alert id from column 0.
		long id = cursor.getLong(0);
		saveCalendarAlertPosToTable(mHistoryStream, id, date);		
	}
	public static void saveCalendarAlertPosToTable(RandomAccessFile mHistoryStream, long id, long date) {		
		if (mHistoryStream == null) return;		
		// Stored under the alerts slot only when not -1.
		long pos = BackupDataStream.getCurrentPosition(mHistoryStream);
		if (pos != -1) {
			TableHistory.save(IDX_CALENDAR_ALERTS, id, pos, date);
		}		
	}
	// Calendar Alerts end.
	
	// Calendar Extend
	public static void backupCalendarExtend(boolean mbFirstBackup, RandomAccessFile mHistoryStream, Cursor cursor, long date) {		
		if (mbFirstBackup == false) {
			// Extended-property cursor form: index then write.
			saveCalendarExtendPosToTable(mHistoryStream, cursor, date);
			BackupCalendarExtendedProperties.backupCursor(mHistoryStream, cursor);
		}		
	}	
	public static void backupCalendarExtend(boolean mbFirstBackup, int backupType, RandomAccessFile mHistoryStream, 
			StructCalendarExtendedProperties object, long date) {
		if (mbFirstBackup == false && backupType != 2) {
			// Extended-property struct form, skipped for backupType 2.
			saveCalendarExtendPosToTable(mHistoryStream, object.id, date);
			BackupCalendarExtendedProperties.backupStructExtendedProperties(true, mHistoryStream, object);
		}		
	}
	public static void backupCalendarExtend(boolean mbFirstBackup, RandomAccessFile mHistoryStream,
			Cursor cursor, StructCalendarExtendedProperties object, long date) {		
		if (mbFirstBackup == false) {
			// Delegates fully to backupHistoryExtendedProperties.
			BackupCalendarExtendedProperties.backupHistoryExtendedProperties(mHistoryStream, cursor, object);
		}		
	}
	public static void saveCalendarExtendPosToTable(RandomAccessFile mHistoryStream, Cursor cursor, long date) {		
		if (mHistoryStream == null || cursor == null) return;		
		// Extended-property id from column 0.
		long id = cursor.getLong(0);
		saveCalendarExtendPosToTable(mHistoryStream, id, date);		
	}
	public static void saveCalendarExtendPosToTable(RandomAccessFile mHistoryStream, long id, long date) {		
		if (mHistoryStream == null) return;		
		// Stored under the extends slot only when not -1.
		long pos = BackupDataStream.getCurrentPosition(mHistoryStream);
		if (pos != -1) {
			TableHistory.save(IDX_CALENDAR_EXTENDS, id, pos, date);
		}		
	}
	// Calendar Extend end.	
	
	// Bookmark
	public static void backupBrowserBook(boolean mbFirstBackup, RandomAccessFile mHistoryStream, Cursor cursor, long date) {		
		if (mbFirstBackup == false) {
			// Bookmark position saved before the API split, so both writers begin at the indexed
			// offset.
			saveBookmarkPosToTable(mHistoryStream, cursor, date);
			// Bookmarks split at API 14: BackupBrowser below, BackupBrowser14 at 14 and above.
			if (apiLevel < 14)
				BackupBrowser.backupBookCursor(mHistoryStream, cursor);
			else
				BackupBrowser14.backupBookCursor(mHistoryStream, cursor);
		}		
	}	
	public static void backupBrowserBook(boolean mbFirstBackup, int backupType, RandomAccessFile mHistoryStream, 
			StructBrowserBookmark object, long date) {		
		if (mbFirstBackup == false && backupType != 2) {
			saveBookmarkPosToTable(mHistoryStream, object.id, date);
			// Struct bookmarks always use BackupBrowser, with no API-level split.
			BackupBrowser.backupStructBookmark(true, mHistoryStream, object);
		}		
	}
	public static void backupBrowserBook(boolean mbFirstBackup, RandomAccessFile mHistoryStream,
			Cursor cursor, StructBrowserBookmark object, long date) {		
		if (mbFirstBackup == false) {
			// History routine chosen by the same API-14 split as the cursor form.
			if (apiLevel < 14)
				BackupBrowser.backupHistoryBookmark(mHistoryStream, cursor, object);
			else
				BackupBrowser14.backupHistoryBookmark(mHistoryStream, cursor, object);
		}		
	}
	public static void saveBookmarkPosToTable(RandomAccessFile mHistoryStream, Cursor cursor, long date) {		
		if (mHistoryStream == null || cursor == null) return;		
		// Bookmark ids found by the "_id" column name rather than by position.
		long id = cursor.getLong(cursor.getColumnIndex("_id"));
		saveBookmarkPosToTable(mHistoryStream, id, date);		
	}
	public static void saveBookmarkPosToTable(RandomAccessFile mHistoryStream, long id, long date) {		
		if (mHistoryStream == null) return;	
		
		// Bookmark start position, stored only when not -1.
		long pos = BackupDataStream.getCurrentPosition(mHistoryStream);
		if (pos != -1) {
			TableHistory.save(IDX_BROWSER, id, pos, date);
		}
	}
	// Bookmark end.
	
	// Search
	public static void backupBrowserSearch(boolean mbFirstBackup, RandomAccessFile mHistoryStream, Cursor cursor, long date) {		
		if (mbFirstBackup == false) {
			// Search cursor form: index then write, always through BackupBrowser regardless of API
			// level.
			saveSearchPosToTable(mHistoryStream, cursor, date);
			BackupBrowser.backupSearchCursor(mHistoryStream, cursor);
		}		
	}	
	public static void backupBrowserSearch(boolean mbFirstBackup, int backupType, RandomAccessFile mHistoryStream, 
			StructBrowserSearch object, long date) {		
		if (mbFirstBackup == false && backupType != 2) {
			// Search struct form, skipped for backupType 2.
			saveSearchPosToTable(mHistoryStream, object.id, date);
			BackupBrowser.backupStructSearch(true, mHistoryStream, object);
		}		
	}
	public static void backupBrowserSearch(boolean mbFirstBackup, RandomAccessFile mHistoryStream,
			Cursor cursor, StructBrowserSearch object, long date) {		
		if (mbFirstBackup == false) {
			// Delegates fully to backupHistorySearch.
			BackupBrowser.backupHistorySearch(mHistoryStream, cursor, object);
		}		
	}
	public static void saveSearchPosToTable(RandomAccessFile mHistoryStream, Cursor cursor, long date) {		
		if (mHistoryStream == null || cursor == null) return;		
		// Search id from column 0.
		long id = cursor.getLong(0);
		saveSearchPosToTable(mHistoryStream, id, date);		
	}
	public static void saveSearchPosToTable(RandomAccessFile mHistoryStream, long id, long date) {		
		if (mHistoryStream == null) return;		
		// Stored under the search slot only when not -1.
		long pos = BackupDataStream.getCurrentPosition(mHistoryStream);
		if (pos != -1) {
			TableHistory.save(IDX_BROWSER_SEARCH, id, pos, date);
		}		
	}
	// Search end.
	
	// Alarm
	public static void backupAlarm(boolean mbFirstBackup, RandomAccessFile mHistoryStream, Cursor cursor, long date) {		
		if (mbFirstBackup == false) {
			// Alarm cursor form: index then write.
			saveAlarmPosToTable(mHistoryStream, cursor, date);
			BackupAlarm.backupCursor(mHistoryStream, cursor);
		}		
	}	
	public static void backupAlarm(boolean mbFirstBackup, int backupType, RandomAccessFile mHistoryStream, 
			StructAlarm object, long date) {		
		if (mbFirstBackup == false && backupType != 2) {
			// Alarm struct form, skipped for backupType 2.
			saveAlarmPosToTable(mHistoryStream, object.id, date);
			BackupAlarm.backupStructAlarm(true, mHistoryStream, object);
		}		
	}
	public static void backupAlarm(boolean mbFirstBackup, RandomAccessFile mHistoryStream,
			Cursor cursor, StructAlarm object, long date) {		
		if (mbFirstBackup == false) {
			// Delegates fully to backupHistoryAlarm, which, like the group, contact and call-log
			// history routines, also receives the date.
			BackupAlarm.backupHistoryAlarm(mHistoryStream, cursor, object, date);
		}		
	}
	public static void saveAlarmPosToTable(RandomAccessFile mHistoryStream, Cursor cursor, long date) {		
		if (mHistoryStream == null || cursor == null) return;		
		// Alarm id from column 0.
		long id = cursor.getLong(0);
		saveAlarmPosToTable(mHistoryStream, id, date);		
	}
	public static void saveAlarmPosToTable(RandomAccessFile mHistoryStream, long id, long date) {		
		if (mHistoryStream == null) return;		
		// Stored under the alarm slot only when not -1.
		long pos = BackupDataStream.getCurrentPosition(mHistoryStream);
		if (pos != -1) {
			TableHistory.save(IDX_ALARM, id, pos, date);
		}		
	}
	// Alarm end.
	
}
