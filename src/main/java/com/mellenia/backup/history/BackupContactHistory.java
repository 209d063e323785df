/*
 * Checks whether one contact in the device contacts database differs from a copy read earlier from
 * a backup file, and if so appends a history record for it to an open RandomAccessFile.
 * backupContact reads the contact's main columns from the caller's cursor, then compares them and
 * each kind of data row against the matching StructContact lists, stopping at the first
 * difference. A record is written only when a difference was found. It holds the contact id, an
 * int 1, the live database state serialized by backupCursor, and then the stored StructContact.
 * backupCursor writes one contact's provider data in a fixed field order that any reader of the
 * file must follow.
 */
package com.mellenia.backup.history;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.mellenia.backup.BackupDataStream;
import com.mellenia.backup.contact.BackupContact;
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
import java.util.List;

/**
 * The unqualified static write helpers (writeLong, writeInt, writeString, writebytes,
 * writeCursorCount) come from the BackupDataStream side, since static methods of an interface are
 * not inherited. ContactUtils.Defs supplies RAW_CONTACTS_ACCOUNT_PROJECTION.
 */
public class BackupContactHistory extends BackupDataStream implements ContactUtils.Defs {

	private final static boolean DBG = false;
	private final static String TAG = "BackupContactHistory";

	
	// 比较数据库中的联系人与备份记录，有变化时写入历史记录
	public static boolean backupContact(Context context, int versionCode, RandomAccessFile mOutput, Cursor cursor, StructContact structContact, long datetime) {
		// Returns false only when a required argument is null, and writes nothing then; otherwise
		// it returns true whether or not a record was written. The cursor must already sit on the
		// contact's row. structContact is changed in place: null string fields met during the
		// comparison are replaced with empty strings, and those values are what gets written
		// later.
		Cursor cursorinfo = null;
		int Position = 0;

		if(context == null || mOutput == null || cursor == null || structContact == null){
			return false;
		}
				
		// Columns are read by position 0 to 7. The caller's projection must list contact id,
		// display name, has-phone flag, times contacted, last contacted time, starred, custom
		// ringtone and send-to-voicemail in exactly this order. backupCursor reads the same layout
		// from the same row.
		long contact_id = cursor.getLong(Position++);
		String display_name = cursor.getString(Position++);
		int hasPhoneNumber = cursor.getInt(Position++);
		int times_contacted = cursor.getInt(Position++);
		long last_time_contacted = cursor.getLong(Position++);
		int start2 = cursor.getInt(Position++);
		String customRingtone = cursor.getString(Position++);
		int send_to_voicemail = cursor.getInt(Position++);

		String do_use_account_nameVal = null;
		String do_use_account_typeVal = null;

        // Only the first raw contact row for this contact supplies the account, taking columns 1
        // and 2 of RAW_CONTACTS_ACCOUNT_PROJECTION as account name and type. With no raw contact,
        // both stay null and become empty strings below.
        Cursor cRawContactCursor = context.getContentResolver().query(RawContacts.CONTENT_URI, RAW_CONTACTS_ACCOUNT_PROJECTION,
                                                  RawContacts.CONTACT_ID + " = " + contact_id, null, null);
        if (cRawContactCursor != null && cRawContactCursor.moveToFirst()) {
        	do_use_account_nameVal = cRawContactCursor.getString(1);
        	do_use_account_typeVal = cRawContactCursor.getString(2);
        }	
        // The cursor is closed right after the two strings are copied out. A null cursor skips
        // both the read and the close.
        if(cRawContactCursor  != null){
        	cRawContactCursor.close();
        	cRawContactCursor = null;
        }       
		
        // Set to true at the first difference found. Every later section is guarded by it, so once
        // a difference is found the remaining queries are never run and the record is written from
        // the current database state.
        boolean readfrom_file = false;
        
        // Nulls on both sides become empty strings, so equals() needs no null check and null
        // matches empty. For example, a null display name in the database against a stored ""
        // counts as equal. The stored-side assignments write into structContact itself.
        if(display_name == null) display_name = "";
        if(customRingtone == null) customRingtone = "";
        if(structContact.display_name == null) structContact.display_name = "";
        if(structContact.customRingtone == null) structContact.customRingtone = "";
        if(TextUtils.isEmpty(do_use_account_nameVal)) do_use_account_nameVal = "";
        if(TextUtils.isEmpty(do_use_account_typeVal)) do_use_account_typeVal = "";
        
        // The live ringtone always goes through ContactUtils.getRingtonePath before comparing. For
        // backup data with versionCode 1 or below, the stored ringtone gets the same conversion so
        // both sides are in one form. Newer stored values are compared as they are.
        customRingtone = ContactUtils.getRingtonePath(context, customRingtone);
        if(versionCode <= 0x00000001){
        	structContact.customRingtone = ContactUtils.getRingtonePath(context, structContact.customRingtone);
        }
		
		// 判断数据库中联系人主数据是否与备份文件中的相同
        if(!display_name.equals(structContact.display_name)
        		||hasPhoneNumber != structContact.hasPhoneNumber
        		||times_contacted != structContact.timesContacted
        		||start2 != structContact.starred
        		||customRingtone.equals(structContact.customRingtone)==false
				||send_to_voicemail != structContact.sendToVoicemail
        		||!do_use_account_nameVal.equals(structContact.accountName)
        		||!do_use_account_typeVal.equals(structContact.accountType)){
        	readfrom_file = true;
        }		
		
        // 判断联系人电话信息是否与备份文件中的相同
		if(!readfrom_file) {
			// Phone rows come from Phone.CONTENT_URI filtered on the contact id. The getCount
			// calls below assume the query returned a cursor.
			cursorinfo = context.getContentResolver().query(Phone.CONTENT_URI, null, RawContacts.CONTACT_ID + " = " + contact_id, null, null);
			// This count rule is shared by every section. If either side is empty or the counts
			// differ, the contact is marked changed only when the counts actually differ. So 0
			// rows against 0 stored entries is unchanged, 3 rows against 2 entries is changed, and
			// only equal non-zero counts such as 2 and 2 reach the row-by-row loop.
			if(cursorinfo.getCount()==0||structContact.mPhone.size()==0||cursorinfo.getCount()!= structContact.mPhone.size()) {
				if(cursorinfo.getCount()!= structContact.mPhone.size()) readfrom_file = true;
			}else{
	        	// The stored list and the cursor are walked in step, pairing the n-th stored entry
	        	// with the n-th database row. If the same rows come back in a different order, the
	        	// row ids no longer line up and the contact counts as changed.
	        	if(cursorinfo.moveToFirst()){
					for (StructContactPhone Info : structContact.mPhone) {
						// Row id, number, type and custom label must all match. The label is read
						// only when the type is Phone.TYPE_CUSTOM. A label sitting on a row of
						// another type therefore reads as empty here and must be empty in the
						// stored entry too.
						long dataRowId = cursorinfo.getLong(cursorinfo.getColumnIndex("_id"));
						String phoneNumber = cursorinfo.getString(cursorinfo.getColumnIndex("data1"));
						int phoneNumType = cursorinfo.getInt(cursorinfo.getColumnIndex("data2")); // 手机类型

						String phoneCustomLabel = null;
						if (phoneNumType == Phone.TYPE_CUSTOM) {
							phoneCustomLabel = cursorinfo.getString(cursorinfo.getColumnIndex("data3")); // 自定义类型
						}
						
						if(phoneNumber == null) phoneNumber = "";
						if(phoneCustomLabel == null) phoneCustomLabel = "";
						if(Info.number == null) Info.number = "";
						if(Info.label == null) Info.label = "";
						if(dataRowId != Info.id ||
								!phoneNumber.equals(Info.number)||
								phoneNumType != Info.type || 
								!phoneCustomLabel.equals(Info.label)) {
							 readfrom_file = true;
							 break;
						}
						// Advancing only after a successful match keeps cursor and list aligned;
						// on a mismatch the loop breaks without moving on.
						cursorinfo.moveToNext();
					}
				}				
		     }
	    }
        // Each section closes and clears the shared cursor variable before the next section may
        // reuse it. When the section was skipped, the variable is already null and nothing
        // happens.
        if(cursorinfo != null){
        	cursorinfo.close();
        	cursorinfo  = null;
        }
	
		// 判断联系人邮箱信息是否与备份文件中的相同
		if(!readfrom_file) {
			// Same count rule and paired walk as the phone section. It compares row id, address,
			// type and the custom label, which is read only for Email.TYPE_CUSTOM.
			cursorinfo = context.getContentResolver().query(Email.CONTENT_URI, null, RawContacts.CONTACT_ID   + " = " + contact_id, null, null);
			if(cursorinfo.getCount()==0||structContact.mEmail.size()==0 || cursorinfo.getCount()!=structContact.mEmail.size()) {
				if(cursorinfo.getCount()!=structContact.mEmail.size()) readfrom_file = true;
			}else {
				if(cursorinfo.moveToFirst()){
					for (StructContactEmail email : structContact.mEmail) {
						long dataRowId = cursorinfo.getLong(cursorinfo.getColumnIndex("_id"));
						String datas = cursorinfo.getString(cursorinfo.getColumnIndex(Email.DATA));//电子邮箱地址
						int type = cursorinfo.getInt(cursorinfo.getColumnIndex(Email.TYPE));//电子邮箱地址类型
						String label = null;
						if (type == Email.TYPE_CUSTOM) {
							label = cursorinfo.getString(cursorinfo.getColumnIndex(Email.LABEL));//自定义电子邮箱地址类型
						}
						
						if(datas == null) datas = "";
						if(label == null) label = "";
						if(email.data == null) email.data = "";
						if(email.label == null) email.label = "";
						if(dataRowId != email.id ||
							!datas.equals(email.data)||
							type != email.type || 
							!label.equals(email.label)){
						 	readfrom_file = true;
						 	break;
						}
						cursorinfo.moveToNext();
					}
			     }
		      }
		}
		if(cursorinfo != null) {
			cursorinfo.close();
	        cursorinfo= null;
		}		
		      
		// 判断联系人群组信息是否与备份文件中的相同
		if(!readfrom_file) {
			// An IllegalArgumentException from the group query or a column lookup is caught and
			// ignored. readfrom_file keeps its value, so the group section counts as unchanged and
			// checking goes on with IM rows.
			try{
				// Group membership rows come from the generic Data table filtered by contact id
				// and mimetype, with the id bound as a selection argument. Each pair is compared
				// on the data row id, the group row id in data1, and group_sourceid.
				String where= Data.CONTACT_ID + "=? AND mimetype == \"vnd.android.cursor.item/group_membership\"";
			    cursorinfo = context.getContentResolver().query(Data.CONTENT_URI, null, where, new String[] {String.valueOf(contact_id)}, null);
				if(cursorinfo.getCount()==0||structContact.mGroup.size()==0|| cursorinfo.getCount()!=structContact.mGroup.size()) {
					if(cursorinfo.getCount()!=structContact.mGroup.size()) readfrom_file = true;
				}else {
					if(cursorinfo.moveToFirst()){
						for (StructContactGroupShip groupship : structContact.mGroup) {
							long groupId = cursorinfo.getLong(cursorinfo.getColumnIndex("_id"));
							long grouprowId  = cursorinfo.getLong(cursorinfo.getColumnIndex("data1"));//群组编号
							String groupsourceId  = cursorinfo.getString(cursorinfo.getColumnIndex("group_sourceid"));//群组源ID
																	
							if(groupsourceId == null) groupsourceId = "";
							if(groupship.groupsourceId == null) groupship.groupsourceId = "";
							if(groupId != groupship.groupId ||
									grouprowId != groupship.grouprowId||
									!groupsourceId.equals(groupship.groupsourceId)){
								readfrom_file = true;
								break;
							}
							cursorinfo.moveToNext();
						}
					}
				}			
			}catch(IllegalArgumentException ee){
			}
		}				
		if(cursorinfo != null) {
			cursorinfo.close();
	        cursorinfo= null;
		}
		   
		// 判断联系人即时通讯信息是否与备份文件中的相同
		if(!readfrom_file) {
			// IM rows compare row id, handle, type, custom type label, protocol and custom
			// protocol name. The label is read only for Im.TYPE_CUSTOM and the custom protocol
			// only for Im.PROTOCOL_CUSTOM; otherwise each reads as empty.
			String where= Data.CONTACT_ID + "=? AND mimetype == \"vnd.android.cursor.item/im\"";
		    cursorinfo = context.getContentResolver().query(Data.CONTENT_URI, null, where, new String[] {String.valueOf(contact_id)}, null);
			if(cursorinfo.getCount()==0||structContact.mIM.size()==0 || cursorinfo.getCount()!=structContact.mIM.size()) {
				if(cursorinfo.getCount()!=structContact.mIM.size()) readfrom_file = true;
			}else {
	        	if(cursorinfo.moveToFirst()){
					for (StructContactIM im : structContact.mIM) {
						long dataRowId = cursorinfo.getLong(cursorinfo.getColumnIndex("_id"));
						String data = cursorinfo.getString(cursorinfo.getColumnIndex("data1"));
						int type = cursorinfo.getInt(cursorinfo.getColumnIndex("data2")); //即时通讯类型
						String cusdata = null;
						if(type == ContactsContract.CommonDataKinds.Im.TYPE_CUSTOM) {
							cusdata = cursorinfo.getString(cursorinfo.getColumnIndex("data3")); //自定义的即时通讯类型
						}
						int protocol = cursorinfo.getInt(cursorinfo.getColumnIndex("data5")); //协议
						String customProtocol = null;
						if(protocol == ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM) {
							customProtocol = cursorinfo.getString(cursorinfo.getColumnIndex("data6")); //自定义的协议
						}
						
						if(data == null) data = "";
						if(cusdata == null) cusdata = "";
						if(customProtocol == null) customProtocol = "";
						if(im.data== null) im.data = "";
						if(im.label == null) im.label = "";
						if(im.customProtocol == null) im.customProtocol = "";
						if(dataRowId != im.id ||
								!data.equals(im.data)||
								type != im.type|| 
								!cusdata.equals(im.label)||
								protocol != im.protocol || 
								!customProtocol.equals(im.customProtocol)){
								readfrom_file = true;
								break;
						}
						cursorinfo.moveToNext();
					}
			     }
	        }
		}			
        if(cursorinfo != null) {
		    cursorinfo.close();
	        cursorinfo= null;
		}	
		
		// 判断联系人昵称表是否与备份文件中的相同
		if(!readfrom_file) {
			// Nickname rows compare row id, name, type and the custom label, which is read only
			// for Nickname.TYPE_CUSTOM.
			String where= Data.CONTACT_ID + "=? AND mimetype == \"vnd.android.cursor.item/nickname\"";
			cursorinfo = context.getContentResolver().query(Data.CONTENT_URI, null, where, new String[] {String.valueOf(contact_id)}, null);
			if(cursorinfo.getCount()==0||structContact.mNick.size()==0 || cursorinfo.getCount()!=structContact.mNick.size()) {
				if(cursorinfo.getCount()!=structContact.mNick.size()) readfrom_file = true;
			}else {
				if(cursorinfo.moveToFirst()){
					for (StructContactNickname nickname : structContact.mNick) {
						long dataRowId = cursorinfo.getLong(cursorinfo.getColumnIndex("_id"));
						String name = cursorinfo.getString(cursorinfo.getColumnIndex("data1"));//昵称
						int type = cursorinfo.getInt(cursorinfo.getColumnIndex("data2")); //昵称类型
						String label = null;
						if(type == ContactsContract.CommonDataKinds.Nickname.TYPE_CUSTOM) {
							label = cursorinfo.getString(cursorinfo.getColumnIndex("data3")); //自定义的昵称类型
						}
						
						if(name == null) name = "";
						if(label == null) label = "";
						if(nickname.name== null) nickname.name = "";
						if(nickname.label == null) nickname.label = "";
						if(dataRowId != nickname.id ||
								!name.equals(nickname.name)||
								type != nickname.type|| 
								!label.equals(nickname.label)) {
							readfrom_file = true;
							break;
						}
						cursorinfo.moveToNext();
					}
				}
			}
		}			
		if(cursorinfo != null) {
			cursorinfo.close();
	        cursorinfo= null;
		}	
		
		// 判断联系人注释信息是否与备份文件中的相同
		if(!readfrom_file) {
			// Note rows compare only the row id and the note text in data1.
			String where= Data.CONTACT_ID + "=? AND mimetype == \"vnd.android.cursor.item/note\"";
			cursorinfo = context.getContentResolver().query(Data.CONTENT_URI, null, where, new String[] {String.valueOf(contact_id)}, null);
			if(cursorinfo.getCount()==0||structContact.mNote.size()==0|| cursorinfo.getCount()!=structContact.mNote.size()) {
				if(cursorinfo.getCount()!=structContact.mNote.size()) readfrom_file = true;
			}else {
				if(cursorinfo.moveToFirst()){
					for (StructContactNote note : structContact.mNote) {
						long dataRowId = cursorinfo.getLong(cursorinfo.getColumnIndex("_id"));
						String data = cursorinfo.getString(cursorinfo.getColumnIndex("data1"));//联系人注释信息
						if(data == null) data = "";
						if(note.note == null) note.note = "";
						if(dataRowId != note.id ||
								!data.equals(note.note)) {
							readfrom_file = true;
							break;
						}
						cursorinfo.moveToNext();
					}
				}
			}
		}			
		if(cursorinfo != null) {
			cursorinfo.close();
			cursorinfo= null;
		}	
		
		// 判断联系人组织信息是否与备份文件中的相同
		if(!readfrom_file) {
			// Organization rows compare row id, company, type, custom label and the six columns
			// data4 to data9. Database column data6 is matched against the stored field named job.
			String where= Data.CONTACT_ID + "=? AND mimetype == \"vnd.android.cursor.item/organization\"";
			cursorinfo = context.getContentResolver().query(Data.CONTENT_URI, null, where, new String[] {String.valueOf(contact_id)}, null);
			if(cursorinfo.getCount()==0||structContact.mOrgan.size()==0 || cursorinfo.getCount()!=structContact.mOrgan.size()) {
				if(cursorinfo.getCount()!=structContact.mOrgan.size()) readfrom_file = true;
			}else {
				if(cursorinfo.moveToFirst()){
					for (StructContactOrganiza organiza : structContact.mOrgan) {
						long dataRowId = cursorinfo.getLong(cursorinfo.getColumnIndex("_id"));
						String company = cursorinfo.getString(cursorinfo.getColumnIndex("data1"));//公司名称
						int type = cursorinfo.getInt(cursorinfo.getColumnIndex("data2")); //公司类型
						String label = null;
						if(type == ContactsContract.CommonDataKinds.Organization.TYPE_CUSTOM) {
							label = cursorinfo.getString(cursorinfo.getColumnIndex("data3")); //自定义的公司类型
						}
						String title = cursorinfo.getString(cursorinfo.getColumnIndex("data4")); // 职务
						String department = cursorinfo.getString(cursorinfo.getColumnIndex("data5")); // 部门
						String jobDescription  = cursorinfo.getString(cursorinfo.getColumnIndex("data6")); // 工作描述
						String symbol = cursorinfo.getString(cursorinfo.getColumnIndex("data7")); // 符号
						String phoneticName  = cursorinfo.getString(cursorinfo.getColumnIndex("data8")); // 拼音名称
						String officeLocation = cursorinfo.getString(cursorinfo.getColumnIndex("data9")); // 办公地址
						
						// Every database string is normalized before the stored side, so a value
						// missing in both places counts as equal.
						if(company == null) company = "";
						if(label == null) label = "";
						if(title == null) title = "";
						if(department == null) department = "";
						if(jobDescription == null) jobDescription = "";
						if(symbol == null) symbol = "";
						if(phoneticName == null) phoneticName = "";
						if(officeLocation == null) officeLocation = "";
						
						if(organiza.company == null) organiza.company = "";
						if(organiza.label == null) organiza.label = "";
						if(organiza.title == null) organiza.title = "";
						if(organiza.department == null) organiza.department = "";
						if(organiza.job == null) organiza.job = "";
						if(organiza.symbol == null) organiza.symbol = "";
						if(organiza.phoneticName== null) organiza.phoneticName = "";
						if(organiza.officeLocation == null) organiza.officeLocation = "";
						
						if(dataRowId != organiza.id ||
								!company.equals(organiza.company)||
								type != organiza.type|| 
								!label.equals(organiza.label)||
								!title.equals(organiza.title)|| 
								!department.equals(organiza.department)||
								!jobDescription.equals(organiza.job)|| 
								!symbol.equals(organiza.symbol)||
								!phoneticName.equals(organiza.phoneticName)|| 
								!officeLocation.equals(organiza.officeLocation)){
							
							readfrom_file = true;
							break;
						}
						cursorinfo.moveToNext();
					}
				}
			}
		}			
		if(cursorinfo != null) {
			cursorinfo.close();
			cursorinfo= null;
		}	
		
		// 判断联系人活动信息是否与备份文件中的相同
		if(!readfrom_file) {
			// Event rows compare row id, date text in data1, type and the custom label, which is
			// read only for Event.TYPE_CUSTOM.
			String where= Data.CONTACT_ID + "=? AND mimetype == \"vnd.android.cursor.item/contact_event\"";
			cursorinfo = context.getContentResolver().query(Data.CONTENT_URI, null, where, new String[] {String.valueOf(contact_id)}, null);		
			if(cursorinfo.getCount()==0||structContact.mEvent.size()==0 || cursorinfo.getCount()!=structContact.mEvent.size()) {
				if(cursorinfo.getCount()!=structContact.mEvent.size()) readfrom_file = true;
			}else {
				if(cursorinfo.moveToFirst()){
					for (StructContactEvent event : structContact.mEvent) {
						long dataRowId = cursorinfo.getLong(cursorinfo.getColumnIndex("_id"));
						String date = cursorinfo.getString(cursorinfo.getColumnIndex("data1"));//日期
						int type = cursorinfo.getInt(cursorinfo.getColumnIndex("data2")); //类型
						String label = null;
						if(type == ContactsContract.CommonDataKinds.Event.TYPE_CUSTOM) {
							label = cursorinfo.getString(cursorinfo.getColumnIndex("data3")); //自定义类型
						}
						
						if(date == null) date = "";
						if(label == null) label = "";
						if(event.date == null) event.date = "";
						if(event.label == null) event.label = "";
						if(dataRowId != event.id ||
								!date.equals(event.date)||
								type != event.type|| 
								!label.equals(event.label)) {
							readfrom_file = true;
							break;
						}
						cursorinfo.moveToNext();
					}
				}
			}
		}			
		if(cursorinfo != null) {
			cursorinfo.close();
			cursorinfo= null;
		}	
		
		// 判断联系人图片是否与备份文件中的相同
		if(!readfrom_file) {
			// Photo rows compare only whether the data15 blob is present and its byte length; the
			// row id and the bytes themselves are not compared. A stored 2048-byte photo against a
			// 2048-byte blob is unchanged. Against a 3000-byte blob, or a null blob, it is
			// changed.
			String where= Data.CONTACT_ID + "=? AND mimetype == \"vnd.android.cursor.item/photo\"";
			cursorinfo = context.getContentResolver().query(Data.CONTENT_URI, null, where, new String[] {String.valueOf(contact_id)}, null);
			if(cursorinfo.getCount()==0||structContact.mPhoto.size()==0 || cursorinfo.getCount()!=structContact.mPhoto.size()) {
				if(cursorinfo.getCount()!=structContact.mPhoto.size()) readfrom_file = true;
			}else {
				if(cursorinfo.moveToFirst()){
					for (StructContactPhoto photo : structContact.mPhoto) {
						long dataRowId = cursorinfo.getLong(cursorinfo.getColumnIndex("_id"));
						byte[] btphotos = cursorinfo.getBlob(cursorinfo.getColumnIndex("data15"));
						// 只比较图片数据长度
						if(btphotos == null && photo.photos != null || btphotos != null && photo.photos == null ||
							(btphotos != null && photo.photos != null && btphotos.length != photo.photos.length)) {
							readfrom_file = true;
							break;
						}
						cursorinfo.moveToNext();
					}
				}
			}
		}			
		if(cursorinfo != null) {
			cursorinfo.close();
			cursorinfo= null;
		}	
		
		// 判断联系人关系是否与备份文件中的相同
		if(!readfrom_file) {
			// Relation rows compare row id, related name, type and the custom label, which is read
			// only for Relation.TYPE_CUSTOM.
			String where= Data.CONTACT_ID + "=? AND mimetype == \"vnd.android.cursor.item/relation\"";
			cursorinfo = context.getContentResolver().query(Data.CONTENT_URI, null, where, new String[] {String.valueOf(contact_id)}, null);
			if(cursorinfo.getCount()==0||structContact.mRelat.size()==0|| cursorinfo.getCount()!=structContact.mRelat.size()) {
				if(cursorinfo.getCount()!=structContact.mRelat.size()) readfrom_file = true;
			}else {
				if(cursorinfo.moveToFirst()){
					for (StructContactRelation relation : structContact.mRelat) {
						long dataRowId = cursorinfo.getLong(cursorinfo.getColumnIndex("_id"));
						String name = cursorinfo.getString(cursorinfo.getColumnIndex("data1"));  //名字
						int type = cursorinfo.getInt(cursorinfo.getColumnIndex("data2"));       // 类型
						String label = null;
			        	if(type == ContactsContract.CommonDataKinds.Relation.TYPE_CUSTOM) {
			        		label = cursorinfo.getString(cursorinfo.getColumnIndex("data3")); //自定义类型
			        	}
							
						if(name == null) name = "";
						if(label == null) label = "";
						if(relation.name== null) relation.name= "";
						if(relation.label == null) relation.label= "";
						if(dataRowId != relation.id ||
							!name.equals(relation.name)||
							type != relation.type|| 
							!label.equals(relation.label)) {
							readfrom_file = true;
							break;
						}
						cursorinfo.moveToNext();
					}
				}	
			}
		}			
		if(cursorinfo != null) {
			cursorinfo.close();
			cursorinfo= null;
		}	
		
		// 判断联系人结构化名字是否与备份文件中的相同
		if(!readfrom_file) {
			// Structured-name rows compare the row id and nine name columns. This query takes
			// every name row of the contact. The matching part of backupCursor writes only rows
			// whose data1 equals the display name.
			String where= Data.CONTACT_ID + "=? AND mimetype == \"vnd.android.cursor.item/name\"";
			cursorinfo = context.getContentResolver().query(Data.CONTENT_URI, null, where, new String[] {String.valueOf(contact_id)}, null);
			if(cursorinfo.getCount()==0||structContact.mSturct.size()==0 || cursorinfo.getCount()!=structContact.mSturct.size()) {
				if(cursorinfo.getCount()!=structContact.mSturct.size()) readfrom_file = true;
			}else {
				if(cursorinfo.moveToFirst()){
					for (StructContactStructure sturct : structContact.mSturct) {
						long dataRowId = cursorinfo.getLong(cursorinfo.getColumnIndex("_id"));
						String diaplayname = cursorinfo.getString(cursorinfo.getColumnIndex("data1"));//显示名字
						String givenname  = cursorinfo.getString(cursorinfo.getColumnIndex("data2"));
						String familyname = cursorinfo.getString(cursorinfo.getColumnIndex("data3"));
						String prefix = cursorinfo.getString(cursorinfo.getColumnIndex("data4"));
						String middlename  = cursorinfo.getString(cursorinfo.getColumnIndex("data5"));
						String suffix = cursorinfo.getString(cursorinfo.getColumnIndex("data6"));

						String phoneticGivenName  = cursorinfo.getString(cursorinfo.getColumnIndex("data7"));
						String phoneticMiddleName = cursorinfo.getString(cursorinfo.getColumnIndex("data8"));
						String phoneticFamilyName = cursorinfo.getString(cursorinfo.getColumnIndex("data9"));
						
						if(diaplayname == null) diaplayname = "";
						if(givenname == null) givenname = "";
						if(familyname == null) familyname = "";
						if(prefix == null) prefix = "";
						if(middlename == null) middlename = "";
						if(suffix == null) suffix = "";
						if(phoneticGivenName== null) phoneticGivenName = "";
						if(phoneticMiddleName == null) phoneticMiddleName = "";
						if(phoneticFamilyName== null) phoneticFamilyName = "";
						
						if(sturct.diaplayname== null) sturct.diaplayname = "";
						if(sturct.givenname == null) sturct.givenname= "";
						if(sturct.familyname == null) sturct.familyname= "";
						if(sturct.prefix == null) sturct.prefix= "";
						if(sturct.middlename == null) sturct.middlename= "";
						if(sturct.suffix == null) sturct.suffix= "";
						if(sturct.phoneticGivenName == null) sturct.phoneticGivenName= "";
						if(sturct.phoneticMiddleName == null) sturct.phoneticMiddleName= "";
						if(sturct.phoneticFamilyName == null) sturct.phoneticFamilyName= "";
						
						if(dataRowId != sturct.id ||
								!diaplayname.equals(sturct.diaplayname)||
								!givenname.equals(sturct.givenname)|| 
								!familyname.equals(sturct.familyname)||
								!prefix.equals(sturct.prefix)|| 
								!middlename.equals(sturct.middlename)||
								!suffix.equals(sturct.suffix)|| 
								!phoneticGivenName.equals(sturct.phoneticGivenName)||
								!phoneticMiddleName.equals(sturct.phoneticMiddleName)|| 
								!phoneticFamilyName.equals(sturct.phoneticFamilyName)) {
								readfrom_file = true;
								break;
						}
						cursorinfo.moveToNext();
					}
				}
			}
		}			
		if(cursorinfo != null) {
			cursorinfo.close();
			cursorinfo= null;
		}	
		
		// 判断联系人邮政地址是否与备份文件中的相同
		if(!readfrom_file) {
			// Postal rows compare row id, formatted address, type, custom label and the seven
			// parts street, post box, neighborhood, city, region, postcode and country.
			String where= Data.CONTACT_ID + "=? AND mimetype == \"vnd.android.cursor.item/postal-address_v2\"";
			cursorinfo = context.getContentResolver().query(Data.CONTENT_URI, null, where, new String[] {String.valueOf(contact_id)}, null);
			if(cursorinfo.getCount()==0||structContact.mPostal.size()==0|| cursorinfo.getCount()!=structContact.mPostal.size()) {
				if(cursorinfo.getCount()!=structContact.mPostal.size()) readfrom_file = true;			
			}else {
				if(cursorinfo.moveToFirst()){
					for (StructContactPostal postal : structContact.mPostal) {
						long dataRowId = cursorinfo.getLong(cursorinfo.getColumnIndex("_id"));
						String formattedAddress = cursorinfo.getString(cursorinfo.getColumnIndex("data1"));//邮政地址
						int type = cursorinfo.getInt(cursorinfo.getColumnIndex("data2")); //类型
						String label = null;
						if(type == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM) {
							label = cursorinfo.getString(cursorinfo.getColumnIndex("data3")); //自定义类型
						}
						String street = cursorinfo.getString(cursorinfo.getColumnIndex("data4")); // 街道
						String pobox= cursorinfo.getString(cursorinfo.getColumnIndex("data5")); //邮箱
						String neighborhood = cursorinfo.getString(cursorinfo.getColumnIndex("data6")); // 邻居
						String city= cursorinfo.getString(cursorinfo.getColumnIndex("data7")); // 城市
						String region= cursorinfo.getString(cursorinfo.getColumnIndex("data8")); // 地区
						String postcode= cursorinfo.getString(cursorinfo.getColumnIndex("data9")); // zip
						String country = cursorinfo.getString(cursorinfo.getColumnIndex("data10"));// 国家
						
						if(formattedAddress == null) formattedAddress = "";
						if(label == null) label = "";
						if(street == null) street = "";
						if(pobox == null) pobox = "";
						if(neighborhood == null) neighborhood = "";
						if(city == null) city = "";
						if(region == null) region = "";
						if(postcode == null) postcode = "";
						if(country == null) country = "";
						
						if(postal.formattedAddress== null) postal.formattedAddress = "";
						if(postal.label == null) postal.label = "";
						if(postal.street == null) postal.street = "";
						if(postal.pobox == null) postal.pobox = "";
						if(postal.neighborhood == null) postal.neighborhood = "";
						if(postal.city == null) postal.city = "";
						if(postal.region == null) postal.region = "";
						if(postal.postcode == null) postal.postcode = "";
						if(postal.country == null) postal.country = "";
						if(dataRowId != postal.id ||
								!formattedAddress.equals(postal.formattedAddress)||
								type != postal.type|| 
								!label.equals(postal.label)||
								!street.equals(postal.street)|| 
								!pobox.equals(postal.pobox)||
								!pobox.equals(postal.pobox)|| 
								!neighborhood.equals(postal.neighborhood)|| 
								!city.equals(postal.city)||
								!region.equals(postal.region)|| 
								!postcode.equals(postal.postcode)||
								!country.equals(postal.country)) {
								readfrom_file = true;
								break;
						}
						cursorinfo.moveToNext();
					}
				}
			}
		}						
		if(cursorinfo != null) {
			cursorinfo.close();
			cursorinfo= null;
		}	
		
		// 判断联系人网址是否与备份文件中的相同
		if(!readfrom_file) {
			// Website rows compare row id, URL, type and the custom label, which is read only for
			// Website.TYPE_CUSTOM.
			String where= Data.CONTACT_ID + "=? AND mimetype == \"vnd.android.cursor.item/website\"";
			cursorinfo = context.getContentResolver().query(Data.CONTENT_URI, null, where, new String[] {String.valueOf(contact_id)}, null);
			if(cursorinfo.getCount()==0||structContact.mWeb.size()==0|| cursorinfo.getCount()!=structContact.mWeb.size()) {
				if(cursorinfo.getCount()!=structContact.mWeb.size()) readfrom_file = true;
			}else {
				if(cursorinfo.moveToFirst()){
					for (StructContactWebsite web : structContact.mWeb) {
						long dataRowId = cursorinfo.getLong(cursorinfo.getColumnIndex("_id"));
						String url= cursorinfo.getString(cursorinfo.getColumnIndex("data1"));//url
						int type = cursorinfo.getInt(cursorinfo.getColumnIndex("data2")); //类型
						String label = null;
						if(type == ContactsContract.CommonDataKinds.Website.TYPE_CUSTOM) {
							label = cursorinfo.getString(cursorinfo.getColumnIndex("data3")); //自定义类型
						}
							
						if(url == null) url = "";
						if(label == null) label = "";
						if(web.url == null) web.url = "";
						if(web.label == null) web.label = "";
						if(dataRowId != web.id ||
								!url.equals(web.url)||
								type != web.type|| 
								!label.equals(web.label)) {
								readfrom_file = true;
								break;
						}
						cursorinfo.moveToNext();
					}
				}
			}
		}						
		// This is the last use of the cursor variable, so it is closed without being cleared.
		if(cursorinfo != null) {
			cursorinfo.close();
		}
		// A changed contact's record starts with a call to BackupHistoryData.saveContactPosToTable
		// with the contact id and datetime, made before any bytes of the record are written. Then
		// come the contact id, the type value, the live data from backupCursor and the stored
		// struct.
		if(readfrom_file) {
			BackupHistoryData.saveContactPosToTable(mOutput, contact_id, datetime);
			
			writeLong(mOutput, contact_id);
			
			// The int 1 is written right after the contact id and tags how the record body was
			// built.
			final int TYPE_CONTACT_BY_CONTACTS = 1;
			writeInt(mOutput, TYPE_CONTACT_BY_CONTACTS);
			
			// The caller's cursor has not been moved, so backupCursor re-reads columns 0 to 7 from
			// the same row with its own position counter.
			backupCursor(context, mOutput, cursor);
			// The stored StructContact goes after the live data, carrying the empty strings that
			// replaced its nulls during the comparison.
			BackupContact.backupStructContact(false, mOutput, structContact);
		}
		// Getting here means every argument was present; whether a record was written depends only
		// on readfrom_file.
		return true;
	}

