package com.mellenia.backup.sms;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.mellenia.backup.BackupDataStream;
import com.mellenia.backup.BackupUtils;
import com.mellenia.backup.parse.StructSmsUndelivered;

import java.io.RandomAccessFile;

/**
 * The undelivered operator of message
 */
public class BackupSmsUndelivered extends BackupDataStream implements BackupUtils.Defs {
	
	private static final String TAG = "BackupSmsUndelivered";
	private static final boolean DBG = false;
	
	/**
	 * Positions 0 to 12 must match the SMS_* indices, because parse(Cursor) reads by position. The
	 * last three columns are queried but never read by parse.
	 */
	public static final String[] mSmsCols = new String[] {
		SmsColumns._ID,					//  0 id
		SmsColumns.THREAD_ID,			//  1 thread id
		SmsColumns.ADDRESS,				//  2 address 
		SmsColumns.DATE,				//  3 date
		SmsColumns.PROTOCOL,			//  4 protocol	
		SmsColumns.READ,				//  5 read status
		SmsColumns.STATUS,				//  6 success status
		SmsColumns.TYPE,				//  7 type
		SmsColumns.REPLAY_PATH_PRESENT,	//  8 reply path present
		SmsColumns.SUBJECT,				//  9 subject
		SmsColumns.BODY,				// 10 body
		SmsColumns.SERVICE_CENTER, 		// 11 service center
		SmsColumns.LOCKED,				// 12 locked status
		SmsColumns.ERROR_CODE,			// 13 error code
		SmsColumns.SEEN,				// 14 seen status
		SmsColumns.PERSION,				// 15 persion of message
	};
	
	/**
	 * The paramous name columns of database 
	 */
	public static class SmsColumns implements BaseColumns{
		/**
		 * Id
		 */
		public static final String _ID = "_id";
		/**
		 * Thread id
		 */
		public static final String THREAD_ID = "thread_id";
		/**
		 * Address
		 */
		public static final String ADDRESS = "address";
		/**
		 * Date
		 */
		public static final String DATE = "date";
		/**
		 * Protocol
		 */
		public static final String PROTOCOL = "protocol";
		/**
		 * if read
		 */
		public static final String READ = "read";
		/**
		 * The status of short message
		 */
		public static final String STATUS = "status";
		/**
		 * The type of short message
		 */
		public static final String TYPE = "type";
		/**
		 * if reply path present
		 */
		public static final String REPLAY_PATH_PRESENT = "reply_path_present";
		/**
		 * message subject
		 */
		public static final String SUBJECT = "subject";
		/**
		 * Message body
		 */
		public static final String BODY = "body";
		/**
		 * Message service center
		 */
		public static final String SERVICE_CENTER = "service_center";
		/**
		 * Message locked
		 */
		public static final String LOCKED = "locked";
		/**
		 * The error code
		 */
		public static final String ERROR_CODE = "error_code";
		/**
		 * The seen of message
		 */
		public static final String SEEN = "seen";
		/**
		 * The persion of message
		 */
		public static final String PERSION = "person";
		/**
		 * Id column
		 */
		public static final int SMS_ID = 0;
		/**
		 * Thread id column
		 */
		public static final int SMS_THREAD_ID = 1;
		/**
		 * Address column
		 */
		public static final int SMS_ADDRESS = 2;
		/**
		 * Date column
		 */
		public static final int SMS_DATE = 3;
		/**
		 * Protocol column
		 */
		public static final int SMS_PROTOCOL = 4;
		/**
		 * if read column
		 */
		public static final int SMS_READ = 5;
		/**
		 * Status column
		 */
		public static final int SMS_STATUS = 6;
		/**
		 * Type column
		 */
		public static final int SMS_TYPE = 7;
		/**
		 * Reply path present column
		 */
		public static final int SMS_REPLAY_PATH_PRESENT = 8;
		/**
		 * Subject column
		 */
		public static final int SMS_SUBJECT = 9;
		/**
		 * Body column
		 */
		public static final int SMS_BODY = 10;
		/**
		 * Service center column
		 */
		public static final int SMS_SERVICE_CENTER = 11;
		/**
		 * The locked column
		 */
		public static final int SMS_LOCKED = 12;
		/**
		 * The error code column
		 */
		public static final int SMS_ERROR_CODE = 13;
		/**
		 * The seen column
		 */
		public static final int SMS_SEEN = 14;
		/**
		 * The persion column
		 */
		public static final int SMS_PERSION = 15;
	}
	
	// backup #########################################

	public static boolean backupCursor(RandomAccessFile mOutput, Cursor cursor) {
		// Writes the current row as a full record: the id and type header, then the payload.
		// Returns false only for a null stream or cursor.
		if(mOutput == null || cursor == null) return false;
		StructSmsUndelivered obj = parse(cursor);
     	obj.backupType = 0; // backup all information
     	write(true, mOutput, obj);
		return true;
	}
	
