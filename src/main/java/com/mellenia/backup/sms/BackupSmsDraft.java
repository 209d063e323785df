/*
 * Runs the same backup and restore cycle as BackupSms, applied to draft rows under URI_SMSDRAFT
 * with StructSmsDraft records. backupCursor writes the current cursor row through parse(Cursor)
 * and write. parse(RandomAccessFile, id) reads a record back, and restoreCursor inserts it or
 * updates the existing row when compared fields differ. The file layout is the same
 * header-plus-fields order as in BackupSms, and mSmsCols here lists only the 13 columns that
 * parse(Cursor) reads.
 */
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
import com.mellenia.backup.parse.StructSmsDraft;

import java.io.RandomAccessFile;

public class BackupSmsDraft extends BackupDataStream implements BackupUtils.Defs {

	private static final boolean DBG = false;
	private static final String TAG = "BackupSmsDraft";
	
	/**
	 * Each name is paired with the cursor position parse(Cursor) reads it from. Changing one index
	 * means reordering mSmsCols too.
	 */
	public static class SmsColumns implements BaseColumns {
        public static final String _ID = "_id";
        public static final int SMS_ID = 0;
        
        public static final String THREAD_ID = "thread_id";
        public static final int SMS_THREAD_ID = 1;
        
        public static final String ADDRESS = "address";
        public static final int SMS_ADDRESS = 2;
        
        public static final String DATE = "date";
        public static final int SMS_DATE = 3;
        
        public static final String PROTOCOL = "protocol";
        public static final int SMS_PROTOCOL = 4;
        
        public static final String READ = "read";
        public static final int SMS_READ = 5;
        
        public static final String STATUS = "status";
        public static final int SMS_STATUS = 6;
        
        public static final String TYPE = "type";
        public static final int SMS_TYPE = 7;
        
        public static final String REPLAY_PATH_PRESENT = "reply_path_present";
        public static final int SMS_REPLAY_PATH_PRESENT = 8;
        
        public static final String SUBJECT = "subject";
        public static final int SMS_SUBJECT = 9;
        
        public static final String BODY = "body";
        public static final int SMS_BODY = 10;
        
        public static final String SERVICE_CENTER = "service_center";
        public static final int SMS_SERVICE_CENTER = 11;
        
        public static final String LOCKED = "locked";
        public static final int SMS_LOCKED = 12;
    }
    
    /**
     * Used as the projection in restoreCursor, so its order must match the SMS_* indexes from 0 to
     * 12.
     */
    public static final String mSmsCols[] = {
        SmsColumns._ID, SmsColumns.THREAD_ID, SmsColumns.ADDRESS,
        SmsColumns.DATE, SmsColumns.PROTOCOL, SmsColumns.READ,
        SmsColumns.STATUS, SmsColumns.TYPE, SmsColumns.REPLAY_PATH_PRESENT,
        SmsColumns.SUBJECT, SmsColumns.BODY, SmsColumns.SERVICE_CENTER,
        SmsColumns.LOCKED,
    };

    /**
     * The cursor must already sit on a row. The result is false only for a null stream or cursor,
     * whatever write returns.
     */
    public static boolean backupCursor(final RandomAccessFile out, final Cursor c) {
    	boolean isOk = true;
    	if(out!=null&&c!=null)
    	{
    		StructSmsDraft object = parse(c);
    		// Type 0 is written into the header right after the id.
    		object.backupType = 0;
    		write(true, out, object);
    	}
    	else
    	{
    		isOk = false;
    	}
    	return isOk;
    }
    
