/*
 * Backs up and restores calendar rows read through the event-entities URI, following the same
 * pattern as the attendees handler. backupCursor turns the current cursor row into a
 * StructCalendarEventEntities with parse(Cursor) and passes it to write, which emits an id and
 * backup-type header followed by twenty value fields. parse(RandomAccessFile, long) reads the
 * value fields back in that order. restoreCursor looks the stored id up in the provider, inserts
 * when the row is absent and updates when selected fields differ, building the column values with
 * getContentValues. The struct's alert field carries the ownerAccount column throughout.
 */
package com.mellenia.backup.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.mellenia.backup.BackupDataStream;
import com.mellenia.backup.BackupUtils;
import com.mellenia.backup.parse.StructCalendarEventEntities;

import java.io.RandomAccessFile;

public class BackupCalendarEventEntities extends BackupDataStream implements BackupUtils.Defs {

    private static final String TAG = "BackupCalendarEventEntities";
    private static final boolean DBG = false;

    // EventEntities型存放列名称
    public static class CalendarsColumns {
        /**
         * Fixed positions that parse(Cursor) reads; indexes 0 to 19 match mCalendarsCols in order.
         * Index 20 has no entry in that projection, and parse looks organizerCanRespond up by name
         * instead of through this constant.
         */
        public static final int CALENDAR_ID = 0;
        public static final int CALENDAR_COLOR = 1;
        public static final int CALENDAR_ACCESS_LEVEL = 2;
        public static final int CALENDAR_SELECTED = 3;
        public static final int CALENDAR_TIMEZONE = 4;
        public static final int CALENDAR_SYNC_EVENTS = 5;
        public static final int CALENDAR_SYNC_ACCOUNT = 6;
        public static final int CALENDAR_SYNC_ACCOUNT_TYPE = 7;
        public static final int CALENDAR_SYNC_ID = 8;
        public static final int CALENDAR_SYNC_TIME = 9;
        public static final int CALENDAR_SYNC_VERSION = 10;
        public static final int CALENDAR_SYNC_DATA = 11;
        public static final int CALENDAR_SYNC_MARK = 12;
        public static final int CALENDAR_SYNC_DIRTY = 13;
        public static final int CALENDAR_URL = 14;
        public static final int CALENDAR_NAME = 15;
        public static final int CALENDAR_DISPLAY_NAME = 16;
        public static final int CALENDAR_LOCATION = 17;
        public static final int CALENDAR_HIDDEN = 18;
        public static final int CALENDAR_OWNER_ACCOUNT = 19;
        public static final int CALENDAR_ORGANIZER_CAN_RESPOND = 20;

        final public static String _ID = "_id";
        final public static String COLOR = "color";
        final public static String ACCESS_LEVEL = "access_level";
        final public static String SELECTED = "selected";
        final public static String TIMEZONE = "timezone";
        final public static String SYNC_EVENTS = "sync_events";
        final public static String _SYNC_ACCOUNT = "_sync_account";
        final public static String _SYNC_ACCOUNT_TYPE = "_sync_account_type";
        final public static String _SYNC_ID = "_sync_id";
        final public static String _SYNC_TIME = "_sync_time";
        final public static String _SYNC_VERSION = "_sync_version";
        /**
         * The _SYNC_DATA key maps to the _sync_local_id column, so the struct's _sync_data field
         * is read from and restored to that column.
         */
        final public static String _SYNC_DATA = "_sync_local_id";
        final public static String _SYNC_MARK = "_sync_mark";
        final public static String _SYNC_DIRTY = "_sync_dirty";
        final public static String URL = "url";
        final public static String NAME = "name";
        final public static String DISPLAY_NAME = "displayName";
        final public static String LOCATION = "location";
        final public static String HIDDEN = "hidden";
        final public static String OWNER_ACCOUNT = "ownerAccount";
        final public static String ORGANIZER_CAN_RESPOND = "organizerCanRespond";
    };
    /**
     * Projection of twenty columns used by restoreCursor's query. ORGANIZER_CAN_RESPOND is not in
     * it, so rows read through this projection get organizerCanRespond -1 from parse(Cursor).
     */
    final public static String[] mCalendarsCols = {
        CalendarsColumns._ID, CalendarsColumns.COLOR,
        CalendarsColumns.ACCESS_LEVEL, CalendarsColumns.SELECTED, CalendarsColumns.TIMEZONE,
        CalendarsColumns.SYNC_EVENTS, CalendarsColumns._SYNC_ACCOUNT, CalendarsColumns._SYNC_ACCOUNT_TYPE,
        CalendarsColumns._SYNC_ID, CalendarsColumns._SYNC_TIME, CalendarsColumns._SYNC_VERSION,
        CalendarsColumns._SYNC_DATA, CalendarsColumns._SYNC_MARK, CalendarsColumns._SYNC_DIRTY,
        CalendarsColumns.URL, CalendarsColumns.NAME, CalendarsColumns.DISPLAY_NAME,
        CalendarsColumns.LOCATION, CalendarsColumns.HIDDEN, CalendarsColumns.OWNER_ACCOUNT
    };

