/*
 * Restores one parsed backup contact into the Android contacts provider, merging into rows that
 * already carry the backed-up ids. restoreCursor first settles on a raw contact: it reuses one
 * linked to the saved contact id or inserts a new one, and then fixes that raw contact's account.
 * It then walks the data kinds in a fixed order: email, group membership, IM, nickname, note,
 * organization, event, photo, relation, structured name, postal address, website and phone. Each
 * backed-up item is looked up by raw contact id, saved row id and MIME type. A missing row is
 * inserted and its new Uri is handed to BackupDataStream.updateId with the item's position in the
 * output file; a found row is rewritten when a compared field differs, and photos are rewritten
 * whenever found. A static map of display-name counts is shared by all calls so that repeated
 * names get numbered, and it keeps its counts until clearDisplayMap empties it.
 */
package com.mellenia.backup.contact;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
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
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.mellenia.backup.BackupDataStream;
import com.mellenia.backup.BackupUtils;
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
import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static state and methods. RAW_CONTACTS_ACCOUNT_PROJECTION, used in the account step,
 * is not declared here, so it comes from the implemented Defs interfaces.
 */
public class RestoreStructContact implements BackupUtils.Defs, ContactUtils.Defs{
	static private final String TAG = "RestoreStructContact";
	static private final boolean DBG = false;
	/**
	 * Maps a display name to how many times restoreCursor met it while some contact in the
	 * provider already had that name. Keys are the backup's display_name after null has become the
	 * empty string. Because the map is static, the counts span every call until clearDisplayMap
	 * runs, so a second run without a clear keeps numbering where the first one stopped.
	 */
	static private Map<String, Integer> mDisplayName = new HashMap<String, Integer>();
	/**
	 * Empties the name counts, so the next restore of a name already in the provider starts again
	 * at 1 and gets no number suffix.
	 */
	public static void clearDisplayMap(){
		if(null != mDisplayName){
			mDisplayName.clear();
		}
	}
	/**
	 * Writes one backup contact into the provider and returns the contact id it ended up under. It
	 * returns -1 when context or object is null, when contactId is negative, or when inserting a
	 * raw contact fails. version above 1 treats the ringtone as a Uri, otherwise as a path, and
	 * version 3 or higher enables group memberships. Item fields inside object are changed in
	 * place: null strings become empty and a structured display name may gain a number.
	 */
	public static long restoreCursor(Context context, int version, boolean bHasCantact, RandomAccessFile mOutput, StructContact object) {
		if(null == context || null == object) return -1;
		if(object.contactId < 0) return -1;
		// Starts as the backed-up contact id and is replaced only when a raw contact is inserted
		// and its contact id can be read back; otherwise it is returned unchanged.
		long id = object.contactId;
		// These hold the existing contact's current values, read from the provider below and
		// compared with the backup to decide whether the contact row needs rewriting.
		int timesContacted = 0;
		long lastTimeContacted = 0;
		int starred = 0;
		String disp = null;
		String custom_ringtone = null;
		int send_to_voice = 0;	
		// Turns false when no contact has the saved id, which sends the code down the insert path.
		boolean bFind = true;
		// The ringtone is converted before it is normalised and compared, so the comparison and
		// the stored value both use the converted form.
		if(version > 1){
			//RINGTONE check
			object.customRingtone = ContactUtils.getRingtoneUri(context, object.customRingtone);
		}else{
			object.customRingtone = ContactUtils.getRingtonePath(context, object.customRingtone);
		}
		
		// One ContentValues is reused for every step. Each step clears it first so that columns
		// from an earlier kind never leak into the next insert or update.
		ContentValues cv = new ContentValues();
		cv.clear();
		ContentResolver cr = context.getContentResolver();
		// uriRow names the saved contact id; it is queried here and is also the target of the
		// contact-level update in the found branch.
		Uri uriRow = ContentUris.withAppendedId(Contacts.CONTENT_URI, object.contactId);
		Cursor cc = cr.query(uriRow, null, null, null, null);
		if(null == cc || cc.getCount() == 0){
			bFind = false;
		}
		// The Uri names a single contact, so only the first row is read.
		if(null != cc && cc.getCount() > 0){
			cc.moveToFirst();
			disp = cc.getString(cc.getColumnIndex(Contacts.DISPLAY_NAME));
			timesContacted = cc.getInt(cc.getColumnIndex(Contacts.TIMES_CONTACTED));
			lastTimeContacted = cc.getLong(cc.getColumnIndex(Contacts.LAST_TIME_CONTACTED));
			starred = cc.getInt(cc.getColumnIndex(Contacts.STARRED));
			custom_ringtone = cc.getString(cc.getColumnIndex(Contacts.CUSTOM_RINGTONE));
			send_to_voice = cc.getInt(cc.getColumnIndex(Contacts.SEND_TO_VOICEMAIL));
		}
		// The cursor is closed before the many further queries that follow.
		if(null != cc){
			cc.close();
			cc = null;
		}
        //contact TABLE
		if(null == object.display_name){
			object.display_name = "";
		}
		if(null == object.customRingtone){
			object.customRingtone = "";
		}
		cv.clear();
		long rawContactId;
		// No contact has the saved id, so a fresh raw contact is inserted carrying the saved
		// contact-level fields. The provider assigns new ids, and the aggregate contact id is read
		// back through that raw contact to become the return value.
		if(!bFind){
			cv.put(Contacts.TIMES_CONTACTED, object.timesContacted);
			cv.put(Contacts.LAST_TIME_CONTACTED, object.lastTimeContacted);
			cv.put(Contacts.STARRED, object.starred);
			cv.put(Contacts.CUSTOM_RINGTONE, object.customRingtone);
			cv.put(Contacts.SEND_TO_VOICEMAIL, object.sendToVoicemail);
			Uri newRawContactUri = cr.insert(RawContacts.CONTENT_URI, cv);
			if(null == newRawContactUri){
				return -1;
			}
			// parseId takes the numeric last path segment of the returned Uri, which is the new
			// raw contact's row id.
			rawContactId = ContentUris.parseId(newRawContactUri);
			final String[] mRawContactCols = { RawContacts.CONTACT_ID };
	        Uri contactUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId);
	        Cursor cRawContactCursor = cr.query(contactUri, mRawContactCols, null, null, null);
	        // If this lookup fails or returns no row, id keeps the saved contact id.
	        if(null != cRawContactCursor && cRawContactCursor.moveToFirst()){
	        	id = cRawContactCursor.getLong(0);
	        }
	        if(null != cRawContactCursor){
	        	cRawContactCursor.close();
	        }
		}else{
			// The contact exists, so look for a raw contact under it. When several exist, the
			// first row returned is the one that all data rows below attach to.
			Cursor validCursor = cr.query(RawContacts.CONTENT_URI, 
					new String[]{RawContacts._ID}, 
					"contact_id =? ", new String[]{String.valueOf(object.contactId)}, null);
			// The contact has no raw contact, so an empty one is inserted (cv is still clear
			// here). Its contact id, which may differ from the saved one, becomes the return
			// value.
			if(null == validCursor || validCursor.getCount() == 0){
				Uri newRawContactUri = cr.insert(RawContacts.CONTENT_URI, cv);
				if(null == newRawContactUri){
					return -1;
				}
				rawContactId = ContentUris.parseId(newRawContactUri);
				final String[] mRawContactCols = { RawContacts.CONTACT_ID };
		        Uri contactUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId);
		        Cursor cRawContactCursor = cr.query(contactUri, mRawContactCols, null, null, null);
		        if(null != cRawContactCursor && cRawContactCursor.moveToFirst()){
		        	id = cRawContactCursor.getLong(0);
		        }
		        if(null != cRawContactCursor){
		        	cRawContactCursor.close();
		        }
			}else{
				// The count is known to be above zero here, so moveToFirst lands on a row and
				// column 0 is the raw contact _ID.
				validCursor.moveToFirst();
				rawContactId = validCursor.getLong(0);
			}
			if(null != validCursor){
				validCursor.close();
				validCursor = null;
			}
			