    /**
     * Returns the inserted row's Uri only when no draft with this id exists. It returns null when
     * the row is found, when bHasMessage is false, or when the id is 0 or less.
     */
    public static Uri restoreCursor(final Context context,final boolean bHasMessage, final StructSmsDraft object)
    {
    	Uri uri = null;
    	if(context!=null&&object!=null&&object.id>0)
    	{
    		// Built before the bHasMessage check, so it is made even when nothing is restored.
    		ContentValues cv =getContentValues(object);
    		
        	if (bHasMessage) { //加载短信时判断是否要加载短信
    			ContentResolver cr = context.getContentResolver();
    			// The draft is looked up by the backed-up id, which is also the _ID inside cv.
    			Uri mUri = ContentUris.withAppendedId(URI_SMSDRAFT, object.id);
    			Cursor c=cr.query(mUri, mSmsCols, null, null, null);
    					
        		//查找数据库对应的ID是否已经存在
        		if(c==null||c.getCount()==0)
        		{
        			uri = cr.insert(URI_SMSDRAFT, cv);
        		}
        		else if(c.moveToFirst())
        		{
        			// parse(Cursor) has already turned null strings into empty ones, so the equals
        			// calls below cannot meet a null on the stored side. thread_id is not
        			// compared.
        			StructSmsDraft tmp =parse(c);
       			 	if(object.address.equals(tmp.address)
       					 &&object.date==tmp.date
       					 &&object.protocol==tmp.protocol
       					 &&object.read==tmp.read
       					 &&object.status==tmp.status
       					 &&object.type==tmp.type
       					 &&object.reply_path_present==tmp.reply_path_present
       					 &&object.subject.equals(tmp.subject)
       					 &&object.body.equals(tmp.body)
       					 &&object.service_center==tmp.service_center
       					 &&object.locked==tmp.locked)
       			 	{
       			 	}
       			 	else
       			 	{

       			 		// Any mismatch in the compared fields rewrites the row with all values
       			 		// from the record.
       			 		cr.update(mUri, cv, null, null);
       			 	}
        			
        		}
        		if(c!=null)
    			{
    				c.close();
    			}
        		// Runs whether the row was inserted, updated or left unchanged.
        		cr.notifyChange(mUri, null);
        	}
    	}
    	return uri;
    }
    
    /**
     * The caller must already have read the id and backupType header that write puts first. A null
     * stream or an id of 0 or less returns null without reading.
     */
    public static StructSmsDraft parse(final RandomAccessFile in, final long id)
    {
    	StructSmsDraft object = null;
    	if(in!=null&&id>0)
    	{
    		object = new StructSmsDraft();
    		//All以下都必须与parse(final Cursor c)的顺序一致
    		object.id = id;
    		// Field order is thread_id, address, date, five ints from protocol to
    		// reply_path_present, subject, body, service_center and locked, matching write.
    		object.thread_id = readInt(in);
    		object.address = readString(in);
    		object.date = readLong(in);
    		object.protocol = readInt(in);
    		object.read = readInt(in);
    		object.status = readInt(in);
    		object.type = readInt(in);
    		object.reply_path_present = readInt(in);
    		object.subject = readString(in);
    		object.body = readString(in);
    		object.service_center = readInt(in);
    		object.locked = readInt(in);
    		//All以上都必须与parse(final Cursor c)的顺序一致
    	}
    	return object;
    }
    
    /**
     * Reads by fixed position, so the columns must come in mSmsCols order, as the query in
     * restoreCursor requests.
     */
    public static StructSmsDraft parse(final Cursor c)
    {
    	if(c==null)
    	{
    		return null;
    	}
    	
    	StructSmsDraft object = new StructSmsDraft();
    	//All以下都必须与parse(final RandomAccessFile)的顺序一致
		object.id = c.getLong(SmsColumns.SMS_ID);
		object.thread_id = c.getInt(SmsColumns.SMS_THREAD_ID);
		object.address = c.getString(SmsColumns.SMS_ADDRESS);
		object.date = c.getLong(SmsColumns.SMS_DATE);
		object.protocol = c.getInt(SmsColumns.SMS_PROTOCOL);
		object.read = c.getInt(SmsColumns.SMS_READ);
		object.status = c.getInt(SmsColumns.SMS_STATUS);
		object.type = c.getInt(SmsColumns.SMS_TYPE);
		object.reply_path_present = c.getInt(SmsColumns.SMS_REPLAY_PATH_PRESENT);
		object.subject = c.getString(SmsColumns.SMS_SUBJECT);
		object.body = c.getString(SmsColumns.SMS_BODY);
		object.service_center = c.getInt(SmsColumns.SMS_SERVICE_CENTER);
		object.locked = c.getInt(SmsColumns.SMS_LOCKED);
		//All以上都必须与parse(final RandomAccessFile)的顺序一致
		
		if(object.address==null)
		{
			object.address="";
		}
		if(object.subject==null)
		{
			object.subject="";
		}
		if(object.body==null)
    	{
			object.body="";
		}
    	return object;
    }

