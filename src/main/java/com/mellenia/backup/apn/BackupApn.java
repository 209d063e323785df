/*
 * Copies APN settings rows between the telephony APN provider and a binary backup file.
 * parse(Cursor) reads a row by fixed column positions, so cursors must be queried with mApnCols.
 * write stores a long id followed by sixteen strings in that same column order, and
 * parse(RandomAccessFile) reads them back in that order. The smart backup fills empty device
 * fields from an earlier backup before writing. restoreApnCursor reads one record from the file
 * and compares it with the device row of the same id on the URI chosen by apnType. It then updates
 * that row, inserts a new one, or leaves it alone.
 */
package com.mellenia.backup.apn;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.mellenia.backup.BackupDataStream;
import com.mellenia.backup.BackupUtils;
import com.mellenia.backup.parse.StructSettingApn;

import java.io.RandomAccessFile;

public class BackupApn extends BackupDataStream {
	private final static boolean DBG = false;
	private static final String TAG = "BackupApn";
	/**
	 * 所有的apn
	 */
	public static final int APN_ALL 		= 0;
	/**
	 * 使用定义的apn
	 */
	public static final int APN_PREFERAPN 	= 1;
	/**
	 * 当前使用的apn
	 */
	public static final int APN_CURRENT	 	= 2;
	
	/**
	 * The int constants 0 to 16 match the order of mApnCols and are the cursor indexes
	 * parse(Cursor) reads; the strings are the provider's column names.
	 */
	public static class ApnColumns {
		public static final int APN_ID 			= 0;
		public static final int APN_NAME 		= 1;// 运营商名字
		public static final int APN_APN 		= 2;
		public static final int APN_PROXY 		= 3;
		public static final int APN_PORT 		= 4;
		public static final int APN_MMSPROXY 	= 5;
		public static final int APN_MMSPORT 	= 6;
		public static final int APN_SERVER 		= 7;
		public static final int APN_USER 		= 8;// 用户名
		public static final int APN_PASSWORD 	= 9;// 密码
		public static final int APN_MMSC 		= 10;
		public static final int APN_MCC 		= 11;
		public static final int APN_MNC 		= 12;
		public static final int APN_NUMERIC 	= 13;// 网络编号
		public static final int APN_AUTH_TYPE 	= 14;
		public static final int APN_TYPE 		= 15;
		/**
		 * Shares its name with the outer restore mode APN_CURRENT but is a column index (16), not
		 * a mode.
		 */
		public static final int APN_CURRENT 	= 16;
		
        public static final String _ID 			= "_id";
        public static final String NAME 		= "name";
        public static final String APN 			= "apn";
        public static final String PROXY 		= "proxy";
        public static final String PORT 		= "port";
        public static final String MMSPROXY 	= "mmsproxy";
        public static final String MMSPORT 		= "mmsport";
        public static final String SERVER 		= "server";
        public static final String USER 		= "user";
        public static final String PASSWORD 	= "password";
        public static final String MMSC 		= "mmsc";
        public static final String MCC 			= "mcc";
        public static final String MNC 			= "mnc";
        public static final String NUMERIC		= "numeric";
        public static final String AUTH_TYPE 	= "authtype";
        public static final String TYPE 		= "type";
        public static final String CURRENT 		= "current";
    }
	
	/**
	 * The default sort order for this table
	 */
	public static final String DEFAULT_SORT_ORDER = "_ID ASC";
	
	/**
	 * Projection used for APN queries; parse(Cursor) depends on this exact order.
	 */
	public static final String[] mApnCols = {
		ApnColumns._ID,
		ApnColumns.NAME,
		ApnColumns.APN,
		ApnColumns.PROXY,
		ApnColumns.PORT,
		ApnColumns.MMSPROXY,
		ApnColumns.MMSPORT,
		ApnColumns.SERVER,
		ApnColumns.USER,
		ApnColumns.PASSWORD,
		ApnColumns.MMSC,
		ApnColumns.MCC,
		ApnColumns.MNC,
		ApnColumns.NUMERIC,
		ApnColumns.AUTH_TYPE,
		ApnColumns.TYPE,
		ApnColumns.CURRENT,
	};

	/**
	 * 备份的是Cursor对象，从DB读出的数据
	 * 
	 * @param output, 存放备份的文件
	 * @param cursor, 从DB读出的数据
	 * @return
	 */
	public static boolean backupCursor(RandomAccessFile output, Cursor cursor) {
		boolean bRet = false;
		// The cursor must be non-empty but is not moved here, so the caller must position it on
		// the row and must have queried it with mApnCols.
		if (output != null && cursor != null && cursor.getCount() > 0) {
			StructSettingApn struct = parse(cursor);
			// Unlike alarm records, an APN record carries no type int after its id.
			write(output, struct);
			bRet = true;
		}
		return bRet;
	}
	
