/*
 * Copies contacts between the Android contacts provider and a sequential binary record stream, in
 * both directions, and can also read records into in-memory StructContact objects. A record holds
 * the contact's summary fields and its account name and type. One count-prefixed block per data
 * kind follows in a fixed order: phones (only when the phone flag is positive), emails, group
 * memberships, IMs, nicknames, notes, organizations, events, photos, relations, structured names,
 * postal addresses and websites. backupCursor and backupStructContact write this layout, and
 * restoreCursor and parseContact read it field by field, so a change to one of the four must be
 * made in all of them. Readers skip the account fields and the group block when the backup version
 * is below 3. A static map of display-name counters carries over from one restore to the next
 * until clearDisplayMap empties it.
 */
package com.mellenia.backup.contact;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;
import android.util.Log;

import com.mellenia.backup.BackupDataStream;
import com.mellenia.backup.contact.ui.ContactUtils;
import com.mellenia.backup.parse.StructContact;
import com.mellenia.backup.parse.StructContactEmail;
import com.mellenia.backup.parse.StructContactEvent;
import com.mellenia.backup.parse.StructContactGroupShip;
import com.mellenia.backup.parse.StructContactIM;
import com.mellenia.backup.parse.StructContactNickname;
import com.mellenia.backup.parse.StructContactNote;
import com.mellenia.backup.parse.StructContactOrganiza;
import com.mellenia.backup.parse.StructContactPhone;
import com.mellenia.backup.parse.StructContactPhoto;
import com.mellenia.backup.parse.StructContactPostal;
import com.mellenia.backup.parse.StructContactRelation;
import com.mellenia.backup.parse.StructContactStructure;
import com.mellenia.backup.parse.StructContactWebsite;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Backup contact related data
 */
public class BackupContact extends BackupDataStream implements ContactUtils.Defs {
    /**
     * Projection whose order fixes the positions that the CONTACT_* index constants in
     * ContactColumns refer to. A cursor queried with this array lines up with those indices.
     * backupCursor reads its cursor purely by index, so a cursor built from any other column order
     * would feed the wrong fields into the record. Reordering this array means renumbering the
     * matching constants.
     */
    public static final String[] mContactCols = {
        ContactColumns._ID,
        ContactColumns.DISPLAY_NAME,
        ContactColumns.HAS_PHONE_NUMBER,
        ContactColumns.TIMES_CONTACTED,
        ContactColumns.LAST_TIME_CONTACTED,
        ContactColumns.STARRED,
        ContactColumns.CUSTOM_RINGTONE,
        ContactColumns.SEND_TO_VOICEMAIL
    };

    /**
     * Pairs each contacts column name with its position in mContactCols. The int constants are
     * cursor column positions, not provider values; PHONE_ID shares position 0 with CONTACT_ID.
     */
    public static class ContactColumns implements BaseColumns{
        public static final String _ID = "_id";

        /** Contact id column Index in cache */
        public static final int CONTACT_ID = 0;

        /** Phone id column Index */
        public static final int PHONE_ID = 0;

        /**
         * Its position, 1, is where backupCursor reads the name that opens every written record
         * after the id fields.
         */
        public static final String DISPLAY_NAME = "display_name";

        /** Display name column Index in cache */
        public static final int CONTACT_DISPLAY_NAME = 1;

        /**
         * Written into the record and then used by all readers to decide whether a phone block
         * follows, so its value also shapes the stream layout.
         */
        public static final String HAS_PHONE_NUMBER = "has_phone_number";

        /** Has phone number column Index in cache */
        public static final int CONTACT_HAS_PHONE_NUMBER = 2;

        /**
         * <P>Type: INTEGER</P>
         */
        public static final String TIMES_CONTACTED = "times_contacted";

        /** Times contacted column Index in cache */
        public static final int CONTACT_TIMES_CONTACTED = 3;

        /**
         * <P>Type: INTEGER (long from System.curentTimeMillis())</P>
         */
        public static final String LAST_TIME_CONTACTED = "last_time_contacted";

        /** Last time contacted column Index in cache */
        public static final int CONTACT_LAST_TIME_CONTACTED = 4;

        /**
         * <P>Type: INTEGER (0 for not starred, 1 for starred)</P>
         */
        public static final String STARRED = "starred";

        /** Starred column Index in cache */
        public static final int CONTACT_STARRED = 5;

        /**
         * <P>Type: TEXT (URI to the ringtone)</P>
         */
        public static final String CUSTOM_RINGTONE = "custom_ringtone";

        /** Custom ringtone column Index in cache */
        public static final int CONTACT_CUSTOM_RINGTONE = 6;

        /**
         * <P>Type: INTEGER (0 for false, 1 for true)</P>
         */
        public static final String SEND_TO_VOICEMAIL = "send_to_voicemail";

        /** Send to voicemail column Index in cache */
        public static final int CONTACT_SEND_TO_VOICEMAIL = 7;

        /** Name raw contact id column Index in cache */
        public static final int CONTACT_NAME_RAW_CONTACT_ID = 8;
    }

    private static final String TAG = "BackupContact";
    private static final boolean DBG = !true;

    /**
     * Counts, per display name, how many restored contacts have met an existing contact of that
     * name. restoreCursor increments the count and appends it to the restored structured name once
     * it exceeds 1. The map is static, so it spans every restore in the process until
     * clearDisplayMap empties it. A run that should start numbering afresh must call that method
     * first.
     */
    private static Map<String, Integer> mDisplayName = new HashMap<String, Integer>();

    /**
     * Resets every duplicate-name counter, so the next restored contact that meets an existing
     * name starts again at 1 and gets no suffix.
     */
    public static void clearDisplayMap() {
        if (mDisplayName != null) mDisplayName.clear();
    }

    // //////////////////////////////////////////////////////////////////////////////////////////
    // ////////////////////////////////// for Backup //////////////////////////////////
    // //////////////////////////////////////////////////////////////////////////////////////////
    public static boolean backupCursor(Context context, RandomAccessFile mOutput,
            Cursor cursor) {
        // Expects the cursor to be positioned on a row of a query that uses the mContactCols
        // order. Returns false without writing anything when any argument is null, and otherwise
        // true once the whole record has been written. The record opens with the contact id and an
        // int 0, in the slot where backupStructContact writes backupType. A reader must therefore
        // consume those two values before calling restoreCursor or parseContact, both of which
        // start at the display name.
        if (context == null || mOutput == null || cursor == null) return false;

        // Every value is read by fixed position, so these eight reads depend on the cursor having
        // exactly the mContactCols column order.
        long contactId = cursor.getLong(ContactColumns.CONTACT_ID);
        String display_name = cursor.getString(ContactColumns.CONTACT_DISPLAY_NAME);
        int hasPhoneNumber = cursor.getInt(ContactColumns.CONTACT_HAS_PHONE_NUMBER);
        int timesContacted = cursor.getInt(ContactColumns.CONTACT_TIMES_CONTACTED);
        long lastTimeContacted = cursor.getLong(ContactColumns.CONTACT_LAST_TIME_CONTACTED);
        int starred = cursor.getInt(ContactColumns.CONTACT_STARRED);
        String customRingtone = cursor.getString(ContactColumns.CONTACT_CUSTOM_RINGTONE);
        int sendToVoicemail = cursor.getInt(ContactColumns.CONTACT_SEND_TO_VOICEMAIL);

        // Stores the ringtone in the form that getRingtonePath returns rather than the raw column
        // value. restoreCursor turns it back with getRingtoneUri for backup versions above 1, and
        // with getRingtonePath for version 1.
        String mRingtone = ContactUtils.getRingtonePath(context, customRingtone);

        // This sequence is the record header: id, type slot, display name, phone flag, times
        // contacted, last contacted, starred, ringtone, voicemail flag. parseContact and
        // restoreCursor read the part from the display name on in exactly this order.
        writeLong(mOutput, contactId);
        writeInt(mOutput, 0);
        writeString(mOutput, display_name);
        writeInt(mOutput, hasPhoneNumber);
        writeInt(mOutput, timesContacted);
        writeLong(mOutput, lastTimeContacted);
        writeInt(mOutput, starred);
        writeString(mOutput, mRingtone);
        writeInt(mOutput, sendToVoicemail);

        // --- Begin backup contact account.
        String accountName = null; String accountType = null;
        // Takes the account from the first raw contact row of this contact only. Columns 1 and 2
        // of RAW_CONTACTS_ACCOUNT_PROJECTION are read as account name and type. A contact
        // aggregated from several raw contacts therefore records a single account.
        Cursor cRawContactCursor = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                RAW_CONTACTS_ACCOUNT_PROJECTION, ContactsContract.RawContacts.CONTACT_ID + " = " + contactId, null, null);
        if (cRawContactCursor != null) {
            if (cRawContactCursor.moveToFirst()) {
                accountName = cRawContactCursor.getString(1);
                accountType = cRawContactCursor.getString(2);
            }
        }
        if (cRawContactCursor != null) cRawContactCursor.close();

        // Null or empty account values become empty strings. A contact with no raw contact row, or
        // no account, still writes both fields, which version-3 readers always expect to find
        // here.
        if (TextUtils.isEmpty(accountName)) accountName = "";
        if (TextUtils.isEmpty(accountType)) accountType = "";

        writeString(mOutput, accountName);
        writeString(mOutput, accountType);
        // --- End backup contact account.


        Cursor contact = null;

        // The phone block exists only when hasPhoneNumber is positive, and every reader branches
        // on the same flag. When the flag is 0, no count is written and the next value in the
        // stream belongs to the email block.
        if (hasPhoneNumber > 0) {
            contact = context.getContentResolver().query(
                    Phone.CONTENT_URI,
                    null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null,
                    null);

            // writeCursorCount supplies the value that the readers take as the number of phone
            // entries. Each entry then holds id, number, type and label in that order.
            writeCursorCount(mOutput, contact);
            if (contact != null && contact.getCount() > 0) {
                contact.moveToFirst();
                while (contact.isAfterLast() == false) {
                    // Phone columns are looked up by name because the query asks for all columns,
                    // so their positions are not fixed the way the contact projection's are.
                    long id = contact.getLong(contact.getColumnIndex(Phone._ID));
                    String phoneNumber = contact.getString(contact.getColumnIndex(Phone.NUMBER));
                    int phoneType = contact.getInt(contact.getColumnIndex(Phone.TYPE));
                    String customLabel = null;
                    // The label column is read only for TYPE_CUSTOM, and other types write a null
                    // label. restoreCursor turns a null label into an empty string before storing
                    // or comparing it.
                    if (phoneType == Phone.TYPE_CUSTOM) {
                        customLabel = contact.getString(contact.getColumnIndex(Phone.LABEL));
                    }
                    // The data row id is saved with each entry so that a restore can find the same
                    // row again and update it instead of inserting a copy.
                    writeLong(mOutput, id);
                    writeString(mOutput, phoneNumber);
                    writeInt(mOutput, phoneType);
                    writeString(mOutput, customLabel);

                    contact.moveToNext();
                }
            }
            if (contact != null) contact.close();
        }