    /**
     * A null address, subject or body is replaced on the caller's object itself. Returns false
     * only when out or object is null.
     */
    private static boolean write(boolean bWriteIdType, final RandomAccessFile out, final StructSmsDraft object)
    {
    	boolean isOk = true;
    	if(out!=null&&object!=null)
    	{
    		if(object.address==null)
    		{
    			object.address="";
    		}
    		if(object.subject==null)
    		{
    			object.subject="";
    		}
    		if(object.body==null)
	    	{
    			object.body="";
			}
	    	
    		// The header is a long id followed by an int backupType, which the file parser expects
    		// the caller to read before calling it.
    		if(bWriteIdType)
    		{
    			writeLong(out, object.id);
    			writeInt(out, object.backupType);
    		}
    		
    		//All以下都必须与parse(final RandomAccessFile in)的顺序一致
    		writeInt(out, object.thread_id);
    		writeString(out, object.address);
    		writeLong(out, object.date);
    		writeInt(out, object.protocol);
    		writeInt(out, object.read);
    		
    		writeInt(out, object.status);
    		writeInt(out, object.type);
    		writeInt(out, object.reply_path_present);
    		writeString(out, object.subject);
    		writeString(out, object.body);
    		writeInt(out, object.service_center);
    		writeInt(out, object.locked);
    		//All以上都必须与parse(final RandomAccessFile in)的顺序一致
    	}
    	else
    	{
    		isOk = false;
    	}
    	return isOk;
    }
    
    /**
     * thread_id is not put, so a restored draft gets only the fields below.
     */
    private static ContentValues getContentValues(final StructSmsDraft object)
    {
    	ContentValues cv =new ContentValues();
    	//All以下都必须与parse(final RandomAccessFile in)的顺序一致
    	cv.put(SmsColumns._ID,object.id);
    	// Whitespace-only address, subject and body are left out; for example, a subject of " "
    	// puts no SUBJECT key.
    	if(object.address!=null&&!object.address.trim().equals(""))
    	{
    		cv.put(SmsColumns.ADDRESS, object.address);
    	}
    	cv.put(SmsColumns.DATE, object.date);
    	cv.put(SmsColumns.PROTOCOL, object.protocol);
    	cv.put(SmsColumns.READ,object.read);
    	
    	cv.put(SmsColumns.STATUS,object.status);
    	cv.put(SmsColumns.TYPE, object.type);
    	cv.put(SmsColumns.REPLAY_PATH_PRESENT, object.reply_path_present);
    	if(object.subject!=null&&!object.subject.trim().equals(""))
    	{
    		cv.put(SmsColumns.SUBJECT,object.subject);
    	}
    	if(object.body!=null&&!object.body.trim().equals(""))
    	{
    		cv.put(SmsColumns.BODY,object.body);
    	}
    	cv.put(SmsColumns.SERVICE_CENTER,object.service_center);
    	cv.put(SmsColumns.LOCKED,object.locked);
    	//All以上都必须与parse(final RandomAccessFile in)的顺序一致
		return cv;
    }
}