	/**
	 * Merges the device row with an earlier backup: each field that is empty on the device is
	 * taken from structNew, and every other field keeps the device value. Example: device port ""
	 * and backup port "80" gives "80".
	 */
	public static boolean backupSmartApn(RandomAccessFile output, Cursor cursor, StructSettingApn structNew) {
		boolean bRet = false;
		if (output != null && cursor != null && structNew != null) {
			StructSettingApn struct = parse(cursor);
			// parse(Cursor) has already replaced nulls with "", so these equals calls are made on
			// non-null values.
			if(struct.name.equals("") && structNew.name != null)
			{
				struct.name = structNew.name;
			}
			if(struct.apn.equals("") && structNew.apn != null)
			{
				struct.apn = structNew.apn;
			}
			if(struct.proxy.equals("") && structNew.proxy != null)
			{
				struct.proxy = structNew.proxy;
			}
			if(struct.port.equals("") && structNew.port != null)
			{
				struct.port = structNew.port;
			}
			if(struct.mmsproxy.equals("") && structNew.mmsproxy != null)
			{
				struct.mmsproxy = structNew.mmsproxy;
			}
			if(struct.mmsport.equals("") && structNew.mmsport != null)
			{
				struct.mmsport = structNew.mmsport;
			}
			if(struct.server.equals("") && structNew.server != null)
			{
				struct.server = structNew.server;
			}
			if(struct.user.equals("") && structNew.user != null)
			{
				struct.user = structNew.user;
			}
			if(struct.password.equals("") && structNew.password != null)
			{
				struct.password = structNew.password;
			}
			if(struct.mmsc.equals("") && structNew.mmsc != null)
			{
				struct.mmsc = structNew.mmsc;
			}
			if(struct.mcc.equals("") && structNew.mcc != null)
			{
				struct.mcc = structNew.mcc;
			}
			if(struct.mnc.equals("") && structNew.mnc != null)
			{
				struct.mnc = structNew.mnc;
			}
			if(struct.numeric.equals("") && structNew.numeric != null)
			{
				struct.numeric = structNew.numeric;
			}
			if(struct.authtype.equals("") && structNew.authtype != null)
			{
				struct.authtype = structNew.authtype;
			}
			if(struct.type.equals("") && structNew.type != null)
			{
				struct.type = structNew.type;
			}
			if(struct.current.equals("") && structNew.current != null)
			{
				struct.current = structNew.current;
			}
			// The record is written with the device id even when its values mix both sources; true
			// is returned whenever the inputs were non-null.
			write(output, struct);
			bRet = true;
		}
		return bRet;
	}

	/**
	 * 备份的是StructSettingApn对象，从备份文件读出的数据
	 * 
	 * @param output, 存放备份的文件
	 * @param struct, 从备份文件读出的数据
	 * @return boolean
	 */
	public static boolean backupStruectApn(RandomAccessFile output, StructSettingApn struct) {
		// Writes an already-built struct unchanged, including its id.
		boolean bRet = false;
		if (output != null && struct != null) {
			write(output, struct);
			bRet = true;
		}
		return bRet;
	}
	
