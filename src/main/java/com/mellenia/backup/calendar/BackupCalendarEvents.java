/*
 * Moves calendar events between the calendar provider and a binary backup stream. Rows are read
 * into StructCalendarEvent by the private parse(Cursor) and written by write, which puts an
 * optional id and type before a fixed field order that parse(RandomAccessFile, long) reads back;
 * the two orders must match exactly. backupCursor writes plain rows. backupSmartEvent fills gaps
 * from a stored record and marks changes or deletes, and backupHistoryEvent writes both the
 * current and the stored body only when same finds a difference. restoreCursor, insert and delete
 * act on the provider through ContentResolver and choose the event Uri by API level.
 */
package com.mellenia.backup.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.mellenia.backup.BackupDataStream;
import com.mellenia.backup.BackupUtils;
import com.mellenia.backup.parse.StructCalendarEvent;

import java.io.RandomAccessFile;

/**
 * The event record of the backup file, read on every API level, and the events table of the
 * calendar before API 14. From API 14 BackupCalendarEvents14 reads the rows and writes them
 * through write here.
 */
public class BackupCalendarEvents extends BackupDataStream implements BackupUtils.Defs {
	private static final String TAG = "BackupCalendarEvents";
	private static final boolean DBG = false;
	/**
	 * Read once; API 7 and below use the _07 event Uri in every provider call here.
	 */
	private static final int apiLevel = Build.VERSION.SDK_INT;

	/**
	 * The events columns before API 14. Index 0 is the id and index 9 the title.
	 */
	public static final String[] mCalendarsCols = {
		"_id",
		"_sync_account",
		"_sync_account_type",
		"_sync_id",
		"_sync_version",
		"_sync_time",
		"_sync_local_id",
		"_sync_dirty",
		"calendar_id",
		"title",
		"description",
		"eventLocation",
		"eventStatus",
		"commentsUri",
		"dtstart",
		"dtend",
		"duration",
		"eventTimezone",
		"allDay",
		"visibility",
		"transparency",
		"hasAlarm",
		"hasExtendedProperties",
		"rrule",
		"rdate",
		"exrule",
		"exdate",
		"originalEvent",
		"originalInstanceTime",
		"originalAllDay",
		"lastDate",
		"hasAttendeeData",
		"guestsCanModify",
		"guestsCanInviteOthers",
		"guestsCanSeeGuests",
		"organizer",
		"deleted",
	};

	/**
	 * Writes a full record of type 0 for the cursor's current row; returns false for a null stream
	 * or cursor.
	 */
	public static boolean backupCursor(RandomAccessFile o, Cursor c) {
		if (o == null || c == null) return false;

		StructCalendarEvent object = parse(c);
		object.backupType = 0;
		return write(true, o, object);
	}

	/**
	 * With bWriteIdType false only the body is written, so the caller must write the id and type
	 * itself if the reader expects them.
	 */
	public static boolean backupStructEvent(boolean bWriteIdType, RandomAccessFile o, StructCalendarEvent object) {
		return write(bWriteIdType, o, object);
	}

	/**
	 * Writes the current row as a changed record (type 1), or as a deleted one (type 2) when it
	 * was deleted since the stored one. Empty text is filled from the stored record.
	 */
	public static boolean backupSmartEvent(RandomAccessFile o, Cursor c, StructCalendarEvent smart) {
		if (o == null || c == null || smart == null) return false;

		// Only blank text is taken from smart; numbers and times always come from the current row,
		// and smart's id is not used.
		StructCalendarEvent object = parse(c);
		if (TextUtils.isEmpty(object.title)) object.title = smart.title;
		if (TextUtils.isEmpty(object.description)) object.description = smart.description;
		if (TextUtils.isEmpty(object.eventLocation)) object.eventLocation = smart.eventLocation;
		if (TextUtils.isEmpty(object.duration)) object.duration = smart.duration;
		if (TextUtils.isEmpty(object.eventTimezone)) object.eventTimezone = smart.eventTimezone;
		if (TextUtils.isEmpty(object.rrule)) object.rrule = smart.rrule;
		if (TextUtils.isEmpty(object.rdate)) object.rdate = smart.rdate;
		if (TextUtils.isEmpty(object.exrule)) object.exrule = smart.exrule;
		if (TextUtils.isEmpty(object.exdate)) object.exdate = smart.exdate;
		if (TextUtils.isEmpty(object.organizer)) object.organizer = smart.organizer;
		// Example: smart.deleted 0 with a row deleted 1 gives 2; smart.deleted 1 with a row
		// deleted 1, or both 0, gives 1. Only a fresh delete is marked 2.
		object.backupType = (smart.deleted == 0 && object.deleted != 0) ? 2 : 1;
		return write(true, o, object);
	}

