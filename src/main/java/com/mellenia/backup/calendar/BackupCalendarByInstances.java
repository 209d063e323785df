/*
 * Copies rows of a calendar view into a backup stream and reads them back. backupCursor turns the
 * cursor's current row into a StructCalendarByInstance through the private parse(Cursor), then
 * writes the id, the type and the body. parse(RandomAccessFile, long) reads that body back once
 * the caller has taken the id and type. The two field orders must stay identical, field by field
 * and type by type, or every later field and record in the stream is misread. restoreCursor writes
 * nothing to the provider, so the record only goes from the device into the file.
 */
package com.mellenia.backup.calendar;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.mellenia.backup.BackupDataStream;
import com.mellenia.backup.BackupUtils;
import com.mellenia.backup.parse.StructCalendarByInstance;

import java.io.RandomAccessFile;

/**
 * The record of a row of the calendar's calendar_alerts/by_instance view (an event joined with
 * its calendar). The view is read-only, so a restore only reads the record.
 */
public class BackupCalendarByInstances extends BackupDataStream implements BackupUtils.Defs {
	private static final String TAG = "BackupCalendarByInstances";

	/**
	 * Returns false without writing for a null stream or cursor. The cursor must already sit on a
	 * row; it is read but not moved.
	 */
	public static boolean backupCursor(RandomAccessFile o, Cursor c) {
		if (o == null || c == null) return false;

		StructCalendarByInstance object = parse(c);
		// Type 0 is the one BackupCalendarEvents.backupCursor also writes for a plain row; this
		// class never writes the types 1 and 2 that mark changes and deletes.
		object.backupType = 0;
		// The id and type come first so that a reader can take them before calling
		// parse(RandomAccessFile, long) for the body.
		writeLong(o, object.id);
		writeInt(o, object.backupType);
		writeLong(o, object.calendar_id);
		writeInt(o, object.color);
		writeString(o, object.description);
		writeLong(o, object.dtend);
		writeLong(o, object.dtstart);
		writeString(o, object.eventLocation);
		writeInt(o, object.access_level);
		writeInt(o, object.allDay);
		writeInt(o, object.eventStatus);
		writeInt(o, object.selected);
		writeString(o, object.timezone);
		writeString(o, object.title);
		writeInt(o, object.selfAttendeeStatus);
		writeString(o, object._sync_account);
		writeString(o, object._sync_account_type);
		writeString(o, object._sync_id);
		writeLong(o, object._sync_time);
		writeString(o, object._sync_version);
		writeLong(o, object._sync_local_id);
		writeLong(o, object._sync_dirty);
		writeInt(o, object.deleted);
		writeString(o, object.rrule);
		writeString(o, object.duration);
		writeInt(o, object.hasAlarm);
		writeInt(o, object.guestsCanInviteOthers);
		writeInt(o, object.guestsCanSeeGuests);
		writeString(o, object.ownerAccount);
		writeString(o, object.organizer);
		writeString(o, object.eventTimezone);
		writeLong(o, object.lastDate);
		writeString(o, object.htmlUri);
		writeString(o, object.commentsUri);
		writeString(o, object.rdate);
		writeString(o, object.exrule);
		writeString(o, object.exdate);
		writeInt(o, object.visibility);
		writeString(o, object.originalEvent);
		writeLong(o, object.originalInstanceTime);
		writeInt(o, object.originalAllDay);
		writeInt(o, object.hasAttendeeData);
		writeInt(o, object.hasExtendedProperties);
		writeInt(o, object.transparency);
		// Only the result of this final write is returned; the results of the writes above are not
		// checked.
		return writeInt(o, object.guestsCanModify);
	}

	/**
	 * Reads the body that backupCursor writes after the id and type. Returns null only for a null
	 * stream or an id below 0.
	 */
	public static StructCalendarByInstance parse(RandomAccessFile o, long id) {
		// Nothing is read when null is returned, so the stream position stays just after the id
		// and type the caller took.
		if (o == null || id < 0) return null;

		// Fields are read in exactly the order backupCursor writes them after the id and type.
		// Strings are kept as read and are not replaced by "" as BackupCalendarEvents.parse does.
		StructCalendarByInstance object = new StructCalendarByInstance();
		object.id = id;
		object.calendar_id = readLong(o);
		object.color = readInt(o);
		object.description = readString(o);
		object.dtend = readLong(o);
		object.dtstart = readLong(o);
		object.eventLocation = readString(o);
		object.access_level = readInt(o);
		object.allDay = readInt(o);
		object.eventStatus = readInt(o);
		object.selected = readInt(o);
		object.timezone = readString(o);
		object.title = readString(o);
		object.selfAttendeeStatus = readInt(o);
		object._sync_account = readString(o);
		object._sync_account_type = readString(o);
		object._sync_id = readString(o);
		object._sync_time = readLong(o);
		object._sync_version = readString(o);
		object._sync_local_id = readLong(o);
		object._sync_dirty = readLong(o);
		object.deleted = readInt(o);
		object.rrule = readString(o);
		object.duration = readString(o);
		object.hasAlarm = readInt(o);
		object.guestsCanInviteOthers = readInt(o);
		object.guestsCanSeeGuests = readInt(o);
		object.ownerAccount = readString(o);
		object.organizer = readString(o);
		object.eventTimezone = readString(o);
		object.lastDate = readLong(o);
		object.htmlUri = readString(o);
		object.commentsUri = readString(o);
		object.rdate = readString(o);
		object.exrule = readString(o);
		object.exdate = readString(o);
		object.visibility = readInt(o);
		object.originalEvent = readString(o);
		object.originalInstanceTime = readLong(o);
		object.originalAllDay = readInt(o);
		object.hasAttendeeData = readInt(o);
		object.hasExtendedProperties = readInt(o);
		object.transparency = readInt(o);
		object.guestsCanModify = readInt(o);
		return object;
	}