	/**
	 * backup all common information
	 * @param mOutput
	 * @param cursor
	 * @param inbox
	 * @return
	 */
	public static boolean backupSmartInbox(RandomAccessFile mOutput, Cursor cursor, StructSmsUndelivered inbox) {
		// Writes the current row as a type-1 record. An empty address, subject or body is filled
		// from the earlier backup copy, and fields already present in the row win.
		if(mOutput == null || cursor == null || inbox == null) return false;
		StructSmsUndelivered obj = parse(cursor);
     	// This is never null here, because parse(Cursor) turns a null column into "".
     	if(obj.address.equals("")) {
     		if(inbox.address != null && !inbox.address.equals("")) obj.address = inbox.address;
     	}
     	if(obj.subject.equals("")) {
     		if(inbox.subject != null && !inbox.subject.equals("")) obj.subject = inbox.subject;
     	}
     	if(obj.body.equals("")) {
     		if(inbox.body != null && !inbox.body.equals("")) obj.body = inbox.body;
     	}
     	obj.backupType = 1; // backup partition information
     	write(true, mOutput, obj);
		return true;
	}
	
	/**
	 * With bWriteIdType false only the payload is written, so the id and type must be known to the
	 * reader some other way.
	 */
	public static boolean backupStructInbox(boolean bWriteIdType, RandomAccessFile mOutput, StructSmsUndelivered obj) {
		if(mOutput == null || obj == null) return false;
		write(bWriteIdType, mOutput, obj);
		return true;
	}
	
	// restore ######################################## 
	
	/**
     * insert or update a message
     * @param context
     * @param object message object 
     * @return insert uri
     */
    public static Uri restoreCursor(Context context, boolean bHasMessage, StructSmsUndelivered object) {
		// Returns null for an id of zero or less, as well as for null input.
		if(context == null || object == null || object.id <= 0) return null;
    	Uri uri = null;
        ContentValues values = getContentValues(object);
        
        // With bHasMessage false nothing is written and null is returned.
        if(bHasMessage) {
        	ContentResolver cr = context.getContentResolver();
        	Uri uri2 = ContentUris.withAppendedId(URI_SMSUNDELIVERED, object.id);
        	// parse(Cursor) reads by position, so the first 13 columns of this projection must
        	// follow the SMS_* indices.
        	Cursor cursor = cr.query(uri2, BackupSmsInbox.mSmsCols, null, null, null);
        	// Only this branch sets uri, so an updated or unchanged row returns null.
        	if(cursor == null || cursor.getCount() == 0) {
        		uri = cr.insert(URI_SMSUNDELIVERED, values);
        	} else if(cursor.moveToFirst()) {
        		StructSmsUndelivered obj = parse(cursor);
     			// service_center takes part in this comparison.
     			if(!object.address.equals(obj.address)
     					|| object.date != obj.date
     					|| object.protocol != obj.protocol
     					|| object.read != obj.read
     					|| object.status != obj.status
     					|| object.type != obj.type
     					|| object.reply_path_present != obj.reply_path_present
     					|| !object.subject.equals(obj.subject)
     					|| !object.body.equals(obj.body)
						|| object.service_center != obj.service_center
						|| object.locked != obj.locked) {
     				cr.update(uri2, values, null, null);
     			}
        	}
        	if(cursor != null) cursor.close();
            // This is sent even when no row was inserted or updated.
            cr.notifyChange(uri2, null);
        }
        return uri;
	}
	
    /**
     * insert a message
     * @param context
     * @param object message object 
     * @return insert uri
     */
    public static Uri insert(Context context, StructSmsUndelivered object) {
		// Inserts without checking for an existing row, using the _id from the backup.
		if(context == null || object == null || object.id <= 0) return null;
        ContentValues values = getContentValues(object);
        return context.getContentResolver().insert(URI_SMSUNDELIVERED, values);
	}

    /**
     * delete a message from content uri
     * @param context
     * @param object message object
     * @return the number of delete records
     */
    public static int delete(Context context, StructSmsUndelivered object) {
    	if(context == null || object == null || object.id <= 0) return -1;
    	// object.id is a long, so the clause holds only digits and a sign. Rows are matched by _id
    	// alone on URI_SMS.
    	String where = SmsColumns._ID + " = " + object.id;
    	return context.getContentResolver().delete(URI_SMS, where, null);
    }
    
    // parse ##################################### 
	