	/**
	 * 还原由apnType参数指定主要还原内容
	 * 
	 * apn_all为还原所有内容包括Id号。apn_preferApn为只还原preferApn项。apn_current不还原
	 * 
	 * @param context
	 * @param input
	 * @param apnType
	 * @param id
	 * @return
	 */
	public static Uri restoreApnCursor(Context context, RandomAccessFile input, int apnType, long id) {
		Uri newUri = null;
		// With an id of 0 or less nothing is read, so the file position is left as it was.
		if (context != null && input != null && id > 0) {
			// The file must be positioned just after this record's id, since parse reads the
			// sixteen strings that follow.
			StructSettingApn struct = parse(input, id);// 从备份文件取出数据
			ContentValues contentValues = getContentValues(struct);//取得ContentValues对象(辅助还原)
			
			// 根据类型设置URL
			Uri currentUri = null;
			// apnType picks the target URI; any other value leaves currentUri null.
			if(apnType == APN_ALL)
			{
				currentUri = BackupUtils.Defs.URI_APN;
			}
			else if(apnType == APN_PREFERAPN)
			{
				currentUri = BackupUtils.Defs.URI_APN_PREFERAPN;
			}
			else if(apnType == APN_CURRENT)
			{
				currentUri = BackupUtils.Defs.URI_APN_CURRENT;
			}
			// Rows are selected by id on the chosen URI, for example "_id = 3".
			String APN_QUERY_SELECTION = ApnColumns._ID + " = " + id;
			
			ContentResolver resolver = context
					.getContentResolver();// 取得内容解析者
			// 取得指定id的Apn信息,下面查询手机中Apn信息是否需要备份的Apn信息一致
			ContentUris.withAppendedId(currentUri, id);
			// Querying with mApnCols keeps the column order that parse(Cursor) expects.
			Cursor cursor = resolver.query(currentUri, mApnCols, APN_QUERY_SELECTION, null, null);
			if (cursor != null && cursor.getCount() != 0) {
				if(cursor.moveToFirst()){
					StructSettingApn cursorStruct = parse(cursor);
					// Any differing field, such as port "80" in the backup against "" on the
					// device, leads to an update.
					if(!struct.name.equals(cursorStruct.name) || !struct.apn.equals(cursorStruct.apn) ||
					!struct.proxy.equals(cursorStruct.proxy) || !struct.port.equals(cursorStruct.port) ||
					!struct.mmsproxy.equals(cursorStruct.mmsproxy) || !struct.mmsport.equals(cursorStruct.mmsport) ||
					!struct.server.equals(cursorStruct.server) || !struct.user.equals(cursorStruct.user) ||
					!struct.password.equals(cursorStruct.password) || !struct.mmsc.equals(cursorStruct.mmsc) ||
					!struct.mcc.equals(cursorStruct.mcc) || !struct.mnc.equals(cursorStruct.mnc) ||
					!struct.mnc.equals(cursorStruct.mnc) || !struct.numeric.equals(cursorStruct.numeric) ||
					!struct.authtype.equals(cursorStruct.authtype) || !struct.type.equals(cursorStruct.type) ||
					!struct.current.equals(cursorStruct.current))
					{// 如果不一样，则更新
						// With APN_CURRENT the row is only compared; no update or insert is made.
						if(apnType != APN_CURRENT)
						{
							try
							{
								// A SecurityException from writing APN settings is printed and
								// ignored, so restore goes on and returns null.
								resolver.update(currentUri, contentValues, APN_QUERY_SELECTION, null);
							}
							catch (SecurityException e)   
							{   
								e.printStackTrace();   
							}
						}
					}
				}
			} else {
				if(apnType != APN_CURRENT)
				{
					try
					{
						// The values carry _id, so the inserted row takes the backed-up id; only
						// this path sets the returned Uri.
						newUri = resolver.insert(currentUri, contentValues);
					}
					catch (SecurityException e)   
					{   
						e.printStackTrace();   
					}
				}
			}//if (cursor != null && cursor.getCount() != 0)
			// Closed on both branches, including when the query returned no rows.
			if(cursor != null)
			{
				cursor.close();
			}
		}
		return newUri;
	}
	
	/**
     * 解析一个备份文件（读取文件一条Apn信息）
     * 
     * @param input, 一个存放Apn的备份文件
     * @param keyId, Apn的ID号
     * @return StructSettingApn, 返回的是一个Apn结构体
     */
	public static StructSettingApn parse(RandomAccessFile input, long keyId){
		StructSettingApn struct = null;
		// Returns null for a null file or a non-positive id; otherwise the id comes from keyId and
		// not from the file.
		if(input != null && keyId > 0){
			struct = new StructSettingApn();
			struct.id = keyId;
			struct.name = readString(input);
			struct.apn = readString(input);
			struct.proxy = readString(input);
			struct.port = readString(input);
			struct.mmsproxy = readString(input);
			struct.mmsport = readString(input);
			struct.server = readString(input);
			struct.user = readString(input);
			struct.password = readString(input);
			struct.mmsc = readString(input);
			struct.mcc = readString(input);
			struct.mnc = readString(input);
			struct.numeric = readString(input);
			struct.authtype = readString(input);
			struct.type = readString(input);
			struct.current = readString(input);
		}
		return struct;
	}
	