    /**
     * Writes the id/type header with type 0, marking a plain backup record; returns false only for
     * a null file or cursor.
     */
    public static boolean backupCursor(RandomAccessFile data, Cursor cursor) {

        if (data == null || cursor == null) {
            return false;
        }

        StructCalendarEventEntities object =
                BackupCalendarEventEntities.parse(cursor);
        object.backupType = 0;
        BackupCalendarEventEntities.write(true, data, object);
        return true;
    }

    // restore to calendar uri
    public static Uri restoreCursor(Context context, boolean bHasCalendar, StructCalendarEventEntities object) {
        // A non-positive id returns null before any provider call, since the id keys both the
        // query and the _id value.
        if (context == null
            || object == null
            || object.id <= 0) {
            return null;
        }

        Uri uri = null;
        ContentValues values = getContentValues(object);

        // Without bHasCalendar the method writes nothing and returns null.
        if (bHasCalendar) {

            ContentResolver resolver = context.getContentResolver();
            // query
            Uri eventuri = ContentUris.withAppendedId(URI_CALENDAR_EVENT_ENTITIES, object.id);
            // Looks the row up by appending the id to the event-entities URI. An absent or empty
            // result leads to an insert; otherwise the first row is compared.
            Cursor cursor = resolver.query(eventuri, mCalendarsCols,
                                            null, null, null);
            // The insert includes _id, so the row comes back under its backed-up id, and its uri
            // is the only non-null result this method returns. Unlike the attendees restore, a
            // provider exception here is not caught.
            if (cursor == null || cursor.getCount() == 0) {
                // insert
                uri = resolver.insert(URI_CALENDAR_EVENT_ENTITIES, values);
            } else {
                // update
                if (cursor.moveToFirst()) {
                    StructCalendarEventEntities objectEventEntities =
                            BackupCalendarEventEntities.parse(cursor);
                    // Updates when the color differs, or when timezone, sync account, name,
                    // display name, location or ownerAccount (alert) is non-null in the backup and
                    // differs from the live row. access_level, selected, hidden and the sync times
                    // are not compared, so a change only there triggers no update. Example: a
                    // backed-up color of 5 against a live color of 7 causes an update.
                    if (object.color != objectEventEntities.color
                        || ((object.timezone != null) && !object.timezone.equals(objectEventEntities.timezone))
                        || ((object._sync_account != null) && !object._sync_account.equals(objectEventEntities._sync_account))
                        || ((object.name != null) && !object.name.equals(objectEventEntities.name))
                        || ((object.displayName != null) && !object.displayName.equals(objectEventEntities.displayName))
                        || ((object.location != null) && !object.location.equals(objectEventEntities.location))
                        || ((object.alert != null) && !object.alert.equals(objectEventEntities.alert))) {

                        // update
                        resolver.update(eventuri, values, null, null);

                    }
                }
            }

            if (cursor != null) {
                cursor.close();
            }
        }
        return uri;
    }

    // 解析备份文件数据
    public static StructCalendarEventEntities parse(RandomAccessFile data, long id) {
        // Returns null for a null file or a non-positive id. Otherwise it reads the twenty value
        // fields in write's order, and the id comes from the caller.
        if (data == null || id <= 0) {
            return null;
        }
        StructCalendarEventEntities object = new StructCalendarEventEntities();

        object.id = id;
        // value：color
        object.color = BackupDataStream.readInt(data);
        // value：access_level
        object.access_level = BackupDataStream.readInt(data);
        // value：selected
        object.selected = BackupDataStream.readInt(data);
        // value：timezone
        object.timezone = BackupDataStream.readString(data);
        // value：sync_events
        object.sync_events = BackupDataStream.readInt(data);
        // value：_sync_account
        object._sync_account = BackupDataStream.readString(data);
        // value：_sync_account_type
        object._sync_account_type = BackupDataStream.readString(data);
        // value：_sync_id
        object._sync_id = BackupDataStream.readString(data);
        // value：_sync_time
        object._sync_time = BackupDataStream.readLong(data);
        // value：_sync_version
        object._sync_version = BackupDataStream.readString(data);
        // value：_sync_data
        object._sync_data = BackupDataStream.readLong(data);
        // value：_sync_mark
        object._sync_mark = BackupDataStream.readLong(data);
        // value：_sync_dirty
        object._sync_dirty = BackupDataStream.readLong(data);
        // value：url
        object.url = BackupDataStream.readString(data);
        // value：name
        object.name = BackupDataStream.readString(data);
        // value：displayName
        object.displayName = BackupDataStream.readString(data);
        // value：location
        object.location = BackupDataStream.readString(data);
        // value：hidden
        object.hidden = BackupDataStream.readInt(data);
        // value：ownerAccount
        object.alert = BackupDataStream.readString(data);
        // value：organizerCanRespond
        object.organizerCanRespond = BackupDataStream.readInt(data);

        return object;
    }