	/**
	 * Writes one contact from the contacts provider to mOutput in a fixed order. It returns false,
	 * writing nothing, only when an argument is null; otherwise it returns true. The order is main
	 * fields, account, then per-kind sections, each a count followed by that many entries. Phones
	 * are the exception: that section is written only when the has-phone flag is positive. The
	 * contact id itself is not written here.
	 */
	public static boolean backupCursor(Context context, RandomAccessFile mOutput, Cursor cursor){
		Cursor cursorinfo = null;
		int Position = 0;
		
		if(context == null || mOutput == null || cursor == null){
			return false;
		}
		
		// Same positional column layout as backupContact. The cursor is only read, never moved, so
		// the caller keeps its position.
		long contact_id = cursor.getLong(Position++);
		String DisplayName = cursor.getString(Position++);
		int hasPhoneNumber = cursor.getInt(Position++);
		int times_contacted = cursor.getInt(Position++);
		long last_time_contacted = cursor.getLong(Position++);
		int start2 = cursor.getInt(Position++);
		String customRingtone = cursor.getString(Position++);
		// The ringtone is converted through ContactUtils.getRingtonePath before writing, so the
		// file holds the converted form that backupContact also compares against.
		customRingtone = ContactUtils.getRingtonePath(context, customRingtone);
		int send_to_voicemail = cursor.getInt(Position++);

		// 保存联系人基本信息
		writeString(mOutput, DisplayName);
		// These follow the display name in the order read. last_time_contacted is written as a
		// long, and the rest of the flags and counters as ints.
		writeInt(mOutput, hasPhoneNumber);
		writeInt(mOutput, times_contacted);
		writeLong(mOutput, last_time_contacted);
		writeInt(mOutput, start2);
		writeString(mOutput, customRingtone);
		writeInt(mOutput, send_to_voicemail);

		String do_use_account_nameVal = null;
		String do_use_account_typeVal = null;

		// 保存联系人账号信息
		do {
			// The do/while(false) block lets break leave early when no raw contact exists, closing
			// the cursor on both paths. Only the first raw contact's account is used.
			Cursor cRawContactCursor = context.getContentResolver().query(
					RawContacts.CONTENT_URI, RAW_CONTACTS_ACCOUNT_PROJECTION,
					RawContacts.CONTACT_ID + " = " + contact_id, null,
					null);

			if (cRawContactCursor == null || !cRawContactCursor.moveToFirst()) {
				if(cRawContactCursor != null){
					cRawContactCursor.close();
					cRawContactCursor = null;
				}
				break;
			}
			do_use_account_nameVal = cRawContactCursor.getString(1);
			do_use_account_typeVal = cRawContactCursor.getString(2);
			if(cRawContactCursor != null){
				cRawContactCursor.close();
				cRawContactCursor = null;
			}
		} while (false);

		// A null or empty account name or type is written as an empty string.
		if (TextUtils.isEmpty(do_use_account_nameVal))
			do_use_account_nameVal = "";
		if (TextUtils.isEmpty(do_use_account_typeVal))
			do_use_account_typeVal = "";

		writeString(mOutput, do_use_account_nameVal);
		writeString(mOutput, do_use_account_typeVal);

		// 保存联系人电话信息
		if (hasPhoneNumber > 0) {
			// With hasPhoneNumber 0 or less, not even a phone count is written. A reader must
			// therefore use the flag already written to know whether a phone count follows.
			cursorinfo = context.getContentResolver().query(
					Phone.CONTENT_URI,
					null,
					RawContacts.CONTACT_ID + " = " + contact_id,
					null, null);
			// The count is written before the entries. For a cursor with rows, the loop below
			// writes one entry per row.
			writeCursorCount(mOutput, cursorinfo);
			if (cursorinfo != null && cursorinfo.getCount() > 0) {
				cursorinfo.moveToFirst();
				do {
					long dataRowId = cursorinfo.getLong(cursorinfo
							.getColumnIndex("_id"));
					String phoneNumber = cursorinfo.getString(cursorinfo
							.getColumnIndex("data1"));
					int phoneNumType = cursorinfo.getInt(cursorinfo
							.getColumnIndex("data2")); // 手机类型
					// The label stays null unless the type is Phone.TYPE_CUSTOM, and it is passed
					// to writeString either way, so every phone entry has the same four fields.
					String phoneCustomLabel = null;
					if (phoneNumType == Phone.TYPE_CUSTOM) {
						phoneCustomLabel = cursorinfo.getString(cursorinfo
								.getColumnIndex("data3")); // 自定义类型
					}

					writeLong(mOutput, dataRowId);
					writeString(mOutput, phoneNumber);
					writeInt(mOutput, phoneNumType);
					writeString(mOutput, phoneCustomLabel);

				} while (cursorinfo.moveToNext());
			}
			if(cursorinfo != null){
				cursorinfo.close();
				cursorinfo = null;
			}
		}
		
		// 保存联系人邮箱信息
		cursorinfo = context.getContentResolver().query(
				Email.CONTENT_URI,
				null,
				RawContacts.CONTACT_ID + " = " + contact_id,
				null, null);
		// The email section is always present, with four fields per entry: row id, address, type
		// and the label, which is set only for Email.TYPE_CUSTOM.
		writeCursorCount(mOutput, cursorinfo);
		if (cursorinfo != null && cursorinfo.getCount() > 0) {
			cursorinfo.moveToFirst();
			do {
				long dataRowId = cursorinfo.getLong(cursorinfo
						.getColumnIndex("_id"));
				String datas = cursorinfo.getString(cursorinfo
						.getColumnIndex(Email.DATA));//电子邮箱地址

				int type = cursorinfo.getInt(cursorinfo
						.getColumnIndex(Email.TYPE));//电子邮箱地址类型

				String label = null;
				if (type == Email.TYPE_CUSTOM) {
					label = cursorinfo.getString(cursorinfo
							.getColumnIndex(Email.LABEL));//自定义电子邮箱地址类型
				}
				
				writeLong(mOutput, dataRowId);
				writeString(mOutput, datas);
				writeInt(mOutput, type);
				writeString(mOutput, label);

			} while (cursorinfo.moveToNext());
		}
		if(cursorinfo != null){
			cursorinfo.close();
			cursorinfo = null;
		}

		// 保存联系人群组信息
		int mGroupSizeCount = 0;
		// Group rows are collected into a list first, and the count is written only afterward. If
		// an IllegalArgumentException strikes part way through, the output is a count of 0 with no
		// entries rather than a count that disagrees with what follows.
		List<StructContactGroupShip> mGroupInfo = new ArrayList<StructContactGroupShip>();
		try {
			String where = Data.CONTACT_ID
					+ "=? AND mimetype == \"vnd.android.cursor.item/group_membership\"";
			cursorinfo = context.getContentResolver().query(
					Data.CONTENT_URI, null, where,
					new String[] { String.valueOf(contact_id) }, null);
			if(cursorinfo != null){
				mGroupSizeCount = cursorinfo.getCount();
				if (cursorinfo.moveToFirst()) {
					do {
						long groupId = cursorinfo.getLong(cursorinfo
								.getColumnIndex("_id"));
						long grouprowId = cursorinfo.getLong(cursorinfo
								.getColumnIndex("data1"));// 群组编号
						String groupsourceId = cursorinfo.getString(cursorinfo
								.getColumnIndex("group_sourceid"));// 群组源ID
						// An empty or null group source id is stored as an empty string.
						if (TextUtils.isEmpty(groupsourceId))
							groupsourceId = "";
		
						StructContactGroupShip Info = new StructContactGroupShip();
						Info.groupId = groupId;
						Info.grouprowId = grouprowId;
						Info.groupsourceId = groupsourceId;
		
						mGroupInfo.add(Info);
		
					} while (cursorinfo.moveToNext());
				}
			}
			
			// Keeps the written count no larger than the entries collected. For example, getCount
			// 3 with only 2 rows read writes a count of 2 and two entries.
			if (mGroupSizeCount > mGroupInfo.size()) {
				mGroupSizeCount = mGroupInfo.size();
			}
		} catch (IllegalArgumentException e) {
			// On failure, nothing collected so far is written; the section becomes a bare count of
			// 0.
			mGroupSizeCount = 0;
			mGroupInfo.clear();
		}
		
		writeInt(mOutput, mGroupSizeCount); // 群组数量
		// Each group entry is the data row id, the group row id and the source id string.
		for(int i = 0; i < mGroupSizeCount; i++) {
			// 群组记录
			StructContactGroupShip Info = mGroupInfo.get(i);
			writeLong(mOutput, Info.groupId);
			writeLong(mOutput, Info.grouprowId);
			writeString(mOutput, Info.groupsourceId);
		}
		
		// Closed only after the entries are written. The variable is reassigned by the next query,
		// so it is not cleared.
		if(cursorinfo != null) {
			cursorinfo.close();
		}
				
		// 保存联系人即时通讯信息
		cursorinfo = context.getContentResolver()
				.query(Data.CONTENT_URI,
						null,
						Data.CONTACT_ID
								+ "=? AND mimetype == \"vnd.android.cursor.item/im\"",
						new String[] { String.valueOf(contact_id) }, null);
		// Each IM entry has six fields: row id, handle, type, custom type label, protocol and
		// custom protocol. The two custom strings are null unless their type or protocol is the
		// custom value.
		writeCursorCount(mOutput, cursorinfo);
		if (cursorinfo != null && cursorinfo.getCount() > 0) {
			cursorinfo.moveToFirst();
			do {
				long dataRowId = cursorinfo.getLong(cursorinfo
						.getColumnIndex("_id"));
				String data = cursorinfo.getString(cursorinfo
						.getColumnIndex("data1"));
				int type = cursorinfo.getInt(cursorinfo
						.getColumnIndex("data2")); //即时通讯类型
				String cusdata = null;
				if(type == ContactsContract.CommonDataKinds.Im.TYPE_CUSTOM) {
					cusdata = cursorinfo.getString(cursorinfo.getColumnIndex("data3")); //自定义的即时通讯类型
				}
				int protocol = cursorinfo.getInt(cursorinfo.getColumnIndex("data5")); //协议
				String customProtocol = null;
				if(protocol == ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM) {
					customProtocol = cursorinfo.getString(cursorinfo.getColumnIndex("data6")); //自定义的协议
				}

				writeLong(mOutput, dataRowId);
				writeString(mOutput, data);
				writeInt(mOutput, type);
				writeString(mOutput, cusdata);
				writeInt(mOutput, protocol);
				writeString(mOutput, customProtocol);

			} while (cursorinfo.moveToNext());
		}
		if(cursorinfo != null) {
			cursorinfo.close();
		    cursorinfo= null;
		}				
			
		// 保存联系人昵称信息
		cursorinfo = context.getContentResolver().query(
					Data.CONTENT_URI,
					null,
					Data.CONTACT_ID
							+ "=? AND mimetype == \"vnd.android.cursor.item/nickname\"",
					new String[] { String.valueOf(contact_id) }, null);
		// Each nickname entry has row id, name, type, and a label set only for
		// Nickname.TYPE_CUSTOM.
		writeCursorCount(mOutput, cursorinfo);
		if (cursorinfo != null && cursorinfo.getCount() > 0) {
			cursorinfo.moveToFirst();
			do {
				long dataRowId = cursorinfo.getLong(cursorinfo
						.getColumnIndex("_id"));
				String name = cursorinfo.getString(cursorinfo
						.getColumnIndex("data1"));
				int type = cursorinfo.getInt(cursorinfo
						.getColumnIndex("data2")); //昵称类型
				String label = null;
				if(type == ContactsContract.CommonDataKinds.Nickname.TYPE_CUSTOM) {
					label = cursorinfo.getString(cursorinfo.getColumnIndex("data3")); //自定义的昵称类型
				}

				writeLong(mOutput, dataRowId);
				writeString(mOutput, name);
				writeInt(mOutput, type);
				writeString(mOutput, label);

			} while (cursorinfo.moveToNext());
		}
		if(cursorinfo != null) {
			cursorinfo.close();
		    cursorinfo= null;
		}	
		
		// 保存联系人注释信息
		cursorinfo = context.getContentResolver().query(
					Data.CONTENT_URI,
					null,
					Data.CONTACT_ID
							+ "=? AND mimetype == \"vnd.android.cursor.item/note\"",
					new String[] { String.valueOf(contact_id) }, null);
		// Each note entry has just the row id and the note text.
		writeCursorCount(mOutput, cursorinfo);
		if (cursorinfo != null && cursorinfo.getCount() > 0) {
			cursorinfo.moveToFirst();
			do {
				long dataRowId = cursorinfo.getLong(cursorinfo
						.getColumnIndex("_id"));
				String data = cursorinfo.getString(cursorinfo
						.getColumnIndex("data1"));
	
				writeLong(mOutput, dataRowId);
				writeString(mOutput, data);

			} while (cursorinfo.moveToNext());
		}
		if(cursorinfo != null) {
			cursorinfo.close();
		    cursorinfo= null;
		}				
			
		// 保存联系人组织信息
		cursorinfo = context.getContentResolver()
					.query(Data.CONTENT_URI,
							null,
							Data.CONTACT_ID
									+ "=? AND mimetype == \"vnd.android.cursor.item/organization\"",
							new String[] { String.valueOf(contact_id) }, null);
		
		// Each organization entry has ten fields: row id, company, type, custom label, then data4
		// to data9 in column order.
		writeCursorCount(mOutput, cursorinfo);
		if (cursorinfo != null && cursorinfo.getCount() > 0) {
			cursorinfo.moveToFirst();
			do {
				long dataRowId = cursorinfo.getLong(cursorinfo
						.getColumnIndex("_id"));
				String company = cursorinfo.getString(cursorinfo
						.getColumnIndex("data1"));
				int type = cursorinfo.getInt(cursorinfo
						.getColumnIndex("data2")); //公司类型
				String label = null;
				if(type == ContactsContract.CommonDataKinds.Organization.TYPE_CUSTOM) {
					label = cursorinfo.getString(cursorinfo.getColumnIndex("data3")); //自定义的公司类型
				}

				String title = cursorinfo.getString(cursorinfo.getColumnIndex("data4")); // 职务
				String department = cursorinfo.getString(cursorinfo.getColumnIndex("data5")); // 部门
				String jobDescription  = cursorinfo.getString(cursorinfo.getColumnIndex("data6")); // 工作描述
				String symbol = cursorinfo.getString(cursorinfo.getColumnIndex("data7")); // 符号
				String phoneticName  = cursorinfo.getString(cursorinfo.getColumnIndex("data8")); // 拼音名称
				String officeLocation = cursorinfo.getString(cursorinfo.getColumnIndex("data9")); // 办公地址

				writeLong(mOutput, dataRowId);
				writeString(mOutput, company);
				writeInt(mOutput, type);
				writeString(mOutput, label);
				writeString(mOutput, title);
				writeString(mOutput, department);
				writeString(mOutput, jobDescription);
				writeString(mOutput, symbol);
				writeString(mOutput, phoneticName);
				writeString(mOutput, officeLocation);

			} while (cursorinfo.moveToNext());
		}	
		if(cursorinfo != null) {
			cursorinfo.close();
		    cursorinfo= null;
		}		
			
		// 保存联系人事件
		cursorinfo = context.getContentResolver()
					.query(Data.CONTENT_URI,
							null,
							Data.CONTACT_ID
									+ "=? AND mimetype == \"vnd.android.cursor.item/contact_event\"",
							new String[] { String.valueOf(contact_id) }, null);
		// Each event entry has row id, date text, type, and a label set only for
		// Event.TYPE_CUSTOM.
		writeCursorCount(mOutput, cursorinfo);
		if (cursorinfo != null && cursorinfo.getCount() > 0) {
			cursorinfo.moveToFirst();
			do {
				long dataRowId = cursorinfo.getLong(cursorinfo
						.getColumnIndex("_id"));
				String date = cursorinfo.getString(cursorinfo
						.getColumnIndex("data1"));
				int type = cursorinfo.getInt(cursorinfo
						.getColumnIndex("data2")); 

				String label = null;
				if(type == ContactsContract.CommonDataKinds.Event.TYPE_CUSTOM) {
					label = cursorinfo.getString(cursorinfo.getColumnIndex("data3")); //自定义类型
				}
			
				writeLong(mOutput, dataRowId);
				writeString(mOutput, date);
				writeInt(mOutput, type);
				writeString(mOutput, label);

			} while (cursorinfo.moveToNext());
		}	
		if(cursorinfo != null) {
			cursorinfo.close();
		    cursorinfo= null;
		}		
			
		// 保存联系人图片数据
		cursorinfo = context.getContentResolver()
					.query(Data.CONTENT_URI,
							null,
							Data.CONTACT_ID
									+ "=? AND mimetype == \"vnd.android.cursor.item/photo\"",
							new String[] { String.valueOf(contact_id) }, null);			
		// Each photo entry is the row id followed by the data15 blob as returned by the provider,
		// written through writebytes.
		writeCursorCount(mOutput, cursorinfo);
		if (cursorinfo != null && cursorinfo.getCount() > 0) {
			cursorinfo.moveToFirst();
			do {
				long dataRowId = cursorinfo.getLong(cursorinfo
						.getColumnIndex("_id"));
				byte[] btphotos = cursorinfo.getBlob(cursorinfo
						.getColumnIndex("data15"));

				writeLong(mOutput, dataRowId);
				writebytes(mOutput, btphotos);

			} while (cursorinfo.moveToNext());
		}	
		if(cursorinfo != null) {
			cursorinfo.close();
		    cursorinfo= null;
		}		
			
		// 保存联系人关系
		cursorinfo = context.getContentResolver().query(
					Data.CONTENT_URI,
					null,
					Data.CONTACT_ID
							+ "=? AND mimetype == \"vnd.android.cursor.item/relation\"",
					new String[] { String.valueOf(contact_id) }, null);			
			// Each relation entry has row id, related name, type, and a label set only for
			// Relation.TYPE_CUSTOM.
			writeCursorCount(mOutput, cursorinfo);
			if (cursorinfo != null && cursorinfo.getCount() > 0) {
				cursorinfo.moveToFirst();
				do {
					long dataRowId = cursorinfo.getLong(cursorinfo
							.getColumnIndex("_id"));
					String name = cursorinfo.getString(cursorinfo
							.getColumnIndex("data1")); //名字
					int type = cursorinfo.getInt(cursorinfo
							.getColumnIndex("data2")); // 类型
					String label = null;
		        	if(type == ContactsContract.CommonDataKinds.Relation.TYPE_CUSTOM) {
		        		label = cursorinfo.getString(cursorinfo.getColumnIndex("data3")); //自定义类型
		        	}

					writeLong(mOutput, dataRowId);
					writeString(mOutput, name);
					writeInt(mOutput, type);
					writeString(mOutput, label);

				} while (cursorinfo.moveToNext());
			}	
			if(cursorinfo != null) {
				cursorinfo.close();
			    cursorinfo= null;
			}		
			
			// 保存联系人结构化名字（只取与显示名字相同的记录）
			String where= Data.CONTACT_ID + " =?  AND data1 = ? AND mimetype = \"vnd.android.cursor.item/name\"";
			// Unlike the other Data queries, this one also binds the contact's display name
			// against data1. Only name rows whose display name equals the contact's are counted
			// and written; a contact whose name row shows a different display name writes a count
			// with no matching entries.
			cursorinfo = context.getContentResolver()
						.query(Data.CONTENT_URI,
								null,
								where ,
								new String[] { String.valueOf(contact_id), String.valueOf(DisplayName) },
								null);
			
			writeCursorCount(mOutput, cursorinfo);
			if (cursorinfo != null && cursorinfo.getCount() > 0) {
				cursorinfo.moveToFirst();
				do {
					long dataRowId = cursorinfo.getLong(cursorinfo
							.getColumnIndex("_id"));
					String diaplayname = cursorinfo.getString(cursorinfo
							.getColumnIndex("data1"));
					String givenname  = cursorinfo.getString(cursorinfo.getColumnIndex("data2"));
					String familyname = cursorinfo.getString(cursorinfo.getColumnIndex("data3"));
					String prefix = cursorinfo.getString(cursorinfo.getColumnIndex("data4"));
					String middlename  = cursorinfo.getString(cursorinfo.getColumnIndex("data5"));
					String suffix = cursorinfo.getString(cursorinfo.getColumnIndex("data6"));
					String phoneticGivenName  = cursorinfo.getString(cursorinfo.getColumnIndex("data7"));
					String phoneticMiddleName = cursorinfo.getString(cursorinfo.getColumnIndex("data8"));
					String phoneticFamilyName = cursorinfo.getString(cursorinfo.getColumnIndex("data9"));

	
					// Each name entry has ten fields: row id, then display, given, family, prefix,
					// middle, suffix and the three phonetic names, in column order data1 to data9.
					writeLong(mOutput, dataRowId);
					writeString(mOutput, diaplayname);
					writeString(mOutput, givenname);
					writeString(mOutput, familyname);
					writeString(mOutput, prefix);
					writeString(mOutput, middlename);
					writeString(mOutput, suffix);
					writeString(mOutput, phoneticGivenName);
					writeString(mOutput, phoneticMiddleName);
					writeString(mOutput, phoneticFamilyName);

				} while (cursorinfo.moveToNext());
			}	
			if(cursorinfo != null) {
				cursorinfo.close();
			    cursorinfo= null;
			}		
			
			
			// 保存联系人邮政地址信息
			cursorinfo = context.getContentResolver().query(
						Data.CONTENT_URI,
						null,
						Data.CONTACT_ID
								+ "=? AND mimetype == \"vnd.android.cursor.item/postal-address_v2\"",
								new String[] { String.valueOf(contact_id) }, null);			
			// Each postal entry has eleven fields: row id, formatted address, type, custom label,
			// then street through country from data4 to data10.
			writeCursorCount(mOutput, cursorinfo);
			if (cursorinfo != null && cursorinfo.getCount() > 0) {
				cursorinfo.moveToFirst();
				do {
					long dataRowId = cursorinfo.getLong(cursorinfo
							.getColumnIndex("_id"));
					String formattedAddress = cursorinfo.getString(cursorinfo
							.getColumnIndex("data1"));
					int type = cursorinfo.getInt(cursorinfo
							.getColumnIndex("data2")); //类型
					String label = null;
					if(type == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM) {
						label = cursorinfo.getString(cursorinfo.getColumnIndex("data3")); //自定义类型
					}
					String street = cursorinfo.getString(cursorinfo.getColumnIndex("data4")); // 街道
					String pobox= cursorinfo.getString(cursorinfo.getColumnIndex("data5")); //邮箱
					String neighborhood = cursorinfo.getString(cursorinfo.getColumnIndex("data6")); // 邻居
					String city= cursorinfo.getString(cursorinfo.getColumnIndex("data7")); // 城市
					String region= cursorinfo.getString(cursorinfo.getColumnIndex("data8")); // 地区
					String postcode= cursorinfo.getString(cursorinfo.getColumnIndex("data9")); // zip
					String country = cursorinfo.getString(cursorinfo.getColumnIndex("data10"));// 国家

					writeLong(mOutput, dataRowId);
					writeString(mOutput, formattedAddress);
					writeInt(mOutput, type);
					writeString(mOutput, label);
					writeString(mOutput, street);
					writeString(mOutput, pobox);
					writeString(mOutput, neighborhood);
					writeString(mOutput, city);
					writeString(mOutput, region);
					writeString(mOutput, postcode);
					writeString(mOutput, country);

				} while (cursorinfo.moveToNext());
			}						
			if(cursorinfo != null) {
				cursorinfo.close();
			    cursorinfo= null;
			}		
			
			// 保存联系人网址信息
			cursorinfo = context.getContentResolver().query(
				Data.CONTENT_URI,
				null,
				Data.CONTACT_ID
						+ "=? AND mimetype == \"vnd.android.cursor.item/website\"",
						new String[] { String.valueOf(contact_id) }, null);			
		    // The website section is the last in the layout. Each entry has row id, URL, type, and
		    // a label set only for Website.TYPE_CUSTOM.
		    writeCursorCount(mOutput, cursorinfo);
			if (cursorinfo != null && cursorinfo.getCount() > 0) {
				cursorinfo.moveToFirst();
				do {
					long dataRowId = cursorinfo.getLong(cursorinfo
							.getColumnIndex("_id"));
					String url= cursorinfo.getString(cursorinfo.getColumnIndex("data1"));//url
					int type = cursorinfo.getInt(cursorinfo.getColumnIndex("data2")); //类型
					String label = null;
					if(type == ContactsContract.CommonDataKinds.Website.TYPE_CUSTOM) {
						label = cursorinfo.getString(cursorinfo.getColumnIndex("data3")); //自定义类型
					}
					
					writeLong(mOutput, dataRowId);
					writeString(mOutput, url);
					writeInt(mOutput, type);
					writeString(mOutput, label);

				} while (cursorinfo.moveToNext());
			}	
			
			if(cursorinfo != null) {
				cursorinfo.close();
			}		

		// Every section has been written by this point; true is returned without checking the
		// writes' results.
		return true;
	}

}