	/** The by_instance view takes no rows: nothing is written back and null is returned. */
	public static Uri restoreCursor(Context context, boolean bHasCalendar, StructCalendarByInstance object) {
		return null;
	}

	/** Columns the row lacks keep their defaults. */
	private static StructCalendarByInstance parse(Cursor c) {
		// A column the cursor lacks reads as -1 for numbers and "" for text through getLong and
		// getString below; for example, a view without guestsCanModify yields guestsCanModify =
		// -1. Int fields are read as long and cast, so values beyond the int range lose their high
		// bits.
		StructCalendarByInstance object = new StructCalendarByInstance();
		object.id = getLong(c, "_id");
		object.calendar_id = getLong(c, "calendar_id");
		object.color = (int) getLong(c, "color");
		object.description = getString(c, "description");
		object.dtend = getLong(c, "dtend");
		object.dtstart = getLong(c, "dtstart");
		object.eventLocation = getString(c, "eventLocation");
		object.access_level = (int) getLong(c, "access_level");
		object.allDay = (int) getLong(c, "allDay");
		object.eventStatus = (int) getLong(c, "eventStatus");
		object.selected = (int) getLong(c, "selected");
		object.timezone = getString(c, "timezone");
		object.title = getString(c, "title");
		object.selfAttendeeStatus = (int) getLong(c, "selfAttendeeStatus");
		object._sync_account = getString(c, "_sync_account");
		object._sync_account_type = getString(c, "_sync_account_type");
		object._sync_id = getString(c, "_sync_id");
		object._sync_time = getLong(c, "_sync_time");
		object._sync_version = getString(c, "_sync_version");
		object._sync_local_id = getLong(c, "_sync_local_id");
		object._sync_dirty = getLong(c, "_sync_dirty");
		object.deleted = (int) getLong(c, "deleted");
		object.rrule = getString(c, "rrule");
		object.duration = getString(c, "duration");
		object.hasAlarm = (int) getLong(c, "hasAlarm");
		object.guestsCanInviteOthers = (int) getLong(c, "guestsCanInviteOthers");
		object.guestsCanSeeGuests = (int) getLong(c, "guestsCanSeeGuests");
		object.ownerAccount = getString(c, "ownerAccount");
		object.organizer = getString(c, "organizer");
		object.eventTimezone = getString(c, "eventTimezone");
		object.lastDate = getLong(c, "lastDate");
		object.htmlUri = getString(c, "htmlUri");
		object.commentsUri = getString(c, "commentsUri");
		object.rdate = getString(c, "rdate");
		object.exrule = getString(c, "exrule");
		object.exdate = getString(c, "exdate");
		object.visibility = (int) getLong(c, "visibility");
		object.originalEvent = getString(c, "originalEvent");
		object.originalInstanceTime = getLong(c, "originalInstanceTime");
		object.originalAllDay = (int) getLong(c, "originalAllDay");
		object.hasAttendeeData = (int) getLong(c, "hasAttendeeData");
		object.hasExtendedProperties = (int) getLong(c, "hasExtendedProperties");
		object.transparency = (int) getLong(c, "transparency");
		object.guestsCanModify = (int) getLong(c, "guestsCanModify");
		return object;
	}

	/**
	 * Looks the column up by name, so a missing column gives -1 instead of an exception, unlike
	 * getColumnIndexOrThrow in BackupCalendarEvents.
	 */
	private static long getLong(Cursor c, String column) {
		int index = c.getColumnIndex(column);
		return (index < 0) ? -1 : c.getLong(index);
	}

	/**
	 * A missing column gives ""; a present column is returned as the cursor gives it.
	 */
	private static String getString(Cursor c, String column) {
		int index = c.getColumnIndex(column);
		return (index < 0) ? "" : c.getString(index);
	}
}