	/**
	 * Writes nothing when the row equals the stored record. Else id, type, the current body
	 * (left out for a delete, type 2) and the stored body.
	 */
	public static boolean backupHistoryEvent(RandomAccessFile o, Cursor c, StructCalendarEvent object) {
		// Returns true both when a difference was written and when nothing was, so the result does
		// not tell the two apart.
		if (o == null || c == null || object == null) return false;

		StructCalendarEvent obj = parse(c);
		if (!same(obj, object)) {
			// Same rule as in backupSmartEvent: type 2 only when the stored record was live and
			// the row is now deleted.
			obj.backupType = (object.deleted == 0 && obj.deleted != 0) ? 2 : 1;
			writeLong(o, obj.id);
			writeInt(o, obj.backupType);
			// A reader must read the type before the bodies: type 1 is followed by the current
			// body and then the stored one, type 2 by the stored body alone.
			if (obj.backupType != 2) {
				write(false, o, obj);
			}
			write(false, o, object);
		}
		return true;
	}

	/**
	 * Inserts the event under its own id when no row has it, or updates the row when it
	 * differs. Returns the Uri of an insert only.
	 */
	public static Uri restoreCursor(Context context, boolean bHasCalendar, StructCalendarEvent object) {
		// With bHasCalendar false the provider is never touched. Id 0 passes this check, while
		// insert and delete reject it.
		if (context == null || object == null || object.id < 0 || !bHasCalendar) return null;

		Uri uri = null;
		Uri eventUri = (apiLevel <= 7) ? URI_CALENDAR_EVENT_07 : URI_CALENDAR_EVENT;
		ContentResolver cr = context.getContentResolver();
		// The id is appended to the Uri so that the query and any update touch only that one row.
		Uri curi = ContentUris.withAppendedId(eventUri, object.id);
		Cursor c = cr.query(curi, mCalendarsCols, null, null, null);
		try {
			// A null cursor is treated like an empty one, so the event is inserted. The values
			// carry _id, so the new row keeps its backed-up id.
			if (c == null || c.getCount() == 0) {
				uri = cr.insert(eventUri, getContentValues(object));
			} else if (c.moveToFirst() && !same(parse(c), object)) {
				cr.update(curi, getContentValues(object), null, null);
			}
		} finally {
			// Closed in finally so that the cursor is released even if insert or update throws.
			if (c != null) c.close();
		}
		return uri;
	}

	public static Uri insert(Context context, StructCalendarEvent object) {
		// An id of 0 or below is rejected; the values include _id, so the new row takes this id.
		if (context == null || object == null || object.id <= 0) return null;

		Uri eventUri = (apiLevel <= 7) ? URI_CALENDAR_EVENT_07 : URI_CALENDAR_EVENT;
		return context.getContentResolver().insert(eventUri, getContentValues(object));
	}

