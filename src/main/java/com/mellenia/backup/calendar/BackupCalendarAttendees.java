/*
 * Copies calendar attendee rows between the calendar provider and a backup file opened as a
 * RandomAccessFile, and writes them back on restore. Backup methods turn the current cursor row
 * into a StructCalendarAttendees with parse(Cursor) and pass it to write. write emits an optional
 * id and backup-type header, then the six value fields, and parse(RandomAccessFile, long) reads
 * those fields back in the same order. Restore, insert and delete go through the ContentResolver
 * and use the older attendees URI on API level 7 and below. getContentValues turns a struct into
 * the column values that insert and update both use.
 */
package com.mellenia.backup.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;

import com.mellenia.backup.BackupDataStream;
import com.mellenia.backup.BackupUtils;
import com.mellenia.backup.parse.StructCalendarAttendees;

import java.io.RandomAccessFile;

public class BackupCalendarAttendees extends BackupDataStream implements BackupUtils.Defs {

    private static final String TAG = "BackupCalendarAttendees";
    private static final boolean DBG = false;

    /**
     * Read once when the class loads and used by insert and delete; restoreCursor reads
     * Build.VERSION.SDK_INT directly, which gives the same value.
     */
    private static final int apiLevel = Build.VERSION.SDK_INT;

    // Calendar attendees型存放列名称
    public static class CalendarsColumns {
        /**
         * Cursor positions that parse(Cursor) reads; they follow the order of mCalendarsCols, so a
         * cursor must be queried with that projection for each index to land on the right column.
         */
        public static final int CALENDAR_ID = 0;
        public static final int CALENDAR_EVENT_ID = 1;
        public static final int CALENDAR_ATTENDEE_NAME = 2;
        public static final int CALENDAR_ATTENDEE_EMAIL = 3;
        public static final int CALENDAR_ATTENDEE_RELATIONSHIP = 4;
        public static final int CALENDAR_ATTENDEE_TYPE = 5;
        public static final int CALENDAR_ATTENDEE_STATUS = 6;

        final public static String _ID = "_id";
        final public static String EVENT_ID = "event_id";
        final public static String ATTENDEE_NAME = "attendeeName";
        final public static String ATTENDEE_EMAIL = "attendeeEmail";
        final public static String ATTENDEE_RELATIONSHIP = "attendeeRelationship";
        final public static String ATTENDEE_TYPE = "attendeeType";
        final public static String ATTENDEE_STATUS = "attendeeStatus";
        final public static String ATTENDEE_ID_NAMESPACE = "attendeeIdNamespace";
    };
    /**
     * Projection used by restoreCursor's query; its order defines the index constants above, so
     * adding or reordering a column here means changing those constants too.
     */
    final public static String[] mCalendarsCols = {
        CalendarsColumns._ID, CalendarsColumns.EVENT_ID,
        CalendarsColumns.ATTENDEE_NAME,
        CalendarsColumns.ATTENDEE_EMAIL,
        CalendarsColumns.ATTENDEE_RELATIONSHIP,
        CalendarsColumns.ATTENDEE_TYPE,
        CalendarsColumns.ATTENDEE_STATUS
    };

    // Calendar attendees property定义：ATTENDEES_RELATIONSHIP_XXX
    public final static int RELATIONSHIP_NONE = 0;
    public final static int RELATIONSHIP_ATTENDEE = 1;
    public final static int RELATIONSHIP_ORGANIZER = 2;
    public final static int RELATIONSHIP_PERFORMER = 3;
    public final static int RELATIONSHIP_SPEAKER = 4;

    // Calendar attendees property定义：ATTENDEES_STATUS_XXX
    public final static int ATTENDEE_STATUS_NONE = 0;
    public final static int ATTENDEE_STATUS_ACCEPTED = 1;
    public final static int ATTENDEE_STATUS_DECLINED = 2;
    public final static int ATTENDEE_STATUS_INVITED = 3;
    public final static int ATTENDEE_STATUS_TENTATIVE = 4;



    // 备份Cursor值
    public static boolean backupCursor(RandomAccessFile data, Cursor cursor) {

        if (data == null || cursor == null) {
            return false;
        }

        // Type 0 marks a plain backup record, and the id/type header is written with it.
        StructCalendarAttendees object =
                BackupCalendarAttendees.parse(cursor);
        object.backupType = 0;
        BackupCalendarAttendees.write(true, data, object);
        return true;
    }

    // 备份Smart Cursor值
    public static boolean backupSmartAttendees(RandomAccessFile data,
                            Cursor cursor,
                            StructCalendarAttendees obj) {
        if (data == null || cursor == null || obj == null) {
            return false;
        }

        // The record is built from the cursor row and tagged type 1, the same tag
        // backupHistoryAttendees gives a changed row.
        StructCalendarAttendees object =
                BackupCalendarAttendees.parse(cursor);
        object.backupType = 1;
        BackupCalendarAttendees.write(true, data, object);

        return true;
    }