        // query the emails related to the contact
        contact = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + contactId, null, null);

        // Unlike the phone block, the email count is written whatever the phone flag says. The
        // email block therefore always follows the header and account fields in the stream.
        writeCursorCount(mOutput, contact);

        if (contact != null && contact.getCount() > 0) {
            contact.moveToFirst();
            while (contact.isAfterLast() == false) {
                long id = contact.getLong(contact.getColumnIndex(Email._ID));
                // Email.DATA holds the address itself; type and label follow it in the entry.
                String email = contact.getString(contact.getColumnIndex(Email.DATA));
                int emailType = contact.getInt(contact.getColumnIndex(Email.TYPE));
                String customLabel = null;
                // As with phones, a label is captured only for the custom type, so standard types
                // write a null label.
                if (emailType == Email.TYPE_CUSTOM) customLabel = contact.getString(contact
                        .getColumnIndex(Email.LABEL));
                writeLong(mOutput, id);
                writeString(mOutput, email);
                writeInt(mOutput, emailType);
                writeString(mOutput, customLabel);

                contact.moveToNext();
            }
        }

        if (contact != null) contact.close();

        // Group memberships come right after the emails. backupGroupShip writes its own count and
        // entries. Readers look for this block only in backups of version 3 or later, so older
        // files go straight from emails to IMs.
        backupGroupShip(context, mOutput, contactId);


        // query the IMs related to the contact
        contact = context.getContentResolver().query(
                Data.CONTENT_URI,
                null,
                "contact_id=? AND mimetype == \"vnd.android.cursor.item/im\"",
                new String[] {
                        String.valueOf(contactId)
                },
                null);

        // Each IM entry has six fields: id, DATA1 value, DATA2 type, custom label, protocol and
        // custom protocol. restoreCursor and parseContact read the same six values in this order.
        writeCursorCount(mOutput, contact);

        if (contact != null && contact.getCount() > 0) {
            contact.moveToFirst();
            while (contact.isAfterLast() == false) {
                long id = contact.getLong(contact
                        .getColumnIndex(ContactsContract.Data._ID));
                // The data of IM.
                String data = contact
                        .getString(contact.getColumnIndex(ContactsContract.Data.DATA1));
                // The type id of IM.
                int typeid = contact.getInt(contact
                        .getColumnIndex(ContactsContract.Data.DATA2));
                // The custom label of type id of IM.
                String customLabel = null;
                // The custom label is read only for TYPE_CUSTOM; any other type writes null in its
                // place.
                if (typeid == ContactsContract.CommonDataKinds.Im.TYPE_CUSTOM) {
                    customLabel = contact
                            .getString(contact
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Im.LABEL));
                }

                // the protocol & the custom protocol name
                int presenceStatus = contact.getInt(contact.getColumnIndex(Im.PROTOCOL));
                String customProtocol = null;
                // presenceStatus holds the Im.PROTOCOL column value despite its name. The custom
                // protocol name is read only when that value is PROTOCOL_CUSTOM, and otherwise
                // null is written.
                if (presenceStatus == Im.PROTOCOL_CUSTOM) {
                    customProtocol = contact.getString(contact
                            .getColumnIndex(Im.CUSTOM_PROTOCOL));
                }

                writeLong(mOutput, id);
                writeString(mOutput, data);
                writeInt(mOutput, typeid);
                writeString(mOutput, customLabel);
                writeInt(mOutput, presenceStatus);
                writeString(mOutput, customProtocol);

                contact.moveToNext();
            }
        }
        if (contact != null) contact.close();

        // query the Nicknames related to the contact
        contact = context.getContentResolver().query(
                Data.CONTENT_URI,
                null,
                "contact_id=? AND mimetype == \"vnd.android.cursor.item/nickname\"",
                new String[] {
                        String.valueOf(contactId)
                },
                null);
        // Nickname entries carry id, the DATA1 name, the DATA2 type, and a label that is read only
        // for TYPE_CUSTOM.
        writeCursorCount(mOutput, contact);

        if (contact != null && contact.getCount() > 0) {
            contact.moveToFirst();
            while (contact.isAfterLast() == false) {
                long id = contact.getLong(contact
                        .getColumnIndex(ContactsContract.Data._ID));
                String data = contact
                        .getString(contact.getColumnIndex(ContactsContract.Data.DATA1));
                int typeid = contact.getInt(contact
                        .getColumnIndex(ContactsContract.Data.DATA2));
                // The custom label of type id of Nicknames.
                String customLabel = null;
                if(typeid == ContactsContract.CommonDataKinds.Nickname.TYPE_CUSTOM){
                    customLabel = contact.getString(contact
                            .getColumnIndex(ContactsContract.CommonDataKinds.Nickname.LABEL));
                }

                writeLong(mOutput, id);
                writeString(mOutput, data);
                writeInt(mOutput, typeid);
                writeString(mOutput, customLabel);

                contact.moveToNext();
            }
        }
        if (contact != null) contact.close();

        // query the Notes related to the contact
        contact = context.getContentResolver().query(
                Data.CONTENT_URI,
                null,
                "contact_id=? AND mimetype == \"vnd.android.cursor.item/note\"",
                new String[] {
                        String.valueOf(contactId)
                },
                null);
        // Note entries are the shortest kind: only the id and the DATA1 text, with no type or
        // label.
        writeCursorCount(mOutput, contact);
        if (contact != null && contact.getCount() > 0) {
            contact.moveToFirst();
            while (contact.isAfterLast() == false) {
                long id = contact.getLong(contact.getColumnIndex(ContactsContract.Data._ID));
                String data = contact.getString(contact.getColumnIndex(ContactsContract.Data.DATA1));

                writeLong(mOutput, id);
                writeString(mOutput, data);

                contact.moveToNext();
            }
        }
        if (contact != null) contact.close();

        // query the Organizations related to the contact
        contact = context.getContentResolver().query(
                Data.CONTENT_URI,
                null,
                "contact_id=? AND mimetype == \"vnd.android.cursor.item/organization\"",
                new String[] {
                        String.valueOf(contactId)
                },
                null);
        // Organization entries have ten fields: id, company, type, custom label, then title,
        // department, job description, symbol, phonetic name and office location. restoreCursor
        // maps the nine after the id onto DATA1 through DATA9 in this same order.
        writeCursorCount(mOutput, contact);
        if (contact != null && contact.getCount() > 0) {
            contact.moveToFirst();
            while (contact.isAfterLast() == false) {
                long id = contact.getLong(contact
                        .getColumnIndex(ContactsContract.Data._ID));
                // The company
                String company = contact
                        .getString(contact
                                .getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
                // The type of the data
                int typeInfo = contact
                        .getInt(contact
                                .getColumnIndex(ContactsContract.CommonDataKinds.Organization.TYPE));
                // The custom label of type id of Organizations.
                String customLabel = null;
                // Only custom-typed organizations carry a label; the others write null.
                if(typeInfo == ContactsContract.CommonDataKinds.Organization.TYPE_CUSTOM){
                    customLabel = contact.getString(contact
                            .getColumnIndex(ContactsContract.CommonDataKinds.Organization.LABEL));
                }
                // The job title of this contact in the company.
                String job_title = contact
                        .getString(contact
                                .getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
                // The depart name
                String department = contact
                        .getString(contact
                                .getColumnIndex(ContactsContract.CommonDataKinds.Organization.DEPARTMENT));
                // The job description of this contact in the company.
                String job_description = contact
                        .getString(contact
                                .getColumnIndex(ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION));
                // The symbol name for the company of this contact
                String symbol = contact
                        .getString(contact
                                .getColumnIndex(ContactsContract.CommonDataKinds.Organization.SYMBOL));
                // The phonetic name name for the company of this contact
                String phonetic_name = contact
                        .getString(contact
                                .getColumnIndex(ContactsContract.CommonDataKinds.Organization.PHONETIC_NAME));
                // The physical office location for the company of this contact
                String office_location = contact
                        .getString(contact
                                .getColumnIndex(ContactsContract.CommonDataKinds.Organization.OFFICE_LOCATION));

                // The write order must match the restore and parse reads exactly, because nothing
                // in the stream marks where one field ends and the next begins other than this
                // agreed sequence.
                writeLong(mOutput, id);
                writeString(mOutput, company);
                writeInt(mOutput, typeInfo);
                writeString(mOutput, customLabel);
                writeString(mOutput, job_title);
                writeString(mOutput, department);
                writeString(mOutput, job_description);
                writeString(mOutput, symbol);
                writeString(mOutput, phonetic_name);
                writeString(mOutput, office_location);

                contact.moveToNext();
            }
        }
        if (contact != null) contact.close();

        // query the events related to the contact
        contact = context.getContentResolver().query(
                Data.CONTENT_URI,
                null,
                "contact_id=? AND mimetype == \"vnd.android.cursor.item/contact_event\"",
                new String[] {
                        String.valueOf(contactId)
                },
                null);
        // Event entries store the start date as the string held in the provider, not a parsed
        // date. A type follows, and then a label that is read only for TYPE_CUSTOM.
        writeCursorCount(mOutput, contact);
        if (contact != null && contact.getCount() > 0) {
            contact.moveToFirst();
            while (contact.isAfterLast() == false) {
                long id = contact.getLong(contact
                        .getColumnIndex(ContactsContract.Data._ID));
                // The date that applies to this data source
                String date = contact
                        .getString(contact.getColumnIndex(
                                ContactsContract.CommonDataKinds.Event.START_DATE));
                // The type of data, for example Home or Work
                int ptype = contact.getInt(contact.getColumnIndex(
                        ContactsContract.CommonDataKinds.Event.TYPE));
                String customLabel = null;
                if (ptype == ContactsContract.CommonDataKinds.Event.TYPE_CUSTOM) {
                    customLabel = contact.getString(contact.getColumnIndex(
                            ContactsContract.CommonDataKinds.Event.LABEL));
                }

                writeLong(mOutput, id);
                writeString(mOutput, date);
                writeInt(mOutput, ptype);
                writeString(mOutput, customLabel);

                contact.moveToNext();
            }
        }
        if (contact != null) contact.close();

        // query the Photos related to the contact
        contact = context.getContentResolver().query(
                Data.CONTENT_URI,
                null,
                "contact_id=? AND mimetype == \"vnd.android.cursor.item/photo\"",
                new String[] {
                        String.valueOf(contactId)
                },
                null);
        // Photo entries are the id plus the raw PHOTO blob written with writebytes. restoreCursor
        // puts those bytes back under DATA15, and parseContact keeps them in the photos field.
        writeCursorCount(mOutput, contact);
        if (contact != null && contact.getCount() > 0) {
            contact.moveToFirst();
            while (contact.isAfterLast() == false) {
                long id = contact.getLong(contact
                        .getColumnIndex(ContactsContract.Data._ID));
                byte[] btphotos = contact.getBlob(contact.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO));

                writeLong(mOutput, id);
                writebytes(mOutput, btphotos);

                contact.moveToNext();
            }
        }
        if (contact != null) contact.close();

        // query the Relations related to the contact
        contact = context.getContentResolver().query(
                Data.CONTENT_URI,
                null,
                "contact_id=? AND mimetype == \"vnd.android.cursor.item/relation\"",
                new String[] {
                        String.valueOf(contactId)
                },
                null);
        // Relation entries carry id, the DATA1 name, the type, and a label that is read only for
        // TYPE_CUSTOM.
        writeCursorCount(mOutput, contact);
        if (contact != null && contact.getCount() > 0) {
            contact.moveToFirst();
            while (contact.isAfterLast() == false) {
                long id = contact.getLong(contact
                        .getColumnIndex(ContactsContract.Data._ID));
                // The name of the relation
                String name = contact
                        .getString(contact.getColumnIndex(ContactsContract.CommonDataKinds.Relation.DATA1));
                int ptype = contact.getInt(contact.getColumnIndex(
                        ContactsContract.CommonDataKinds.Relation.TYPE));
                String customLabel = null;
                if (ptype == ContactsContract.CommonDataKinds.Relation.TYPE_CUSTOM) {
                    customLabel = contact.getString(contact.getColumnIndex(
                            ContactsContract.CommonDataKinds.Relation.LABEL));
                }

                writeLong(mOutput, id);
                writeString(mOutput, name);
                writeInt(mOutput, ptype);
                writeString(mOutput, customLabel);

                contact.moveToNext();
            }
        }
        if (contact != null) contact.close();

        // query the structures related to the contact
        contact = context.getContentResolver().query(Data.CONTENT_URI, null,
                "contact_id =?  AND mimetype = \"vnd.android.cursor.item/name\"",
                new String[] { String.valueOf(contactId) }, null);
        // Structured name entries hold the id followed by nine strings: display, given, family,
        // prefix, middle, suffix and three phonetic parts. This query tests the mimetype with a
        // single equals sign, which SQLite treats the same as the double form used in the other
        // queries.
        writeCursorCount(mOutput, contact);
        if (contact != null && contact.getCount() > 0) {
            contact.moveToFirst();
            while (contact.isAfterLast() == false) {
                long id = contact.getLong(contact
                        .getColumnIndex(ContactsContract.Data._ID));
                // Contact data row for the name
                String diaplayname = contact.getString(contact
                        .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
                String givenname = contact.getString(contact
                        .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
                String familyname = contact.getString(contact
                        .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
                String prefix = contact.getString(contact
                        .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PREFIX));
                String middlename = contact.getString(contact
                        .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME));
                String suffix = contact.getString(contact
                        .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.SUFFIX));
                String phonetic_given_name = contact
                        .getString(contact
                                .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME));
                String phonetic_middle_name = contact
                        .getString(contact
                                .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME));
                String phonetic_family_name = contact
                        .getString(contact
                                .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME));

                // restoreCursor maps these nine strings onto DATA1 through DATA9 in this order,
                // and it may add a counter to the display name on the way back in.
                writeLong(mOutput, id);
                writeString(mOutput, diaplayname);
                writeString(mOutput, givenname);
                writeString(mOutput, familyname);
                writeString(mOutput, prefix);
                writeString(mOutput, middlename);
                writeString(mOutput, suffix);
                writeString(mOutput, phonetic_given_name);
                writeString(mOutput, phonetic_middle_name);
                writeString(mOutput, phonetic_family_name);

                contact.moveToNext();
            }
        }
        if (contact != null) contact.close();

        // query the Addresses related to the contact
        contact = context.getContentResolver().query(
                Data.CONTENT_URI,
                null,
                "contact_id=? AND mimetype == \"vnd.android.cursor.item/postal-address_v2\"",
                new String[] {
                        String.valueOf(contactId)
                },
                null);
        // Postal entries have eleven fields. restoreCursor stores the formatted address in DATA1,
        // type and label in DATA2 and DATA3, and street through country in DATA4 to DATA10.
        writeCursorCount(mOutput, contact);
        if (contact != null && contact.getCount() > 0) {
            contact.moveToFirst();
            while (contact.isAfterLast() == false) {
                long id = contact.getLong(contact
                        .getColumnIndex(ContactsContract.Data._ID));
                // -- formatted address
                String formattedAddress = contact
                        .getString(contact
                                .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
                // -- type
                int typeId = contact
                        .getInt(contact
                                .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
                String customLabel = null;
                // The label is read only for the custom postal type; otherwise null is written.
                if(typeId == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM){
                    customLabel = contact.getString(contact
                            .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.LABEL));
                }
                // -- street
                String street = contact
                        .getString(contact
                                .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
                // -- pobox
                String pobox = contact
                        .getString(contact
                                .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POBOX));
                // -- neighbor
                String neighborhood = contact
                        .getString(contact
                                .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD));
                // -- city
                String city = contact
                        .getString(contact
                                .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
                // -- region
                String region = contact
                        .getString(contact
                                .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
                // -- postcode
                String postcode = contact
                        .getString(contact
                                .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
                // -- country
                String country = contact
                        .getString(contact
                                .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));

                writeLong(mOutput, id);
                writeString(mOutput, formattedAddress);
                writeInt(mOutput, typeId);
                writeString(mOutput, customLabel);
                writeString(mOutput, street);
                writeString(mOutput, pobox);
                writeString(mOutput, neighborhood);
                writeString(mOutput, city);
                writeString(mOutput, region);
                writeString(mOutput, postcode);
                writeString(mOutput, country);

                contact.moveToNext();
            }
        }
        if (contact != null) contact.close();

        // query the Websites related to the contact
        contact = context.getContentResolver().query(
                Data.CONTENT_URI,
                null,
                "contact_id=? AND mimetype == \"vnd.android.cursor.item/website\"",
                new String[] {
                        String.valueOf(contactId)
                },
                null);
        // Website entries are the last block of the record: id, URL, type, and a label that is
        // read only for TYPE_CUSTOM.
        writeCursorCount(mOutput, contact);
        if (contact != null && contact.getCount() > 0) {
            contact.moveToFirst();
            while (contact.isAfterLast() == false) {
                long id = contact.getLong(contact
                        .getColumnIndex(ContactsContract.Data._ID));
                String url = contact
                        .getString(contact.getColumnIndex(
                                ContactsContract.CommonDataKinds.Website.URL));
                int ptype = contact.getInt(contact.getColumnIndex(
                        ContactsContract.CommonDataKinds.Website.TYPE));
                String customLabel = null;
                if (ptype == ContactsContract.CommonDataKinds.Website.TYPE_CUSTOM) {
                    customLabel = contact.getString(contact.getColumnIndex(
                            ContactsContract.CommonDataKinds.Website.LABEL));
                }

                writeLong(mOutput, id);
                writeString(mOutput, url);
                writeInt(mOutput, ptype);
                writeString(mOutput, customLabel);

                contact.moveToNext();
            }
        }
        if (contact != null) contact.close();

        // The return value reflects only the argument check at the top; reaching this point
        // returns true.
        return true;
    }

    /**
     * Writes an already parsed StructContact in the layout that backupCursor produces, with no
     * provider access. When bWriteIdType is true, the record leads with contactId and backupType,
     * in the slots where backupCursor writes the id and 0. When it is false, the record starts at
     * the display name, the point where restoreCursor and parseContact begin. Returns false only
     * when the output or the contact is null. The account fields and the group block are always
     * written, so the output has the version-3 layout.
     */
    public static boolean backupStructContact(boolean bWriteIdType, RandomAccessFile mOutput, StructContact _contact) {
        if (mOutput == null || _contact == null) return false;

        if (bWriteIdType) {
            writeLong(mOutput, _contact.contactId);
            writeInt(mOutput, _contact.backupType);
        }

        // Header fields follow the same order as in backupCursor, so a record copied this way
        // parses exactly like one taken from the provider.
        writeString(mOutput, _contact.display_name);
        writeInt(mOutput, _contact.hasPhoneNumber);
        writeInt(mOutput, _contact.timesContacted);
        writeLong(mOutput, _contact.lastTimeContacted);
        writeInt(mOutput, _contact.starred);
        writeString(mOutput, _contact.customRingtone);
        writeInt(mOutput, _contact.sendToVoicemail);

        // --- Begin backup contact account.
        writeString(mOutput, _contact.accountName);
        writeString(mOutput, _contact.accountType);
        // --- End backup contact account.

        if (_contact.hasPhoneNumber > 0) {
            // The same hasPhoneNumber gate as in backupCursor applies. When the flag is 0, the
            // mPhone entries are not written even if the list is non-empty, because readers would
            // not expect a phone block.
            writeInt(mOutput, _contact.mPhone.size());
            if (_contact.mPhone.size() > 0) {
                for (StructContactPhone phone : _contact.mPhone) {
                    writeLong(mOutput, phone.id);
                    writeString(mOutput, phone.number);
                    writeInt(mOutput, phone.type);
                    writeString(mOutput, phone.label);
                }
            }
        }

        // write the emails related to the contact
        writeInt(mOutput, _contact.mEmail.size());
        // Each email entry writes id, address, type and label, the four values parseContact filled
        // from the stream.
        for (StructContactEmail email : _contact.mEmail) {
            writeLong(mOutput, email.id);
            writeString(mOutput, email.data);
            writeInt(mOutput, email.type);
            writeString(mOutput, email.label);
        }

        // write the GroupShip related to the contact
        writeInt(mOutput, _contact.mGroup.size());
        // Each membership writes groupId, grouprowId and groupsourceId, the same three values that
        // backupGroupShip writes from the provider.
        for (StructContactGroupShip item : _contact.mGroup) {
            writeLong(mOutput, item.groupId);
            writeLong(mOutput, item.grouprowId);
            writeString(mOutput, item.groupsourceId);
        }

        // write the IMs related to the contact
        writeInt(mOutput, _contact.mIM.size());
        // The six IM values, including the protocol and custom protocol, keep the order that
        // restoreCursor maps onto DATA1 to DATA3, DATA5 and DATA6.
        for (StructContactIM im : _contact.mIM) {
            writeLong(mOutput, im.id);
            writeString(mOutput, im.data);
            writeInt(mOutput, im.type);
            writeString(mOutput, im.label);
            writeInt(mOutput, im.protocol);
            writeString(mOutput, im.customProtocol);
        }

        // write the Nicknames related to the contact
        writeInt(mOutput, _contact.mNick.size());
        for (StructContactNickname nick : _contact.mNick) {
            writeLong(mOutput, nick.id);
            writeString(mOutput, nick.name);
            writeInt(mOutput, nick.type);
            writeString(mOutput, nick.label);
        }

        // write the Notes related to the contact
        writeInt(mOutput, _contact.mNote.size());
        for (StructContactNote note : _contact.mNote) {
            writeLong(mOutput, note.id);
            writeString(mOutput, note.note);
        }

        // write the Organizations related to the contact
        writeInt(mOutput, _contact.mOrgan.size());
        // The ten organization fields must stay in the order restoreCursor assigns to DATA1
        // through DATA9 after the id.
        for (StructContactOrganiza organ : _contact.mOrgan) {
            writeLong(mOutput, organ.id);
            writeString(mOutput, organ.company);
            writeInt(mOutput, organ.type);
            writeString(mOutput, organ.label);
            writeString(mOutput, organ.title);
            writeString(mOutput, organ.department);
            writeString(mOutput, organ.job);
            writeString(mOutput, organ.symbol);
            writeString(mOutput, organ.phoneticName);
            writeString(mOutput, organ.officeLocation);
        }

        // write the events related to the contact
        writeInt(mOutput, _contact.mEvent.size());
        for (StructContactEvent event : _contact.mEvent) {
            writeLong(mOutput, event.id);
            writeString(mOutput, event.date);
            writeInt(mOutput, event.type);
            writeString(mOutput, event.label);
        }

        // write the facial photo
        writeInt(mOutput, _contact.mPhoto.size());
        // Photo bytes go through writebytes, the same helper that backupCursor uses for the blob
        // column.
        for (StructContactPhoto photo : _contact.mPhoto) {
            writeLong(mOutput, photo.id);
            writebytes(mOutput, photo.photos);
        }

        // write the Relations related to the contact
        writeInt(mOutput, _contact.mRelat.size());
        for (StructContactRelation relat : _contact.mRelat) {
            writeLong(mOutput, relat.id);
            writeString(mOutput, relat.name);
            writeInt(mOutput, relat.type);
            writeString(mOutput, relat.label);
        }

        // write the structures related to the contact
        writeInt(mOutput, _contact.mSturct.size());
        // The nine name strings keep the same order as backupCursor, ending with the three
        // phonetic parts.
        for (StructContactStructure struct : _contact.mSturct) {
            writeLong(mOutput, struct.id);
            writeString(mOutput, struct.diaplayname);
            writeString(mOutput, struct.givenname);
            writeString(mOutput, struct.familyname);
            writeString(mOutput, struct.prefix);
            writeString(mOutput, struct.middlename);
            writeString(mOutput, struct.suffix);
            writeString(mOutput, struct.phoneticGivenName);
            writeString(mOutput, struct.phoneticMiddleName);
            writeString(mOutput, struct.phoneticFamilyName);
        }

        // write the Addresses related to the contact
        writeInt(mOutput, _contact.mPostal.size());
        // Eleven postal values per entry; country comes last, matching DATA10 on restore.
        for (StructContactPostal postal : _contact.mPostal) {
            writeLong(mOutput, postal.id);
            writeString(mOutput, postal.formattedAddress);
            writeInt(mOutput, postal.type);
            writeString(mOutput, postal.label);
            writeString(mOutput, postal.street);
            writeString(mOutput, postal.pobox);
            writeString(mOutput, postal.neighborhood);
            writeString(mOutput, postal.city);
            writeString(mOutput, postal.region);
            writeString(mOutput, postal.postcode);
            writeString(mOutput, postal.country);
        }

        // write the Websites related to the contact
        writeInt(mOutput, _contact.mWeb.size());
        for (StructContactWebsite web : _contact.mWeb) {
            writeLong(mOutput, web.id);
            writeString(mOutput, web.url);
            writeInt(mOutput, web.type);
            writeString(mOutput, web.label);
        }

        // As in backupCursor, the result reflects only the null check at the top.
        return true;
    }

    // //////////////////////////////////////////////////////////////////////////////////////////
    // ////////////////////////////////// for Recover //////////////////////////////////
    // //////////////////////////////////////////////////////////////////////////////////////////
    public static long restoreCursor(Context context, int nBakVer, boolean b2Contact, RandomAccessFile mInput, long contact_id) {
        // Reads one record, starting just after its id and type fields, and merges it into the
        // provider under contact_id. Returns the id of the contact the data ended up under.
        // Returns -1 for a null argument or a negative id, and also when the raw-contact insert in
        // the lookup branch yields no uri. nBakVer decides how the ringtone is converted and
        // whether the account fields and group block are present. On return the stream sits at the
        // end of the record, after the phone block has been revisited, so a caller can read the
        // next record straight away.
        if (context == null || mInput == null || contact_id < 0) return -1;

        // read from backup file
        String bkDisplayName = readString(mInput);
        // The header is consumed in full before any provider work, so every later read starts at
        // the phone or email block whatever happens below.
        int bkHasPhoneNumber = readInt(mInput);
        int bkTimesContacted = readInt(mInput);
        long bkLastTimeContacted = readLong(mInput);
        int bkStarred = readInt(mInput);
        String bkCustomRingtone = readString(mInput);
        int bkSendToVoicemail = readInt(mInput);

        // --- Begin backup contact account.
        String accountName = null; String accountType = null;
        // Account name and type were written only from version 3 onward. For older backups they
        // stay null, and the account step further down then changes nothing, because both become
        // empty strings and no update is issued.
        if (nBakVer >= 3) {
            accountName = readString(mInput);
            accountType = readString(mInput);
        }
        // --- End backup contact account.

        // current data
        String display_name = null;
        // Defaults used when the contact row does not exist; these values only feed the change
        // check in the update branch.
        int timesContacted = 0;
        long lastTimeContacted = 0;
        int starred = 0;
        String customRingtone = null;
        int sendToVoicemail = 0;

        boolean isInsert = true;
        String mRingtone;
        // Version 2 and later backups stored the path form written by backupCursor, so it is
        // converted back to a URI. Version 1 data goes through getRingtonePath instead.
        if (nBakVer > 1) {
            // V2
            mRingtone = ContactUtils.getRingtoneUri(context, bkCustomRingtone);
        } else {
            // V1
            mRingtone = ContactUtils.getRingtonePath(context, bkCustomRingtone);
        }


        ContentValues values = new ContentValues();
        values.clear();

        ContentResolver resolver = context.getContentResolver();
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact_id);

        // isInsert becomes false only when the contacts row for contact_id exists. A null cursor
        // leaves it true, so the method then creates a fresh raw contact.
        Cursor cursor = resolver.query(contactUri, null, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() == 0) {
                isInsert = true;
            } else {
                isInsert = false;
            }
        }

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                // The current summary values are kept only to decide later whether the contacts
                // row needs rewriting.
                display_name = cursor.getString(cursor.getColumnIndex(ContactColumns.DISPLAY_NAME));
                timesContacted = cursor.getInt(cursor.getColumnIndex(ContactColumns.TIMES_CONTACTED));
                lastTimeContacted = cursor.getLong(cursor.getColumnIndex(ContactColumns.LAST_TIME_CONTACTED));
                starred = cursor.getInt(cursor.getColumnIndex(ContactColumns.STARRED));
                customRingtone = cursor.getString(cursor.getColumnIndex(ContactColumns.CUSTOM_RINGTONE));
                sendToVoicemail = cursor.getInt(cursor.getColumnIndex(ContactColumns.SEND_TO_VOICEMAIL));
            }
        }

        if (cursor != null) {
            cursor.close();
            cursor = null;
        }

        // Normalizing to empty strings lets the equals checks below treat a missing value and an
        // empty one as the same.
        if (bkDisplayName == null) bkDisplayName = "";
        if (mRingtone == null) mRingtone = "";
        values.clear();

        // _id is the raw contact id the data rows are restored into
        long _id = -1;
        // Insert path: a new raw contact is created with the backed-up summary fields, and its id
        // becomes _id for every data row restored below. The display name is not put here; it
        // reaches the provider through the structured name rows restored later. contact_id keeps
        // the value passed in.
        if (isInsert) {
            values.put(ContactColumns.TIMES_CONTACTED, bkTimesContacted);
            values.put(ContactColumns.LAST_TIME_CONTACTED, bkLastTimeContacted);
            values.put(ContactColumns.STARRED, bkStarred);
            values.put(ContactColumns.CUSTOM_RINGTONE, mRingtone);
            values.put(ContactColumns.SEND_TO_VOICEMAIL, bkSendToVoicemail);

            _id = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, values));

        } else {
            // Update path: looks up the raw contacts that belong to contact_id; the data is
            // restored into the first one returned.
            cursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[] {ContactsContract.RawContacts._ID},
                    ContactsContract.RawContacts.CONTACT_ID + " =? ", new String[] {String.valueOf(contact_id)}, null);

            if (cursor != null && cursor.getCount() != 0) {
                cursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[] {ContactsContract.RawContacts._ID},
                        ContactsContract.RawContacts.CONTACT_ID + " =? ", new String[] {String.valueOf(contact_id)}, null);
                if (cursor != null && cursor.getCount() != 0) {
                    cursor.moveToFirst();
                    _id = cursor.getLong(0);
                } else {
                    // When no raw contact is found, a new one is inserted using values, which is
                    // empty here after the earlier clear. contact_id is then replaced by the
                    // contact the provider attached that row to, read back through the raw
                    // contact's CONTACT_ID column.
                    Uri result = resolver.insert(ContactsContract.RawContacts.CONTENT_URI, values);
                    if (result == null) return -1;
                    _id = ContentUris.parseId(result);

                    final String[] mRawContactCols = new String[] {
                        ContactsContract.RawContacts.CONTACT_ID
                    };
                    Uri mRawContactUri = ContentUris.withAppendedId(
                            ContactsContract.RawContacts.CONTENT_URI, _id);
                    Cursor cur = resolver.query(mRawContactUri, mRawContactCols, null, null, null);
                    if (cur != null) {
                        if (cur.moveToFirst()) {
                            contact_id = cur.getLong(0);
                        }
                    }
                    if (cur != null) cur.close();
                }
            } else {
                // Same fallback as above for a null or empty raw-contact cursor: insert an empty
                // raw contact and adopt the contact id the provider assigns to it.
                _id = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, values));

                final String[] mRawContactCols = new String[] {
                    ContactsContract.RawContacts.CONTACT_ID
                };
                Uri mRawContactUri = ContentUris.withAppendedId(
                        ContactsContract.RawContacts.CONTENT_URI, _id);
                Cursor cur = resolver.query(mRawContactUri, mRawContactCols, null, null, null);
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        contact_id = cur.getLong(0);
                    }
                }
                if (cur != null) cur.close();
            }

            if (cursor != null) {
                cursor.close();
                cursor = null;
            }

            // update the data.
            if (display_name == null) display_name = "";
            if (customRingtone == null) customRingtone = "";

            // Any difference in the summary fields, the display name or the ringtone rewrites all
            // five summary columns. The display name takes part in the check but is not itself
            // written. Example: a current times contacted of 3 against a backed-up 5 leads to one
            // update that sets it to 5 along with the other four values.
            if (timesContacted != bkTimesContacted
                    || lastTimeContacted != bkLastTimeContacted
                    || starred != bkStarred
                    || sendToVoicemail != bkSendToVoicemail
                    || !bkDisplayName.equals(display_name)
                    || !mRingtone.equals(customRingtone)) {
                values.put(ContactColumns.TIMES_CONTACTED, bkTimesContacted);
                values.put(ContactColumns.LAST_TIME_CONTACTED, bkLastTimeContacted);
                values.put(ContactColumns.STARRED, bkStarred);
                values.put(ContactColumns.CUSTOM_RINGTONE, mRingtone);
                values.put(ContactColumns.SEND_TO_VOICEMAIL, bkSendToVoicemail);
                // The update goes to the contacts row at contactUri, not to the raw contact _id
                // that the data rows use.
                resolver.update(contactUri, values, null, null);
            }
        }

        // --- Begin backup contact account.
        Cursor cRawContactCursor = context.getContentResolver().query(
                ContactsContract.RawContacts.CONTENT_URI,
                RAW_CONTACTS_ACCOUNT_PROJECTION,
                ContactsContract.RawContacts.CONTACT_ID + " = " + _id, null, null);
        // Compares the account on the first raw contact row whose CONTACT_ID equals _id with the
        // backed-up account, treating null and empty alike. An update is issued only when the two
        // differ and the backup carries a non-empty name or type, and only the non-empty values
        // are put. Example: a backed-up name with an empty type, against a row with no account,
        // updates only ACCOUNT_NAME.
        if (cRawContactCursor != null && cRawContactCursor.moveToFirst()) {
            values.clear();

            String mAccountName = cRawContactCursor.getString(1);
            String mAccountType = cRawContactCursor.getString(2);

            if (TextUtils.isEmpty(mAccountName)) mAccountName = "";
            if (TextUtils.isEmpty(mAccountType)) mAccountType = "";
            if (TextUtils.isEmpty(accountName)) accountName = "";
            if (TextUtils.isEmpty(accountType)) accountType = "";

            if (!(accountName.equals(mAccountName) && accountType.equals(mAccountType))) {
                if (!TextUtils.isEmpty(accountName) || !TextUtils.isEmpty(accountType)) {
                    if (!TextUtils.isEmpty(accountName)) values.put(ContactsContract.RawContacts.ACCOUNT_NAME, accountName);
                    if (!TextUtils.isEmpty(accountType)) values.put(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType);

                    String where = ContactsContract.RawContacts.CONTACT_ID + " = " + _id;
                    context.getContentResolver().update(ContactsContract.RawContacts.CONTENT_URI, values, where, null);
                }
            }
        }
        if (cRawContactCursor != null) cRawContactCursor.close();
        // --- End backup contact account.


        // ------------ Begin: recovery all item, restore some items be based on the items ------------

        // store the current position, restore the phone items be in the end.
        long currentPosition = BackupDataStream.getCurrentPosition(mInput);

        // count is reused by every block below, and each block overwrites it with its own readInt
        // before looping.
        int count = 0;

        // The phone block is read and discarded here only to move the stream past it to the email
        // count. Its offset was saved in currentPosition just above, and the phone entries are
        // restored after every other block.
        if (bkHasPhoneNumber > 0) {
            count = readInt(mInput);
            for (int i = 0; i < count; i++) {
                readLong(mInput);
                readString(mInput);
                readInt(mInput);
                readString(mInput);
            }
        }

        // Each data loop follows one pattern. The raw contact id and mimetype are set, the entry's
        // start offset is noted, the fields are read with nulls turned into empty strings, and a
        // Data row with the same raw contact, the backed-up id and the same mimetype is looked up.
        // A matching row is updated only when a field differs. Otherwise a new row is inserted,
        // and updateId receives the entry offset, the backed-up id and the inserted row's uri.
        count = readInt(mInput);
        for (int i = 0; i < count; i++) {
            values.clear();
            values.put(Data.RAW_CONTACT_ID, _id);
            values.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
            // The offset is taken before the id is read, so it marks where this entry starts in
            // the stream.
            long currentSrcPosition = BackupDataStream.getCurrentPosition(mInput);
            long emailId = readLong(mInput);
            String emailDate = readString(mInput);
            int emailtypeid = readInt(mInput);
            String emaildefaultlabelname = readString(mInput);

            if (emailDate == null) emailDate = "";
            if (emaildefaultlabelname == null) emaildefaultlabelname = "";

            values.put(Email.DATA, emailDate);
            values.put(Email.TYPE, emailtypeid);
            values.put(Email.LABEL, emaildefaultlabelname);

            String whereClause = Data.RAW_CONTACT_ID + " = " + _id + " AND " + Data._ID +
                " = " + emailId + " AND " + Data.MIMETYPE + " == \"" + Email.CONTENT_ITEM_TYPE + "\"";
            // The backed-up data row id is reused as a key. It matches only if the row still
            // exists under this same raw contact with the email mimetype, so an id now used by
            // another contact or kind counts as no match and leads to an insert.
            cursor = resolver.query(Data.CONTENT_URI, null, whereClause, null, null);
            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToFirst();
                String curEmailDate = cursor.getString(cursor.getColumnIndex(Email.DATA));
                int curEmailtypeid = cursor.getInt(cursor.getColumnIndex(Email.TYPE));
                String curEmaildefaultlabelname = cursor.getString(cursor.getColumnIndex(Email.LABEL));
                if (curEmailDate == null) curEmailDate = "";
                if (curEmaildefaultlabelname == null) curEmaildefaultlabelname = "";

                // Identical rows are left untouched, so restoring the same backup twice makes no
                // writes for unchanged emails.
                if (emailDate.equals(curEmailDate)
                        && emailtypeid == curEmailtypeid
                        && emaildefaultlabelname.equals(curEmaildefaultlabelname)) {

                } else {
                    // The update is keyed on _id alone; the query above has already confirmed that
                    // this id belongs to this raw contact and mimetype.
                    resolver.update(Data.CONTENT_URI, values, Data._ID + " = " + emailId, null);
                }
            } else {
                Uri uri = resolver.insert(Data.CONTENT_URI, values);
                // The inserted row gets a new id from the provider. The entry's offset, its
                // backed-up id and the new uri are all handed to updateId.
                updateId(mInput, currentSrcPosition, emailId, uri);
            }
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        // Restore GroupShip
        if (nBakVer >= 3) {
            // Group memberships exist in the stream only for version 3 and up. Each entry is
            // groupId (the backed-up data row id), grouprowId and groupsourceId.
            count = readInt(mInput);
            Log.v(TAG,"restoreCursor() GroupMembership, Group: " + count);
            for (int i = 0; i < count; i++) {
                values.clear();
                values.put(Data.RAW_CONTACT_ID, _id);
                values.put(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
                long currentPosition2 = BackupDataStream.getCurrentPosition(mInput);
                long groupId = readLong(mInput);
                long grouprowId = readLong(mInput);
                String groupsourceId = readString(mInput);

                if (groupsourceId == null) groupsourceId = "";

                // Only the group row id goes into DATA1 for an insert; the source id is set by a
                // separate update afterwards.
                values.put(Data.DATA1, grouprowId);

                Log.v(TAG,"restoreCursor() Group: "+ groupId + ", "+grouprowId + ", " +groupsourceId);
                String whereClause = Data.MIMETYPE + " == \"" + GroupMembership.CONTENT_ITEM_TYPE + "\""+" AND " +
                        Data.RAW_CONTACT_ID + " = " + _id + " AND " + GroupMembership._ID + " = " + groupId;

                // An IllegalArgumentException from the provider is logged and the entry skipped.
                // The stream was already read past this entry, so the entries that follow stay
                // aligned.
                try {
                    Uri uri_mem;
                    cursor = resolver.query(Data.CONTENT_URI, null, whereClause, null, null);
                    if (cursor != null && cursor.getCount() > 0) {
                        if (cursor.moveToFirst()) {
                            long fromDB_groupId = cursor.getLong(cursor.getColumnIndex(GroupMembership._ID));
                            long fromDB_grouprowId = cursor.getLong(cursor.getColumnIndex(GroupMembership.GROUP_ROW_ID));
                            String fromDB_groupsourceId = cursor.getString(cursor.getColumnIndex(GroupMembership.GROUP_SOURCE_ID));

                            if (fromDB_groupsourceId == null) fromDB_groupsourceId = "";

                            // Because the query filters on groupId, the two ids always match, and
                            // the test in effect compares row id and source id. A difference leads
                            // to two updates with the same where clause: first the group row id,
                            // then the source id.
                            if(groupId!= fromDB_groupId || grouprowId != fromDB_grouprowId || !groupsourceId.equals(fromDB_groupsourceId)){
                                values.clear();
                                values.put(Data.RAW_CONTACT_ID, _id);
                                values.put(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
                                values.put(GroupMembership.GROUP_ROW_ID, grouprowId);
                                resolver.update(Data.CONTENT_URI, values, whereClause, null);

                                values.clear();
                                values.put(Data.RAW_CONTACT_ID, _id);
                                values.put(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
                                values.put(GroupMembership.GROUP_SOURCE_ID, groupsourceId);
                                resolver.update(Data.CONTENT_URI, values, whereClause, null);
                            }
                        }
                    } else {
                        // New membership: the row is inserted with the group row id, and then an
                        // update with the same where clause sets the source id. Finally updateId
                        // receives the entry offset, the backed-up id and the insert's uri.
                        uri_mem = resolver.insert(Data.CONTENT_URI, values);
                        values.clear();
                        values.put(Data.RAW_CONTACT_ID, _id);
                        values.put(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
                        values.put(GroupMembership.GROUP_SOURCE_ID, groupsourceId);
                        resolver.update(Data.CONTENT_URI, values, whereClause, null);
                        updateId(mInput, currentPosition2, groupId, uri_mem);
                    }
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "restore contact group failed...");
                } finally {
                    if (cursor != null) {
                        cursor.close();
                        cursor = null;
                    }
                }
            }
        }

        // IM fields map to DATA1 data, DATA2 type, DATA3 label, DATA5 protocol and DATA6 custom
        // protocol, matching the six values that backupCursor writes.
        count = readInt(mInput);
        for (int i = 0; i < count; i++) {
            values.clear();
            values.put(Data.RAW_CONTACT_ID, _id);
            values.put(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE);

            long currentSrcPosition = BackupDataStream.getCurrentPosition(mInput);
            long imId = readLong(mInput);
            String imdata = readString(mInput);
            int typeid = readInt(mInput);
            String imdefaultlabelname = readString(mInput);
            int presenceStatus = readInt(mInput);
            String customProtocol = readString(mInput);

            // Empty strings stand in for nulls on both sides of the comparison, so a null stored
            // value equals an empty backed-up one and causes no update.
            if (imdata == null) imdata = "";
            if (imdefaultlabelname == null) imdefaultlabelname = "";
            if (customProtocol == null) customProtocol = "";

            values.put(Data.DATA1, imdata);
            values.put(Data.DATA2, typeid);
            values.put(Data.DATA3, imdefaultlabelname);
            values.put(Im.DATA5, presenceStatus);
            values.put(Im.DATA6, customProtocol);

            String whereClause = Data.RAW_CONTACT_ID + " = " + _id + " AND " + Data._ID +
            " = " + imId + " AND " + Data.MIMETYPE + " == \"" + Im.CONTENT_ITEM_TYPE + "\"";
            cursor = resolver.query(Data.CONTENT_URI, null, whereClause, null, null);
            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToFirst();
                String curImdata = cursor.getString(cursor.getColumnIndex(Data.DATA1));
                int curTypeid = cursor.getInt(cursor.getColumnIndex(Data.DATA2));
                String curImdefaultlabelname = cursor.getString(cursor.getColumnIndex(Data.DATA3));
                int curPresenceStatus = cursor.getInt(cursor.getColumnIndex(Im.DATA5));
                String curCustomProtocol = cursor.getString(cursor.getColumnIndex(Im.DATA6));

                if (curImdata == null) curImdata = "";
                if (curImdefaultlabelname == null) curImdefaultlabelname = "";
                if (curCustomProtocol == null) curCustomProtocol = "";

                // All five values must match for the row to be left alone; any single difference
                // rewrites the row with all five.
                if (imdata.equals(curImdata)
                        && typeid == curTypeid
                        && imdefaultlabelname.equals(curImdefaultlabelname)
                        && presenceStatus == curPresenceStatus
                        && customProtocol.equals(curCustomProtocol)) {
                } else {
                    resolver.update(Data.CONTENT_URI, values, Data._ID + " = " + imId, null);
                }
            } else {
                Uri uri = resolver.insert(Data.CONTENT_URI, values);
                updateId(mInput, currentSrcPosition, imId, uri);
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        // Nicknames use DATA1 for the name, DATA2 for the type and DATA3 for the label, and follow
        // the same lookup, compare and insert pattern.
        count = readInt(mInput);
        for (int i = 0; i < count; i++) {
            values.clear();
            values.put(Data.RAW_CONTACT_ID, _id);
            values.put(Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE);

            long currentSrcPosition = BackupDataStream.getCurrentPosition(mInput);
            long nnId = readLong(mInput);
            String nnname = readString(mInput);
            int typeid = readInt(mInput);
            String nndefaultlabelname = readString(mInput);

            if (nnname == null) nnname = "";
            if (nndefaultlabelname == null) nndefaultlabelname = "";

            values.put(Data.DATA1, nnname);
            values.put(Data.DATA2, typeid);
            values.put(Data.DATA3, nndefaultlabelname);

            String whereClause = Data.RAW_CONTACT_ID + " = " + _id + " AND " +
            Data._ID + " = " + nnId + " AND " + Data.MIMETYPE + " == \"" +
            Nickname.CONTENT_ITEM_TYPE + "\"";
            cursor = resolver.query(Data.CONTENT_URI, null, whereClause, null, null);
            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToFirst();
                String curNnname = cursor.getString(cursor.getColumnIndex(Data.DATA1));
                int curTypeid = cursor.getInt(cursor.getColumnIndex(Data.DATA2));
                String curNndefaultlabelname = cursor.getString(cursor.getColumnIndex(Data.DATA3));

                if (curNnname == null) curNnname = "";
                if (curNndefaultlabelname == null) curNndefaultlabelname = "";

                if (nnname.equals(curNnname)
                        && typeid == curTypeid
                        && nndefaultlabelname.equals(curNndefaultlabelname)) {

                } else {
                    resolver.update(Data.CONTENT_URI, values, Data._ID + " = " + nnId, null);
                }
            } else {
                Uri uri = resolver.insert(Data.CONTENT_URI, values);
                updateId(mInput, currentSrcPosition, nnId, uri);
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        // Notes have a single text field in DATA1, so equality of the text alone decides whether a
        // write happens.
        count = readInt(mInput);
        for (int i = 0; i < count; i++) {
            values.clear();
            values.put(Data.RAW_CONTACT_ID, _id);
            values.put(Data.MIMETYPE, Note.CONTENT_ITEM_TYPE);

            long currentSrcPosition = BackupDataStream.getCurrentPosition(mInput);
            long noteId = readLong(mInput);
            String note = readString(mInput);

            if (note == null) note = "";

            values.put(Data.DATA1, note);

            String whereClause = Data.RAW_CONTACT_ID + " = " + _id + " AND " +
            Data._ID + " = " + noteId + " AND " + Data.MIMETYPE + " == \"" +
            Note.CONTENT_ITEM_TYPE + "\"";
            cursor = resolver.query(Data.CONTENT_URI, null, whereClause, null, null);
            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToFirst();
                String curNote = cursor.getString(cursor.getColumnIndex(Data.DATA1));

                if (curNote == null) curNote = "";

                if (note.equals(curNote)) {
                } else {
                    resolver.update(Data.CONTENT_URI, values, Data._ID + " = " + noteId, null);
                }
            } else {
                Uri uri = resolver.insert(Data.CONTENT_URI, values);
                updateId(mInput, currentSrcPosition, noteId, uri);
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        // Organizations map company, type, label, title, department, job description, symbol,
        // phonetic name and office location onto DATA1 through DATA9.
        count = readInt(mInput);
        for (int i = 0; i < count; i++) {
            values.clear();
            values.put(Data.RAW_CONTACT_ID, _id);
            values.put(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);

            long currentSrcPosition = BackupDataStream.getCurrentPosition(mInput);
            long orgId = readLong(mInput);
            String company = readString(mInput);
            int typeid = readInt(mInput);
            String orgdefaultlabelname = readString(mInput);
            String jobtitle = readString(mInput);
            String depart = readString(mInput);
            String jobdecrip = readString(mInput);
            String symbol = readString(mInput);
            String phonetic = readString(mInput);
            String officeLoc = readString(mInput);

            // Every string field is normalized before being put, so the provider receives empty
            // strings rather than nulls for missing values.
            if (company == null) company = "";
            if (orgdefaultlabelname == null) orgdefaultlabelname = "";
            if (jobtitle == null) jobtitle = "";
            if (depart == null) depart = "";
            if (jobdecrip == null) jobdecrip = "";
            if (symbol == null) symbol = "";
            if (phonetic == null) phonetic = "";
            if (officeLoc == null) officeLoc = "";

            values.put(Data.DATA1, company);
            values.put(Data.DATA2, typeid);
            values.put(Data.DATA3, orgdefaultlabelname);
            values.put(Data.DATA4, jobtitle);
            values.put(Data.DATA5, depart);
            values.put(Data.DATA6, jobdecrip);
            values.put(Data.DATA7, symbol);
            values.put(Data.DATA8, phonetic);
            values.put(Data.DATA9, officeLoc);

            String whereClause = Data.RAW_CONTACT_ID + " = " + _id + " AND " +
            Data._ID + " = " + orgId + " AND " + Data.MIMETYPE + " == \"" +
            Organization.CONTENT_ITEM_TYPE + "\"";
            cursor = resolver.query(Data.CONTENT_URI, null, whereClause, null, null);

            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToFirst();
                String curCompany = cursor.getString(cursor.getColumnIndex(Data.DATA1));
                int curTypeid = cursor.getInt(cursor.getColumnIndex(Data.DATA2));
                String curOrgdefaultlabelname = cursor.getString(cursor.getColumnIndex(Data.DATA3));
                String curJobtitle = cursor.getString(cursor.getColumnIndex(Data.DATA4));
                String curDepart = cursor.getString(cursor.getColumnIndex(Data.DATA5));
                String curJobdecrip = cursor.getString(cursor.getColumnIndex(Data.DATA6));
                String curSymbol = cursor.getString(cursor.getColumnIndex(Data.DATA7));
                String curPhonetic = cursor.getString(cursor.getColumnIndex(Data.DATA8));
                String curOfficeLoc = cursor.getString(cursor.getColumnIndex(Data.DATA9));

                if (curCompany == null) curCompany = "";
                if (curOrgdefaultlabelname == null) curOrgdefaultlabelname = "";
                if (curJobtitle == null) curJobtitle = "";
                if (curDepart == null) curDepart = "";
                if (curJobdecrip == null) curJobdecrip = "";
                if (curSymbol == null) curSymbol = "";
                if (curPhonetic == null) curPhonetic = "";
                if (curOfficeLoc == null) curOfficeLoc = "";

                // All nine values are compared; a change in any one of them rewrites the whole
                // organization row.
                if (company.equals(curCompany)
                        && typeid == curTypeid
                        && orgdefaultlabelname.equals(curOrgdefaultlabelname)
                        && jobtitle.equals(curJobtitle)
                        && depart.equals(curDepart)
                        && jobdecrip.equals(curJobdecrip)
                        && symbol.equals(curSymbol)
                        && phonetic.equals(curPhonetic)
                        && officeLoc.equals(curOfficeLoc)) {
                } else {
                    resolver.update(Data.CONTENT_URI, values, Data._ID + " = " + orgId, null);
                }
            } else {
                Uri uri = resolver.insert(Data.CONTENT_URI, values);
                updateId(mInput, currentSrcPosition, orgId, uri);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        // Events store the date string in DATA1, the type in DATA2 and the label in DATA3.
        count = readInt(mInput);
        for (int i = 0; i < count; i++) {
            values.clear();
            values.put(Data.RAW_CONTACT_ID, _id);
            values.put(Data.MIMETYPE, Event.CONTENT_ITEM_TYPE);

            long currentSrcPosition = BackupDataStream.getCurrentPosition(mInput);
            long evtId = readLong(mInput);
            String datetime = readString(mInput);
            int typeid = readInt(mInput);
            String evtdefaultlabelname = readString(mInput);

            if (datetime == null) datetime = "";
            if (evtdefaultlabelname == null) evtdefaultlabelname = "";

            values.put(Data.DATA1, datetime);
            values.put(Data.DATA2, typeid);
            values.put(Data.DATA3, evtdefaultlabelname);

            String whereClause = Data.RAW_CONTACT_ID + " = " + _id + " AND " +
            Data._ID + " = " + evtId + " AND " + Data.MIMETYPE +
            " == \"" + Event.CONTENT_ITEM_TYPE + "\"";
            cursor = resolver.query(Data.CONTENT_URI, null, whereClause, null, null);
            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToFirst();
                String curdatetime = cursor.getString(cursor.getColumnIndex(Data.DATA1));
                int curTypeid = cursor.getInt(cursor.getColumnIndex(Data.DATA2));
                String curEvtdefaultlabelname = cursor.getString(cursor.getColumnIndex(Data.DATA3));

                if (curdatetime == null) curdatetime = "";
                if (curEvtdefaultlabelname == null) curEvtdefaultlabelname = "";

                if (datetime.equals(curdatetime)
                        && typeid == curTypeid
                        && evtdefaultlabelname.equals(curEvtdefaultlabelname)) {
                } else {
                    resolver.update(Data.CONTENT_URI, values, Data._ID + " = " + evtId, null);
                }
            } else {
                Uri uri = resolver.insert(Data.CONTENT_URI, values);
                updateId(mInput, currentSrcPosition, evtId, uri);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        // Photo entries skip the comparison: whenever a row with the backed-up id exists for this
        // raw contact, it is overwritten with the stored bytes.
        count = readInt(mInput);
        for (int i = 0; i < count; i++) {
            values.clear();
            values.put(Data.RAW_CONTACT_ID, _id);
            values.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);

            long currentSrcPosition = BackupDataStream.getCurrentPosition(mInput);
            long photoId = readLong(mInput);
            // readBytes is given the DATA15 key along with values, and values then goes unchanged
            // to the update or insert below.
            readBytes(mInput, Data.DATA15, values);

            String whereClause = Data.RAW_CONTACT_ID + " = " + _id + " AND " +
            Data._ID + " = " + photoId + " AND " + Data.MIMETYPE +
            " == \"" + Photo.CONTENT_ITEM_TYPE + "\"";
            cursor = resolver.query(Data.CONTENT_URI, null, whereClause, null, null);
            if (cursor != null && cursor.getCount() != 0) {
                resolver.update(Data.CONTENT_URI, values, Data._ID + " = " + photoId, null);
            } else {
                Uri uri = resolver.insert(Data.CONTENT_URI, values);
                updateId(mInput, currentSrcPosition, photoId, uri);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        // Relations use DATA1 for the name, DATA2 for the type and DATA3 for the label, with the
        // usual compare-then-update or insert flow.
        count = readInt(mInput);
        for (int i = 0; i < count; i++) {
            values.clear();
            values.put(Data.RAW_CONTACT_ID, _id);
            values.put(Data.MIMETYPE, Relation.CONTENT_ITEM_TYPE);

            long currentSrcPosition = BackupDataStream.getCurrentPosition(mInput);
            long relId = readLong(mInput);
            String name = readString(mInput);
            int type = readInt(mInput);
            String label = readString(mInput);

            if (name == null) name = "";
            if (label == null) label = "";

            values.put(Data.DATA1, name);
            values.put(Data.DATA2, type);
            values.put(Data.DATA3, label);

            String whereClause = Data.RAW_CONTACT_ID + " = " + _id + " AND " +
            Data._ID + " = " + relId + " AND " + Data.MIMETYPE + " == \"" +
            Relation.CONTENT_ITEM_TYPE + "\"";
            cursor = resolver.query(Data.CONTENT_URI, null, whereClause, null, null);
            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToFirst();
                String curName = cursor.getString(cursor.getColumnIndex(Data.DATA1));
                int curType = cursor.getInt(cursor.getColumnIndex(Data.DATA2));
                String curLable = cursor.getString(cursor.getColumnIndex(Data.DATA3));

                if (curName == null) curName = "";
                if (curLable == null) curLable = "";

                if (name.equals(curName)
                        && type == curType
                        && label.equals(curLable)) {
                } else {
                    resolver.update(Data.CONTENT_URI, values, Data._ID + " = " + relId, null);
                }
            } else {
                Uri uri = resolver.insert(Data.CONTENT_URI, values);
                updateId(mInput, currentSrcPosition, relId, uri);
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        // count contacts that already carry the same display name
        cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, null,
                ContactColumns.DISPLAY_NAME + " = ?", new String[] { bkDisplayName }, null);
        // addCount stays 0 when no contact carries this display name, and the map is left
        // untouched. Otherwise the static counter for the name grows by one on each such restore:
        // 1 the first time, 2 the second, and so on until clearDisplayMap is called.
        int addCount = 0;

        if (cursor != null && cursor.getCount() > 0) {
            if (mDisplayName.containsKey(bkDisplayName)) {
                addCount = mDisplayName.get(bkDisplayName);
                mDisplayName.put(bkDisplayName, ++addCount);
            } else {
                ++addCount;
                mDisplayName.put(bkDisplayName, addCount);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        // Update Structnames begin

        count = readInt(mInput);
        // Structured names map display, given, family, prefix, middle, suffix and the three
        // phonetic parts onto DATA1 through DATA9.
        for (int i = 0; i < count; i++) {
            values.clear();
            values.put(Data.RAW_CONTACT_ID, _id);
            values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);

            long currentSrcPosition = BackupDataStream.getCurrentPosition(mInput);
            long structId = readLong(mInput);
            String diaplayname = readString(mInput);
            String givenname = readString(mInput);
            String familyname = readString(mInput);
            String prefix = readString(mInput);
            String middlename = readString(mInput);
            String suffix = readString(mInput);
            String phoneticgivename = readString(mInput);
            String phoneticmiddlename = readString(mInput);
            String phoneticfamilyname = readString(mInput);

            if (diaplayname == null) diaplayname = "";
            if (givenname == null) givenname = "";
            if (familyname == null) familyname = "";
            if (prefix == null) prefix = "";
            if (middlename == null) middlename = "";
            if (suffix == null) suffix = "";
            if (phoneticgivename == null) phoneticgivename = "";
            if (phoneticmiddlename == null) phoneticmiddlename = "";
            if (phoneticfamilyname == null) phoneticfamilyname = "";

            // make a duplicated display name unique by appending its counter
            if(addCount > 1){
                // A structured name whose display name equals the backed-up one gets the counter
                // appended once addCount exceeds 1. Example: restoring X when a contact named X
                // exists gives addCount 1 and no change the first time; a second such restore
                // gives 2 and stores X2.
                if (diaplayname.equals(bkDisplayName)) {
                    diaplayname = diaplayname + addCount;
                }
            }

            values.put(Data.DATA1, diaplayname);
            values.put(Data.DATA2, givenname);
            values.put(Data.DATA3, familyname);
            values.put(Data.DATA4, prefix);
            values.put(Data.DATA5, middlename);
            values.put(Data.DATA6, suffix);
            values.put(Data.DATA7, phoneticgivename);
            values.put(Data.DATA8, phoneticmiddlename);
            values.put(Data.DATA9, phoneticfamilyname);

            String whereClause = Data.RAW_CONTACT_ID + " = " + _id + " AND " +
            Data._ID + " = " + structId + " AND " + Data.MIMETYPE +
            " == \"" + StructuredName.CONTENT_ITEM_TYPE + "\"";
            cursor = resolver.query(Data.CONTENT_URI, null, whereClause, null, null);
            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToFirst();
                String curDiaplayname = cursor.getString(cursor.getColumnIndex(Data.DATA1));
                String curGivenname = cursor.getString(cursor.getColumnIndex(Data.DATA2));
                String curFamilyname = cursor.getString(cursor.getColumnIndex(Data.DATA3));
                String curPrefix = cursor.getString(cursor.getColumnIndex(Data.DATA4));
                String curMiddlename = cursor.getString(cursor.getColumnIndex(Data.DATA5));
                String curSuffix = cursor.getString(cursor.getColumnIndex(Data.DATA6));
                String curPhoneticgivename = cursor.getString(cursor.getColumnIndex(Data.DATA7));
                String curPhoneticmiddlename = cursor.getString(cursor.getColumnIndex(Data.DATA8));
                String curPhoneticfamilyname = cursor.getString(cursor.getColumnIndex(Data.DATA9));

                if (curDiaplayname == null) curDiaplayname = "";
                if (curGivenname == null) curGivenname = "";
                if (curFamilyname == null) curFamilyname = "";
                if (curPrefix == null) curPrefix = "";
                if (curMiddlename == null) curMiddlename = "";
                if (curSuffix == null) curSuffix = "";
                if (curPhoneticgivename == null) curPhoneticgivename = "";
                if (curPhoneticmiddlename == null) curPhoneticmiddlename = "";
                if (curPhoneticfamilyname == null) curPhoneticfamilyname = "";

                // The comparison uses the possibly suffixed name, so an existing row holding the
                // plain name is updated to the numbered form.
                if (diaplayname.equals(curDiaplayname)
                        && givenname.equals(curGivenname)
                        && familyname.equals(curFamilyname)
                        && prefix.equals(curPrefix)
                        && middlename.equals(curMiddlename)
                        && suffix.equals(curSuffix)
                        && phoneticgivename.equals(curPhoneticgivename)
                        && phoneticmiddlename.equals(curPhoneticmiddlename)
                        && phoneticfamilyname.equals(curPhoneticfamilyname)) {
                } else {
                    resolver.update(Data.CONTENT_URI, values, Data._ID + " = " + structId, null);
                }
            } else {
                Uri uri = resolver.insert(Data.CONTENT_URI, values);
                updateId(mInput, currentSrcPosition, structId, uri);
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        // if there isn't any StructuredName, we should insert the best name to it.
        if (count <= 0) {
            // With no structured name entries in the record, one name row holding just the
            // backed-up display name in DATA1 is inserted, as long as that name is non-empty. This
            // row gets no counter suffix and no updateId call.
            if (bkDisplayName != null && !bkDisplayName.equals("")) {
                values.clear();
                values.put(Data.RAW_CONTACT_ID, _id);
                values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
                values.put(Data.DATA1, bkDisplayName);
                resolver.insert(Data.CONTENT_URI, values);
            }
        }

        // Update Structnames end
        count = readInt(mInput);
        // Postal addresses map formatted address, type, label, street, PO box, neighborhood, city,
        // region, postcode and country onto DATA1 through DATA10.
        for (int i = 0; i < count; i++) {
            values.clear();
            values.put(Data.RAW_CONTACT_ID, _id);
            values.put(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);

            long currentSrcPosition = BackupDataStream.getCurrentPosition(mInput);
            long postlId = readLong(mInput);
            String formatadd = readString(mInput);
            int typeid = readInt(mInput);
            String postdefaultlabelname = readString(mInput);
            String street = readString(mInput);
            String pobox = readString(mInput);
            String neighbor = readString(mInput);
            String city = readString(mInput);
            String region = readString(mInput);
            String postcode = readString(mInput);
            String country = readString(mInput);

            if (formatadd == null) formatadd = "";
            if (postdefaultlabelname == null) postdefaultlabelname = "";
            if (street == null) street = "";
            if (pobox == null) pobox = "";
            if (neighbor == null) neighbor = "";
            if (city == null) city = "";
            if (region == null) region = "";
            if (postcode == null) postcode = "";
            if (country == null) country = "";

            values.put(Data.DATA1, formatadd);
            values.put(Data.DATA2, typeid);
            values.put(Data.DATA3, postdefaultlabelname);
            values.put(Data.DATA4, street);
            values.put(Data.DATA5, pobox);
            values.put(Data.DATA6, neighbor);
            values.put(Data.DATA7, city);
            values.put(Data.DATA8, region);
            values.put(Data.DATA9, postcode);
            values.put(Data.DATA10, country);

            String whereClause = Data.RAW_CONTACT_ID + " = " + _id + " AND " +
            Data._ID + " = " + postlId + " AND " + Data.MIMETYPE +
            " == \"" + StructuredPostal.CONTENT_ITEM_TYPE + "\"";
            cursor = resolver.query(Data.CONTENT_URI, null, whereClause, null, null);
            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToFirst();
                String curFormatadd = cursor.getString(cursor.getColumnIndex(Data.DATA1));
                int curTypeid = cursor.getInt(cursor.getColumnIndex(Data.DATA2));
                String curPostdefaultlabelname = cursor.getString(cursor.getColumnIndex(Data.DATA3));
                String curStreet = cursor.getString(cursor.getColumnIndex(Data.DATA4));
                String curPobox = cursor.getString(cursor.getColumnIndex(Data.DATA5));
                String curNeighbor = cursor.getString(cursor.getColumnIndex(Data.DATA6));
                String curCity = cursor.getString(cursor.getColumnIndex(Data.DATA7));
                String curRegion = cursor.getString(cursor.getColumnIndex(Data.DATA8));
                String curPostcode = cursor.getString(cursor.getColumnIndex(Data.DATA9));
                String curCountry = cursor.getString(cursor.getColumnIndex(Data.DATA10));

                if (curFormatadd == null) curFormatadd = "";
                if (curPostdefaultlabelname == null) curPostdefaultlabelname = "";
                if (curStreet == null) curStreet = "";
                if (curPobox == null) curPobox = "";
                if (curNeighbor == null) curNeighbor = "";
                if (curCity == null) curCity = "";
                if (curRegion == null) curRegion = "";
                if (curPostcode == null) curPostcode = "";
                if (curCountry == null) curCountry = "";

                // All ten values must match to skip the write; otherwise the full address row is
                // rewritten.
                if (formatadd.equals(curFormatadd)
                        && typeid == curTypeid
                        && postdefaultlabelname.equals(curPostdefaultlabelname)
                        && street.equals(curStreet)
                        && pobox.equals(curPobox)
                        && neighbor.equals(curNeighbor)
                        && city.equals(curCity)
                        && region.equals(curRegion)
                        && postcode.equals(curPostcode)
                        && country.equals(curCountry)) {
                } else {
                    resolver.update(Data.CONTENT_URI, values, Data._ID + " = " + postlId, null);
                }
            } else {
                Uri uri = resolver.insert(Data.CONTENT_URI, values);
                updateId(mInput, currentSrcPosition, postlId, uri);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        // Websites are the last block in the stream: DATA1 URL, DATA2 type, DATA3 label.
        count = readInt(mInput);
        for (int i = 0; i < count; i++) {
            values.clear();
            values.put(Data.RAW_CONTACT_ID, _id);
            values.put(Data.MIMETYPE, Website.CONTENT_ITEM_TYPE);

            long currentSrcPosition = BackupDataStream.getCurrentPosition(mInput);
            long webId = readLong(mInput);
            String website = readString(mInput);
            int typeid = readInt(mInput);
            String webdefaultlabelname = readString(mInput);
            if(website == null) website = "";
            if(webdefaultlabelname == null) webdefaultlabelname = "";

            values.put(Data.DATA1, website);
            values.put(Data.DATA2, typeid);
            values.put(Data.DATA3, webdefaultlabelname);

            String whereClause = Data.RAW_CONTACT_ID + " = " + _id + " AND " +
            Data._ID + " = " + webId + " AND " + Data.MIMETYPE + " == \"" +
            Website.CONTENT_ITEM_TYPE + "\"";
            cursor = resolver.query(Data.CONTENT_URI, null, whereClause, null, null);
            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToFirst();
                String curWebsite = cursor.getString(cursor.getColumnIndex(Data.DATA1));
                int curTypeid = cursor.getInt(cursor.getColumnIndex(Data.DATA2));
                String curWebdefaultlabelname = cursor.getString(cursor.getColumnIndex(Data.DATA3));

                if (curWebsite == null) curWebsite = "";
                if (curWebdefaultlabelname == null) curWebdefaultlabelname = "";

                if (website.equals(curWebsite)
                        && typeid == curTypeid
                        && webdefaultlabelname.equals(curWebdefaultlabelname)) {
                } else {
                    resolver.update(Data.CONTENT_URI, values, Data._ID + " = " + webId, null);
                }
            } else {
                Uri uri = resolver.insert(Data.CONTENT_URI, values);
                updateId(mInput, currentSrcPosition, webId, uri);
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        // The offset after the websites is the end of the record. It is saved before jumping back
        // to the phone block so the stream can be returned here afterwards.
        long currentPositionEnded = BackupDataStream.getCurrentPosition(mInput);
        // Returns to the phone count that was skipped earlier, so phones are restored after every
        // other kind of data.
        seekPosition(mInput, currentPosition);
        // Same gate as on the first pass; when the flag is 0 there is no phone block and nothing
        // is read here.
        if (bkHasPhoneNumber > 0) {
            count = readInt(mInput);
            for (int i = 0; i < count; i++) {
                values.clear();
                values.put(Data.RAW_CONTACT_ID, _id);
                values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);

                long currentSrcPosition = BackupDataStream.getCurrentPosition(mInput);
                long phoneId = readLong(mInput);
                String number = readString(mInput);
                int typeid = readInt(mInput);
                String defaultlabelname = readString(mInput);

                if(number == null) number = "";
                if(defaultlabelname == null) defaultlabelname = "";

                values.put(Phone.NUMBER, number);
                values.put(Phone.TYPE, typeid);
                values.put(Phone.LABEL, defaultlabelname);

                String whereClause = Data.RAW_CONTACT_ID + " = " + _id + " AND " +
                Data._ID + " = " + phoneId + " AND " + Data.MIMETYPE + " == \"" +
                Phone.CONTENT_ITEM_TYPE + "\"";
                cursor = resolver.query(Data.CONTENT_URI, null, whereClause, null, null);
                if (cursor != null && cursor.getCount() != 0) {
                    cursor.moveToFirst();
                    // Values were put under Phone.NUMBER, TYPE and LABEL, while the existing row
                    // is read through DATA1, DATA2 and DATA3; the contacts contract defines these
                    // as the same columns.
                    String curPhnumber = cursor.getString(cursor.getColumnIndex(Data.DATA1));
                    int curPhtypeid = cursor.getInt(cursor.getColumnIndex(Data.DATA2));
                    String curPhdefaultlabelname = cursor.getString(cursor.getColumnIndex(Data.DATA3));

                    if (curPhnumber == null) curPhnumber = "";
                    if (curPhdefaultlabelname == null) curPhdefaultlabelname = "";

                    if (number.equals(curPhnumber)
                            && typeid == curPhtypeid
                            && defaultlabelname.equals(curPhdefaultlabelname)) {
                    } else {
                        resolver.update(Data.CONTENT_URI, values, Data._ID + " = " + phoneId, null);
                    }
                } else {
                    // As in the other blocks, a missing row is inserted, and its entry offset,
                    // backed-up id and new uri go to updateId.
                    Uri uri = resolver.insert(Data.CONTENT_URI, values);
                    updateId(mInput, currentSrcPosition, phoneId, uri);
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // Without this seek the stream would stop after the phone block, and the next read would
        // begin at this record's email block instead of the next record.
        seekPosition(mInput, currentPositionEnded);
        // ------------ End: recovery all item, restore some items be based on the items ------------
        return contact_id;
    }


    /**
     * Deletes the contact with this id through the contacts URI and returns the number of rows the
     * provider reports as deleted.
     */
    public static int delete(Context context, long id) {
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
        return context.getContentResolver().delete(uri, null, null);
    }


    // //////////////////////////////////////////////////////////////////////////////////////////
    // ////////////////////////////////// for Parse //////////////////////////////////
    // //////////////////////////////////////////////////////////////////////////////////////////

    public static StructContact parseContact(int nBakVer, RandomAccessFile mInput, long contactId) {
        // Reads one record into a new StructContact without touching the provider, starting at the
        // display name, so the caller must already have read the id and type. contactId is stored
        // as given. Returns null for a null stream or a negative id. Each item keeps its start
        // offset in position, the same offset restoreCursor hands to updateId for that entry. The
        // version gates match restoreCursor: account fields and groups are read only from version
        // 3.
        if (mInput == null || contactId < 0) return null;

        StructContact mItem = new StructContact();
        mItem.contactId = contactId;
        mItem.display_name = readString(mInput);
        mItem.hasPhoneNumber = readInt(mInput);
        mItem.timesContacted = readInt(mInput);
        mItem.lastTimeContacted = readLong(mInput);
        mItem.starred = readInt(mInput);
        mItem.customRingtone = readString(mInput);
        mItem.sendToVoicemail = readInt(mInput);

        // --- Begin backup contact account.
        if (nBakVer >= 3) {
            // Older backups leave both account fields as the new StructContact holds them, because
            // the stream has no such fields to read.
            mItem.accountName = readString(mInput);
            mItem.accountType = readString(mInput);
        }
        // --- End backup contact account.

        if (mItem.hasPhoneNumber > 0) {
            // Phones are read in stream order here, before the emails, unlike restoreCursor, which
            // skips them and comes back to them last.
            int count = readInt(mInput);
            for (int i = 0; i < count; i++) {
                StructContactPhone object = new StructContactPhone();
                // The offset is captured before the id, so it points at the first byte of the
                // entry.
                object.position = BackupDataStream.getCurrentPosition(mInput);
                object.id = readLong(mInput);
                object.number = readString(mInput);
                object.type = readInt(mInput);
                object.label = readString(mInput);

                mItem.mPhone.add(object);
            }
        }

        // The email count is read whatever the phone flag says, matching the writers, which always
        // emit the email block.
        int count = readInt(mInput);
        for (int i = 0; i < count; i++) {
            StructContactEmail object = new StructContactEmail();
            object.position = BackupDataStream.getCurrentPosition(mInput);
            object.id = readLong(mInput);
            object.data = readString(mInput);
            object.type = readInt(mInput);
            object.label = readString(mInput);

            mItem.mEmail.add(object);
        }

        // Parse GroupShip >= 3
        if (nBakVer >= 3) {
            count = readInt(mInput);
            // mGroup is cleared before filling, so after a version-3 parse it holds exactly the
            // entries read from the stream.
            mItem.mGroup.clear();
            for (int i = 0; i < count; i++) {
                StructContactGroupShip object = new StructContactGroupShip();
                object.position = BackupDataStream.getCurrentPosition(mInput);
                object.groupId = readLong(mInput);
                object.grouprowId = readLong(mInput);
                object.groupsourceId = readString(mInput);

                mItem.mGroup.add(object);
            }
        }

        count = readInt(mInput);
        for (int i = 0; i < count; i++) {
            StructContactIM object = new StructContactIM();
            object.position = BackupDataStream.getCurrentPosition(mInput);
            object.id = readLong(mInput);
            object.data = readString(mInput);
            object.type = readInt(mInput);
            object.label = readString(mInput);
            // The protocol and custom protocol are the fifth and sixth IM values, as backupCursor
            // writes them.
            object.protocol = readInt(mInput);
            object.customProtocol = readString(mInput);

            mItem.mIM.add(object);
        }

        count = readInt(mInput);
        for (int i = 0; i < count; i++) {
            StructContactNickname object = new StructContactNickname();
            object.position = BackupDataStream.getCurrentPosition(mInput);
            object.id = readLong(mInput);
            object.name = readString(mInput);
            object.type = readInt(mInput);
            object.label = readString(mInput);

            mItem.mNick.add(object);
        }

        count = readInt(mInput);
        for (int i = 0; i < count; i++) {
            StructContactNote object = new StructContactNote();
            object.position = BackupDataStream.getCurrentPosition(mInput);
            object.id = readLong(mInput);
            object.note = readString(mInput);

            mItem.mNote.add(object);
        }

        count = readInt(mInput);
        for (int i = 0; i < count; i++) {
            StructContactOrganiza object = new StructContactOrganiza();
            object.position = BackupDataStream.getCurrentPosition(mInput);
            object.id = readLong(mInput);
            object.company = readString(mInput);
            object.type = readInt(mInput);
            object.label = readString(mInput);
            object.title = readString(mInput);
            object.department = readString(mInput);
            object.job = readString(mInput);
            object.symbol = readString(mInput);
            object.phoneticName = readString(mInput);
            object.officeLocation = readString(mInput);

            mItem.mOrgan.add(object);
        }

        count = readInt(mInput);
        for (int i = 0; i < count; i++) {
            StructContactEvent object = new StructContactEvent();
            object.position = BackupDataStream.getCurrentPosition(mInput);
            object.id = readLong(mInput);
            object.date = readString(mInput);
            object.type = readInt(mInput);
            object.label = readString(mInput);

            mItem.mEvent.add(object);
        }

        count = readInt(mInput);
        for (int i = 0; i < count; i++) {
            StructContactPhoto object = new StructContactPhoto();
            object.position = BackupDataStream.getCurrentPosition(mInput);
            object.id = readLong(mInput);
            // This readBytes form returns the array directly instead of putting it into a values
            // map, as restoreCursor does.
            object.photos = readBytes(mInput);

            mItem.mPhoto.add(object);
        }

        count = readInt(mInput);
        for (int i = 0; i < count; i++) {
            StructContactRelation object = new StructContactRelation();
            object.position = BackupDataStream.getCurrentPosition(mInput);
            object.id = readLong(mInput);
            object.name = readString(mInput);
            object.type = readInt(mInput);
            object.label = readString(mInput);

            mItem.mRelat.add(object);
        }

        // The nine structured name strings are read in writer order; no duplicate-name counter is
        // applied here, unlike in restoreCursor.
        count = readInt(mInput);
        for (int i = 0; i < count; i++) {
            StructContactStructure object = new StructContactStructure();
            object.position = BackupDataStream.getCurrentPosition(mInput);
            object.id = readLong(mInput);
            object.diaplayname = readString(mInput);
            object.givenname = readString(mInput);
            object.familyname = readString(mInput);
            object.prefix = readString(mInput);
            object.middlename = readString(mInput);
            object.suffix = readString(mInput);
            object.phoneticGivenName = readString(mInput);
            object.phoneticMiddleName = readString(mInput);
            object.phoneticFamilyName = readString(mInput);

            mItem.mSturct.add(object);
        }
        count = readInt(mInput);
        for (int i = 0; i < count; i++) {
            StructContactPostal object = new StructContactPostal();
            object.position = BackupDataStream.getCurrentPosition(mInput);
            object.id = readLong(mInput);
            object.formattedAddress = readString(mInput);
            object.type = readInt(mInput);
            object.label = readString(mInput);
            object.street = readString(mInput);
            object.pobox = readString(mInput);
            object.neighborhood = readString(mInput);
            object.city = readString(mInput);
            object.region = readString(mInput);
            object.postcode = readString(mInput);
            object.country = readString(mInput);

            mItem.mPostal.add(object);
        }

        // The website block closes the record, so on return the stream sits at the start of
        // whatever follows it.
        count = readInt(mInput);
        for (int i = 0; i < count; i++) {
            StructContactWebsite object = new StructContactWebsite();
            object.position = BackupDataStream.getCurrentPosition(mInput);
            object.id = readLong(mInput);
            object.url = readString(mInput);
            object.type = readInt(mInput);
            object.label = readString(mInput);

            mItem.mWeb.add(object);
        }

        // The returned object can be written back with backupStructContact, which emits the same
        // layout.
        return mItem;
    }

    // //////////////////////////////////////////////////////////////////////////////////////////
    // ////////////////////////////////// GroupShip //////////////////////////////////
    // //////////////////////////////////////////////////////////////////////////////////////////

    // backup GroupShip.
    public static void backupGroupShip(Context context, RandomAccessFile mOutput, long contact_id) {
        // Writes the group block for one contact: a count, then groupId, grouprowId and
        // groupsourceId for each membership row. Rows are gathered into a list first so that a
        // provider failure becomes an empty block rather than a half-written one.
        Cursor contact = null;
        int count = 0;

        List<StructContactGroupShip> mList = new ArrayList<StructContactGroupShip>();
        try {
            // //////////////////////////////////////////////////////
            // Query all group ship for the specific contact.
            // //////////////////////////////////////////////////////
            contact = context.getContentResolver().query(Data.CONTENT_URI, null,
                    "contact_id=? AND mimetype == \"vnd.android.cursor.item/group_membership\"",
                    new String[] {
                            String.valueOf(contact_id)
                    }, null);
            // A null cursor leaves count at 0 and the list empty, so the block is written as a
            // bare zero count.
            if (contact != null) {
                count = contact.getCount();

                if (contact.moveToFirst()) {
                    do {
                        // groupId is the membership data row's own _id, and grouprowId comes from
                        // DATA1, which holds the group's row id.
                        long groupId = contact.getLong(contact.getColumnIndex(Data._ID));
                        long grouprowId = contact.getLong(contact.getColumnIndex(Data.DATA1));
                        String groupsourceId = contact.getString(contact.getColumnIndex(GroupMembership.GROUP_SOURCE_ID));
                        // Null or empty source ids are stored as empty strings, so the entry
                        // always has a string in that place.
                        if (TextUtils.isEmpty(groupsourceId)) groupsourceId = "";

                        StructContactGroupShip item = new StructContactGroupShip();
                        item.groupId        = groupId;
                        item.grouprowId     = grouprowId;
                        item.groupsourceId  = groupsourceId;
                        mList.add(item);
                    } while (contact.moveToNext());
                }
            }
        } catch (IllegalArgumentException e) {
            // On a provider error, any rows already collected are dropped and the count reset, so
            // the block is written as zero entries.
            count = 0;
            mList.clear();
        } finally {
            if (contact != null) contact.close();
        }

        int nLength = mList.size();
        // Clamping keeps the written count equal to the number of entries written. Example: a
        // cursor reporting 3 rows with only 2 collected writes a count of 2 and two entries.
        if (count > nLength) count = nLength;

        // Readers of version 3 and later expect this count right after the email block, followed
        // by exactly this many entries.
        writeInt(mOutput, count);
        for (int i = 0; i < count; i++) {
            StructContactGroupShip bak = mList.get(i);

            writeLong(mOutput, bak.groupId);
            writeLong(mOutput, bak.grouprowId);
            writeString(mOutput, bak.groupsourceId);
        }// for
    }
}