	public static int delete(Context context, StructCalendarEvent object) {
		int ret = -1;
		// -1 means rejected input or an exception; otherwise the result is the provider's count of
		// deleted rows.
		if (context == null || object == null || object.id <= 0) return ret;

		Uri eventUri = (apiLevel <= 7) ? URI_CALENDAR_EVENT_07 : URI_CALENDAR_EVENT;
		try {
			// Selects by _id on the base event Uri rather than on an id-appended Uri. Any
			// exception is caught and leaves ret at -1.
			ret = context.getContentResolver().delete(eventUri, "_id = ?", new String[] { String.valueOf(object.id) });
		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * Reads the body that write puts after the id and type, which the caller has read. Returns
	 * null only for a null stream or an id below 0 (the end mark); strings are never null.
	 */
	public static StructCalendarEvent parse(RandomAccessFile o, long id) {
		if (o == null || id < 0) return null;

		// This field order is the contract with write: a field added to one must be added at the
		// same place in the other, or every following field and record is misread.
		StructCalendarEvent object = new StructCalendarEvent();
		object.id = id;
		object.calendar_id = readLong(o);
		object._sync_local_id = readLong(o);
		// text turns a null read into "" so that same can call equals on every string field.
		object._sync_account = text(readString(o));
		object._sync_account_type = text(readString(o));
		object._sync_id = text(readString(o));
		object._sync_time = readLong(o);
		object._sync_dirty = readLong(o);
		object._sync_version = text(readString(o));
		object.title = text(readString(o));
		object.description = text(readString(o));
		object.eventLocation = text(readString(o));
		object.commentsUri = text(readString(o));
		object.duration = text(readString(o));
		object.eventTimezone = text(readString(o));
		object.allDay = readInt(o);
		object.eventStatus = readInt(o);
		object.rrule = text(readString(o));
		object.rdate = text(readString(o));
		object.exrule = text(readString(o));
		object.exdate = text(readString(o));
		object.dtstart = readLong(o);
		object.dtend = readLong(o);
		object.originalEvent = text(readString(o));
		object.originalInstanceTime = readLong(o);
		object.organizer = text(readString(o));
		object.guestsCanModify = readInt(o);
		object.guestsCanInviteOthers = readInt(o);
		object.guestsCanSeeGuests = readInt(o);
		object.lastDate = readLong(o);
		object.hasAlarm = readInt(o);
		object.transparency = readInt(o);
		object.visibility = readInt(o);
		object.hasAttendeeData = readInt(o);
		object.hasExtendedProperties = readInt(o);
		object.originalAllDay = readInt(o);
		object.deleted = readInt(o);
		return object;
	}

	/**
	 * The record: an optional id and backupType, then every field in the order parse reads.
	 */
	static boolean write(boolean bWriteIdType, RandomAccessFile o, StructCalendarEvent object) {
		// With bWriteIdType false the caller writes the id and type itself, as backupHistoryEvent
		// does once before two bodies.
		if (o == null || object == null) return false;

		if (bWriteIdType) {
			writeLong(o, object.id);
			writeInt(o, object.backupType);
		}
		// This body order differs from the one in BackupCalendarByInstances, so the two records
		// cannot be read with each other's parse.
		writeLong(o, object.calendar_id);
		writeLong(o, object._sync_local_id);
		writeString(o, object._sync_account);
		writeString(o, object._sync_account_type);
		writeString(o, object._sync_id);
		writeLong(o, object._sync_time);
		writeLong(o, object._sync_dirty);
		writeString(o, object._sync_version);
		writeString(o, object.title);
		writeString(o, object.description);
		writeString(o, object.eventLocation);
		writeString(o, object.commentsUri);
		writeString(o, object.duration);
		writeString(o, object.eventTimezone);
		writeInt(o, object.allDay);
		writeInt(o, object.eventStatus);
		writeString(o, object.rrule);
		writeString(o, object.rdate);
		writeString(o, object.exrule);
		writeString(o, object.exdate);
		writeLong(o, object.dtstart);
		writeLong(o, object.dtend);
		writeString(o, object.originalEvent);
		writeLong(o, object.originalInstanceTime);
		writeString(o, object.organizer);
		writeInt(o, object.guestsCanModify);
		writeInt(o, object.guestsCanInviteOthers);
		writeInt(o, object.guestsCanSeeGuests);
		writeLong(o, object.lastDate);
		writeInt(o, object.hasAlarm);
		writeInt(o, object.transparency);
		writeInt(o, object.visibility);
		writeInt(o, object.hasAttendeeData);
		writeInt(o, object.hasExtendedProperties);
		writeInt(o, object.originalAllDay);
		// Only the result of this final write is returned.
		return writeInt(o, object.deleted);
	}

	/** Reads a row of mCalendarsCols by column name; null text becomes "". */
	private static StructCalendarEvent parse(Cursor c) {
		StructCalendarEvent object = new StructCalendarEvent();
		// getColumnIndexOrThrow throws IllegalArgumentException when a column is absent, so the
		// cursor must project every column read here; mCalendarsCols does.
		object.id = c.getLong(c.getColumnIndexOrThrow("_id"));
		object._sync_account = text(c.getString(c.getColumnIndexOrThrow("_sync_account")));
		object._sync_account_type = text(c.getString(c.getColumnIndexOrThrow("_sync_account_type")));
		object._sync_id = text(c.getString(c.getColumnIndexOrThrow("_sync_id")));
		object._sync_version = text(c.getString(c.getColumnIndexOrThrow("_sync_version")));
		object._sync_time = c.getLong(c.getColumnIndexOrThrow("_sync_time"));
		object._sync_local_id = c.getLong(c.getColumnIndexOrThrow("_sync_local_id"));
		object._sync_dirty = c.getLong(c.getColumnIndexOrThrow("_sync_dirty"));
		object.calendar_id = c.getLong(c.getColumnIndexOrThrow("calendar_id"));
		object.title = text(c.getString(c.getColumnIndexOrThrow("title")));
		object.description = text(c.getString(c.getColumnIndexOrThrow("description")));
		object.eventLocation = text(c.getString(c.getColumnIndexOrThrow("eventLocation")));
		object.eventStatus = c.getInt(c.getColumnIndexOrThrow("eventStatus"));
		object.commentsUri = text(c.getString(c.getColumnIndexOrThrow("commentsUri")));
		object.dtstart = c.getLong(c.getColumnIndexOrThrow("dtstart"));
		object.dtend = c.getLong(c.getColumnIndexOrThrow("dtend"));
		object.duration = text(c.getString(c.getColumnIndexOrThrow("duration")));
		object.eventTimezone = text(c.getString(c.getColumnIndexOrThrow("eventTimezone")));
		object.allDay = c.getInt(c.getColumnIndexOrThrow("allDay"));
		object.visibility = c.getInt(c.getColumnIndexOrThrow("visibility"));
		object.transparency = c.getInt(c.getColumnIndexOrThrow("transparency"));
		object.hasAlarm = c.getInt(c.getColumnIndexOrThrow("hasAlarm"));
		object.hasExtendedProperties = c.getInt(c.getColumnIndexOrThrow("hasExtendedProperties"));
		object.rrule = text(c.getString(c.getColumnIndexOrThrow("rrule")));
		object.rdate = text(c.getString(c.getColumnIndexOrThrow("rdate")));
		object.exrule = text(c.getString(c.getColumnIndexOrThrow("exrule")));
		object.exdate = text(c.getString(c.getColumnIndexOrThrow("exdate")));
		object.originalEvent = text(c.getString(c.getColumnIndexOrThrow("originalEvent")));
		object.originalInstanceTime = c.getLong(c.getColumnIndexOrThrow("originalInstanceTime"));
		object.originalAllDay = c.getInt(c.getColumnIndexOrThrow("originalAllDay"));
		object.lastDate = c.getLong(c.getColumnIndexOrThrow("lastDate"));
		object.hasAttendeeData = c.getInt(c.getColumnIndexOrThrow("hasAttendeeData"));
		object.guestsCanModify = c.getInt(c.getColumnIndexOrThrow("guestsCanModify"));
		object.guestsCanInviteOthers = c.getInt(c.getColumnIndexOrThrow("guestsCanInviteOthers"));
		object.guestsCanSeeGuests = c.getInt(c.getColumnIndexOrThrow("guestsCanSeeGuests"));
		object.organizer = text(c.getString(c.getColumnIndexOrThrow("organizer")));
		object.deleted = c.getInt(c.getColumnIndexOrThrow("deleted"));
		return object;
	}

	/**
	 * Compares calendar_id and every event field except id, commentsUri and the _sync_ fields, so
	 * a row that differs only in those counts as the same. Strings are compared with equals, so
	 * both records need non-null text, which both parse methods give through text.
	 */
	private static boolean same(StructCalendarEvent a, StructCalendarEvent b) {
		return a.calendar_id == b.calendar_id
				&& a.title.equals(b.title)
				&& a.description.equals(b.description)
				&& a.eventLocation.equals(b.eventLocation)
				&& a.eventStatus == b.eventStatus
				&& a.dtstart == b.dtstart
				&& a.dtend == b.dtend
				&& a.duration.equals(b.duration)
				&& a.eventTimezone.equals(b.eventTimezone)
				&& a.allDay == b.allDay
				&& a.visibility == b.visibility
				&& a.transparency == b.transparency
				&& a.hasAlarm == b.hasAlarm
				&& a.hasExtendedProperties == b.hasExtendedProperties
				&& a.rrule.equals(b.rrule)
				&& a.rdate.equals(b.rdate)
				&& a.exrule.equals(b.exrule)
				&& a.exdate.equals(b.exdate)
				&& a.originalEvent.equals(b.originalEvent)
				&& a.originalInstanceTime == b.originalInstanceTime
				&& a.originalAllDay == b.originalAllDay
				&& a.lastDate == b.lastDate
				&& a.hasAttendeeData == b.hasAttendeeData
				&& a.guestsCanModify == b.guestsCanModify
				&& a.guestsCanInviteOthers == b.guestsCanInviteOthers
				&& a.guestsCanSeeGuests == b.guestsCanSeeGuests
				&& a.organizer.equals(b.organizer)
				&& a.deleted == b.deleted;
	}

	/** Text columns are put only when not blank; a restored event is never deleted. */
	private static ContentValues getContentValues(StructCalendarEvent object) {
		// _id is put so that an insert keeps the backed-up id. The _sync_ fields are never put.
		ContentValues cv = new ContentValues();
		cv.put("_id", object.id);
		cv.put("calendar_id", object.calendar_id);
		// Blank text is left out, so an update keeps the row's current value and an insert leaves
		// the column unset; for example, a title of "  " is not put.
		putText(cv, "title", object.title);
		putText(cv, "description", object.description);
		putText(cv, "eventLocation", object.eventLocation);
		cv.put("eventStatus", object.eventStatus);
		putText(cv, "commentsUri", object.commentsUri);
		cv.put("dtstart", object.dtstart);
		cv.put("dtend", object.dtend);
		putText(cv, "duration", object.duration);
		putText(cv, "eventTimezone", object.eventTimezone);
		cv.put("allDay", object.allDay);
		cv.put("visibility", object.visibility);
		cv.put("transparency", object.transparency);
		cv.put("hasAlarm", object.hasAlarm);
		cv.put("hasExtendedProperties", object.hasExtendedProperties);
		putText(cv, "rrule", object.rrule);
		putText(cv, "rdate", object.rdate);
		putText(cv, "exrule", object.exrule);
		putText(cv, "exdate", object.exdate);
		putText(cv, "originalEvent", object.originalEvent);
		cv.put("originalInstanceTime", object.originalInstanceTime);
		cv.put("originalAllDay", object.originalAllDay);
		cv.put("lastDate", object.lastDate);
		cv.put("hasAttendeeData", object.hasAttendeeData);
		cv.put("guestsCanModify", object.guestsCanModify);
		cv.put("guestsCanInviteOthers", object.guestsCanInviteOthers);
		cv.put("guestsCanSeeGuests", object.guestsCanSeeGuests);
		putText(cv, "organizer", object.organizer);
		// deleted is always 0, so restoring a record that was marked deleted brings the event back
		// as live.
		cv.put("deleted", 0);
		return cv;
	}

	private static void putText(ContentValues cv, String column, String value) {
		// Because of trim, a whitespace-only value counts as blank.
		if (value != null && value.trim().length() > 0) cv.put(column, value);
	}

	/**
	 * Null becomes ""; any other value, empty or not, is returned unchanged.
	 */
	private static String text(String value) {
		return (value == null) ? "" : value;
	}
}
