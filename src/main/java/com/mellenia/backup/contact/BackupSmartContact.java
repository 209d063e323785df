/*
 * Writes one contact into a backup file by combining the contacts provider's current rows with the
 * records already parsed from an earlier backup into a StructContact. backupContact first writes
 * the base fields from the caller's positioned cursor and the raw-contact account. It then writes
 * the data kinds in a fixed order: phone, email, group membership (through backSmartGroup), IM,
 * nickname, note, organization, event, photo, relation, structured name, postal address and
 * website. Each kind writes a count followed by records and takes one of three paths: provider
 * rows only, backup records only, or a merge by data-row ID. In the merge, the provider row wins
 * on equal IDs, and the count written up front is handed to updateInt afterwards along with its
 * remembered offset and the number of records actually written. The phone section is the only one
 * that can be left out entirely, so a reader must consume sections in exactly this order.
 */
package com.mellenia.backup.contact;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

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
import java.util.List;

/**
 * Holds only static methods. The unqualified writeInt, writeLong, writeString, writebytes,
 * writeCursorCount and updateInt helpers and RAW_CONTACTS_ACCOUNT_PROJECTION are all reached
 * through the two supertypes named here.
 */
public class BackupSmartContact extends BackupDataStream implements ContactUtils.Defs {
	private static final String TAG = "BackupSmartContact";
	private static final boolean DBG = false;
	
	
    /**
     * Appends one contact record at the file's current position and returns true once every
     * section has been written. If any of the four object arguments is null it writes nothing and
     * returns false. oContactCursor must already sit on the contact's row. nVersion is the format
     * version of the backup that oStructContact came from, and it only affects how a stored
     * ringtone is restored. oStructContact supplies the backed-up records that are merged with the
     * provider's current data for each kind.
     */
    public static boolean backupContact(Context context, int nVersion, RandomAccessFile oRandomAccessFile, Cursor oContactCursor, StructContact oStructContact) {
    	boolean bResult = false;
    	
    	if( context!=null && oRandomAccessFile!=null && oContactCursor!=null && oStructContact!=null ) {
    		// Values are read by fixed position rather than by column name. The caller's
    		// projection must therefore list these eight columns first and in exactly this order,
    		// or every field shifts silently.
    		final int COLUMN_ID 				= 0;
    		final int COLUMN_DISPLAY_NAME 		= 1;
    		final int COLUMN_HAS_PHONE_NUMBER 	= 2;
    		final int COLUMN_TIMES_CONTACTED 	= 3;
    		final int COLUMN_LAST_TIME_CONTACT	= 4;
    		final int COLUMN_STARRED 			= 5;
    		final int COLUMN_CUSTOM_RINGTONE 	= 6;
    		final int COLUMN_SEND_TO_VOICEMAIL 	= 7;
    		
    		long lContactID 			= oContactCursor.getLong(COLUMN_ID);
    		String strDisplayName 		= oContactCursor.getString(COLUMN_DISPLAY_NAME);
    		int nHasPhoneNumber 		= oContactCursor.getInt(COLUMN_HAS_PHONE_NUMBER);
    		int nTimesContacted 		= oContactCursor.getInt(COLUMN_TIMES_CONTACTED);
    		long lLastTimeContacted 	= oContactCursor.getLong(COLUMN_LAST_TIME_CONTACT);
    		int nStarred 				= oContactCursor.getInt(COLUMN_STARRED);
    		String strCustomRingtone 	= oContactCursor.getString(COLUMN_CUSTOM_RINGTONE);
    		int nSendToVoicemail 		= oContactCursor.getInt(COLUMN_SEND_TO_VOICEMAIL);
    		
    		// The provider's ringtone is passed through getRingtonePath before any fallback. An
    		// empty result at this point is what makes the backup's stored ringtone take over
    		// below.
    		strCustomRingtone = ContactUtils.getRingtonePath(context, strCustomRingtone);
    		// Fall back to the values stored in the backup file
    		if (TextUtils.isEmpty(strDisplayName))
    		    strDisplayName = oStructContact.display_name;
    		
    		// The ringtone fallback depends on the backup's format version. For example, with
    		// nVersion 1 and a stored value, that value is resolved through getRingtonePath; with
    		// nVersion 2 it is copied unchanged, even when the stored value is itself empty.
    		if (TextUtils.isEmpty(strCustomRingtone)) {
    		    // Older backups go through getRingtonePath again, but only when they actually hold
    		    // a ringtone, so an empty stored value leaves the field as the helper returned it.
    		    if (nVersion <= 1) {
    		        if (!TextUtils.isEmpty(oStructContact.customRingtone))
    		            strCustomRingtone = ContactUtils.getRingtonePath(context, oStructContact.customRingtone);
    		    } else {
    		        strCustomRingtone = oStructContact.customRingtone;
    		    }
    		}

    		// Base Contact
    		writeLong(oRandomAccessFile, lContactID);
    		// Every record carries a constant 1 between the contact ID and the display name, and a
    		// reader must consume it in that position.
    		writeInt(oRandomAccessFile, 1);
    		// The base fields are written positionally, and the int and long widths matter. After
    		// the 1 come the name, the has-phone flag, times contacted, last-contacted time
    		// (long), starred, ringtone and the voicemail flag, followed by the account name and
    		// type.
    		writeString(oRandomAccessFile, strDisplayName);
    		writeInt(oRandomAccessFile, nHasPhoneNumber);
    		writeInt(oRandomAccessFile, nTimesContacted);
    		writeLong(oRandomAccessFile, lLastTimeContacted);
    		writeInt(oRandomAccessFile, nStarred);
    		writeString(oRandomAccessFile, strCustomRingtone);
    		writeInt(oRandomAccessFile, nSendToVoicemail);

    		// Both account strings start null and become empty strings if no raw contact or no
    		// account values are found.
    		String strAcountName 		= null;
    		String strAcountType 		= null;
    		
    		//查询联系人账户
    		ContentResolver oContentResolver = context.getContentResolver();
    		// The selection can match several raw contacts when one contact aggregates rows from
    		// different accounts. Only the first row returned is read, so only one account is
    		// recorded per contact.
    		String strSelection2 		= ContactsContract.RawContacts.CONTACT_ID + " = " + lContactID;
    		Cursor oAcountCursor 		= oContentResolver.query(ContactsContract.RawContacts.CONTENT_URI, RAW_CONTACTS_ACCOUNT_PROJECTION, strSelection2, null, null);
    		if ( oAcountCursor != null && oAcountCursor.moveToFirst()) {
    			// Columns 1 and 2 of the account projection are taken as name and type; column 0
    			// is not read, so the projection's column order matters here.
    			strAcountName 			= oAcountCursor.getString(1);
    			strAcountType 			= oAcountCursor.getString(2);
    		}
    		// The cursor is closed whether or not a row was found.
    		if ( oAcountCursor != null ) oAcountCursor.close();

    		// Null or empty values are replaced with empty strings, so the two account fields
    		// written next are never null. A contact with no account writes two empty strings.
    		if( TextUtils.isEmpty(strAcountName) )
    			strAcountName = "";
    		if( TextUtils.isEmpty(strAcountType) )
    			strAcountType = "";
    		writeString(oRandomAccessFile, strAcountName);
    		writeString(oRandomAccessFile, strAcountType);
    		
    		//--------------------------------------------------------------------
    		ContentResolver oCProviderResolver = context.getContentResolver();
    		// oCursor is reused by every section below. Each section closes it before the next
    		// query replaces it.
    		Cursor oCursor = null;
    		// The phone section exists only when the provider flags a number or the backup has
    		// phone records. When the flag is zero and the backup list is empty, nothing at all is
    		// written for phones, not even a count, and the stream goes straight on to the email
    		// count.
    		if( // OLD
    			nHasPhoneNumber > 0
    			// Add
    			|| oStructContact.mPhone.size()>0 ){
    			// The phone section, unlike the later ones, selects by concatenating the numeric
    			// ID into the selection text rather than binding it as an argument.
    			final String CONTACT_ID = ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
    			
    			// This is the provider-only case: the device reports numbers and the backup holds
    			// none, so rows are copied straight from the Phone table.
    			if( // OLD-Only
        			nHasPhoneNumber > 0
        			&& oStructContact.mPhone.size()<=0 ){
	    			// 写入电话内容数据
	    			String strSelection = CONTACT_ID + " = " + lContactID;
					oCursor = oCProviderResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, strSelection, null, null);
					// A positive has-phone flag does not guarantee rows. If the query returns null
					// or an empty cursor, a zero count is written so that the section keeps its
					// shape.
					if ( oCursor != null && oCursor.getCount() > 0) {
						writeCursorCount(oRandomAccessFile, oCursor);
						oCursor.moveToFirst();
				        do{
				        	// Each record is the data-row ID, the number, the type, and a label
				        	// that is read only for TYPE_CUSTOM and written as null otherwise.
				        	long   lDataID 	 = oCursor.getLong(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
				        	String strNumber = oCursor.getString(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				        	int    nType 	 = oCursor.getInt(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
				        	String strlabel  = null;
				        	if( nType==ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM )
				        		strlabel = oCursor.getString(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
				        	
				        	writeLong(oRandomAccessFile, lDataID);
				        	writeString(oRandomAccessFile, strNumber);
				        	writeInt(oRandomAccessFile, nType);
				        	writeString(oRandomAccessFile, strlabel);
				        } while(oCursor.moveToNext());
			    	} else {
			    		writeInt(oRandomAccessFile, 0);
			    	}
    			} else if( nHasPhoneNumber > 0 || oStructContact.mPhone.size()<=0 ){ // OLD + New ID
    				
					// This is the merge case. Given the enclosing condition, it runs only when the
					// has-phone flag is positive and the backup also holds phone records. A zero
					// flag with backup phones falls through to the backup-only branch.
					oCursor 							= oCProviderResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, CONTACT_ID + " = " + lContactID, null, null); // 读取旧的联系人的数据
					
    				// The count's file offset is saved before the count is written. The count
    				// written now is the provider's row count, but the merge can add backup-only
    				// IDs, so updateInt later receives this offset, that original count and the
    				// merged total.
    				long lCC_Offset						= BackupDataStream.getCurrentPosition(oRandomAccessFile);
    				writeCursorCount(oRandomAccessFile, oCursor);
					int nNewCount						= 0;
    				
					// Moves the cursor to the first row. On an empty cursor isAfterLast reports
					// true, so the loop then drains the backup list alone.
					oCursor.moveToFirst(); // Reset
					int nFile_i							= 0;
					int nFileSize 						= oStructContact.mPhone.size(); // File
					
					// This is a two-pointer merge by data-row ID between the provider rows and the
					// backup list. Each pass writes exactly one record: the cursor row if only the
					// cursor remains, the backup item if only the backup remains, otherwise the
					// lower ID. On equal IDs the provider row is written and both sides advance.
					// For example, cursor IDs 3 and 7 with backup IDs 5 and 7 give 3 (provider), 5
					// (backup), 7 (provider): three records against an initial count of 2.
					while( true ){
						// A value of -1 marks that no provider row was read in this pass. The
						// branches below test lDataID against it to detect an exhausted cursor.
						long   lDataID 	 				= -1;
			        	String strNumber 				= null;
			        	int    nType 	 				= -1;
			        	String strlabel  				= null;
			        	
			        	// The loop ends only when both sides are exhausted. This check comes
			        	// before any read, so each pass that passes it writes one record.
			        	if( nFile_i>=nFileSize && oCursor.isAfterLast() )
			        		break;
					
						// new
						StructContactPhone item_new 	= null;
						if( nFile_i< nFileSize ){
							item_new 					= oStructContact.mPhone.get(nFile_i);
						}
						// old
						if( !oCursor.isAfterLast() ){
							// Provider values are loaded first. They are what gets written when
							// the cursor row has the lower ID, when the backup list is exhausted,
							// or when the IDs match.
							lDataID 					= oCursor.getLong(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
							strNumber 					= oCursor.getString(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
							nType 	 					= oCursor.getInt(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
				        	if( nType==ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM )
				        		strlabel 				= oCursor.getString(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
						}
						
						// The backup list is exhausted, so the provider row just read is written
						// and only the cursor advances.
						if( item_new==null ){ // old
							oCursor.moveToNext();
						} else if( lDataID==-1 ){ // new
							// The cursor is exhausted, since no row was read and the ID is still
							// -1, so the backup item fills every field.
							item_new 					= oStructContact.mPhone.get(nFile_i);
							lDataID 					= item_new.id;
				        	strNumber 					= item_new.number;
				        	nType 	 					= item_new.type;
				        	strlabel 					= item_new.label;
				        	nFile_i++;
						} else if( item_new.id<lDataID ){
							// The backup ID is lower, so the backup item goes first and overwrites
							// the provider values read in this pass. The cursor stays on its row,
							// which is compared again in the next pass.
							item_new 					= oStructContact.mPhone.get(nFile_i);
							lDataID 					= item_new.id;
				        	strNumber 					= item_new.number;
				        	nType 	 					= item_new.type;
				        	strlabel 					= item_new.label;
							nFile_i++;
						} else if( item_new.id>lDataID ) {
							// The provider ID is lower, so its row is written and only the cursor
							// moves, leaving the same backup item for the next comparison.
							oCursor.moveToNext();
						} else { // ID一致
							// The same ID appears in both, so the provider values already loaded
							// are written and the backup copy is dropped as both sides advance.
							nFile_i++;
							oCursor.moveToNext();
						}
						
						// 写入
						writeLong(oRandomAccessFile, lDataID);
			        	writeString(oRandomAccessFile, strNumber);
			        	writeInt(oRandomAccessFile, nType);
			        	writeString(oRandomAccessFile, strlabel);
			        	// nNewCount counts every record actually written, and it is the value
			        	// passed to updateInt for the count slot.
			        	nNewCount++;
					}
					
					// 更新 Count 数值长度四个字节
					updateInt(oRandomAccessFile, lCC_Offset, oCursor.getCount(), nNewCount);
    			} else { // New-Only
    				// This is the backup-only case: the has-phone flag is zero, so the backup's
    				// phones are written as stored, in list order, with their original IDs.
    				writeInt(oRandomAccessFile, oStructContact.mPhone.size());
    				for( StructContactPhone item : oStructContact.mPhone ){
    					writeLong(oRandomAccessFile, item.id);
    					writeString(oRandomAccessFile, item.number);
    					writeInt(oRandomAccessFile, item.type);
    					writeString(oRandomAccessFile, item.label);
    				}
    			}
    			// Runs for all three phone branches. In the provider-only branch the cursor can be
    			// null when the query returned null.
    			if ( oCursor != null ) oCursor.close();
    		}
    		//************************************************************************************
    		oCursor = oCProviderResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + lContactID, null, null);
        	//***写入邮件内容数据****************************************************************************************
        	if( // OLD-Only
    			oCursor.getCount() > 0
    	        && oStructContact.mEmail.size()<=0 ){
	        	// The email query runs unconditionally, so the email section is always present.
	        	// This is its provider-only case: the device has addresses and the backup has
	        	// none.
	        	writeInt(oRandomAccessFile, oCursor.getCount());
	        	oCursor.moveToFirst();
	        	
	        	do{
		        	long   lDataID 	 = oCursor.getLong(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email._ID));
		        	// The address comes from the DATA column. The label is read only for
		        	// TYPE_CUSTOM and stays null otherwise.
		        	String strData 	 = oCursor.getString(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
		        	int    nType 	 = oCursor.getInt(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
		        	String strlabel  = null;
		        	if( nType==ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM )
		        		strlabel = oCursor.getString(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL));
		        	
		        	writeLong(oRandomAccessFile, lDataID);
		        	writeString(oRandomAccessFile, strData);
		        	writeInt(oRandomAccessFile, nType);
		        	writeString(oRandomAccessFile, strlabel);
	        	} while(oCursor.moveToNext());
        	} else if( oCursor.getCount() > 0 || oStructContact.mEmail.size()<=0 ){ // OLD + New ID
				// This is the merge case. It is reached when both sides have entries, or when both
				// are empty; in the empty case the loop exits on its first check and only the
				// count slot is written. When there are no provider rows but there are backup
				// entries, control goes to the backup-only branch instead.
				int nNewCount						= 0;
				
				oCursor.moveToFirst(); // Reset
				int nFile_i							= 0;
				int nFileSize 						= oStructContact.mEmail.size(); // File
				// As in the phone merge, the offset is taken right before the provider's count is
				// written so that the merged total can be supplied later. Resetting the cursor
				// first does not affect the file.
				long lCC_Offset						= BackupDataStream.getCurrentPosition(oRandomAccessFile);
				writeCursorCount(oRandomAccessFile, oCursor);
				
				// This uses the same ID-ordered merge as the phone section, with one difference:
				// here the provider row is read before the backup item is fetched. Each record
				// written is ID, address, type and label.
				while( true ){
					long lDataID 	 				= -1;
		        	String strData 					= null;
		        	int nType 	 					= -1;
		        	String strlabel  				= null;
		        	
		        	// With an empty cursor and an empty backup list this is true on the first
		        	// pass, so no records follow the zero count.
		        	if( nFile_i>=nFileSize && oCursor.isAfterLast() )
		        		break;
				
					// The cursor's current row is loaded only while it has rows left. After the
					// last row, the -1 and null defaults remain for the checks below.
					if( !oCursor.isAfterLast() ){
			        	lDataID 					= oCursor.getLong(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email._ID));
			        	strData 					= oCursor.getString(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
			        	nType 	 					= oCursor.getInt(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
			        	if( nType==ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM )
			        		strlabel 				= oCursor.getString(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL));
					}
					
					// new
					StructContactEmail item_new 	= null;
					if( nFile_i< nFileSize ){
						item_new 					= oStructContact.mEmail.get(nFile_i);
					}
					
					// No backup items remain, so the provider row is written and the cursor
					// advances.
					if( item_new==null ){ // old
						oCursor.moveToNext();
					} else if( lDataID==-1 ){ // new
						// No provider rows remain, so the backup address, type and label are
						// written under the backup's ID.
						item_new 					= oStructContact.mEmail.get(nFile_i);
						lDataID 					= item_new.id;
			        	strData 					= item_new.data;
			        	nType 	 					= item_new.type;
			        	strlabel 					= item_new.label;
			        	nFile_i++;
					} else if( item_new.id<lDataID ){
						// The backup ID precedes the provider ID, so the backup entry is written
						// now and the provider row waits for the next pass.
						item_new 					= oStructContact.mEmail.get(nFile_i);
						lDataID 					= item_new.id;
			        	strData 					= item_new.data;
			        	nType 	 					= item_new.type;
			        	strlabel 					= item_new.label;
						nFile_i++;
					} else if( item_new.id>lDataID ) {
						// The provider ID precedes the backup ID, so the provider row is written
						// and the backup item is compared again in the next pass.
						oCursor.moveToNext();
					} else { // ID一致
						// A matching ID means the provider's current address replaces the
						// backed-up one, and both indexes advance.
						nFile_i++;
						oCursor.moveToNext();
					}
					
					// 写入
					writeLong(oRandomAccessFile, lDataID);
		        	writeString(oRandomAccessFile, strData);
		        	writeInt(oRandomAccessFile, nType);
		        	writeString(oRandomAccessFile, strlabel);
		        	// The merged total written to updateInt is this counter, not the cursor's
		        	// count.
		        	nNewCount++;
				}
				
				// 更新 Count 数值长度四个字节
				updateInt(oRandomAccessFile, lCC_Offset, oCursor.getCount(), nNewCount);
        	} else { // New-Only
        		// This is the backup-only case for email: the provider has no addresses, so every
        		// backed-up address is written with its stored ID.
        		writeInt(oRandomAccessFile, oStructContact.mEmail.size());
        		for( StructContactEmail item : oStructContact.mEmail ){
        			writeLong(oRandomAccessFile, item.id);
        			writeString(oRandomAccessFile, item.data);
        			writeInt(oRandomAccessFile, item.type);
        			writeString(oRandomAccessFile, item.label);
        		}
        	}
        	// The email cursor is closed before backSmartGroup opens its own query, which writes
        	// the group-membership section between emails and IMs.
        	if ( oCursor != null ) oCursor.close();
        	
        	// 写入分组数据
        	backSmartGroup(context, oRandomAccessFile, lContactID, oStructContact);
    		
    		//***查询数据库的 IM 内容********************************************************************************
    		oCursor = oCProviderResolver.query( ContactsContract.Data.CONTENT_URI, 
    			 			  	null, 
    			 			  	ContactsContract.Data.CONTACT_ID + "=?" + " AND " + Data.MIMETYPE + " == \"" + Im.CONTENT_ITEM_TYPE + "\"",
    			 			  	new String[] { String.valueOf(lContactID) },
    			 			  	null);
        	//***写入IM内容数据****************************************************************************************
    		if( // OLD-Only
        			oCursor.getCount() > 0
        			&& oStructContact.mIM.size()<=0 ){
	        	// IM records have six fields: ID, DATA, type, label, protocol and custom protocol.
	        	// This branch copies provider rows when the backup has no IM entries.
	        	writeInt(oRandomAccessFile, oCursor.getCount());
	        	oCursor.moveToFirst();
	        	
	        	do{
	        		long lDataID 	= oCursor.getLong(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Im._ID));
	        		// The label is read only for TYPE_CUSTOM, and the custom protocol only for
	        		// PROTOCOL_CUSTOM. Both are written as null in all other cases.
	        		String strData 	= oCursor.getString(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA));
	        		int nType 		= oCursor.getInt(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.TYPE));
	        		String strLabel = null;
	        		if( nType==ContactsContract.CommonDataKinds.Im.TYPE_CUSTOM) {
	        			strLabel	= oCursor.getString(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.LABEL));
	        		}
	        		
	        		// The protocol number is written for every row whatever the type, so a reader
	        		// always finds the protocol int before the custom-protocol string.
	        		int nProtocol 		= oCursor.getInt(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.PROTOCOL));
	        		String strCProtocol = null;
	        		if( nProtocol==ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM ) {
	        			strCProtocol	= oCursor.getString(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL));
	        		}
	        		writeLong(oRandomAccessFile, lDataID);
		        	writeString(oRandomAccessFile, strData);
		        	writeInt(oRandomAccessFile, nType);
		        	writeString(oRandomAccessFile, strLabel);
		        	writeInt(oRandomAccessFile, nProtocol);
		        	writeString(oRandomAccessFile, strCProtocol);
		        	
	        	} while(oCursor.moveToNext());
        	} else if( oCursor.getCount() > 0 || oStructContact.mIM.size()<=0 ){ // OLD + New ID
    			// This is the IM merge, reached when both sides have entries or both are empty,
    			// under the same rules as the email merge.
    			int nNewCount						= 0;
    			
    			oCursor.moveToFirst(); // Reset
    			int nFile_i							= 0;
    			int nFileSize 						= oStructContact.mIM.size(); // File
    			long lCC_Offset						= BackupDataStream.getCurrentPosition(oRandomAccessFile);
    			// The provider's IM count goes in as a placeholder at lCC_Offset, and the merged
    			// total is supplied to updateInt after the loop.
    			writeCursorCount(oRandomAccessFile, oCursor);
    			
    			// This is the same ID merge as the email section, carrying the two extra protocol
    			// fields through every branch.
    			while( true ){
    				long lDataID 					= -1;
    	        	String strData 					= null;
    	        	int nType 						= -1;
    	        	String strlabel  				= null;
    	        	// A protocol of -1 is written only if neither a provider row nor a backup item
    	        	// supplied a value, which the exit check prevents.
    	        	int nProtocol 					= -1;
    	        	String csProtocol				= null;
    	        	
    	        	if( nFile_i>=nFileSize && oCursor.isAfterLast() )
    	        		break;
    			
    				// The label and custom protocol are filled only for their custom codes,
    				// mirroring the provider-only branch so that both paths produce identical
    				// record layouts.
    				if( !oCursor.isAfterLast() ){
    					lDataID 	= oCursor.getLong(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Im._ID));
    	        		strData 	= oCursor.getString(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA));
    	        		nType 		= oCursor.getInt(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.TYPE));
    	        		if( nType==ContactsContract.CommonDataKinds.Im.TYPE_CUSTOM )
    	        			strlabel	= oCursor.getString(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.LABEL));
    	        		nProtocol 	= oCursor.getInt(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.PROTOCOL));
    	        		if( nProtocol==ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM )
    	        			csProtocol	= oCursor.getString(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL));
    				}
    				
    				// new
    				StructContactIM item_new 		= null;
    				// The backup item at nFile_i is fetched only while one remains; otherwise
    				// item_new stays null and selects the provider-only step.
    				if( nFile_i< nFileSize ){
    					item_new 					= oStructContact.mIM.get(nFile_i);
    				}
    				
    				// All backup IMs have been consumed, so the provider row goes out as is.
    				if( item_new==null ){ // old
    					oCursor.moveToNext();
    				} else if( lDataID==-1 ){ // new
    					// Provider rows are exhausted, so the backup item supplies all six fields,
    					// including its stored protocol and custom protocol.
    					item_new 					= oStructContact.mIM.get(nFile_i);
    					lDataID 					= item_new.id;
    		        	strData 					= item_new.data;
    		        	nType 	 					= item_new.type;
    		        	strlabel 					= item_new.label;
    		        	nProtocol 					= item_new.protocol;
    		        	csProtocol					= item_new.customProtocol;
    		        	nFile_i++;
    				} else if( item_new.id<lDataID ){
    					// The backup entry has the smaller ID, so its six values replace the
    					// provider row read in this pass.
    					item_new 					= oStructContact.mIM.get(nFile_i);
    					lDataID 					= item_new.id;
    		        	strData 					= item_new.data;
    		        	nType 	 					= item_new.type;
    		        	strlabel 					= item_new.label;
    		        	nProtocol 					= item_new.protocol;
    		        	csProtocol					= item_new.customProtocol;
    					nFile_i++;
    				} else if( item_new.id>lDataID ) {
    					// The provider row has the smaller ID, so it is emitted and the backup
    					// item is kept.
    					oCursor.moveToNext();
    				} else { // ID一致
    					// On equal IDs the provider's IM values win and both sides advance.
    					nFile_i++;
    					oCursor.moveToNext();
    				}
    				
    				// 写入
    				writeLong(oRandomAccessFile, lDataID);
    	        	writeString(oRandomAccessFile, strData);
    	        	writeInt(oRandomAccessFile, nType);
    	        	writeString(oRandomAccessFile, strlabel);
    	        	writeInt(oRandomAccessFile, nProtocol);
    	        	writeString(oRandomAccessFile, csProtocol);
    	        	nNewCount++;
    			}
    			
    			// 更新 Count 数值长度四个字节
    			updateInt(oRandomAccessFile, lCC_Offset, oCursor.getCount(), nNewCount);
        	} else { // New-Only
        		// This is the backup-only case for IM, writing all six stored fields in the same
        		// order as the other branches.
        		writeInt(oRandomAccessFile, oStructContact.mIM.size());
        		for( StructContactIM item : oStructContact.mIM ){
        			writeLong(oRandomAccessFile, item.id);
        			writeString(oRandomAccessFile, item.data);
        			writeInt(oRandomAccessFile, item.type);
        			writeString(oRandomAccessFile, item.label);
        			writeInt(oRandomAccessFile, item.protocol);
        			writeString(oRandomAccessFile, item.customProtocol);
        		}
        	}
        	if ( oCursor != null ) oCursor.close();
        	//***查询数据库的 昵称 内容********************************************************************************
    		oCursor = oCProviderResolver.query( ContactsContract.Data.CONTENT_URI, 
    			 			  	null, 
    			 			  	ContactsContract.Data.CONTACT_ID + "=?" + " AND " + Data.MIMETYPE + " == \"" + Nickname.CONTENT_ITEM_TYPE + "\"",
    			 			  	new String[] { String.valueOf(lContactID) },
    			 			  	null);
        	//***写入 昵称 内容数据****************************************************************************************
    		if( // OLD-Only
        			oCursor.getCount() > 0
        			&& oStructContact.mNick.size()<=0 ){
	        	// Nickname records are ID, the name from the DATA column, type and label. This
	        	// branch copies provider rows when the backup has no nicknames.
	        	writeInt(oRandomAccessFile, oCursor.getCount());
	        	oCursor.moveToFirst();
	        	
	        	do{
	        		long lDataID 	= oCursor.getLong(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Nickname._ID));
	        		String strData 	= oCursor.getString(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.DATA));
	        		int nType 		= oCursor.getInt(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.TYPE));
	        		String strLabel = null;
	        		// The label is kept only for TYPE_CUSTOM, so non-custom nicknames store a null
	        		// label.
	        		if( nType==ContactsContract.CommonDataKinds.Nickname.TYPE_CUSTOM) {
	        			strLabel	= oCursor.getString(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.LABEL));
	        		}
	        		
	        		writeLong(oRandomAccessFile, lDataID);
		        	writeString(oRandomAccessFile, strData);
		        	writeInt(oRandomAccessFile, nType);
		        	writeString(oRandomAccessFile, strLabel);
	        	} while(oCursor.moveToNext());
        	} else if( oCursor.getCount() > 0 || oStructContact.mNick.size()<=0 ){ // OLD + New ID
    			// This is the nickname merge, reached when both sides are non-empty or both are
    			// empty, following the same ID rules as the sections above.
    			int nNewCount						= 0;
    			
    			oCursor.moveToFirst(); // Reset
    			int nFile_i							= 0;
    			int nFileSize 						= oStructContact.mNick.size(); // File
    			long lCC_Offset						= BackupDataStream.getCurrentPosition(oRandomAccessFile);
    			// The provider's nickname count serves as a placeholder, and its offset was
    			// captured just before it was written.
    			writeCursorCount(oRandomAccessFile, oCursor);
    			
    			// The merge stops only when both the backup list and the cursor are exhausted, and
    			// each pass writes one nickname record.
    			while( true ){
    				long lDataID 					= -1;
    	        	String strData 					= null;
    	        	int nType 						= -1;
    	        	String strlabel  				= null;
    	        	
    	        	if( nFile_i>=nFileSize && oCursor.isAfterLast() )
    	        		break;
    			
    				// The provider row is loaded through the short Nickname constants, which name
    				// the same columns as the fully qualified ones in the provider-only branch.
    				if( !oCursor.isAfterLast() ){
    					lDataID 				= oCursor.getLong(oCursor.getColumnIndex(Nickname._ID));
    	        		strData 				= oCursor.getString(oCursor.getColumnIndex(Nickname.DATA));
    	        		nType 					= oCursor.getInt(oCursor.getColumnIndex(Nickname.TYPE));
    	        		if( nType==Nickname.TYPE_CUSTOM )
    	        			strlabel	= oCursor.getString(oCursor.getColumnIndex(Nickname.LABEL));
    				}
    				
    				// new
    				StructContactNickname item_new 	= null;
    				if( nFile_i< nFileSize ){
    					item_new 					= oStructContact.mNick.get(nFile_i);
    				}
    				
    				// When the backup list is used up, remaining provider nicknames are copied one
    				// per pass.
    				if( item_new==null ){ // old
    					oCursor.moveToNext();
    				} else if( lDataID==-1 ){ // new
    					// The backup's name field supplies the DATA value once the cursor has no
    					// rows left.
    					item_new 					= oStructContact.mNick.get(nFile_i);
    					lDataID 					= item_new.id;
    		        	strData 					= item_new.name;
    		        	nType 	 					= item_new.type;
    		        	strlabel 					= item_new.label;
    		        	nFile_i++;
    				} else if( item_new.id<lDataID ){
    					// A lower backup ID means the backed-up nickname is written first and the
    					// provider row is compared again.
    					item_new 					= oStructContact.mNick.get(nFile_i);
    					lDataID 					= item_new.id;
    		        	strData 					= item_new.name;
    		        	nType 	 					= item_new.type;
    		        	strlabel 					= item_new.label;
    					nFile_i++;
    				} else if( item_new.id>lDataID ) {
    					// A lower provider ID means the provider nickname is written and the
    					// backup item waits.
    					oCursor.moveToNext();
    				} else { // ID一致
    					// Matching IDs keep the provider's nickname and skip the backed-up copy.
    					nFile_i++;
    					oCursor.moveToNext();
    				}
    				
    				// 写入
    				writeLong(oRandomAccessFile, lDataID);
    	        	writeString(oRandomAccessFile, strData);
    	        	writeInt(oRandomAccessFile, nType);
    	        	writeString(oRandomAccessFile, strlabel);
    	        	nNewCount++;
    			}
    			
    			// 更新 Count 数值长度四个字节
    			updateInt(oRandomAccessFile, lCC_Offset, oCursor.getCount(), nNewCount);
        	} else { // New-Only
        		// This is the backup-only case for nicknames: no provider rows exist, so the
        		// stored list is written in order.
        		writeInt(oRandomAccessFile, oStructContact.mNick.size());
        		for( StructContactNickname item : oStructContact.mNick ){
        			writeLong(oRandomAccessFile, item.id);
        			writeString(oRandomAccessFile, item.name);
        			writeInt(oRandomAccessFile, item.type);
        			writeString(oRandomAccessFile, item.label);
        		}
        	}
        	if ( oCursor != null ) oCursor.close();
        	//***查询数据库的 Note 数据********************************************************************************
    		oCursor = oCProviderResolver.query( ContactsContract.Data.CONTENT_URI, 
    			 			  	null, 
    			 			  	ContactsContract.Data.CONTACT_ID + "=?" + " AND " + Data.MIMETYPE + " == \"" + Note.CONTENT_ITEM_TYPE + "\"",
    			 			  	new String[] { String.valueOf(lContactID) },
    			 			  	null);
        	//***写入 Note 内容数据****************************************************************************************
    		if( // OLD-Only
        			oCursor.getCount() > 0
        			&& oStructContact.mNote.size()<=0 ){
	        	// Note records hold only the ID and the NOTE text, with no type or label. This
	        	// branch copies provider notes when the backup has none.
	        	writeInt(oRandomAccessFile, oCursor.getCount());
	        	oCursor.moveToFirst();
	        	
	        	do{
	        		long lDataID 	= oCursor.getLong(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Note._ID));
	        		String strData 	= oCursor.getString(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
	        		
	        		writeLong(oRandomAccessFile, lDataID);
		        	writeString(oRandomAccessFile, strData);
	        	} while(oCursor.moveToNext());
        	} else if( oCursor.getCount() > 0 || oStructContact.mNote.size()<=0 ){ // OLD + New ID
    			// This is the note merge, reached when both sides have notes or both are empty. In
    			// the empty case only the placeholder count is written.
    			int nNewCount					= 0;
    			
    			oCursor.moveToFirst(); 			// Reset
    			int nFile_i						= 0;
    			int nFileSize 					= oStructContact.mNote.size(); // File
    			long lCC_Offset					= BackupDataStream.getCurrentPosition(oRandomAccessFile);
    			// The provider's note count becomes the placeholder, and the merged total is
    			// supplied to updateInt after the loop.
    			writeCursorCount(oRandomAccessFile, oCursor);
    			
    			// This is the same ID merge reduced to two fields. For example, provider notes
    			// with IDs 10 and 11 and a backed-up note with ID 4 give 4, 10, 11.
    			while( true ){
    				long lDataID 				= -1;
    	        	String strData 				= null;
    	        	
    	        	if( nFile_i>=nFileSize && oCursor.isAfterLast() )
    	        		break;
    			
    				// Only the ID and note text are read from the provider row.
    				if( !oCursor.isAfterLast() ){
    					lDataID 			= oCursor.getLong(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Note._ID));
    	        		strData 			= oCursor.getString(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
    				}
    				
    				// new
    				StructContactNote item_new 		= null;
    				if( nFile_i< nFileSize ){
    					item_new 					= oStructContact.mNote.get(nFile_i);
    				}
    				
    				// The backup list is empty from here on, so provider notes are written one by
    				// one.
    				if( item_new==null ){ // old
    					oCursor.moveToNext();
    				} else if( lDataID==-1 ){ // new
    					// The cursor is exhausted, so the backed-up note text is written with its
    					// stored ID.
    					item_new 					= oStructContact.mNote.get(nFile_i);
    					lDataID 					= item_new.id;
    		        	strData 					= item_new.note;
    		        	nFile_i++;
    				} else if( item_new.id<lDataID ){
    					// The backup ID is lower, so the backed-up note goes first.
    					item_new 					= oStructContact.mNote.get(nFile_i);
    					lDataID 					= item_new.id;
    		        	strData 					= item_new.note;
    					nFile_i++;
    				} else if( item_new.id>lDataID ) {
    					// The provider ID is lower, so the provider note is written and the backup
    					// index holds.
    					oCursor.moveToNext();
    				} else { // ID一致
    					// Equal IDs keep the provider note text.
    					nFile_i++;
    					oCursor.moveToNext();
    				}
    				
    				// 写入
    				writeLong(oRandomAccessFile, lDataID);
    	        	writeString(oRandomAccessFile, strData);
    	        	nNewCount++;
    			}
    			
    			// 更新 Count 数值长度四个字节
    			updateInt(oRandomAccessFile, lCC_Offset, oCursor.getCount(), nNewCount);
        	} else { // New-Only
        		// This is the backup-only case for notes, writing each stored ID and text.
        		writeInt(oRandomAccessFile, oStructContact.mNote.size());
        		for( StructContactNote item : oStructContact.mNote ){
        			writeLong(oRandomAccessFile, item.id);
        			writeString(oRandomAccessFile, item.note);
        		}
        	}
        	if ( oCursor != null ) oCursor.close();
        	//***查询数据库的 组织 数据********************************************************************************
    		oCursor = oCProviderResolver.query( ContactsContract.Data.CONTENT_URI, 
    			 			  	null, 
    			 			  	ContactsContract.Data.CONTACT_ID + "=?" + " AND " + Data.MIMETYPE + " == \"" + Organization.CONTENT_ITEM_TYPE + "\"",
    			 			  	new String[] { String.valueOf(lContactID) },
    			 			  	null);
        	//***写入 组织 内容数据****************************************************************************************
    		if( // OLD-Only
        			oCursor.getCount() > 0
        			&& oStructContact.mOrgan.size()<=0 ){
	        	// Organization records have ten fields: ID, company, type, label, title,
	        	// department, job description, symbol, phonetic name and office location. This
	        	// branch copies provider rows when the backup has none.
	        	writeInt(oRandomAccessFile, oCursor.getCount());
	        	oCursor.moveToFirst();
	        	do{
	        		long lDataID 		 	= oCursor.getLong(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization._ID));
	        		
	        		String strCompany 	 	= oCursor.getString(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));// company 公司名称
	        		
	        		// The label is read only when the type is TYPE_CUSTOM. The remaining text
	        		// columns are read for every row regardless of type.
	        		int nType 			 	= oCursor.getInt(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TYPE));
	        		String strlabel  	 	= null;
		        	if( nType==ContactsContract.CommonDataKinds.Organization.TYPE_CUSTOM )
		        		strlabel 			= oCursor.getString(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.LABEL));
		        	
		        	String strTitle 	 	= oCursor.getString(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE)); // title 职位
		        	String strDepartment 	= oCursor.getString(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DEPARTMENT));// department 部门
		        	String strJob_description = oCursor.getString(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION)); // job_description 工作描述
		        	String strSymbol 	 	= oCursor.getString(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.SYMBOL));// symbol 代号
		        	String strPhonetic_name = oCursor.getString(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.PHONETIC_NAME)); // phonetic_name 
		        	String strOffice_location = oCursor.getString(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.OFFICE_LOCATION)); // office_location 公司地址

		        	// The write order puts type and label between company and title, and the merge
		        	// and backup-only branches use the same order.
		        	writeLong(oRandomAccessFile, lDataID);
		        	writeString(oRandomAccessFile, strCompany);
		        	writeInt(oRandomAccessFile, nType);
		        	writeString(oRandomAccessFile, strlabel);
		        	writeString(oRandomAccessFile, strTitle);
		        	writeString(oRandomAccessFile, strDepartment);
		        	writeString(oRandomAccessFile, strJob_description);
		        	writeString(oRandomAccessFile, strSymbol);
		        	writeString(oRandomAccessFile, strPhonetic_name);
		        	writeString(oRandomAccessFile, strOffice_location);
		        	
	        	} while(oCursor.moveToNext());
        	} else if( oCursor.getCount() > 0 || oStructContact.mOrgan.size()<=0 ){ // OLD + New ID
    			// This is the organization merge, reached when both sides are non-empty or both
    			// are empty, under the same ID rules as the other kinds.
    			int nNewCount							= 0;
    			
    			oCursor.moveToFirst(); 					// Reset
    			int nFile_i								= 0;
    			int nFileSize 							= oStructContact.mOrgan.size(); // File
    			long lCC_Offset							= BackupDataStream.getCurrentPosition(oRandomAccessFile);
    			// The provider's organization count is written as the placeholder at lCC_Offset.
    			writeCursorCount(oRandomAccessFile, oCursor);
    			
    			// Each pass writes one ten-field organization record chosen by the same ID
    			// comparison used in the earlier sections.
    			while( true ){
    				// All ten locals are reset on each pass, so no value from a previous row can
    				// leak into the next record.
    				long lDataID 			 			= -1;
    	        	
    	        	String strCompany					= null; // company 公司名称
    	        	int nType							= -1;
    	        	String strlabel 					= null;
    	        	String strTitle						= null; // title 职位
    	        	String strDepartment 				= null;
    	        	String strJob_description 			= null; // job_description 工作描述
    	        	String strSymbol 					= null;
    	        	String strPhonetic_name 			= null;
    	        	String strOffice_location 			= null;
    	        	
    	        	if( nFile_i>=nFileSize && oCursor.isAfterLast() )
    	        		break;
    				
    				// Every provider column is loaded up front, and it is written when the
    				// provider row wins or the IDs match.
    				if( !oCursor.isAfterLast() ){
    					lDataID 					= oCursor.getLong(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization._ID));
    	        		
    	        		strCompany 					= oCursor.getString(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
    	        		nType 						= oCursor.getInt(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TYPE));
    	        		if( nType==ContactsContract.CommonDataKinds.Organization.TYPE_CUSTOM )
    	        			strlabel				= oCursor.getString(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.LABEL));
    	        		strTitle					= oCursor.getString(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
    	        		strDepartment 				= oCursor.getString(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DEPARTMENT));
    	        		strJob_description 			= oCursor.getString(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION));
    	        		strSymbol 					= oCursor.getString(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.SYMBOL));
    	        		strPhonetic_name 			= oCursor.getString(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.PHONETIC_NAME));
    	        		strOffice_location 			= oCursor.getString(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.OFFICE_LOCATION));
    				}
    				
    				// new
    				StructContactOrganiza item_new 	= null;
    				// The backup organization at the current index is compared against the
    				// provider row by ID.
    				if( nFile_i< nFileSize ){
    					item_new 					= oStructContact.mOrgan.get(nFile_i);
    				}
    				
    				// The backup list is exhausted, so the provider organization row is written.
    				if( item_new==null ){ // old
    					oCursor.moveToNext();
    				} else if( lDataID==-1 ){ // new
    					// The cursor is exhausted. The backup's job field supplies the job
    					// description column, and the symbol, phonetic name and office location
    					// follow it.
    					item_new 					= oStructContact.mOrgan.get(nFile_i);
    					lDataID 					= item_new.id;
    		        	strCompany 					= item_new.company;
    		        	nType 	 					= item_new.type;
    		        	strlabel 					= item_new.label;
    		        	
    		        	strTitle					= item_new.title;
    		        	strDepartment 				= item_new.department;
    		        	strJob_description 			= item_new.job;
    		        	
    		        	strSymbol 					= item_new.symbol;
    		        	strPhonetic_name 			= item_new.phoneticName;
    		        	strOffice_location 			= item_new.officeLocation;
    		        	
    		        	nFile_i++;
    				} else if( item_new.id<lDataID ){
    					// The backup organization has the lower ID, so all ten backed-up fields
    					// replace the provider values for this pass.
    					item_new 					= oStructContact.mOrgan.get(nFile_i);
    					lDataID 					= item_new.id;
    		        	strCompany 					= item_new.company;
    		        	nType 	 					= item_new.type;
    		        	strlabel 					= item_new.label;
    		        	
    		        	strTitle					= item_new.title;
    		        	strDepartment 				= item_new.department;
    		        	strJob_description 			= item_new.job;
    		        	
    		        	strSymbol 					= item_new.symbol;
    		        	strPhonetic_name 			= item_new.phoneticName;
    		        	strOffice_location 			= item_new.officeLocation;
    		        	
    					nFile_i++;
    				} else if( item_new.id>lDataID ) {
    					// The provider organization has the lower ID, so it is written and the
    					// backup item is kept.
    					oCursor.moveToNext();
    				} else { // ID一致
    					// The same ID on both sides keeps the provider's organization details.
    					nFile_i++;
    					oCursor.moveToNext();
    				}
    				
    				// 写入
    				writeLong(oRandomAccessFile, lDataID);
    	        	writeString(oRandomAccessFile, strCompany);
    	        	writeInt(oRandomAccessFile, nType);
    	        	writeString(oRandomAccessFile, strlabel);
    	        	
    	        	writeString(oRandomAccessFile, strTitle);
    	        	writeString(oRandomAccessFile, strDepartment);
    	        	writeString(oRandomAccessFile, strJob_description);
    	        	
    	        	writeString(oRandomAccessFile, strSymbol);
    	        	writeString(oRandomAccessFile, strPhonetic_name);
    	        	writeString(oRandomAccessFile, strOffice_location);
    	        	
    	        	nNewCount++;
    			}
    			
    			// 更新 Count 数值长度四个字节
    			updateInt(oRandomAccessFile, lCC_Offset, oCursor.getCount(), nNewCount);
        	} else { // New-Only
        		// This is the backup-only case for organizations: every stored entry is written
        		// with all ten fields.
        		writeInt(oRandomAccessFile, oStructContact.mOrgan.size());
        		for( StructContactOrganiza item : oStructContact.mOrgan ){
        			writeLong(oRandomAccessFile, item.id);
        			writeString(oRandomAccessFile, item.company);
        			writeInt(oRandomAccessFile, item.type);
        			writeString(oRandomAccessFile, item.label);
        			writeString(oRandomAccessFile, item.title);
        			writeString(oRandomAccessFile, item.department);
        			writeString(oRandomAccessFile, item.job);
        			writeString(oRandomAccessFile, item.symbol);
        			writeString(oRandomAccessFile, item.phoneticName);
        			writeString(oRandomAccessFile, item.officeLocation);
        		}
        	}
        	if ( oCursor != null ) oCursor.close();
        	//***查询数据库的  Event 数据********************************************************************************
    		oCursor = oCProviderResolver.query( ContactsContract.Data.CONTENT_URI, 
    			 			  	null, 
    			 			  	ContactsContract.Data.CONTACT_ID + "=?" + " AND " + Data.MIMETYPE + " == \"" + Event.CONTENT_ITEM_TYPE + "\"",
    			 			  	new String[] { String.valueOf(lContactID) },
    			 			  	null);
        	//***写入 Event 内容数据****************************************************************************************
    		if( // OLD-Only
        			oCursor.getCount() > 0
        			&& oStructContact.mEvent.size()<=0 ){
	        	// Event records are ID, START_DATE as a string, type and label. This branch copies
	        	// provider events when the backup has none.
	        	writeInt(oRandomAccessFile, oCursor.getCount());
	        	oCursor.moveToFirst();
	        	do{
	        		long lDataID 	= oCursor.getLong(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Event._ID));
	        		// The start date is read with getString and written as text, so whatever
	        		// format the provider stores is preserved unchanged.
	        		String strData 	= oCursor.getString(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));
	        		int nType 		= oCursor.getInt(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE));
	        		String strLabel = null;
	        		if( nType==ContactsContract.CommonDataKinds.Event.TYPE_CUSTOM ) {
	        			strLabel	= oCursor.getString(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.LABEL));
	        		}
	        		
	        		writeLong(oRandomAccessFile, lDataID);
		        	writeString(oRandomAccessFile, strData);
		        	writeInt(oRandomAccessFile, nType);
		        	writeString(oRandomAccessFile, strLabel);
	        	} while(oCursor.moveToNext());
        	} else if( oCursor.getCount() > 0 || oStructContact.mEvent.size()<=0 ){ // OLD + New ID
    			// This is the event merge, reached when both sides have events or both are empty.
    			int nNewCount						= 0;
    			
    			oCursor.moveToFirst(); 				// Reset
    			int nFile_i							= 0;
    			// The backup's event count bounds nFile_i. The provider count is the placeholder
    			// written just below.
    			int nFileSize 						= oStructContact.mEvent.size(); // File
    			long lCC_Offset						= BackupDataStream.getCurrentPosition(oRandomAccessFile);
    			writeCursorCount(oRandomAccessFile, oCursor);
    			
    			while( true ){
    				long lDataID 					= -1;
    	        	String strData 					= null;
    	        	int nType 						= -1;
		        	String strlabel  				= null;
		        	
		        	if( nFile_i>=nFileSize && oCursor.isAfterLast() )
		        		break;
    			
    				// The provider event's date, type and custom label are loaded while rows
    				// remain.
    				if( !oCursor.isAfterLast() ){
    					lDataID 				= oCursor.getLong(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Event._ID));
    	        		strData 				= oCursor.getString(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));
    	        		nType 	 				= oCursor.getInt(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE));
    		        	if( nType==ContactsContract.CommonDataKinds.Event.TYPE_CUSTOM )
    		        		strlabel 			= oCursor.getString(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.LABEL));
    				}
    				
    				// new
    				StructContactEvent item_new 	= null;
    				// The backup event at nFile_i is fetched only while any remain.
    				if( nFile_i< nFileSize ){
    					item_new 					= oStructContact.mEvent.get(nFile_i);
    				}
    				
    				// The backup events are exhausted, so the provider event is written.
    				if( item_new==null ){ // old
    					oCursor.moveToNext();
    				} else if( lDataID==-1 ){ // new
    					// The cursor is exhausted, so the backed-up date, type and label are
    					// written.
    					item_new 					= oStructContact.mEvent.get(nFile_i);
    					lDataID 					= item_new.id;
    		        	strData 					= item_new.date;
    		        	nType 	 					= item_new.type;
    		        	strlabel 					= item_new.label;
    		        	nFile_i++;
    				} else if( item_new.id<lDataID ){
    					// The backup event ID is lower, so it is written ahead of the provider
    					// row.
    					item_new 					= oStructContact.mEvent.get(nFile_i);
    					lDataID 					= item_new.id;
    		        	strData 					= item_new.date;
    		        	nType 	 					= item_new.type;
    		        	strlabel 					= item_new.label;
    					nFile_i++;
    				} else if( item_new.id>lDataID ) {
    					// The provider event ID is lower, so it is written and the backup event
    					// waits.
    					oCursor.moveToNext();
    				} else { // ID一致
    					// Equal IDs keep the provider's event and drop the backed-up one.
    					nFile_i++;
    					oCursor.moveToNext();
    				}
    				
    				// 写入
    				writeLong(oRandomAccessFile, lDataID);
    	        	writeString(oRandomAccessFile, strData);
    	        	writeInt(oRandomAccessFile, nType);
    	        	writeString(oRandomAccessFile, strlabel);
    	        	nNewCount++;
    			}
    			
    			// 更新 Count 数值长度四个字节
    			updateInt(oRandomAccessFile, lCC_Offset, oCursor.getCount(), nNewCount);
        	} else { // New-Only
        		// This is the backup-only case for events, written in stored order.
        		writeInt(oRandomAccessFile, oStructContact.mEvent.size());
        		for( StructContactEvent item : oStructContact.mEvent ){
        			writeLong(oRandomAccessFile, item.id);
        			writeString(oRandomAccessFile, item.date);
        			writeInt(oRandomAccessFile, item.type);
        			writeString(oRandomAccessFile, item.label);
        		}
        	}
        	if ( oCursor != null ) oCursor.close();
        	//***查询数据库的  Photo 数据********************************************************************************
    		oCursor = oCProviderResolver.query( ContactsContract.Data.CONTENT_URI, 
    			 			  	null, 
    			 			  	ContactsContract.Data.CONTACT_ID + "=?" + " AND " + Data.MIMETYPE + " == \"" + Photo.CONTENT_ITEM_TYPE + "\"",
    			 			  	new String[] { String.valueOf(lContactID) },
    			 			  	null);
        	//***写入 Photo 内容数据****************************************************************************************
    		if( // OLD-Only
        			oCursor.getCount() > 0
        			&& oStructContact.mPhoto.size()<=0 ){
	        	// Photo records are the data-row ID followed by the PHOTO blob written with
	        	// writebytes. This branch copies provider photos when the backup has none.
	        	writeInt(oRandomAccessFile, oCursor.getCount());
	        	oCursor.moveToFirst();
	        	do{
	        		long lDataID 	= oCursor.getLong(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Photo._ID));
	        		byte[] btContent = oCursor.getBlob(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO));
	        		
	        		writeLong(oRandomAccessFile, lDataID);
	        		writebytes(oRandomAccessFile, btContent);
	        	} while(oCursor.moveToNext());
        	} else if( oCursor.getCount() > 0 || oStructContact.mPhoto.size()<=0 ){ // OLD + New ID
    			// This is the photo merge, reached when both sides have photos or both are empty.
    			int nNewCount						= 0;
    			
    			oCursor.moveToFirst(); 				// Reset
    			int nFile_i							= 0;
    			int nFileSize 						= oStructContact.mPhoto.size(); // File
    			long lCC_Offset						= BackupDataStream.getCurrentPosition(oRandomAccessFile);
    			writeCursorCount(oRandomAccessFile, oCursor);
    			
    			while( true ){
    				long lDataID 					= -1;
    				byte[] btContent 				= null;
    				
    				if( nFile_i>=nFileSize && oCursor.isAfterLast() )
    					break;
    			
    				// The provider's blob is loaded only while the cursor has rows.
    				if( !oCursor.isAfterLast() ){
    					lDataID 				= oCursor.getLong(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Photo._ID));
    					btContent 				= oCursor.getBlob(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO));
    				}
    				
    				// new
    				StructContactPhoto item_new 	= null;
    				if( nFile_i< nFileSize ){
    					item_new 					= oStructContact.mPhoto.get(nFile_i);
    				}
    				
    				// The backup photos are exhausted, so the provider blob is written.
    				if( item_new==null ){ // old
    					oCursor.moveToNext();
    				} else if( lDataID==-1 ){ // new
    					// The cursor is exhausted, so the stored photo bytes are written under the
    					// backup ID.
    					item_new 					= oStructContact.mPhoto.get(nFile_i);
    					lDataID 					= item_new.id;
    		        	btContent 					= item_new.photos;
    		        	nFile_i++;
    				} else if( item_new.id<lDataID ){
    					// The backup photo ID is lower, so its bytes are written first.
    					item_new 					= oStructContact.mPhoto.get(nFile_i);
    					lDataID 					= item_new.id;
    		        	btContent 					= item_new.photos;
    					nFile_i++;
    				} else if( item_new.id>lDataID ) {
    					// The provider photo ID is lower, so its blob is written and the backup
    					// item waits.
    					oCursor.moveToNext();
    				} else { // ID一致
    					// Equal IDs keep the provider's current photo bytes.
    					nFile_i++;
    					oCursor.moveToNext();
    				}
    				
    				// 写入
    				writeLong(oRandomAccessFile, lDataID);
    	        	writebytes(oRandomAccessFile, btContent);
    	        	nNewCount++;
    			}
    			
    			// 更新 Count 数值长度四个字节
    			updateInt(oRandomAccessFile, lCC_Offset, oCursor.getCount(), nNewCount);
        	} else { // New-Only
        		// This is the backup-only case for photos: every stored byte array is written with
        		// its ID.
        		writeInt(oRandomAccessFile, oStructContact.mPhoto.size());
        		for( StructContactPhoto item : oStructContact.mPhoto ){
        			writeLong(oRandomAccessFile, item.id);
        			writebytes(oRandomAccessFile, item.photos);
        		}
        	}
        	if ( oCursor != null ) oCursor.close();
        	//***查询数据库的  Relation 数据********************************************************************************
    		oCursor = oCProviderResolver.query( ContactsContract.Data.CONTENT_URI, 
    			 			  	null, 
    			 			  	ContactsContract.Data.CONTACT_ID + "=?" + " AND " + Data.MIMETYPE + " == \"" + Relation.CONTENT_ITEM_TYPE + "\"",
    			 			  	new String[] { String.valueOf(lContactID) },
    			 			  	null);
        	//***写入 Relation 内容数据****************************************************************************************
    		if( // OLD-Only
        			oCursor.getCount() > 0
        			&& oStructContact.mRelat.size()<=0 ){
	        	// Relation records are ID, the related NAME, type and label. This branch copies
	        	// provider rows when the backup has none.
	        	writeInt(oRandomAccessFile, oCursor.getCount());
	        	oCursor.moveToFirst();
	        	do{
	        		long lDataID 	= oCursor.getLong(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Relation._ID));
	        		String strData 	= oCursor.getString(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Relation.NAME));
	        		int nType 		= oCursor.getInt(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Relation.TYPE));
	        		String strLabel = null;
	        		if( nType==ContactsContract.CommonDataKinds.Relation.TYPE_CUSTOM ) {
	        			strLabel	= oCursor.getString(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Relation.LABEL));
	        		}
	        		
	        		writeLong(oRandomAccessFile, lDataID);
		        	writeString(oRandomAccessFile, strData);
		        	writeInt(oRandomAccessFile, nType);
		        	writeString(oRandomAccessFile, strLabel);
	        	} while(oCursor.moveToNext());
        	} else if( oCursor.getCount() > 0 || oStructContact.mRelat.size()<=0 ){ // OLD + New ID
    			// This is the relation merge, reached when both sides have entries or both are
    			// empty, using the same ID ordering.
    			int nNewCount						= 0;
    			
    			oCursor.moveToFirst(); 				// Reset
    			int nFile_i							= 0;
    			int nFileSize 						= oStructContact.mRelat.size(); // File
    			long lCC_Offset						= BackupDataStream.getCurrentPosition(oRandomAccessFile);
    			writeCursorCount(oRandomAccessFile, oCursor);
    			
    			while( true ){
    				long lDataID 					= -1;
    				String strData 					= null;
    				int nType 						= -1;
    				String strLabel 				= null;
    				
    				if( nFile_i>=nFileSize && oCursor.isAfterLast() )
    					break;
    			
    				// The relation label is read only for TYPE_CUSTOM, as in the provider-only
    				// branch.
    				if( !oCursor.isAfterLast() ){
    					lDataID 				= oCursor.getLong(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Relation._ID));
    					strData 				= oCursor.getString(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Relation.NAME));
    					nType 					= oCursor.getInt(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Relation.TYPE));
    	        		
    					if( nType==ContactsContract.CommonDataKinds.Relation.TYPE_CUSTOM )
    						strLabel			= oCursor.getString(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.Relation.LABEL));
    				}
    				
    				// new
    				StructContactRelation item_new 	= null;
    				// The backup relation at nFile_i is fetched only while any remain.
    				if( nFile_i< nFileSize ){
    					item_new 					= oStructContact.mRelat.get(nFile_i);
    				}
    				
    				// The backup list is exhausted, so the provider relation is written.
    				if( item_new==null ){ // old
    					oCursor.moveToNext();
    				} else if( lDataID==-1 ){ // new
    					// The cursor is exhausted, so the backed-up name, type and label are
    					// written.
    					item_new 					= oStructContact.mRelat.get(nFile_i);
    					lDataID 					= item_new.id;
    					strData 					= item_new.name;
    					nType 						= item_new.type;
 		        		strLabel					= item_new.label;
    		        	nFile_i++;
    				} else if( item_new.id<lDataID ){
    					// The backup relation ID is lower, so it is written before the provider
    					// row.
    					item_new 					= oStructContact.mRelat.get(nFile_i);
    					lDataID 					= item_new.id;
    					strData 					= item_new.name;
    					nType 						= item_new.type;
 		        		strLabel					= item_new.label;
    					nFile_i++;
    				} else if( item_new.id>lDataID ) {
    					// The provider relation ID is lower, so it is written and the backup item
    					// holds.
    					oCursor.moveToNext();
    				} else { // ID一致
    					// The same ID keeps the provider's relation and advances both sides.
    					nFile_i++;
    					oCursor.moveToNext();
    				}
    				
    				// 写入
    				writeLong(oRandomAccessFile, lDataID);
    	        	writeString(oRandomAccessFile, strData);
    	        	writeInt(oRandomAccessFile, nType);
    	        	writeString(oRandomAccessFile, strLabel);
    	        	nNewCount++;
    			}
    			
    			// 更新 Count 数值长度四个字节
    			updateInt(oRandomAccessFile, lCC_Offset, oCursor.getCount(), nNewCount);
        	} else { // New-Only
        		// This is the backup-only case for relations.
        		writeInt(oRandomAccessFile, oStructContact.mRelat.size());
        		for( StructContactRelation item : oStructContact.mRelat ){
        			writeLong(oRandomAccessFile, item.id);
        			writeString(oRandomAccessFile, item.name);
        			writeInt(oRandomAccessFile, item.type);
        			writeString(oRandomAccessFile, item.label);
        		}
        	}
        	if ( oCursor != null ) oCursor.close();
        	
        	
    		//***查询数据库的   结构名称 数据********************************************************************************
    		oCursor = oCProviderResolver.query( ContactsContract.Data.CONTENT_URI, 
    			 			  	null, 
    			 			  	ContactsContract.Data.CONTACT_ID + "=?" + " AND " + Data.MIMETYPE + " == \"" + StructuredName.CONTENT_ITEM_TYPE + "\"",
    			 			  	new String[] { String.valueOf(lContactID) },
    			 			  	null);
        	//***写入  结构名称 内容数据****************************************************************************************
    		if( // OLD-Only
        			oCursor.getCount() > 0
        			&& oStructContact.mSturct.size()<=0 ){
	        	// Structured-name records are the ID plus nine strings: display, given, family,
	        	// prefix, middle, suffix, and the three phonetic parts. They carry no type or
	        	// label. This branch copies provider rows when the backup has none.
	        	writeInt(oRandomAccessFile, oCursor.getCount());
	        	oCursor.moveToFirst();
	        	do{
	        		long lDataID 	 		= oCursor.getLong(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName._ID));
	        		
	        		String strDiaplayname 	= oCursor.getString(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
	        		String strGivename 	 	= oCursor.getString(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
	        		String strFamliyname 	= oCursor.getString(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
	        		String strPrefix 	 	= oCursor.getString(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PREFIX));
	        		String strMiddlename 	= oCursor.getString(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME));
	        		String strSuffix 	 	= oCursor.getString(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.SUFFIX));
	        		String strPhonetic_gname = oCursor.getString(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME));
	        		String strPhonetic_mname = oCursor.getString(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME));
	        		String strPhonetic_fname = oCursor.getString(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME));

	        		writeLong(oRandomAccessFile, lDataID);
		        	writeString(oRandomAccessFile, strDiaplayname);
		        	writeString(oRandomAccessFile, strGivename);
		        	writeString(oRandomAccessFile, strFamliyname);
		        	writeString(oRandomAccessFile, strPrefix);
		        	writeString(oRandomAccessFile, strMiddlename);
		        	writeString(oRandomAccessFile, strSuffix);
		        	writeString(oRandomAccessFile, strPhonetic_gname);
		        	writeString(oRandomAccessFile, strPhonetic_mname);
		        	writeString(oRandomAccessFile, strPhonetic_fname);
		        	
	        	} while(oCursor.moveToNext());
        	} else if( oCursor.getCount() > 0 || oStructContact.mSturct.size()<=0 ){ // OLD + New ID
    			// This is the structured-name merge, reached when both sides are non-empty or both
    			// are empty.
    			int nNewCount						= 0;
    			
    			oCursor.moveToFirst(); 				// Reset
    			int nFile_i							= 0;
    			int nFileSize 						= oStructContact.mSturct.size(); // File
    			long lCC_Offset						= BackupDataStream.getCurrentPosition(oRandomAccessFile);
    			writeCursorCount(oRandomAccessFile, oCursor);
    			
    			while( true ){
    				long lDataID 	 				= -1;
    				
    				String strDiaplayname 			= null;
    				String strGivename 	 			= null;
    				String strFamliyname 			= null;
    				String strPrefix 	 			= null;
    				String strMiddlename 			= null;
    				String strSuffix 	 			= null;
    				String strPhonetic_gname 		= null;
    				String strPhonetic_mname 		= null;
    				String strPhonetic_fname 		= null;
    				
    				if( nFile_i>=nFileSize && oCursor.isAfterLast() )
    					break;
    			
    				// All nine name parts are read from the provider row while the cursor has
    				// rows.
    				if( !oCursor.isAfterLast() ){
    					lDataID 	 			= oCursor.getLong(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName._ID));
    	        		
    	        		strDiaplayname 			= oCursor.getString(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
    	        		strGivename 	 		= oCursor.getString(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
    	        		strFamliyname 			= oCursor.getString(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
    	        		strPrefix 	 			= oCursor.getString(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PREFIX));
    	        		strMiddlename 			= oCursor.getString(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME));
    	        		strSuffix 	 			= oCursor.getString(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.SUFFIX));
    	        		strPhonetic_gname 		= oCursor.getString(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME));
    	        		strPhonetic_mname 		= oCursor.getString(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME));
    	        		strPhonetic_fname 		= oCursor.getString(oCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME));
    				}
    				
    				// new
    				StructContactStructure item_new = null;
    				// The backup name entry at nFile_i is fetched only while any remain.
    				if( nFile_i< nFileSize ){
    					item_new 					= oStructContact.mSturct.get(nFile_i);
    				}
    				
    				// The backup names are exhausted, so the provider's structured name is
    				// written.
    				if( item_new==null ){ // old
    					oCursor.moveToNext();
    				} else if( lDataID==-1 ){ // new
    					// The cursor is exhausted. The backup's diaplayname, givenname and
    					// familyname fields feed the first three strings, and the phonetic fields
    					// feed the last three.
    					item_new 					= oStructContact.mSturct.get(nFile_i);
    					lDataID 					= item_new.id;
    					strDiaplayname 				= item_new.diaplayname;
    					strGivename 	 			= item_new.givenname;
    					strFamliyname 				= item_new.familyname;
    					strPrefix 	 				= item_new.prefix;
    					strMiddlename 				= item_new.middlename;
    					strSuffix 	 				= item_new.suffix;
    					strPhonetic_gname 			= item_new.phoneticGivenName;
    					strPhonetic_mname 			= item_new.phoneticMiddleName;
    					strPhonetic_fname 			= item_new.phoneticFamilyName;
    		        	nFile_i++;
    				} else if( item_new.id<lDataID ){
    					// The backup name ID is lower, so all nine backed-up parts are written for
    					// this pass.
    					item_new 					= oStructContact.mSturct.get(nFile_i);
    					lDataID 					= item_new.id;
    					strDiaplayname 				= item_new.diaplayname;
    					strGivename 	 			= item_new.givenname;
    					strFamliyname 				= item_new.familyname;
    					strPrefix 	 				= item_new.prefix;
    					strMiddlename 				= item_new.middlename;
    					strSuffix 	 				= item_new.suffix;
    					strPhonetic_gname 			= item_new.phoneticGivenName;
    					strPhonetic_mname 			= item_new.phoneticMiddleName;
    					strPhonetic_fname 			= item_new.phoneticFamilyName;
    					nFile_i++;
    				} else if( item_new.id>lDataID ) {
    					// The provider name ID is lower, so it is written and the backup entry
    					// waits.
    					oCursor.moveToNext();
    				} else { // ID一致
    					// Equal IDs keep the provider's name parts.
    					nFile_i++;
    					oCursor.moveToNext();
    				}
    				
    				// 写入
    				writeLong(oRandomAccessFile, lDataID);
    				
    				writeString(oRandomAccessFile, strDiaplayname);
		        	writeString(oRandomAccessFile, strGivename);
		        	writeString(oRandomAccessFile, strFamliyname);
		        	writeString(oRandomAccessFile, strPrefix);
		        	writeString(oRandomAccessFile, strMiddlename);
		        	writeString(oRandomAccessFile, strSuffix);
		        	writeString(oRandomAccessFile, strPhonetic_gname);
		        	writeString(oRandomAccessFile, strPhonetic_mname);
		        	writeString(oRandomAccessFile, strPhonetic_fname);
		        	nNewCount++;
    			}
    			
    			// 更新 Count 数值长度四个字节
    			updateInt(oRandomAccessFile, lCC_Offset, oCursor.getCount(), nNewCount);
        	} else { // New-Only
        		// This is the backup-only case for structured names, writing the nine strings in
        		// the same order as the other branches.
        		writeInt(oRandomAccessFile, oStructContact.mSturct.size());
        		for( StructContactStructure item : oStructContact.mSturct ){
        			writeLong(oRandomAccessFile, item.id);
        			writeString(oRandomAccessFile, item.diaplayname);
        			writeString(oRandomAccessFile, item.givenname);
        			writeString(oRandomAccessFile, item.familyname);
        			writeString(oRandomAccessFile, item.prefix);
        			writeString(oRandomAccessFile, item.middlename);
        			writeString(oRandomAccessFile, item.suffix);
        			writeString(oRandomAccessFile, item.phoneticGivenName);
        			writeString(oRandomAccessFile, item.phoneticMiddleName);
        			writeString(oRandomAccessFile, item.phoneticFamilyName);
        		}
        	}
        	if ( oCursor != null ) oCursor.close();
        	
        	
    		//***查询数据库的   街道地址  数据********************************************************************************
    		oCursor = oCProviderResolver.query( ContactsContract.Data.CONTENT_URI, 
    			 			  	null, 
    			 			  	ContactsContract.Data.CONTACT_ID + "=?" + " AND " + Data.MIMETYPE + " =="+ "\"" +StructuredPostal.CONTENT_ITEM_TYPE + "\"",
    			 			  	new String[] { String.valueOf(lContactID) },
    			 			  	null);
        	//***写入  街道地址  内容数据****************************************************************************************
    		if( // OLD-Only
        			oCursor.getCount() > 0
        			&& oStructContact.mPostal.size()<=0 ){
	        	// Postal records are ID, formatted address, type, label, street, PO box,
	        	// neighborhood, city, region, postcode and country. This branch copies provider
	        	// rows when the backup has none.
	        	writeInt(oRandomAccessFile, oCursor.getCount());
	        	oCursor.moveToFirst();
	        	do{
	        		long lDataID 	 		= oCursor.getLong(oCursor.getColumnIndex(StructuredPostal._ID));
	        		
	        		String strFormattedAddr 	= oCursor.getString(oCursor.getColumnIndex(StructuredPostal.FORMATTED_ADDRESS)); // formatted_address 详细的街道地址
	        		
	        		int nType 			 	= oCursor.getInt(oCursor.getColumnIndex(StructuredPostal.TYPE));
	        		String strlabel  	 	= null;
		        	if( nType==StructuredPostal.TYPE_CUSTOM )
		        		strlabel 			= oCursor.getString(oCursor.getColumnIndex(StructuredPostal.LABEL)); // label 自定义类型的内容
		        	String strStreet 		= oCursor.getString(oCursor.getColumnIndex(StructuredPostal.STREET)); // street 街道地址
		        	String strPOBOX 		= oCursor.getString(oCursor.getColumnIndex(StructuredPostal.POBOX)); // POBOX 邮政信箱
		        	String strNeighborhood 	= oCursor.getString(oCursor.getColumnIndex(StructuredPostal.NEIGHBORHOOD)); // Neighborhood 附近
		        	String strCity 			= oCursor.getString(oCursor.getColumnIndex(StructuredPostal.CITY)); // city 城市
		        	String strRegion 		= oCursor.getString(oCursor.getColumnIndex(StructuredPostal.REGION)); // region 行政区
		        	String strPostcode 		= oCursor.getString(oCursor.getColumnIndex(StructuredPostal.POSTCODE)); // postcode 邮政编码
		        	String strCountry 		= oCursor.getString(oCursor.getColumnIndex(StructuredPostal.COUNTRY)); // country 国家
		        	
		        	writeLong(oRandomAccessFile, lDataID);
		        	writeString(oRandomAccessFile, strFormattedAddr);
		        	writeInt(oRandomAccessFile, nType);
		        	writeString(oRandomAccessFile, strlabel);
		        	
		        	writeString(oRandomAccessFile, strStreet);
		        	writeString(oRandomAccessFile, strPOBOX);
		        	writeString(oRandomAccessFile, strNeighborhood);
		        	
		        	writeString(oRandomAccessFile, strCity);
		        	writeString(oRandomAccessFile, strRegion);
		        	writeString(oRandomAccessFile, strPostcode);
		        	writeString(oRandomAccessFile, strCountry);
		        	
	        	} while(oCursor.moveToNext());
        	} else if( oCursor.getCount() > 0 || oStructContact.mPostal.size()<=0 ){ // OLD + New ID
    			// This is the postal merge, reached when both sides have addresses or both are
    			// empty.
    			int nNewCount							= 0;
    			
    			oCursor.moveToFirst(); 					// Reset
    			int nFile_i								= 0;
    			int nFileSize 							= oStructContact.mPostal.size(); // File
    			long lCC_Offset							= BackupDataStream.getCurrentPosition(oRandomAccessFile);
    			writeCursorCount(oRandomAccessFile, oCursor);
    			
    			while( true ){
    				long lDataID 	 				 	= -1;
    				
    				String strFormattedAddr 			= null;// formatted_address 详细的街道地址
            		int nType 			 				= -1;
            		String strlabel  	 				= null;
            		String strStreet 					= null;// street 街道地址
            		String strPOBOX 					= null;// POBOX 邮政信箱
            		String strNeighborhood 				= null;// Neighborhood 附近
            		String strCity 						= null;// city 城市
            		String strRegion 					= null;// region 行政区
            		String strPostcode 					= null;// postcode 邮政编码
            		String strCountry 					= null;// country 国家
            		
            		if( nFile_i>=nFileSize && oCursor.isAfterLast() )
            			break;
    			
    				// The provider address is loaded field by field while rows remain, with the
    				// label only for TYPE_CUSTOM.
    				if( !oCursor.isAfterLast() ){
    					lDataID 	 				= oCursor.getLong(oCursor.getColumnIndex(StructuredPostal._ID));
    	        		
    	        		strFormattedAddr 			= oCursor.getString(oCursor.getColumnIndex(StructuredPostal.FORMATTED_ADDRESS)); // formatted_address 详细的街道地址
    	        		
    	        		nType 			 			= oCursor.getInt(oCursor.getColumnIndex(StructuredPostal.TYPE));
    				
    		        	if( nType==StructuredPostal.TYPE_CUSTOM )
    		        		strlabel 				= oCursor.getString(oCursor.getColumnIndex(StructuredPostal.LABEL)); // label 自定义类型的内容
    		        	strStreet 					= oCursor.getString(oCursor.getColumnIndex(StructuredPostal.STREET)); // street 街道地址
    		        	strPOBOX 					= oCursor.getString(oCursor.getColumnIndex(StructuredPostal.POBOX)); // POBOX 邮政信箱
    		        	strNeighborhood 			= oCursor.getString(oCursor.getColumnIndex(StructuredPostal.NEIGHBORHOOD)); // Neighborhood 附近
    		        	strCity 					= oCursor.getString(oCursor.getColumnIndex(StructuredPostal.CITY)); // city 城市
    		        	strRegion 					= oCursor.getString(oCursor.getColumnIndex(StructuredPostal.REGION)); // region 行政区
    		        	strPostcode 				= oCursor.getString(oCursor.getColumnIndex(StructuredPostal.POSTCODE)); // postcode 邮政编码
    		        	strCountry 					= oCursor.getString(oCursor.getColumnIndex(StructuredPostal.COUNTRY)); // country 国家
    				}
    				
    				// new
    				StructContactPostal item_new 	= null;
    				// The backup address at nFile_i is fetched only while any remain.
    				if( nFile_i< nFileSize ){
    					item_new 					 	= oStructContact.mPostal.get(nFile_i);
    				}
    				
    				// The backup addresses are exhausted, so the provider address is written.
    				if( item_new==null ){ // old
    					oCursor.moveToNext();
    				} else if( lDataID==-1 ){ // new
    					// The cursor is exhausted, so all eleven backed-up fields are written
    					// under the backup ID.
    					item_new 					 	= oStructContact.mPostal.get(nFile_i);
    					lDataID 					 	= item_new.id;
    					strFormattedAddr 				= item_new.formattedAddress;
    					nType 							= item_new.type;
    					strlabel 						= item_new.label;
    					strStreet 						= item_new.street;
    					strPOBOX 						= item_new.pobox;
    					strNeighborhood 				= item_new.neighborhood;
    					strCity 						= item_new.city;
    					strRegion 						= item_new.region;
    					strPostcode 					= item_new.postcode;
    					strCountry 						= item_new.country;
    		        	nFile_i++;
    				} else if( item_new.id<lDataID ){
    					// The backup address ID is lower, so it replaces the provider values for
    					// this pass.
    					item_new 					 	= oStructContact.mPostal.get(nFile_i);
    					lDataID 						= item_new.id;
    					strFormattedAddr 				= item_new.formattedAddress;
    					nType 							= item_new.type;
    					strlabel 						= item_new.label;
    					strStreet 						= item_new.street;
    					strPOBOX 						= item_new.pobox;
    					strNeighborhood 				= item_new.neighborhood;
    					strCity 						= item_new.city;
    					strRegion 						= item_new.region;
    					strPostcode 					= item_new.postcode;
    					strCountry 						= item_new.country;
    					nFile_i++;
    				} else if( item_new.id>lDataID ) {
    					// The provider address ID is lower, so it is written and the backup
    					// address waits.
    					oCursor.moveToNext();
    				} else { // ID一致
    					// Matching IDs keep the provider's address.
    					nFile_i++;
    					oCursor.moveToNext();
    				}
    				
    				// 写入
    				writeLong(oRandomAccessFile, lDataID);
    				
    				writeString(oRandomAccessFile, strFormattedAddr);
		        	writeInt(oRandomAccessFile, nType);
		        	writeString(oRandomAccessFile, strlabel);
		        	writeString(oRandomAccessFile, strStreet);
		        	
		        	writeString(oRandomAccessFile, strPOBOX);
		        	writeString(oRandomAccessFile, strNeighborhood);
		        	writeString(oRandomAccessFile, strCity);
		        	
		        	writeString(oRandomAccessFile, strRegion);
		        	writeString(oRandomAccessFile, strPostcode);
		        	writeString(oRandomAccessFile, strCountry);
		        	
		        	nNewCount++;
    			}
    			
    			// 更新 Count 数值长度四个字节
    			updateInt(oRandomAccessFile, lCC_Offset, oCursor.getCount(), nNewCount);
        	} else { // New-Only
        		// This is the backup-only case for postal addresses, in stored order.
        		writeInt(oRandomAccessFile, oStructContact.mPostal.size());
        		for( StructContactPostal item : oStructContact.mPostal ){
        			writeLong(oRandomAccessFile, item.id);
        			writeString(oRandomAccessFile, item.formattedAddress);
        			writeInt(oRandomAccessFile, item.type);
        			writeString(oRandomAccessFile, item.label);
        			writeString(oRandomAccessFile, item.street);
        			writeString(oRandomAccessFile, item.pobox);
        			writeString(oRandomAccessFile, item.neighborhood);
        			writeString(oRandomAccessFile, item.city);
        			writeString(oRandomAccessFile, item.region);
        			writeString(oRandomAccessFile, item.postcode);
        			writeString(oRandomAccessFile, item.country);
        		}
        	}
        	if ( oCursor != null ) oCursor.close();
        	//***查询数据库的   网址  数据********************************************************************************
    		oCursor = oCProviderResolver.query( ContactsContract.Data.CONTENT_URI, 
    			 			  	null, 
    			 			  	ContactsContract.Data.CONTACT_ID + "=?" + " AND " + Data.MIMETYPE + " == \"" + Website.CONTENT_ITEM_TYPE + "\"",
    			 			  	new String[] { String.valueOf(lContactID) },
    			 			  	null);
        	//***写入  网址  内容数据****************************************************************************************
    		if( // OLD-Only
        			oCursor.getCount() > 0
        			&& oStructContact.mWeb.size()<=0 ){
	        	// Website records are ID, URL, type and label. Website is the last section written
	        	// for the contact, and this branch copies provider rows when the backup has none.
	        	writeInt(oRandomAccessFile, oCursor.getCount());
	        	oCursor.moveToFirst();
	        	do{
	        		long lDataID 	 		= oCursor.getLong(oCursor.getColumnIndex(Website._ID));
	        		
	        		String strUrl 			= oCursor.getString(oCursor.getColumnIndex(Website.URL));
	        		
	        		int nType 			 	= oCursor.getInt(oCursor.getColumnIndex(Website.TYPE));
	        		String strlabel  	 	= null;
		        	if( nType==Website.TYPE_CUSTOM )
		        		strlabel 			= oCursor.getString(oCursor.getColumnIndex(Website.LABEL)); // label 自定义类型的内容
		        	
		        	writeLong(oRandomAccessFile, lDataID);
		        	writeString(oRandomAccessFile, strUrl);
		        	writeInt(oRandomAccessFile, nType);
		        	writeString(oRandomAccessFile, strlabel);
		        	
	        	} while(oCursor.moveToNext());
        	} else if( oCursor.getCount() > 0 || oStructContact.mWeb.size()<=0 ){ // OLD + New ID
    			// This is the website merge, reached when both sides have URLs or both are empty.
    			int nNewCount							= 0;
    			
    			oCursor.moveToFirst(); 					// Reset
    			int nFile_i								= 0;
    			int nFileSize 							= oStructContact.mWeb.size(); // File
    			long lCC_Offset							= BackupDataStream.getCurrentPosition(oRandomAccessFile);
    			writeCursorCount(oRandomAccessFile, oCursor);
    			
    			while( true ){
    				long lDataID 	 				 	= -1;
    				
    				String strUrl 						= null;
            		int nType 			 				= -1;
            		String strlabel  	 				= null;
            		
            		if( nFile_i>=nFileSize && oCursor.isAfterLast() )
            			break;
    			
    				// The provider URL, type and custom label are read while the cursor has rows.
    				if( !oCursor.isAfterLast() ){
    					lDataID 	 				= oCursor.getLong(oCursor.getColumnIndex(Website._ID));
    	        		
    	        		strUrl 						= oCursor.getString(oCursor.getColumnIndex(Website.URL));
    	        		
    	        		nType 			 			= oCursor.getInt(oCursor.getColumnIndex(Website.TYPE));
    				
    		        	if( nType==Website.TYPE_CUSTOM )
    		        		strlabel 				= oCursor.getString(oCursor.getColumnIndex(Website.LABEL)); // label 自定义类型的内容
    				}
    				
    				// new
    				StructContactWebsite item_new 	= null;
    				// The backup website at nFile_i is fetched only while any remain.
    				if( nFile_i< nFileSize ){
    					item_new 					 	= oStructContact.mWeb.get(nFile_i);
    				}
    				
    				// The backup URLs are exhausted, so the provider URL is written.
    				if( item_new==null ){ // old
    					oCursor.moveToNext();
    				} else if( lDataID==-1 ){ // new
    					// The cursor is exhausted, so the backed-up URL, type and label are
    					// written.
    					item_new 					 	= oStructContact.mWeb.get(nFile_i);
    					lDataID 					 	= item_new.id;
    					strUrl 							= item_new.url;
    					nType 							= item_new.type;
    					strlabel 						= item_new.label;
    		        	nFile_i++;
    				} else if( item_new.id<lDataID ){
    					// The backup URL ID is lower, so it is written first.
    					item_new 					 	= oStructContact.mWeb.get(nFile_i);
    					lDataID 						= item_new.id;
    					strUrl 							= item_new.url;
    					nType 							= item_new.type;
    					strlabel 						= item_new.label;
    					nFile_i++;
    				} else if( item_new.id>lDataID ) {
    					// The provider URL ID is lower, so it is written and the backup entry
    					// holds.
    					oCursor.moveToNext();
    				} else { // ID一致
    					// Equal IDs keep the provider's URL.
    					nFile_i++;
    					oCursor.moveToNext();
    				}
    				
    				// 写入
    				writeLong(oRandomAccessFile, lDataID);
    				
    				writeString(oRandomAccessFile, strUrl);
		        	writeInt(oRandomAccessFile, nType);
		        	writeString(oRandomAccessFile, strlabel);
		        	
		        	nNewCount++;
    			}
    			
    			// 更新 Count 数值长度四个字节
    			updateInt(oRandomAccessFile, lCC_Offset, oCursor.getCount(), nNewCount);
        	} else { // New-Only
        		writeInt(oRandomAccessFile, oStructContact.mWeb.size());
        		for( StructContactWebsite item : oStructContact.mWeb ){
        			writeLong(oRandomAccessFile, item.id);
        			writeString(oRandomAccessFile, item.url);
        			writeInt(oRandomAccessFile, item.type);
        			writeString(oRandomAccessFile, item.label);
        		}
        	}
        	// This last close ends the contact's record. Nothing else is written for this contact
        	// after the website section.
        	if ( oCursor != null ) oCursor.close();
    		
    		// Success is reported only after every section above has been written.
    		bResult = true;
    	}
    	
    	return bResult;
    }
    
    /**
     * Writes the group-membership section: a count and then records of data-row ID, group row ID
     * and group source ID. The provider's memberships for the contact are combined with
     * oStructContact.mGroup using the same rules as the other kinds. Provider rows are collected
     * into a list first, so the cursor is closed before anything is written.
     */
    public static void backSmartGroup(Context context, RandomAccessFile oRandomAccessFile, long lContactID, StructContact oStructContact) {
    	Cursor oCursor = null;
    	List<StructContactGroupShip> list = new ArrayList<StructContactGroupShip>();
    	
    	try {
	    	// GroupMembership rows for the contact are selected from the generic Data table by
	    	// contact ID and MIME type.
	    	oCursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, 
				null, 
				ContactsContract.Data.CONTACT_ID + "=?" + " AND " + Data.MIMETYPE + " == \"" + GroupMembership.CONTENT_ITEM_TYPE + "\"",
				new String[] { String.valueOf(lContactID) },
				null);
	    	
	    	if (null != oCursor && oCursor.moveToFirst()) {
	    		do {
	    			// Columns are looked up by literal name. groupId receives the membership data
	    			// row's own _id, and grouprowId receives data1, which holds the group row ID
	    			// for this MIME type.
	    			long _id = oCursor.getLong(oCursor.getColumnIndex("_id"));
	    			long group_row_id = oCursor.getLong(oCursor.getColumnIndex("data1"));
	    			String group_sourceid = oCursor.getString(oCursor.getColumnIndex("group_sourceid"));
	    			
	    			StructContactGroupShip item = new StructContactGroupShip();
	    			item.groupId = _id;
	    			item.grouprowId = group_row_id;
	    			item.groupsourceId = group_sourceid;
	    			
	    			list.add(item);
	    		} while(oCursor.moveToNext());
	    	}
    	} catch (IllegalArgumentException e) {
    		// If column lookup or reading fails with IllegalArgumentException, the partial list is
    		// discarded and the backup's memberships alone are written below. Other exception
    		// types are not caught here.
    		list.clear();
    	} finally {
    		// The cursor is closed on every path, including after the exception.
    		if (null != oCursor) {
    			oCursor.close();
    			oCursor = null;
    		}
    	}
    	
    	int mTotalSize = 0;
		int mFileIndex = 0;
		int mCursIndex = 0;
		
		int nCursorCount = 0;
		// Counts are taken from the collected list rather than the cursor. After an
		// IllegalArgumentException, nCursorCount is therefore 0.
		int mFileCount = oStructContact.mGroup.size();
		nCursorCount = list.size();
		
		// This is the provider-only case: all collected memberships are written and the backup
		// list is ignored.
		if (nCursorCount > 0 && mFileCount <= 0) {
			// 当数据库非常多，而文件的内容非常少时，直接全部数据库内容写入
			writeInt(oRandomAccessFile, nCursorCount);
			for(StructContactGroupShip item : list) {
				writeLong(oRandomAccessFile, item.groupId);
				writeLong(oRandomAccessFile, item.grouprowId);
				writeString(oRandomAccessFile, item.groupsourceId);
			}
		} else if (nCursorCount <= 0 && mFileCount > 0) {
			// 当备份文件非常多，而数据库内容非常少时，直接备份文件
			writeInt(oRandomAccessFile, mFileCount);
			// This is the backup-only case: no provider memberships were found or read, so the
			// stored ones are written in order.
			for(StructContactGroupShip item : oStructContact.mGroup) {
				writeLong(oRandomAccessFile, item.groupId);
				writeLong(oRandomAccessFile, item.grouprowId);
				writeString(oRandomAccessFile, item.groupsourceId);
			}
		} else {
			// This remaining case covers both sides non-empty or both empty. The provider's count
			// is written as a placeholder, and its offset is kept so that updateInt can receive
			// the merged total.
			long lCC_Offset 		= BackupDataStream.getCurrentPosition(oRandomAccessFile);
			writeInt(oRandomAccessFile, nCursorCount);
			
			// When both sides are empty, the loop is skipped and the section is just the zero
			// count.
			if (0 != nCursorCount && 0 != mFileCount) {
				// This merges by data-row ID, with item1 from the provider list and item2 from the
				// backup. For example, provider IDs 2 and 9 with backup IDs 5 and 9 write 2, 5, 9,
				// so mTotalSize ends at 3 while the placeholder holds 2.
				while(true) {
					long groupId = -1,grouprowId = -1;
					String groupsourceId = null;
					
					StructContactGroupShip item1 = null;
					StructContactGroupShip item2 = null;
					
					// The provider entry's values are preloaded, so they are the ones written
					// whenever the backup entry does not win.
					if( mCursIndex< nCursorCount ){
						item1 		= list.get(mCursIndex);
						groupId = item1.groupId;
						grouprowId = item1.grouprowId;
						groupsourceId = item1.groupsourceId;
					}
					
					if( mFileIndex< mFileCount ) {
						item2 = oStructContact.mGroup.get(mFileIndex);
					}
					
					// Both lists are exhausted: updateInt receives the placeholder offset, the
					// original provider count and the number written, and the loop exits without
					// writing a record.
					if (null == item1 && null == item2) {
						updateInt(oRandomAccessFile, lCC_Offset, nCursorCount, mTotalSize);
						break;
					} else if (null == item2) {
						// The backup list is exhausted, so the provider membership is written.
						mCursIndex++;
					} else if (null == item1) {
						// The provider list is exhausted, so the backup membership is written.
						groupId = item2.groupId;
						grouprowId = item2.grouprowId;
						groupsourceId = item2.groupsourceId;
						mFileIndex++;
					} else if( item2.groupId < item1.groupId ){
						// The backup ID is lower, so the backup membership replaces the preloaded
						// provider values for this pass.
						groupId = item2.groupId;
						grouprowId = item2.grouprowId;
						groupsourceId = item2.groupsourceId;
						mFileIndex++;
					} else if( item2.groupId > item1.groupId ) {
						// The provider ID is lower, so the provider membership is written and the
						// backup index holds.
						mCursIndex++;
					} else { // ID一致
						// On equal IDs the provider membership is written and the backup copy is
						// skipped.
						mCursIndex++;
						mFileIndex++;
					}
					
					// 写入
					writeLong(oRandomAccessFile, groupId);
					writeLong(oRandomAccessFile, grouprowId);
					writeString(oRandomAccessFile, groupsourceId);
					// mTotalSize is the number of records actually written, which is what
					// updateInt receives when the loop ends.
					mTotalSize++;
				}
			}
		}
		
		list.clear();
    }
}