			// Provider nulls become empty strings, so null on one side and empty on the other
			// count as equal. For example, a ringtone missing in both places compares "" with ""
			// and causes no write.
			if(null == disp){
				disp = "";
			}
			if(null == custom_ringtone){
				custom_ringtone = "";
			}
			// Any single difference rewrites all five contact columns on uriRow. A display-name
			// difference alone also triggers this, though the name itself is restored by the
			// structured-name rows further down.
			if(timesContacted != object.timesContacted
					|| lastTimeContacted != object.lastTimeContacted
					|| starred != object.starred
					|| send_to_voice != object.sendToVoicemail
					|| !object.display_name.equals(disp)
					|| !object.customRingtone.equals(custom_ringtone)){
				cv.put(Contacts.TIMES_CONTACTED, object.timesContacted);
				cv.put(Contacts.LAST_TIME_CONTACTED, object.lastTimeContacted);
				cv.put(Contacts.STARRED, object.starred);
				cv.put(Contacts.CUSTOM_RINGTONE, object.customRingtone);
				cv.put(Contacts.SEND_TO_VOICEMAIL, object.sendToVoicemail);
				cr.update(uriRow, cv, null, null);
			}
		}
		//rawcontact TABLE
		Cursor cRawContactCursor = context.getContentResolver().query(RawContacts.CONTENT_URI, 
				RAW_CONTACTS_ACCOUNT_PROJECTION, RawContacts._ID + " = " + rawContactId, null, null);
		if(null != cRawContactCursor && cRawContactCursor.moveToFirst()){
			cv.clear();
			final String accountName = cRawContactCursor.getString(1);
			final String accountType = cRawContactCursor.getString(2);
			String accountNameTemp = accountName;
			String accountTypeTemp = accountType;
			if(TextUtils.isEmpty(accountName)){
				accountNameTemp = "";
			}
			if(TextUtils.isEmpty(accountType)){
				accountTypeTemp = "";
			}
			if(TextUtils.isEmpty(object.accountName)){
				object.accountName = "";
			}
			if(TextUtils.isEmpty(object.accountType)){
				object.accountType = "";
			}
			// The account is rewritten only when it differs from the backup and the backup names
			// at least one of name or type. For example, stored name "a" with type "t" and a
			// backup with name "b" and an empty type puts only ACCOUNT_NAME "b". A backup with
			// both fields empty never touches the account.
			if(((!accountNameTemp.equals(object.accountName) || !accountTypeTemp.equals(object.accountType))
						&& !(TextUtils.isEmpty(object.accountName) && TextUtils.isEmpty(object.accountType)))){
				if(!TextUtils.isEmpty(object.accountName)){
					cv.put(RawContacts.ACCOUNT_NAME, object.accountName);
				}
				if(!TextUtils.isEmpty(object.accountType)){
					cv.put(RawContacts.ACCOUNT_TYPE, object.accountType);
				}
				String selectWhere = RawContacts._ID + " = " + rawContactId;
				cr.update(RawContacts.CONTENT_URI, cv, selectWhere, null);
			}
		}
		if(null != cRawContactCursor){
			cRawContactCursor.close();
		}
		
		//EMAIL TABLE 
		for(StructContactEmail item : object.mEmail){
			cv.clear();
			cv.put(Email.RAW_CONTACT_ID, rawContactId);
			cv.put(Email.MIMETYPE, Email.CONTENT_ITEM_TYPE);
			// Item fields are normalised in place, so null never reaches cv and the equals calls
			// below cannot fail on null.
			if(null == item.data){
				item.data = "";
			}
			if(null == item.label)	{
				item.label = "";
			}
			cv.put(Email.DATA, item.data);
			cv.put(Email.TYPE, item.type);
			cv.put(Email.LABEL, item.label);
			
			// The saved item.id is matched together with rawContactId and the MIME type. A row
			// whose id now belongs to another raw contact or another kind is therefore not taken
			// as this item, and a new row is inserted instead.
			String selectEmail = "raw_contact_id = " + rawContactId + 
					" AND " + Email._ID + " = " + item.id +
					" AND " + Email.MIMETYPE + " == \"" + Email.CONTENT_ITEM_TYPE + "\"";
			Cursor cursor = cr.query(Data.CONTENT_URI, null, selectEmail, null, null);
			if(null == cursor || cursor.getCount() == 0){
				// The inserted row gets an id assigned by the provider. updateId receives that Uri
				// together with the item's position and old id so the output file can record the
				// change. uri may be null if the insert fails, and it is passed on unchanged.
				Uri uri = cr.insert(Data.CONTENT_URI, cv);
				//save
				BackupDataStream.updateId(mOutput, item.position, item.id, uri);
			}else{
				cursor.moveToFirst();
				String dataTemp = cursor.getString(cursor.getColumnIndex(Email.DATA));
				int typeTemp = cursor.getInt(cursor.getColumnIndex(Email.TYPE));
				String labelTemp = cursor.getString(cursor.getColumnIndex(Email.LABEL));
				if(null == dataTemp){
					dataTemp = "";
				}
				if(null == labelTemp)	{
					labelTemp = "";
				}
				// Stored nulls were turned into empty strings above, so a label that is null in
				// the provider and empty in the backup does not cause an update.
				if(!item.data.equals(dataTemp) ||
						item.type != typeTemp ||
						!item.label.equals(labelTemp)){
					// The update selects by _ID alone; the query above has already confirmed that
					// the row belongs to this raw contact and kind.
					cr.update(Data.CONTENT_URI, cv, Email._ID + " = " + item.id, null);
				}
			}
			if(null != cursor){
				cursor.close();
				cursor = null;
			}
		}
		//GROUP TABLE
		if(version >= 3){
			for(StructContactGroupShip item : object.mGroup){
				// An empty string stands in for a missing source id, so both the equals test and
				// the GROUP_SOURCE_ID write get a string.
				if(null == item.groupsourceId){
					item.groupsourceId = "";
				}
				cv.clear();
				cv.put(GroupMembership.RAW_CONTACT_ID, rawContactId);
				cv.put(GroupMembership.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
				cv.put(GroupMembership.DATA1, item.grouprowId);
				// groupWhere serves both the lookup and the two updates in the found branch, so
				// those updates touch only this raw contact's membership row with the saved id.
				String groupWhere = "mimetype == \"" + GroupMembership.CONTENT_ITEM_TYPE + "\" AND " + GroupMembership.RAW_CONTACT_ID + " = " + rawContactId + 
						" AND " + GroupMembership._ID + " = " + item.groupId;
				Cursor cursor = null;
				// An IllegalArgumentException raised by the query, insert or update abandons only
				// this membership; the loop moves on to the next item.
				try{
					cursor = cr.query(Data.CONTENT_URI, null, groupWhere, null, null);
					if(null == cursor || cursor.getCount() == 0){
						// DATA1 (the group row id) and GROUP_SOURCE_ID are written in two separate
						// steps. The source id goes in a second update on the inserted row, not
						// in the insert itself.
						Uri groupUri = cr.insert(Data.CONTENT_URI, cv);
						//save
						BackupDataStream.updateId(mOutput, item.position, item.groupId, groupUri);
						// cv is rebuilt so that the second write carries only the raw contact, the
						// MIME type and the source id, not DATA1 again.
						cv.clear();
						cv.put(GroupMembership.RAW_CONTACT_ID, rawContactId);
						cv.put(GroupMembership.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
						cv.put(GroupMembership.GROUP_SOURCE_ID, item.groupsourceId);
						// When the insert returned no Uri there is no row to attach the source id
						// to, so the second write is skipped.
						if(null != groupUri){
							cr.update(groupUri, cv, null, null);
						}
					}else{
						if(cursor.moveToFirst()){
							long groupid = cursor.getLong(cursor.getColumnIndex(GroupMembership._ID));
		    				long dataid = cursor.getLong(cursor.getColumnIndex(GroupMembership.DATA1));
		    				String source_id = cursor.getString(cursor.getColumnIndex(GroupMembership.GROUP_SOURCE_ID));
		    				if(null == source_id){
		    					source_id = "";
		    				}
		    				// A mismatch in row id, group row id or source id triggers two
		    				// updates, both selected by groupWhere: first DATA1, then
		    				// GROUP_SOURCE_ID, in the same split as the insert path.
		    				if(item.groupId != groupid ||
		    						item.grouprowId != dataid ||
		    						!item.groupsourceId.equals(source_id)){
		    					cv.clear();
		    					cv.put(GroupMembership.RAW_CONTACT_ID, rawContactId);
		    					cv.put(GroupMembership.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
		    					cv.put(GroupMembership.DATA1, item.grouprowId);
		    					cr.update(Data.CONTENT_URI, cv, groupWhere, null);
		    					
		    					cv.clear();
		    					cv.put(GroupMembership.RAW_CONTACT_ID, rawContactId);
		    					cv.put(GroupMembership.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
		    					cv.put(GroupMembership.GROUP_SOURCE_ID, item.groupsourceId); 
		    					cr.update(Data.CONTENT_URI, cv, groupWhere, null);
		    				}
						}
					}
					// The cursor is closed and nulled here so the finally block does not close it
					// twice. The finally block still closes it when an exception leaves the try
					// early.
					if(null != cursor){
						cursor.close();
	    				cursor = null;
					}
				}catch(IllegalArgumentException e){
					// skip this membership and go on with the next one
				}finally{
					if(null != cursor){
						cursor.close();
	    				cursor = null;
					}
				}
			}
		}
		//IM TABLE
		for(StructContactIM item : object.mIM){
			cv.clear();
			cv.put(Im.RAW_CONTACT_ID, rawContactId);
			cv.put(Im.MIMETYPE, Im.CONTENT_ITEM_TYPE);
			if(null == item.data){
				item.data = "";
			}
			if(null == item.label){
				item.label = "";
			}
			if(null == item.customProtocol){
				item.customProtocol = "";
			}
			cv.put(Im.DATA, item.data);
			cv.put(Im.TYPE, item.type);
			cv.put(Im.LABEL, item.label);
			cv.put(Im.PROTOCOL, item.protocol);
			cv.put(Im.CUSTOM_PROTOCOL, item.customProtocol);
			
			String imWhere = Im.RAW_CONTACT_ID + " = " + rawContactId + " AND " +
					Im._ID + " = " + item.id + " AND " + 
					Im.MIMETYPE + " == \"" + Im.CONTENT_ITEM_TYPE + "\"";
			Cursor cursor = cr.query(Data.CONTENT_URI, null, imWhere, null, null);
			if(null == cursor || cursor.getCount() == 0){
				Uri uri = cr.insert(Data.CONTENT_URI, cv);
				//save
				BackupDataStream.updateId(mOutput, item.position, item.id, uri);
			}else{
				cursor.moveToFirst();
				String data = cursor.getString(cursor.getColumnIndex(Im.DATA));
				int type = cursor.getInt(cursor.getColumnIndex(Im.TYPE));
				String label = cursor.getString(cursor.getColumnIndex(Im.LABEL));
				int protocol = cursor.getInt(cursor.getColumnIndex(Im.PROTOCOL));
				String customProtocol = cursor.getString(cursor.getColumnIndex(Im.CUSTOM_PROTOCOL));
				
				if(null == data){
					data = "";
				}
				if(null == label){
					label = "";
				}
				if(null == customProtocol){
					customProtocol = "";
				}
				if(!item.data.equals(data) ||
						item.type != type ||
						!item.label.equals(label) ||
						item.protocol != protocol ||
						!item.customProtocol.equals(customProtocol)){
					cr.update(Data.CONTENT_URI, cv, Im._ID + " = " + item.id, null);
				}
			}
			if(null != cursor){
				cursor.close();
				cursor = null;
			}
		}
		//NICKNAME TABLE
		for(StructContactNickname item : object.mNick){
			cv.clear();
			cv.put(Nickname.RAW_CONTACT_ID, rawContactId);
			cv.put(Nickname.MIMETYPE, Nickname.CONTENT_ITEM_TYPE);
			if(null == item.name){
				item.name = "";
			}
			if(null == item.label){
				item.label = "";
			}
			cv.put(Nickname.DATA, item.name);
			cv.put(Nickname.TYPE, item.type);
			cv.put(Nickname.LABEL, item.label);
			
			String nickWhere = Nickname.RAW_CONTACT_ID + " = " + rawContactId +
					" AND " + Nickname._ID + " = " + item.id +
					" AND " + Nickname.MIMETYPE + " == \"" + Nickname.CONTENT_ITEM_TYPE + "\"";
			Cursor cursor = cr.query(Data.CONTENT_URI, null, nickWhere, null, null);
			if(null == cursor || cursor.getCount() == 0){
				Uri uri = cr.insert(Data.CONTENT_URI, cv);
				//save
				BackupDataStream.updateId(mOutput, item.position, item.id, uri);
			}else{
				cursor.moveToFirst();
				String data = cursor.getString(cursor.getColumnIndex(Nickname.DATA));
				int type = cursor.getInt(cursor.getColumnIndex(Nickname.TYPE));
				String label = cursor.getString(cursor.getColumnIndex(Nickname.LABEL));
				if(null == data){
					data = "";
				}
				if(null == label){
					label = "";
				}
				if(!item.name.equals(data) ||
						item.type != type ||
						!item.label.equals(label)){
					cr.update(Data.CONTENT_URI, cv, Nickname._ID + " = " + item.id, null);
				}
			}
			if(null != cursor){
				cursor.close();
				cursor = null;
			}
		}
		//NOTE TABLE
		for(StructContactNote item : object.mNote){
			cv.clear();
			cv.put(Note.RAW_CONTACT_ID, rawContactId);
			cv.put(Note.MIMETYPE, Note.CONTENT_ITEM_TYPE);
			if(null == item.note){
				item.note = "";
			}
			cv.put(Note.NOTE, item.note);
			
			String noteWhere = Note.RAW_CONTACT_ID + " = " + rawContactId + 
					" AND " + Note._ID + " = " + item.id +
					" AND " + Note.MIMETYPE + " == \"" + Note.CONTENT_ITEM_TYPE + "\"";
			Cursor cursor = cr.query(Data.CONTENT_URI, null, noteWhere, null, null);
			if(null == cursor || cursor.getCount() == 0){
				Uri uri = cr.insert(Data.CONTENT_URI, cv);
				//save
				BackupDataStream.updateId(mOutput, item.position, item.id, uri);
			}else{
				cursor.moveToFirst();
				String data = cursor.getString(cursor.getColumnIndex(Note.NOTE));
				if(null == data){
					data = "";
				}
				if(!item.note.equals(data)){
					cr.update(Data.CONTENT_URI, cv, Note._ID + " = " + item.id, null);
				}
			}
			if(null != cursor){
				cursor.close();
				cursor = null;
			}
		}
		//ORGANIZATION TABLE
		for(StructContactOrganiza item : object.mOrgan){
			cv.clear();
			cv.put(Organization.RAW_CONTACT_ID, rawContactId);
			cv.put(Organization.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
			if(null == item.company){
				item.company = "";
			}
			if(null == item.label){
				item.label = "";
			}
			if(null == item.title){
				item.title = "";
			}
			if(null == item.department){
				item.department = "";
			}
			if(null == item.job){
				item.job = "";
			}
			if(null == item.symbol){
				item.symbol = "";
			}
			if(null == item.phoneticName){
				item.phoneticName = "";
			}
			if(null == item.officeLocation){
				item.officeLocation = "";
			}
			cv.put(Organization.COMPANY, item.company);
			cv.put(Organization.TYPE, item.type);
			cv.put(Organization.LABEL, item.label);
			cv.put(Organization.TITLE, item.title);
			cv.put(Organization.DEPARTMENT, item.department);
			cv.put(Organization.JOB_DESCRIPTION, item.job);
			cv.put(Organization.SYMBOL, item.symbol);
			cv.put(Organization.PHONETIC_NAME, item.phoneticName);
			cv.put(Organization.OFFICE_LOCATION, item.officeLocation);
			
			String orgWhere = Organization.RAW_CONTACT_ID + " = " + rawContactId +
					" AND " + Organization._ID + " = " + item.id +
					" AND " + Organization.MIMETYPE + " == \"" + Organization.CONTENT_ITEM_TYPE + "\"";
			Cursor cursor = cr.query(Data.CONTENT_URI, null, orgWhere, null, null);
			if(null == cursor || cursor.getCount() == 0){
				Uri uri = cr.insert(Data.CONTENT_URI, cv);
				//save
				BackupDataStream.updateId(mOutput, item.position, item.id, uri);
			}else{
				cursor.moveToFirst();
				String company = cursor.getString(cursor.getColumnIndex(Organization.COMPANY));
				int type = cursor.getInt(cursor.getColumnIndex(Organization.TYPE));
				String label = cursor.getString(cursor.getColumnIndex(Organization.LABEL));
				String title = cursor.getString(cursor.getColumnIndex(Organization.TITLE));
				String department = cursor.getString(cursor.getColumnIndex(Organization.DEPARTMENT));
				String job = cursor.getString(cursor.getColumnIndex(Organization.JOB_DESCRIPTION));
				String symbol = cursor.getString(cursor.getColumnIndex(Organization.SYMBOL));
				String phoneticName = cursor.getString(cursor.getColumnIndex(Organization.PHONETIC_NAME));
				String officeLocation = cursor.getString(cursor.getColumnIndex(Organization.OFFICE_LOCATION));
				if(null == company){
					company = "";
				}
				if(null == label){
					label = "";
				}
				if(null == title){
					title = "";
				}
				if(null == department){
					department = "";
				}
				if(null == job){
					job = "";
				}
				if(null == symbol){
					symbol = "";
				}
				if(null == phoneticName){
					phoneticName = "";
				}
				if(null == officeLocation){
					officeLocation = "";
				}
				if(!item.company.equals(company) ||
						item.type != type ||
						!item.label.equals(label) ||
						!item.title.equals(title) ||
						!item.department.equals(department) ||
						!item.job.equals(job) ||
						!item.symbol.equals(symbol) ||
						!item.phoneticName.equals(phoneticName) ||
						!item.officeLocation.equals(officeLocation)){
					cr.update(Data.CONTENT_URI, cv, Organization._ID + " = " + item.id, null);
				}
			}
			if(null != cursor){
				cursor.close();
				cursor = null;
			}
		}
		//EVENT TABLE
		for(StructContactEvent item : object.mEvent){
			cv.clear();
			cv.put(Event.RAW_CONTACT_ID, rawContactId);
			cv.put(Event.MIMETYPE, Event.CONTENT_ITEM_TYPE);
			if(null == item.date){
				item.date = "";
			}
			if(null == item.label){
				item.label = "";
			}
			cv.put(Event.START_DATE, item.date);
			cv.put(Event.TYPE, item.type);
			cv.put(Event.LABEL, item.label);
			
			String eventWhere = Event.RAW_CONTACT_ID + " = " + rawContactId +
					" AND " + Event._ID + " = " + item.id +
					" AND " + Event.MIMETYPE + " == \"" + Event.CONTENT_ITEM_TYPE + "\"";
			Cursor cursor = cr.query(Data.CONTENT_URI, null, eventWhere, null, null);
			if(null == cursor || cursor.getCount() == 0){
				Uri uri = cr.insert(Data.CONTENT_URI, cv);
				//save
				BackupDataStream.updateId(mOutput, item.position, item.id, uri);
			}else{
				cursor.moveToFirst();
				String date = cursor.getString(cursor.getColumnIndex(Event.START_DATE));
				int type = cursor.getInt(cursor.getColumnIndex(Event.TYPE));
				String label = cursor.getString(cursor.getColumnIndex(Event.LABEL));
				if(null == date){
					date = "";
				}
				if(null == label){
					label = "";
				}
				if(!item.date.equals(date) ||
						item.type != type ||
						!item.label.equals(label)){
					cr.update(Data.CONTENT_URI, cv, Event._ID + " = " + item.id, null);
				}
			}
			if(null != cursor){
				cursor.close();
				cursor = null;
			}
		}
		//PHOTO TABLE
		for(StructContactPhoto item : object.mPhoto){
			cv.clear();
			cv.put(Photo.RAW_CONTACT_ID, rawContactId);
			cv.put(Photo.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
			cv.put(Photo.PHOTO, item.photos);
			
			String phoWhere = Photo.RAW_CONTACT_ID + " = " + rawContactId + 
					" AND " + Photo._ID + " = " + item.id +
					" AND " + Photo.MIMETYPE + " == \"" + Photo.CONTENT_ITEM_TYPE + "\"";
			Cursor cursor = cr.query(Data.CONTENT_URI, null, phoWhere, null, null);
			if(null == cursor || cursor.getCount() == 0){
				Uri uri = cr.insert(Data.CONTENT_URI, cv);
				//save
				BackupDataStream.updateId(mOutput, item.position, item.id, uri);
			}else{
				cr.update(Data.CONTENT_URI, cv, Photo._ID + " = " + item.id, null);
			}
			if(null != cursor){
				cursor.close();
				cursor = null;
			}
		}
		//RELATION TABLE
		for(StructContactRelation item : object.mRelat){
			cv.clear();
			cv.put(Relation.RAW_CONTACT_ID, rawContactId);
			cv.put(Relation.MIMETYPE, Relation.CONTENT_ITEM_TYPE);
			if(null == item.name){
				item.name = "";
			}
			if(null == item.label){
				item.label = "";
			}
			cv.put(Relation.NAME, item.name);
			cv.put(Relation.TYPE, item.type);
			cv.put(Relation.LABEL, item.label);
			
			String revWhere = Relation.RAW_CONTACT_ID + " = " + rawContactId + 
					" AND " + Relation._ID + " = " + item.id +
					" AND " + Relation.MIMETYPE + " == \"" + Relation.CONTENT_ITEM_TYPE + "\"";
			Cursor cursor = cr.query(Data.CONTENT_URI, null, revWhere, null, null);
			if(null == cursor || cursor.getCount() == 0){
				Uri uri = cr.insert(Data.CONTENT_URI, cv);
				//save
				BackupDataStream.updateId(mOutput, item.position, item.id, uri);
			}else{
				cursor.moveToFirst();
				String name = cursor.getString(cursor.getColumnIndex(Relation.NAME));
				int type = cursor.getInt(cursor.getColumnIndex(Relation.TYPE));
				String label = cursor.getString(cursor.getColumnIndex(Relation.LABEL));
				if(null == name){
					name = "";
				}
				if(null == label){
					label = "";
				}
				if(!item.name.equals(name) ||
						item.type != type ||
						!item.label.equals(label)){
					cr.update(Data.CONTENT_URI, cv, Relation._ID + " = " + item.id, null);
				}
			}
			if(null != cursor){
				cursor.close();
				cursor = null;
			}
		}
		// count restored contacts sharing this display name, so duplicates get a numbered name
		cc = cr.query(Contacts.CONTENT_URI, null, Contacts.DISPLAY_NAME + " = ?",
				new String[]{object.display_name}, null);
		// value is 0 when no contact currently has this name, so no suffix is added; otherwise it
		// is the running count for the name. The query runs before this contact's structured names
		// are written, so the match can be another contact or, for a contact that already existed,
		// this one. For example, three restores of "Ann" with a match each time give 1, 2 and 3.
		int value = 0;
		if(null != cc && cc.getCount() > 0){
				if(!mDisplayName.containsKey(object.display_name)){
					value = 1;
					mDisplayName.put(object.display_name, value);
				}else{
					value = mDisplayName.get(object.display_name);
					mDisplayName.remove(object.display_name);
					mDisplayName.put(object.display_name, ++value);
				}
		}
		if(null != cc){
			cc.close();
			cc = null;
		}
		//STRUCTURE TABLE
		int structSize = object.mSturct.size();
		for(StructContactStructure item : object.mSturct){
			cv.clear();
			cv.put(StructuredName.RAW_CONTACT_ID, rawContactId);
			cv.put(StructuredName.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
			if(null == item.diaplayname){
				item.diaplayname = "";
			}
			if(null == item.givenname){
				item.givenname = "";
			}
			if(null == item.familyname){
				item.familyname = "";
			}
			if(null == item.prefix){
				item.prefix = "";
			}
			if(null == item.middlename){
				item.middlename = "";
			}
			if(null == item.suffix){
				item.suffix = "";
			}
			if(null == item.phoneticGivenName){
				item.phoneticGivenName = "";
			}
			if(null == item.phoneticMiddleName){
				item.phoneticMiddleName = "";
			}
			if(null == item.phoneticFamilyName){
				item.phoneticFamilyName = "";
			}
			// Only a structured name equal to the contact's display name gets numbered; for
			// example, value 2 turns "Ann" into "Ann2". The numbered name then takes part in the
			// comparison below, so an existing row still holding "Ann" is rewritten.
			if(value > 1 && item.diaplayname.equals(object.display_name)){
				item.diaplayname = item.diaplayname + value;
			}
			cv.put(StructuredName.DISPLAY_NAME, item.diaplayname);
			cv.put(StructuredName.GIVEN_NAME, item.givenname);
			cv.put(StructuredName.FAMILY_NAME, item.familyname);
			cv.put(StructuredName.PREFIX, item.prefix);
			cv.put(StructuredName.MIDDLE_NAME, item.middlename);
			cv.put(StructuredName.SUFFIX, item.suffix);
			cv.put(StructuredName.PHONETIC_GIVEN_NAME, item.phoneticGivenName);
			cv.put(StructuredName.PHONETIC_MIDDLE_NAME, item.phoneticMiddleName);
			cv.put(StructuredName.PHONETIC_FAMILY_NAME, item.phoneticFamilyName);
			
			String strWhere = StructuredName.RAW_CONTACT_ID + " = " + rawContactId +
					" AND " + StructuredName._ID + " = " + item.id +
					" AND " + StructuredName.MIMETYPE + " == \"" + StructuredName.CONTENT_ITEM_TYPE + "\"";
			Cursor cursor = cr.query(Data.CONTENT_URI, null, strWhere, null, null);
			if(null == cursor || cursor.getCount() == 0){
				Uri uri = cr.insert(Data.CONTENT_URI, cv);
				//save
				BackupDataStream.updateId(mOutput, item.position, item.id, uri);
			}else{
				cursor.moveToFirst();
				String diaplayname = cursor.getString(cursor.getColumnIndex(StructuredName.DISPLAY_NAME));
				String givenname = cursor.getString(cursor.getColumnIndex(StructuredName.GIVEN_NAME));
				String familyname = cursor.getString(cursor.getColumnIndex(StructuredName.FAMILY_NAME));
				String prefix = cursor.getString(cursor.getColumnIndex(StructuredName.PREFIX));
				String middlename = cursor.getString(cursor.getColumnIndex(StructuredName.MIDDLE_NAME));
				String suffix = cursor.getString(cursor.getColumnIndex(StructuredName.SUFFIX));
				String phoneticGivenName = cursor.getString(cursor.getColumnIndex(StructuredName.PHONETIC_GIVEN_NAME));
				String phoneticMiddleName = cursor.getString(cursor.getColumnIndex(StructuredName.PHONETIC_MIDDLE_NAME));
				String phoneticFamilyName = cursor.getString(cursor.getColumnIndex(StructuredName.PHONETIC_FAMILY_NAME));
				if(null == diaplayname){
					diaplayname = "";
				}
				if(null == givenname){
					givenname = "";
				}
				if(null == familyname){
					familyname = "";
				}
				if(null == prefix){
					prefix = "";
				}
				if(null == middlename){
					middlename = "";
				}
				if(null == suffix){
					suffix = "";
				}
				if(null == phoneticGivenName){
					phoneticGivenName = "";
				}
				if(null == phoneticMiddleName){
					phoneticMiddleName = "";
				}
				if(null == phoneticFamilyName){
					phoneticFamilyName = "";
				}
				if(!item.diaplayname.equals(diaplayname) ||
						!item.givenname.equals(givenname) ||
						!item.familyname.equals(familyname) ||
						!item.prefix.equals(prefix) ||
						!item.middlename.equals(middlename) ||
						!item.suffix.equals(suffix) ||
						!item.phoneticGivenName.equals(phoneticGivenName) ||
						!item.phoneticMiddleName.equals(phoneticMiddleName) ||
						!item.phoneticFamilyName.equals(phoneticFamilyName)){
					cr.update(Data.CONTENT_URI, cv, StructuredName._ID + " = " + item.id, null);
				}
			}
			if(null != cursor){
				cursor.close();
				cursor = null;
			}
		}
		// With no structured-name items in the backup, a bare structured name holding only the
		// display name is inserted so the contact still gets a name row. This row is not looked up
		// first, is not numbered, and its Uri is not passed to updateId.
		if(structSize <= 0){
			if(null != object.display_name && !object.display_name.equals("")){
				cv.clear();
				cv.put(StructuredName.RAW_CONTACT_ID, rawContactId);
				cv.put(StructuredName.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
				cv.put(StructuredName.DISPLAY_NAME, object.display_name);
				cr.insert(Data.CONTENT_URI, cv);
			}
		}
		
		//ADDRESS TABLE
		for(StructContactPostal item : object.mPostal){
			cv.clear();
			cv.put(StructuredPostal.RAW_CONTACT_ID, rawContactId);
			cv.put(StructuredPostal.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
			if(null == item.formattedAddress){
				item.formattedAddress = "";
			}
			if(null == item.label){
				item.label = "";
			}
			if(null == item.street){
				item.street = "";
			}
			if(null == item.pobox){
				item.pobox = "";
			}
			if(null == item.neighborhood){
				item.neighborhood = "";
			}
			if(null == item.city){
				item.city= "";
			}
			if(null == item.region){
				item.region  = "";
			}
			if(null == item.postcode){
				item.postcode  = "";
			}
			if(null == item.country){
				item.country = "";
			}
			
			cv.put(StructuredPostal.FORMATTED_ADDRESS, item.formattedAddress);
			cv.put(StructuredPostal.TYPE, item.type);
			cv.put(StructuredPostal.LABEL, item.label);
			cv.put(StructuredPostal.STREET, item.street);
			cv.put(StructuredPostal.POBOX, item.pobox);
			cv.put(StructuredPostal.NEIGHBORHOOD, item.neighborhood);
			cv.put(StructuredPostal.CITY, item.city);
			cv.put(StructuredPostal.REGION, item.region);
			cv.put(StructuredPostal.POSTCODE, item.postcode);
			cv.put(StructuredPostal.COUNTRY, item.country);
			
			String addressWhere = StructuredPostal.RAW_CONTACT_ID + " = " + rawContactId +
					" AND " + StructuredPostal._ID + " = " + item.id +
					" AND " + StructuredPostal.MIMETYPE + " == \"" + StructuredPostal.CONTENT_ITEM_TYPE + "\"";
			Cursor cursor = cr.query(Data.CONTENT_URI, null, addressWhere, null, null);
			if(null == cursor || cursor.getCount() == 0){
				Uri uri = cr.insert(Data.CONTENT_URI, cv);
				//save
				BackupDataStream.updateId(mOutput, item.position, item.id, uri);
			}else{
				cursor.moveToFirst();
				String formattedAddress = cursor.getString(cursor.getColumnIndex(StructuredPostal.FORMATTED_ADDRESS));
				int type = cursor.getInt(cursor.getColumnIndex(StructuredPostal.TYPE));
				String label = cursor.getString(cursor.getColumnIndex(StructuredPostal.LABEL));
				String street = cursor.getString(cursor.getColumnIndex(StructuredPostal.STREET));
				String pobox = cursor.getString(cursor.getColumnIndex(StructuredPostal.POBOX));
				String neighborhood = cursor.getString(cursor.getColumnIndex(StructuredPostal.NEIGHBORHOOD));
				String city = cursor.getString(cursor.getColumnIndex(StructuredPostal.CITY));
				String region = cursor.getString(cursor.getColumnIndex(StructuredPostal.REGION));
				String postcode = cursor.getString(cursor.getColumnIndex(StructuredPostal.POSTCODE));
				String country = cursor.getString(cursor.getColumnIndex(StructuredPostal.COUNTRY));
				if(null == formattedAddress){
					formattedAddress = "";
				}
				if(null == label){
					label = "";
				}
				if(null == street){
					street = "";
				}
				if(null == pobox){
					pobox = "";
				}
				if(null == neighborhood){
					neighborhood = "";
				}
				if(null == city){
					city = "";
				}
				if(null == region){
					region = "";
				}
				if(null == postcode){
					postcode = "";
				}
				if(null == country){
					country = "";
				}
				if(!item.formattedAddress.equals(formattedAddress) ||
						item.type != type ||
						!item.label.equals(label) ||
						!item.street.equals(street) ||
						!item.pobox.equals(pobox) ||
						!item.neighborhood.equals(neighborhood) ||
						!item.city.equals(city) ||
						!item.region.equals(region) ||
						!item.postcode.equals(postcode) ||
						!item.country.equals(country)){
					cr.update(Data.CONTENT_URI, cv, StructuredPostal._ID + " = " + item.id, null);
				}
			}
			if(null != cursor){
				cursor.close();
				cursor = null;
			}
		}
		//WEBSITE TABLE
		for(StructContactWebsite item : object.mWeb){
			cv.clear();
			cv.put(Website.RAW_CONTACT_ID, rawContactId);
			cv.put(Website.MIMETYPE, Website.CONTENT_ITEM_TYPE);
			if(null == item.url){
				item.url = "";
			}
			if(null == item.label){
				item.label = "";
			}
			cv.put(Website.URL, item.url);
			cv.put(Website.TYPE, item.type);
			cv.put(Website.LABEL, item.label);
			
			String webWhere = Website.RAW_CONTACT_ID + " = " + rawContactId + 
					" AND " + Website._ID + " = " + item.id +
					" AND " + Website.MIMETYPE + " == \"" + Website.CONTENT_ITEM_TYPE + "\"";
			Cursor cursor = cr.query(Data.CONTENT_URI, null, webWhere, null, null);
			if(null == cursor || cursor.getCount() == 0){
				Uri uri = cr.insert(Data.CONTENT_URI, cv);
				//save
				BackupDataStream.updateId(mOutput, item.position, item.id, uri);
			}else{
				cursor.moveToFirst();
				String url = cursor.getString(cursor.getColumnIndex(Website.URL));
				int type = cursor.getInt(cursor.getColumnIndex(Website.TYPE));
				String label = cursor.getString(cursor.getColumnIndex(Website.LABEL));
				if(null == url){
					url = "";
				}
				if(null == label){
					label = "";
				}
				if(!item.url.equals(url) ||
						item.type != type ||
						!item.label.equals(label)){
					cr.update(Data.CONTENT_URI, cv, Website._ID + " = " + item.id, null);
				}
			}
			if(null != cursor){
				cursor.close();
				cursor = null;
			}
		}
		//PHONE TABLE
		if(object.hasPhoneNumber > 0){
			for(StructContactPhone item : object.mPhone){
				cv.clear();
				cv.put(Phone.RAW_CONTACT_ID, rawContactId);
				cv.put(Phone.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
				if(null == item.number){
					item.number = "";
				}
				if(null == item.label){
					item.label = "";
				}
				cv.put(Phone.NUMBER, item.number);
				cv.put(Phone.TYPE, item.type);
				cv.put(Phone.LABEL, item.label);
				
				String selectionPhone = Phone.RAW_CONTACT_ID + " = " + rawContactId +
						" AND " + Phone._ID + " = " + item.id +
						" AND " + Phone.MIMETYPE + " == \"" + Phone.CONTENT_ITEM_TYPE + "\"";
				Cursor cursor = cr.query(Data.CONTENT_URI, null, selectionPhone, null, null);
				if(null == cursor || cursor.getCount() == 0){
					Uri uri = cr.insert(Data.CONTENT_URI, cv);
					//save
					BackupDataStream.updateId(mOutput, item.position, item.id, uri);
				}else{
					cursor.moveToFirst();
					String number = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
					int type = cursor.getInt(cursor.getColumnIndex(Phone.TYPE));
					String label = cursor.getString(cursor.getColumnIndex(Phone.LABEL));
					if(null == number){
						number = "";
					}
					if(null == label){
						label = "";
					}
					if(!item.number.equals(number) ||
							item.type != type ||
							!item.label.equals(label)){
						cr.update(Data.CONTENT_URI, cv, Phone._ID + " = " + item.id, null);
					}
				}
				if(null != cursor){
					cursor.close();
					cursor = null;
				}
			}
		}
		// This is the saved contact id, or the contact id of a newly inserted raw contact when one
		// was created and could be read back.
		return id;
	}
}