    // 备份解析Cursor数据
    public static StructCalendarEventEntities parse(Cursor cursor) {

        // Reads by fixed index, so the cursor must be on a row and projected in mCalendarsCols
        // order.
        StructCalendarEventEntities object = new StructCalendarEventEntities();

        object.id = cursor.getLong(CalendarsColumns.CALENDAR_ID);
        // value：color
        object.color = cursor.getInt(CalendarsColumns.CALENDAR_COLOR);
        // value：access_level
        object.access_level = cursor.getInt(CalendarsColumns.CALENDAR_ACCESS_LEVEL);
        // value：selected
        object.selected = cursor.getInt(CalendarsColumns.CALENDAR_SELECTED);
        // value：timezone
        object.timezone = cursor.getString(CalendarsColumns.CALENDAR_TIMEZONE);
        // value：sync_events
        object.sync_events = cursor.getInt(CalendarsColumns.CALENDAR_SYNC_EVENTS);
        // value：_sync_account
        object._sync_account = cursor.getString(CalendarsColumns.CALENDAR_SYNC_ACCOUNT);
        // value：_sync_account_type
        object._sync_account_type = cursor.getString(CalendarsColumns.CALENDAR_SYNC_ACCOUNT_TYPE);
        // value：_sync_id
        object._sync_id = cursor.getString(CalendarsColumns.CALENDAR_SYNC_ID);
        // value：_sync_time
        object._sync_time = cursor.getLong(CalendarsColumns.CALENDAR_SYNC_TIME);
        // value：_sync_version
        object._sync_version = cursor.getString(CalendarsColumns.CALENDAR_SYNC_VERSION);
        // value：_sync_data
        object._sync_data = cursor.getLong(CalendarsColumns.CALENDAR_SYNC_DATA);
        // value：_sync_mark
        object._sync_mark = cursor.getLong(CalendarsColumns.CALENDAR_SYNC_MARK);
        // value：_sync_dirty
        object._sync_dirty = cursor.getLong(CalendarsColumns.CALENDAR_SYNC_DIRTY);
        // value：url
        object.url = cursor.getString(CalendarsColumns.CALENDAR_URL);
        // value：name
        object.name = cursor.getString(CalendarsColumns.CALENDAR_NAME);
        // value：displayName
        object.displayName = cursor.getString(CalendarsColumns.CALENDAR_DISPLAY_NAME);
        // value：location
        object.location = cursor.getString(CalendarsColumns.CALENDAR_LOCATION);
        // value：hidden
        object.hidden = cursor.getInt(CalendarsColumns.CALENDAR_HIDDEN);
        // value：ownerAccount
       object.alert = cursor.getString(CalendarsColumns.CALENDAR_OWNER_ACCOUNT);
        // value：organizerCanRespond
        object.organizerCanRespond = -1;
        // organizerCanRespond starts at -1 and is looked up by name. getColumnIndexOrThrow throws
        // IllegalArgumentException when the cursor lacks that column, as a cursor projected with
        // mCalendarsCols does, and the -1 then stays. The value is written to the backup but never
        // put into ContentValues.
        try {
            object.organizerCanRespond = cursor.getInt(cursor.getColumnIndexOrThrow(CalendarsColumns.ORGANIZER_CAN_RESPOND));
        } catch (IllegalArgumentException ex) {
            // ignore
        }

        // Each string field is turned from null into "" so write always has a value and
        // restoreCursor compares against non-null live values; getContentValues drops these blanks
        // later.
        if (object.timezone == null) {
            object.timezone = "";
        }
        if (object._sync_account == null) {
            object._sync_account = "";
        }
        if (object. _sync_account_type == null) {
            object. _sync_account_type = "";
        }
        if (object._sync_id == null) {
            object._sync_id = "";
        }
        if (object._sync_version == null) {
            object._sync_version = "";
        }
        if (object.url == null) {
            object.url = "";
        }
        if (object.name == null) {
            object.name = "";
        }
        if (object.displayName == null) {
            object.displayName = "";
        }
        if (object.location == null) {
            object.location = "";
        }
        if (object.alert == null) {
            object.alert = "";
        }

        return object;
    }