	/**
     * 解析一个查询所得的Cursor对象
     * 
     * @param cursor, 从DB读出的数据
     * @return StructSettingApn, 返回的是一个Apn结构体
     */
	public static StructSettingApn parse(Cursor cursor) {
		StructSettingApn struct = new StructSettingApn();
		// Fixed indexes from ApnColumns are used instead of names, so the projection must be
		// mApnCols in order.
		struct.id 		= cursor.getLong(ApnColumns.APN_ID);
		struct.name 	= cursor.getString(ApnColumns.APN_NAME);
		struct.apn 		= cursor.getString(ApnColumns.APN_APN);
		struct.proxy 	= cursor.getString(ApnColumns.APN_PROXY);
		struct.port 	= cursor.getString(ApnColumns.APN_PORT);
		struct.mmsproxy = cursor.getString(ApnColumns.APN_MMSPROXY);
		struct.mmsport 	= cursor.getString(ApnColumns.APN_MMSPORT);
		struct.server 	= cursor.getString(ApnColumns.APN_SERVER);
		struct.user 	= cursor.getString(ApnColumns.APN_USER);
		struct.password = cursor.getString(ApnColumns.APN_PASSWORD);
		struct.mmsc 	= cursor.getString(ApnColumns.APN_MMSC);
		struct.mcc 		= cursor.getString(ApnColumns.APN_MCC);
		struct.mnc 		= cursor.getString(ApnColumns.APN_MNC);
		struct.numeric 	= cursor.getString(ApnColumns.APN_NUMERIC);
		struct.authtype = cursor.getString(ApnColumns.APN_AUTH_TYPE);
		struct.type 	= cursor.getString(ApnColumns.APN_TYPE);
		struct.current 	= cursor.getString(ApnColumns.APN_CURRENT);
		// Nulls become "" so the equals calls in restoreApnCursor and the empty checks in
		// backupSmartApn work on every field.
		if(struct.name == null)struct.name = "";
		if(struct.apn == null)struct.apn = "";
		if(struct.proxy == null)struct.proxy = "";
		if(struct.port == null)struct.port = "";
		if(struct.mmsproxy == null)struct.mmsproxy = "";
		if(struct.mmsport == null)struct.mmsport = "";
		if(struct.server == null)struct.server = "";
		if(struct.user == null)struct.user = "";
		if(struct.password == null)struct.password = "";
		if(struct.mmsc == null)struct.mmsc = "";
		if(struct.mcc == null)struct.mcc = "";
		if(struct.mnc == null)struct.mnc = "";
		if(struct.numeric == null)struct.numeric = "";
		if(struct.authtype == null)struct.authtype = "";
		if(struct.type == null)struct.type = "";
		if(struct.current == null)struct.current = "";
		return struct;
	}
	
	
	/**
	 * 写入一个Apn到备份文件 *
	 * 
	 * @param output
	 * @param struct
	 * @return boolean
	 */
	private static boolean write(RandomAccessFile output, StructSettingApn struct) {
		boolean bRet = false;
		if(output != null && struct != null){
			// Layout is a long id, then the sixteen fields as strings in ApnColumns order;
			// parse(RandomAccessFile) mirrors this once its caller has read the id.
			writeLong(output, struct.id);
			writeString(output, struct.name);
			writeString(output, struct.apn);
			writeString(output, struct.proxy);
			writeString(output, struct.port);
			writeString(output, struct.mmsproxy);
			writeString(output, struct.mmsport);
			writeString(output, struct.server);
			writeString(output, struct.user);
			writeString(output, struct.password);
			writeString(output, struct.mmsc);
			writeString(output, struct.mcc);
			writeString(output, struct.mnc);
			writeString(output, struct.numeric);
			writeString(output, struct.authtype);
			writeString(output, struct.type);
			writeString(output, struct.current);
			bRet = true;
		}
        return bRet;
	}
	
	private static ContentValues getContentValues(StructSettingApn struct){
        // Every field is put, empty strings included, so an update writes blanks over device
        // values where the backup has "". _ID is included so an insert keeps the backed-up id.
        ContentValues contentValues = new ContentValues();
        contentValues.put(ApnColumns._ID, struct.id);
        contentValues.put(ApnColumns.NAME, struct.name);
        contentValues.put(ApnColumns.APN, struct.apn);
        contentValues.put(ApnColumns.PROXY, struct.proxy);
        contentValues.put(ApnColumns.PORT, struct.port);
        contentValues.put(ApnColumns.MMSPROXY, struct.mmsproxy);
        contentValues.put(ApnColumns.MMSPORT, struct.mmsport);
        contentValues.put(ApnColumns.SERVER, struct.server);
        contentValues.put(ApnColumns.USER, struct.user);
        contentValues.put(ApnColumns.PASSWORD, struct.password);
        contentValues.put(ApnColumns.MMSC, struct.mmsc);
        contentValues.put(ApnColumns.MCC, struct.mcc);
        contentValues.put(ApnColumns.MNC, struct.mnc);
        contentValues.put(ApnColumns.NUMERIC, struct.numeric);
        contentValues.put(ApnColumns.AUTH_TYPE, struct.authtype);
        contentValues.put(ApnColumns.TYPE, struct.type);
        contentValues.put(ApnColumns.CURRENT, struct.current);
    	return contentValues;
    }
}