    // 备份结构体对象
    public static boolean backupStructAttendees(boolean bWriteIdType,
                                                RandomAccessFile data,
                                                StructCalendarAttendees obj) {
        if (data == null || obj == null) {
            return false;
        }

        // With bWriteIdType false only the value fields go out, so the record has no id/type
        // header of its own.
        BackupCalendarAttendees.write(bWriteIdType, data, obj);

        return true;
    }

    // 备份History Cursor值
    public static boolean backupHistoryAttendees(RandomAccessFile data,
                            Cursor cursor,
                            StructCalendarAttendees obj) {
        if (data == null || cursor == null || obj == null) {
            return false;
        }

        StructCalendarAttendees object =
                BackupCalendarAttendees.parse(cursor);
        // Compares the live row with the stored obj field by field; parse(Cursor) has already
        // turned a null name or email into "", so the live side of each equals call is never null.
        // Example: if only attendeeStatus went from 3 to 1, the condition holds and two records
        // are written.
        if (object.event_id != obj.event_id
            || !object.attendeeName.equals(obj.attendeeName)
            || !object.attendeeEmail.equals(obj.attendeeEmail)
            || object.attendeeRelationship != obj.attendeeRelationship
            || object.attendeeType != obj.attendeeType
            || object.attendeeStatus != obj.attendeeStatus) {

            // Writes the current row with a type-1 header, then the stored obj's values with no
            // header, so the new values are followed directly by the old ones. When nothing
            // differs, nothing is written and the method still returns true.
            object.backupType = 1;
            BackupCalendarAttendees.write(true, data, object);
            BackupCalendarAttendees.write(false, data, obj);

            return true;
        }

        return true;
    }

    // restore to calendar uri
    public static Uri restoreCursor(Context context, boolean bHasCalendar, StructCalendarAttendees object) {
        // The id keys both the query and the _id value, so a zero or negative id returns null
        // without touching the provider.
        if (context == null
            || object == null
            || object.id <= 0) {
            return null;
        }
        ContentValues values = getContentValues(object);

        Uri uri = null;
        Uri attendeesUri = URI_CALENDAR_ATTENDEES;
        // API level 7 and below use a different attendees URI constant from BackupUtils.Defs.
        if (Build.VERSION.SDK_INT <= 7) {
            attendeesUri = URI_CALENDAR_ATTENDEES_07;
        }

        // When bHasCalendar is false, nothing is written and null is returned.
        if (bHasCalendar) {

            Cursor cursor = null;
            ContentResolver resolver = context.getContentResolver();
            // query
            Uri attendeeUri = ContentUris.withAppendedId(attendeesUri, object.id);
            cursor = resolver.query(attendeeUri, mCalendarsCols, null, null, null);
            // No row has this id, so the values are inserted with the backed-up _id included and
            // the restored row keeps its id. An SQLiteException from the provider gives a null uri
            // instead of propagating.
            if (cursor == null || cursor.getCount() == 0) {
                // insert
                try {
                    uri = resolver.insert(attendeesUri, values);
                }
                catch (SQLiteException ex) {
                    uri = null;
                }

            } else {
                // update
                if (cursor.moveToFirst()) {
                    // A row already exists, so it is updated only if one of the six value fields
                    // differs. The returned uri stays null on this path whether or not an update
                    // happens, so only a successful insert gives a non-null result.
                    StructCalendarAttendees objectAttendee =
                            BackupCalendarAttendees.parse(cursor);
                    if (objectAttendee.event_id != object.event_id
                        || !objectAttendee.attendeeName.equals(object.attendeeName)
                        || !objectAttendee.attendeeEmail.equals(object.attendeeEmail)
                        || objectAttendee.attendeeRelationship != object.attendeeRelationship
                        || objectAttendee.attendeeType != object.attendeeType
                        || objectAttendee.attendeeStatus != object.attendeeStatus
                        ) {
                        // update
                        resolver.update(attendeeUri, values, null, null);
                    }
                }
            }

            if (cursor != null) {
                cursor.close();
            }
        }
        return uri;
    }

    // insert to calendar uri
    public static Uri insert(Context context, StructCalendarAttendees object) {
        // Inserts without checking for an existing row and lets provider exceptions propagate.
        // Returns the provider's uri for the new row, or null for invalid input.
        if (context == null
            || object == null
            || object.id <= 0) {
            return null;
        }
        ContentValues values = getContentValues(object);

        Uri uri = URI_CALENDAR_ATTENDEES;
        if (apiLevel <= 7) {
            uri = URI_CALENDAR_ATTENDEES_07;
        }

        ContentResolver resolver = context.getContentResolver();
        uri = resolver.insert(uri, values);

        return uri;
    }