    /** 备份写EventEntities到数据文件   **/
    private static boolean write(boolean bWriteIdType, RandomAccessFile data, StructCalendarEventEntities object) {

        // Returns false without writing when either argument is null; otherwise every field is
        // written and none is skipped.
        if (data == null || object == null) {
            return false;
        }

        // 存放id,type
        if (bWriteIdType) {
            BackupDataStream.writeLong(data, object.id);
            BackupDataStream.writeInt(data, object.backupType);
        }
        // 存放value
        BackupDataStream.writeInt(data, object.color);
        BackupDataStream.writeInt(data, object.access_level);
        BackupDataStream.writeInt(data, object.selected);
        BackupDataStream.writeString(data, object.timezone);
        BackupDataStream.writeInt(data, object.sync_events);
        BackupDataStream.writeString(data, object._sync_account);
        BackupDataStream.writeString(data, object._sync_account_type);
        BackupDataStream.writeString(data, object._sync_id);
        BackupDataStream.writeLong(data, object._sync_time);
        BackupDataStream.writeString(data, object._sync_version);
        BackupDataStream.writeLong(data, object._sync_data);
        BackupDataStream.writeLong(data, object._sync_mark);
        BackupDataStream.writeLong(data, object._sync_dirty);
        BackupDataStream.writeString(data, object.url);
        BackupDataStream.writeString(data, object.name);
        BackupDataStream.writeString(data, object.displayName);
        BackupDataStream.writeString(data, object.location);
        BackupDataStream.writeInt(data, object.hidden);
        BackupDataStream.writeString(data, object.alert);
        BackupDataStream.writeInt(data, object.organizerCanRespond);

        return true;
    }

    /** 还原时，把name/value存到ContentValues  **/
    private static ContentValues getContentValues(StructCalendarEventEntities object) {

        // Numeric columns, including _id and the sync time, data, mark and dirty values, are
        // always put, so a zero from the backup is stored as zero.
        ContentValues values = new ContentValues();
        values.put(CalendarsColumns._ID, object.id);
        values.put(CalendarsColumns.COLOR, object.color);
        values.put(CalendarsColumns.ACCESS_LEVEL, object.access_level);
        values.put(CalendarsColumns.SELECTED, object.selected);

        // Each string column is put only when it is non-null and not blank after trim. A field
        // backed up as "" (from a null in the live row) is left out of the insert or update
        // instead of being written as an empty string.
        if (object.timezone != null && !object.timezone.trim().equals("")) {
            values.put(CalendarsColumns.TIMEZONE, object.timezone);
        }

        values.put(CalendarsColumns.SYNC_EVENTS, object.sync_events);

        if (object._sync_account != null && !object._sync_account.trim().equals("")) {
            values.put(CalendarsColumns._SYNC_ACCOUNT, object._sync_account);
        }
        if (object._sync_account_type != null && !object._sync_account_type.trim().equals("")) {
            values.put (CalendarsColumns._SYNC_ACCOUNT_TYPE,  object._sync_account_type);
        }
        if (object._sync_id != null && !object._sync_id.trim().equals("")) {
            values.put(CalendarsColumns._SYNC_ID, object._sync_id);
        }
        values.put(CalendarsColumns._SYNC_TIME, object._sync_time);

        if (object._sync_version != null && !object._sync_version.trim().equals("")) {
            values.put(CalendarsColumns._SYNC_VERSION, object._sync_version);
        }
        values.put(CalendarsColumns._SYNC_DATA, object._sync_data);
        values.put(CalendarsColumns._SYNC_MARK, object._sync_mark);
        values.put(CalendarsColumns._SYNC_DIRTY, object._sync_dirty);

        if (object.url != null && !object.url.trim().equals("")) {
            values.put(CalendarsColumns.URL, object.url);
        }
        if (object.name != null && !object.name.trim().equals("")) {
            values.put(CalendarsColumns.NAME, object.name);
        }
        if (object.displayName != null && !object.displayName.trim().equals("")) {
            values.put(CalendarsColumns.DISPLAY_NAME, object.displayName);
        }
        if (object.location != null && !object.location.trim().equals("")) {
            values.put(CalendarsColumns.LOCATION, object.location);
        }
        values.put(CalendarsColumns.HIDDEN, object.hidden);

        // The alert field is put under the ownerAccount column, the same column parse(Cursor)
        // filled it from.
        if (object.alert != null && !object.alert.trim().equals("")) {
            values.put(CalendarsColumns.OWNER_ACCOUNT, object.alert);
        }

        return values;
    }
}
