/*
 * Backs up and restores conversation rows the same way BackupSms handles messages. Each record
 * holds only id, thread_id, message count and snippet. backupCursor turns the current cursor row
 * into a StructSmsConversation and writes it. restoreCursor inserts a row under
 * URI_SMSCONERSATIONS when the id is absent, or updates the row when count or snippet differ. The
 * header and field order in write define the record layout.
 */
package com.mellenia.backup.sms;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.mellenia.backup.BackupDataStream;
import com.mellenia.backup.BackupUtils;
import com.mellenia.backup.parse.StructSmsConversation;

import java.io.RandomAccessFile;

public class BackupSmsConversations extends BackupDataStream implements BackupUtils.Defs {

	private static final boolean DBG = false;
	private static final String TAG = "BackupSmsUndelivered";
	
	/**
	 * parse(Cursor) reads positions 0 to 3, and mSmsCols lists the same names in that order.
	 */
	public static class SmsColumns implements BaseColumns {
        public static final String _ID = "_id";
        public static final int SMS_ID = 0;
        
        public static final String THREAD_ID = "thread_id";
        public static final int SMS_THREAD_ID = 1;
        
        public static final String MSG_COUNT = "msg_count";
        public static final int SMS_MSG_COUNT = 2;
        
        public static final String SNIPPET = "snippet";
        public static final int SMS_SNIPPET = 3;
    }
    
    public static final String mSmsCols[] = {
        SmsColumns._ID, SmsColumns.THREAD_ID, SmsColumns.MSG_COUNT,
        SmsColumns.SNIPPET,
    };

    /**
     * Works as BackupSms.backupCursor does. It returns false only for a null stream or cursor, and
     * writes the current row with type 0.
     */
    public static boolean backupCursor(final RandomAccessFile out, final Cursor c) {
    	boolean isOk = true;
    	if(out!=null&&c!=null)
    	{
    		StructSmsConversation object = parse(c);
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
     * Returns a Uri only after an insert, and null otherwise.
     */
    public static Uri restoreCursor(final Context context,final boolean bHasMessage, final StructSmsConversation object)
    {
    	Uri uri = null;
    	if(context!=null&&object!=null&&object.id>0)
    	{
        	if (bHasMessage) { //加载短信时判断是否要加载短信
        		ContentValues cv =getContentValues(object);
    			ContentResolver cr = context.getContentResolver();
    			Uri mUri = ContentUris.withAppendedId(URI_SMSCONERSATIONS, object.id);
    			// This query passes a null projection, so the cursor holds every column the
    			// provider returns rather than mSmsCols. parse still reads positions 0 to 3 of it.
    			Cursor c=cr.query(mUri, null, null, null, null);
    					
        		//查找数据库对应的ID是否已经存在
        		if(c==null||c.getCount()==0)
        		{
        			uri = cr.insert(URI_SMSCONERSATIONS, cv);
        		}
        		else if(c.moveToFirst())
        		{
        			StructSmsConversation tmp =parse(c);
        			// Only msgCount and snippet are compared, so a changed thread_id alone does
        			// not cause an update. object.snippet must be non-null here.
        			if(object.msgCount==tmp.msgCount&&object.snippet.equals(tmp.snippet))
        			{
        			}
        			else
        			{
        				cr.update(mUri, cv, null, null);
        			}
        			
        		}
        		if(c!=null)
    			{
    				c.close();
    			}
        		cr.notifyChange(mUri, null);
        	}
    	}
    	return uri;
    }
    
    
    public static StructSmsConversation parse(final Cursor c)
    {
    	if(c==null)
    	{
    		return null;
    	}
    	
    	StructSmsConversation object = new StructSmsConversation();
		object.id = c.getLong(SmsColumns.SMS_ID);
		object.thread_id = c.getInt(SmsColumns.SMS_THREAD_ID);
		object.msgCount = c.getInt(SmsColumns.SMS_MSG_COUNT);
		object.snippet = c.getString(SmsColumns.SMS_SNIPPET);
		
		if(object.snippet==null)
		{
			object.snippet="";
		}
    	return object;
    }
    
    /**
     * Writes the id and backupType header when asked, then thread_id, msgCount and snippet.
     * snippet is written as given; only parse(Cursor) replaces a null snippet with an empty one.
     */
    private static boolean write(boolean bWriteIdType, final RandomAccessFile out, final StructSmsConversation object)
    {
    	boolean isOk = true;
    	if(out!=null&&object!=null)
    	{
	    	
    		if(bWriteIdType)
    		{
    			writeLong(out, object.id);
    			writeInt(out, object.backupType);
    		}
    		
    		writeInt(out, object.thread_id);
    		writeInt(out, object.msgCount);
    		writeString(out, object.snippet);
    	}
    	else
    	{
    		isOk = false;
    	}
    	return isOk;
    }
    
    /**
     * TextUtils.isEmpty drops only a null or zero-length snippet, so a snippet of "  " is still
     * put, unlike the trim checks in BackupSms. thread_id is included here.
     */
    private static ContentValues getContentValues(final StructSmsConversation object)
    {
    	ContentValues cv =new ContentValues();
    	cv.put(SmsColumns._ID,object.id);
    	cv.put(SmsColumns.THREAD_ID, object.thread_id);
    	cv.put(SmsColumns.MSG_COUNT, object.msgCount);
    	if(!TextUtils.isEmpty(object.snippet))
    	{
    		cv.put(SmsColumns.SNIPPET,object.snippet);
    	}
		return cv;
    }
}