    // delete calendar uri
    public static int delete(Context context, StructCalendarAttendees object) {
        if (context == null
            || object == null
            || object.id <= 0) {
            return -1;
        }

        Uri uri = URI_CALENDAR_ATTENDEES;
        if (apiLevel <= 7) {
            uri = URI_CALENDAR_ATTENDEES_07;
        }
        // Deletes by _id through a selection string; the id is a positive long, so the
        // concatenated text is only digits. Returns the provider's count of deleted rows, or -1
        // for invalid input; an id of 0, for example, returns -1 with no provider call.
        String where = CalendarsColumns._ID + " = " + object.id;

        ContentResolver resolver = context.getContentResolver();
        return resolver.delete(uri, where, null);
    }

    // 解析备份文件数据
    public static StructCalendarAttendees parse(RandomAccessFile data, long id) {
        // Reads the value fields in the order write emits them after its optional header; the id
        // is not read from the file but passed in by the caller. Returns null for a null file or a
        // non-positive id.
        if (data == null || id <= 0) {
            return null;
        }

        StructCalendarAttendees object = new StructCalendarAttendees();

        object.id = id;
        // value：event_id
        object.event_id = BackupDataStream.readLong(data);
        // value：name
        object.attendeeName = BackupDataStream.readString(data);
        // value：email
        object.attendeeEmail = BackupDataStream.readString(data);
        // value：relationship
        object.attendeeRelationship = BackupDataStream.readInt(data);
        // value：type
        object.attendeeType = BackupDataStream.readInt(data);
        // value：status
        object.attendeeStatus = BackupDataStream.readInt(data);

        return object;
    }

    // 备份解析Cursor数据
    public static StructCalendarAttendees parse(Cursor cursor) {

        // Expects a cursor already on a row and projected with mCalendarsCols, since every column
        // is read by a fixed index.
        StructCalendarAttendees object = new StructCalendarAttendees();

        object.id = cursor.getLong(CalendarsColumns.CALENDAR_ID);
        // value：event_id
        object.event_id = cursor.getLong(CalendarsColumns.CALENDAR_EVENT_ID);
        // value：name
        object.attendeeName = cursor.getString(CalendarsColumns.CALENDAR_ATTENDEE_NAME);
        // value：email
        object.attendeeEmail = cursor.getString(CalendarsColumns.CALENDAR_ATTENDEE_EMAIL);
        // value：relationship
        object.attendeeRelationship = cursor.getInt(CalendarsColumns.CALENDAR_ATTENDEE_RELATIONSHIP);
        // value：type
        object.attendeeType = cursor.getInt(CalendarsColumns.CALENDAR_ATTENDEE_TYPE);
        // value：status
        object.attendeeStatus = cursor.getInt(CalendarsColumns.CALENDAR_ATTENDEE_STATUS);

        // A null name or email becomes "" so later equals comparisons and writeString get a
        // non-null value; getContentValues drops these blanks again on restore.
        if (object.attendeeName == null) {
            object.attendeeName = "";
        }
        if (object.attendeeEmail == null) {
            object.attendeeEmail = "";
        }

        return object;
    }

    /** 备份写Calendar Attendees到数据文件 **/
    private static boolean write(boolean bWriteIdType, RandomAccessFile data, StructCalendarAttendees object) {

        if (data == null || object == null) {
            return false;
        }

        // 存放id,type
        if (bWriteIdType) {
            BackupDataStream.writeLong(data, object.id);
            BackupDataStream.writeInt(data, object.backupType);
        }
        // 存放value
        BackupDataStream.writeLong(data, object.event_id);
        BackupDataStream.writeString(data, object.attendeeName);
        BackupDataStream.writeString(data, object.attendeeEmail);
        BackupDataStream.writeInt(data, object.attendeeRelationship);
        BackupDataStream.writeInt(data, object.attendeeType);
        BackupDataStream.writeInt(data, object.attendeeStatus);

        return true;
    }

    /** 还原时，把name/value存到ContentValues  **/
    private static ContentValues getContentValues(StructCalendarAttendees object) {

        ContentValues values = new ContentValues();
        // _id is always put, so an insert reuses the backed-up id.
        values.put(CalendarsColumns._ID, object.id);
        values.put(CalendarsColumns.EVENT_ID, object.event_id);

        // A name or email that is null, empty or only whitespace is left out, so a name of "  ",
        // for example, adds no attendeeName key to the insert or update.
        if (object.attendeeName != null && !object.attendeeName.trim().equals("")) {
            values.put(CalendarsColumns.ATTENDEE_NAME, object.attendeeName);
        }
        if (object.attendeeEmail != null && !object.attendeeEmail.trim().equals("")) {
            values.put(CalendarsColumns.ATTENDEE_EMAIL, object.attendeeEmail);
        }
        values.put(CalendarsColumns.ATTENDEE_RELATIONSHIP, object.attendeeRelationship);
        values.put(CalendarsColumns.ATTENDEE_TYPE, object.attendeeType);
        values.put(CalendarsColumns.ATTENDEE_STATUS, object.attendeeStatus);

        return values;
    }
}