	/**
	 * parse message from input stream
	 * @param mInput input stream
	 * @param id message id
	 * @return message object
	 */
	public static StructSmsUndelivered parse(RandomAccessFile mInput, long id) {
		// The stream must be positioned just after the id and type header. Fields are read in the
		// order write() puts them, and backupType is left unset.
		if(mInput == null || id <= 0) return null;
		StructSmsUndelivered obj = new StructSmsUndelivered();
		obj.id = id;
		obj.thread_id = readInt(mInput);
		obj.address = readString(mInput);
		obj.date = readLong(mInput);
		obj.protocol = readInt(mInput);
		obj.read = readInt(mInput);
		obj.status = readInt(mInput);
		obj.type = readInt(mInput);
		obj.reply_path_present = readInt(mInput);
		obj.subject = readString(mInput);
		obj.body = readString(mInput);
		obj.service_center = readInt(mInput);
		obj.locked = readInt(mInput);
		return obj;
	}
	
	/**
	 * parse message from cursor
	 * @param cursor current row
	 * @return message object
	 */
	public static StructSmsUndelivered parse(Cursor cursor) {
		// The cursor must be on a row whose columns follow the SMS_* indices. Null text becomes ""
		// so callers can call equals() on it.
		if(cursor == null) return null;
		StructSmsUndelivered obj = new StructSmsUndelivered();
		obj.id = cursor.getLong(SmsColumns.SMS_ID);
		obj.thread_id = cursor.getInt(SmsColumns.SMS_THREAD_ID);
		obj.address = cursor.getString(SmsColumns.SMS_ADDRESS);
		obj.date = cursor.getLong(SmsColumns.SMS_DATE);
		obj.protocol = cursor.getInt(SmsColumns.SMS_PROTOCOL);
		obj.read = cursor.getInt(SmsColumns.SMS_READ);
		obj.status = cursor.getInt(SmsColumns.SMS_STATUS);
		obj.type = cursor.getInt(SmsColumns.SMS_TYPE);
		obj.reply_path_present = cursor.getInt(SmsColumns.SMS_REPLAY_PATH_PRESENT);
		obj.subject = cursor.getString(SmsColumns.SMS_SUBJECT);
		obj.body = cursor.getString(SmsColumns.SMS_BODY);
		obj.service_center = cursor.getInt(SmsColumns.SMS_SERVICE_CENTER);
		obj.locked = cursor.getInt(SmsColumns.SMS_LOCKED);
		if(obj.address == null) obj.address = "";
		if(obj.subject == null) obj.subject = "";
		if(obj.body == null) obj.body = "";
		return obj;
	}
	
	// write ##################################### 
	
	/**
	 * write message to output stream
	 * @param mOutput output stream
	 * @param obj message object
	 * @return true if the write operator is success
	 */
	private static boolean write(boolean bWriteIdType, RandomAccessFile mOutput, StructSmsUndelivered obj) {
		// Layout is an optional id (long) and backupType (int), then thread_id, address, date,
		// protocol, read, status, type, reply_path_present, subject, body, service_center and
		// locked. Changing this order breaks parse(RandomAccessFile).
		if(mOutput == null || obj == null) return false;
		// This changes the caller's object, replacing null text with "".
		if(obj.address == null) obj.address = "";
		if(obj.subject == null) obj.subject = "";
		if(obj.body == null) obj.body = "";
		if(bWriteIdType) {
			writeLong(mOutput, obj.id);
			writeInt(mOutput, obj.backupType);
		}
		writeInt(mOutput, obj.thread_id);
		writeString(mOutput, obj.address);
		writeLong(mOutput, obj.date);
		writeInt(mOutput, obj.protocol);
		writeInt(mOutput, obj.read);
		writeInt(mOutput, obj.status);
		writeInt(mOutput, obj.type);
		writeInt(mOutput, obj.reply_path_present);
		writeString(mOutput, obj.subject);
		writeString(mOutput, obj.body);
		writeInt(mOutput, obj.service_center);
		writeInt(mOutput, obj.locked);
		return true;
	}
	
	// private function ########################## 
	
	/**
	 * a component function for restore 
	 */
	private static ContentValues getContentValues(StructSmsUndelivered object) {
        // Blank or whitespace-only address, subject and body are left out, so an update keeps the
        // stored value. thread_id, error_code, seen and person are never put.
        ContentValues values = new ContentValues();
        values.put(SmsColumns._ID, object.id);
        if(object.address != null && !object.address.trim().equals("")) values.put(SmsColumns.ADDRESS, object.address);
        values.put(SmsColumns.DATE, object.date);
        values.put(SmsColumns.PROTOCOL, object.protocol);
        values.put(SmsColumns.READ, object.read);
        values.put(SmsColumns.STATUS, object.status);
        values.put(SmsColumns.TYPE, object.type);
    	values.put(SmsColumns.REPLAY_PATH_PRESENT, object.reply_path_present);
    	if(object.subject != null && !object.subject.trim().equals("")) values.put(SmsColumns.SUBJECT, object.subject);
    	if(object.body != null && !object.body.trim().equals("")) values.put(SmsColumns.BODY, object.body);
    	values.put(SmsColumns.SERVICE_CENTER, object.service_center);
    	values.put(SmsColumns.LOCKED, object.locked);
		return values;
	}
}
