/*
 * Builds one backup contact record from the current row of a contacts cursor, then fills it
 * through a series of content-resolver queries keyed by that row's contact id. The first eight
 * columns of the caller's row supply the scalar fields. One raw-contacts query supplies the
 * account name and type. Then a separate query per data kind fills the phone, email, IM, nickname,
 * note, organization, event, photo, relation, structured-name, postal and website lists. Each
 * query opens its own cursor, copies every returned row into a new struct object, and closes the
 * cursor before the next query reuses the same variable.
 */
package com.mellenia.backup.contact;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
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
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.mellenia.backup.contact.ui.ContactUtils;
import com.mellenia.backup.parse.StructContact;
import com.mellenia.backup.parse.StructContactEmail;
import com.mellenia.backup.parse.StructContactEvent;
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

/**
 * Implementing ContactUtils.Defs is what makes RAW_CONTACTS_ACCOUNT_PROJECTION reachable
 * unqualified inside getStructContact.
 */
public class ContactStructObject implements ContactUtils.Defs {
	private static final String TAG = "ContactStructObject";
	private static final boolean DBG = false;

	/**
	 * Returns null when either argument is null; otherwise returns a populated StructContact. The
	 * caller's cursor is only read at its current position and is never moved or closed here, so
	 * the caller keeps ownership of it. All other cursors are opened and closed within this
	 * method.
	 */
	public static StructContact getStructContact(Context context,Cursor cursor)
	{
		StructContact mContact = null;
		if (context != null && cursor != null)
		{
			mContact = new StructContact();

			// Column positions are fixed, not looked up by name. The caller's projection must
			// therefore list contact id, display name, has-phone flag, times contacted, last
			// contacted, starred, custom ringtone and send-to-voicemail at indexes 0 to 7, in that
			// order.
			long contactId = cursor.getLong(0);
			String display_name = cursor.getString(1);
			int hasPhoneNumber = cursor.getInt(2);
			int timesContacted = cursor.getInt(3);

			long lastTimeContacted = cursor.getLong(4);
			int starred = cursor.getInt(5);

			String customRingtone = cursor.getString(6);
			int sendToVoicemail = cursor.getInt(7);

			// The stored customRingtone is not the raw column value but whatever
			// ContactUtils.getRingtonePath derives from it for this context.
			String displaryPath = ContactUtils.getRingtonePath(context, customRingtone);

			mContact.contactId = contactId;
			mContact.display_name = display_name;
			mContact.hasPhoneNumber = hasPhoneNumber;
			mContact.timesContacted = timesContacted;
			mContact.lastTimeContacted = lastTimeContacted;
			mContact.starred = starred;
			mContact.customRingtone = displaryPath;
			mContact.sendToVoicemail = sendToVoicemail;

			{
				String accountName = null;
				String accountType = null;
				// The contact id is a long, so concatenating it into the selection yields only
				// digits. Several raw contacts may share one contact id, but only the first
				// returned row's account is kept.
				Cursor cRawContactCursor = context.getContentResolver().query(
						RawContacts.CONTENT_URI,
						RAW_CONTACTS_ACCOUNT_PROJECTION,
						RawContacts.CONTACT_ID + " = " + contactId,
						null, null);
				if (cRawContactCursor != null &&
						cRawContactCursor.moveToFirst()) {
					// Indexes 1 and 2 refer to positions within RAW_CONTACTS_ACCOUNT_PROJECTION,
					// so reordering that projection changes which values land in accountName and
					// accountType.
					accountName = cRawContactCursor.getString(1);
					accountType = cRawContactCursor.getString(2);
				}
				if (cRawContactCursor != null) {
					cRawContactCursor.close();
				}
				// A null or empty account name or type is stored as an empty string, so these two
				// fields are never null on the returned contact. This holds even when the
				// raw-contacts query returns nothing.
				if (TextUtils.isEmpty(accountName)) {
					accountName = "";
				}
				if (TextUtils.isEmpty(accountType)) {
					accountType = "";
				}

				mContact.accountName = accountName;
				mContact.accountType = accountType;
			}

			Cursor objCursor = null;

			// Phone rows are queried only when the has-phone flag from column 2 is positive. A
			// contact flagged 0 ends up with an empty phone list even if phone rows exist.
			if (hasPhoneNumber > 0)
			{
				// A null projection returns every column, which is why each value below is located
				// with getColumnIndex by name rather than by position.
				objCursor = context.getContentResolver().query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = " + contactId,null, null);
				// Checking getCount before moveToFirst means an empty result adds nothing and
				// skips the loop. A null cursor is handled the same way.
				if (objCursor != null && objCursor.getCount() > 0)
				{
					objCursor.moveToFirst();
					while (objCursor.isAfterLast() == false) {
						// 电话号码的ID。
						long id = objCursor.getLong(objCursor.getColumnIndex(Phone._ID));

						// 电话号码
						String number = objCursor.getString(objCursor.getColumnIndex(Phone.NUMBER));

						// The label is read only for TYPE_CUSTOM; for any built-in type it stays
						// null, because the type code alone identifies the kind.
						int type = objCursor.getInt(objCursor.getColumnIndex(Phone.TYPE));
						String label = null;

						if (type == Phone.TYPE_CUSTOM) {
							label = objCursor.getString(objCursor.getColumnIndex(Phone.LABEL));
						}

						StructContactPhone object = new StructContactPhone();

						object.id = id;
						object.number = number;
						object.type = type;
						object.label = label;

						// Each phone row becomes its own StructContactPhone, so a contact with
						// three numbers gets three list entries, in the provider's row order.
						mContact.mPhone.add(object);

						objCursor.moveToNext();
					}
				}

				// The phone cursor is closed inside the has-phone branch, so objCursor is still
				// null or already closed when the email query reassigns it.
				if (objCursor != null) {
					objCursor.close();
				}
			}

			// Unlike phones, email rows are queried for every contact, with the id concatenated
			// into the selection.
			objCursor = context.getContentResolver().query(
					Email.CONTENT_URI,
					null,
					Email.CONTACT_ID + " = " + contactId, null, null);
			if (objCursor != null && objCursor.getCount() > 0) {
				objCursor.moveToFirst();
				while (objCursor.isAfterLast() == false) {
					// 电子邮件的ID。
					long id = objCursor.getLong(objCursor.getColumnIndex(Email._ID));
					// 电子邮件内容
					String data = objCursor.getString(objCursor.getColumnIndex(Email.DATA));
					// 电子邮件类型。
					int type = objCursor.getInt(objCursor.getColumnIndex(Email.TYPE));

					String label = null;

					// As with phones, a custom email type carries its text in LABEL, and any other
					// type leaves the label null.
					if (type == Email.TYPE_CUSTOM) {
						label = objCursor.getString(objCursor.getColumnIndex(Email.LABEL));
					}

					StructContactEmail object = new StructContactEmail();

					object.id = id;
					object.data = data;
					object.type = type;
					object.label = label;

					mContact.mEmail.add(object);

					objCursor.moveToNext();
				}
			}

			// Each cursor must be closed before objCursor is reassigned; otherwise the previous
			// query's cursor would no longer be reachable to close.
			if (objCursor != null) {
				objCursor.close();
			}

			//即时消息
			objCursor = context.getContentResolver().query(Data.CONTENT_URI, null,
					Data.CONTACT_ID
					+ "=? AND "
					+ Data.MIMETYPE
					+ " == \""
					+ Im.CONTENT_ITEM_TYPE
					+ "\"",
					new String[] {
							String.valueOf(contactId)
					}, null);
			if (objCursor != null && objCursor.getCount() > 0) {
				objCursor.moveToFirst();
				while (objCursor.isAfterLast() == false) {

					// IM rows are read through the generic Data columns. DATA1 holds the handle,
					// DATA2 the type, DATA3 the custom label, DATA5 the protocol and DATA6 the
					// custom protocol name.
					long id = objCursor.getLong(objCursor.getColumnIndex(Data._ID));
					String data = objCursor.getString(objCursor.getColumnIndex(Data.DATA1));
					int type = objCursor.getInt(objCursor.getColumnIndex(Data.DATA2));
					String label = null;

					if (type == Im.TYPE_CUSTOM) {
						label = objCursor.getString(objCursor.getColumnIndex(Data.DATA3));
					}

					// Protocol is kept separately from type. customProtocol is filled only when
					// the protocol is PROTOCOL_CUSTOM and stays null for built-in protocols.
					int protocol = objCursor.getInt(objCursor.getColumnIndex(Data.DATA5));
					String customProtocol = null;
					if (protocol == Im.PROTOCOL_CUSTOM) {
						customProtocol = objCursor.getString(objCursor.getColumnIndex(Data.DATA6));
					}

					StructContactIM object = new StructContactIM();

					object.id = id;
					object.data = data;
					object.type = type;
					object.label = label;
					object.protocol = protocol;
					object.customProtocol = customProtocol;

					mContact.mIM.add(object);

					objCursor.moveToNext();
				}
			}

			if (objCursor != null) {
				objCursor.close();
			}

			//昵称
			objCursor = context.getContentResolver().query(Data.CONTENT_URI, null,
					Data.CONTACT_ID
					+ "=? AND "
					+ Data.MIMETYPE
					+ " == \""
					+ Nickname.CONTENT_ITEM_TYPE
					+ "\"",
					new String[] { String.valueOf(contactId) }, null);
			if (objCursor != null && objCursor.getCount() > 0) {
				objCursor.moveToFirst();
				while (objCursor.isAfterLast() == false) {

					// Nickname rows use the same generic layout: DATA1 is the name, DATA2 the
					// type, and DATA3 the label when the type is TYPE_CUSTOM.
					long id = objCursor.getLong(objCursor.getColumnIndex(Data._ID));

					String name = objCursor.getString(objCursor.getColumnIndex(Data.DATA1));

					int type = objCursor.getInt(objCursor.getColumnIndex(Data.DATA2));
					String label = null;

					if (type == Nickname.TYPE_CUSTOM) {
						label = objCursor.getString(objCursor.getColumnIndex(Data.DATA3));
					}

					StructContactNickname object = new StructContactNickname();

					object.id = id;
					object.name = name;
					object.type = type;
					object.label = label;

					mContact.mNick.add(object);

					objCursor.moveToNext();
				}
			}

			if (objCursor != null) {
				objCursor.close();
			}

			//备注
			objCursor = context.getContentResolver().query(Data.CONTENT_URI, null,
					Data.CONTACT_ID
					+ "=? AND "
					+ Data.MIMETYPE
					+ " == \""
					+ Note.CONTENT_ITEM_TYPE
					+ "\"",
					new String[] { String.valueOf(contactId) }, null);
			if (objCursor != null && objCursor.getCount() > 0) {
				objCursor.moveToFirst();
				while (objCursor.isAfterLast() == false) {

					long id = objCursor.getLong(objCursor.getColumnIndex(Data._ID));

					// A note row carries only its text, so no type or label is recorded for it.
					String note = objCursor.getString(objCursor.getColumnIndex(Note.NOTE));

					StructContactNote object = new StructContactNote();

					object.id = id;
					object.note = note;

					mContact.mNote.add(object);

					objCursor.moveToNext();
				}
			}

			if (objCursor != null) {
				objCursor.close();
			}

			//公司
			objCursor = context.getContentResolver().query(Data.CONTENT_URI, null,
					Data.CONTACT_ID
					+ "=? AND "
					+ Data.MIMETYPE
					+ " == \""
					+ Organization.CONTENT_ITEM_TYPE
					+ "\"",
					new String[] { String.valueOf(contactId) }, null);
			if (objCursor != null && objCursor.getCount() > 0) {
				objCursor.moveToFirst();
				while (objCursor.isAfterLast() == false) {

					long id = objCursor.getLong(objCursor.getColumnIndex(Data._ID));

					// Organization rows keep company, type, custom label, title, department, job
					// description, symbol, phonetic name and office location. Any of these strings
					// may be null when the provider has no value.
					String company = objCursor.getString(objCursor.getColumnIndex(Organization.COMPANY));
					int type = objCursor.getInt(objCursor.getColumnIndex(Organization.TYPE));
					String label = null;

					if (type == Organization.TYPE_CUSTOM) {
						label = objCursor.getString(objCursor.getColumnIndex(Organization.LABEL));
					}

					String title = objCursor.getString(objCursor.getColumnIndex(Organization.TITLE));

					String department = objCursor.getString(objCursor.getColumnIndex(Organization.DEPARTMENT));
					String job = objCursor.getString(objCursor.getColumnIndex(Organization.JOB_DESCRIPTION));
					String symbol = objCursor.getString(objCursor.getColumnIndex(Organization.SYMBOL));
					String phoneticName = objCursor.getString(objCursor.getColumnIndex(Organization.PHONETIC_NAME));
					String officeLocation = objCursor.getString(objCursor.getColumnIndex(Organization.OFFICE_LOCATION));

					StructContactOrganiza object = new StructContactOrganiza();

					object.id = id;
					object.company = company;
					object.type = type;
					object.label = label;
					object.title = title;

					object.department = department;
					object.job = job;
					object.symbol = symbol;
					object.phoneticName = phoneticName;
					object.officeLocation = officeLocation;

					mContact.mOrgan.add(object);

					objCursor.moveToNext();
				}
			}

			if (objCursor != null) {
				objCursor.close();
			}

			//纪念日
			objCursor = context.getContentResolver().query(Data.CONTENT_URI, null,
					Data.CONTACT_ID
					+ "=? AND "
					+ Data.MIMETYPE
					+ " == \""
					+ Event.CONTENT_ITEM_TYPE
					+ "\"",
					new String[] { String.valueOf(contactId) }, null);
			if (objCursor != null && objCursor.getCount() > 0) {
				objCursor.moveToFirst();
				while (objCursor.isAfterLast() == false) {

					long id = objCursor.getLong(objCursor.getColumnIndex(Data._ID));

					// The event date is copied as the stored string and is not parsed. The label
					// is read only for TYPE_CUSTOM events.
					String date = objCursor.getString(objCursor.getColumnIndex(Event.START_DATE));
					int type = objCursor.getInt(objCursor.getColumnIndex(Event.TYPE));

					String label = null;
					if (type == Event.TYPE_CUSTOM) {
						label = objCursor.getString(objCursor.getColumnIndex(Event.LABEL));
					}

					StructContactEvent object = new StructContactEvent();

					object.id = id;
					object.date = date;
					object.type = type;
					object.label = label;

					mContact.mEvent.add(object);

					objCursor.moveToNext();
				}
			}

			if (objCursor != null) {
				objCursor.close();
			}

			objCursor = context.getContentResolver().query(Data.CONTENT_URI, null,
					Data.CONTACT_ID
					+ "=? AND "
					+ Data.MIMETYPE
					+ " == \""
					+ Photo.CONTENT_ITEM_TYPE
					+ "\"",
					new String[] {
							String.valueOf(contactId)
					}, null);
			if (objCursor != null && objCursor.getCount() > 0) {
				objCursor.moveToFirst();
				while (objCursor.isAfterLast() == false) {
					long id = objCursor.getLong(objCursor.getColumnIndex(Data._ID));
					// The photo blob bytes are stored on the object as returned by getBlob. A
					// photo row without image data yields a null array.
					byte[] photos = objCursor.getBlob(objCursor.getColumnIndex(Photo.PHOTO));

					StructContactPhoto object = new StructContactPhoto();

					object.id = id;
					object.photos = photos;

					mContact.mPhoto.add(object);

					objCursor.moveToNext();
				}
			}

			if (objCursor != null) {
				objCursor.close();
			}

			// The relation MIME type filter is written as a literal string here rather than taken
			// from a constant. Rows are still read through DATA1 for the name and DATA2 for the
			// type.
			objCursor = context.getContentResolver().query(Data.CONTENT_URI, null,
					Data.CONTACT_ID
					+ "=? AND "
					+ Data.MIMETYPE
					+ " == \""
					+"vnd.android.cursor.item/relation"
					+ "\"",
					new String[] {
							String.valueOf(contactId)
					}, null);
			if (objCursor != null && objCursor.getCount() > 0) {
				objCursor.moveToFirst();
				while (objCursor.isAfterLast() == false) {

					long id = objCursor.getLong(objCursor.getColumnIndex(Data._ID));

					String name = objCursor.getString(objCursor.getColumnIndex(Data.DATA1));
					int type = objCursor.getInt(objCursor.getColumnIndex(Data.DATA2));
					String label = null;

					// The custom-label test uses Relation.TYPE_CUSTOM, reading DATA3 only in that
					// case.
					if (type == Relation.TYPE_CUSTOM) {
						label = objCursor.getString(objCursor.getColumnIndex(Data.DATA3));
					}

					StructContactRelation object = new StructContactRelation();

					object.id = id;
					object.name = name;
					object.type = type;
					object.label = label;

					mContact.mRelat.add(object);

					objCursor.moveToNext();
				}
			}

			if (objCursor != null) {
				objCursor.close();
			}

			// The display name is passed as a bound argument, so quotes in it cannot break the query
			String where = Data.CONTACT_ID
					+ "=? AND "
					+ StructuredName.DISPLAY_NAME
					+ " = ?"
					+" AND "
					+ Data.MIMETYPE
					+ " = \""
					+ StructuredName.CONTENT_ITEM_TYPE
					+ "\"";

			//结构化名称
			objCursor = context.getContentResolver().query(Data.CONTENT_URI, null,
					where,
					new String[] {
							String.valueOf(contactId),
							String.valueOf(display_name)
					}, null);
			// Because the selection also requires the structured-name display name to equal the
			// contact's display_name from column 1, only a name row whose display name matches is
			// collected. A contact whose name rows differ gets an empty mSturct list. If
			// display_name is null, String.valueOf binds the text "null".
			if (objCursor != null && objCursor.getCount() > 0) {
				objCursor.moveToFirst();
				while (objCursor.isAfterLast() == false) {
					long id = objCursor.getLong(objCursor.getColumnIndex(Data._ID));

					// All nine name parts are copied individually, so any part absent in the
					// provider stays null on the StructContactStructure.
					String diaplayname = objCursor.getString(objCursor.getColumnIndex(StructuredName.DISPLAY_NAME));
					String givenname = objCursor.getString(objCursor.getColumnIndex(StructuredName.GIVEN_NAME));
					String familyname = objCursor.getString(objCursor.getColumnIndex(StructuredName.FAMILY_NAME));
					String prefix = objCursor.getString(objCursor.getColumnIndex(StructuredName.PREFIX));
					String middlename = objCursor.getString(objCursor.getColumnIndex(StructuredName.MIDDLE_NAME));
					String suffix = objCursor.getString(objCursor.getColumnIndex(StructuredName.SUFFIX));
					String phoneticGivenName = objCursor.getString(objCursor.getColumnIndex(StructuredName.PHONETIC_GIVEN_NAME));
					String phoneticMiddleName = objCursor.getString(objCursor.getColumnIndex(StructuredName.PHONETIC_MIDDLE_NAME));
					String phoneticFamilyName = objCursor.getString(objCursor.getColumnIndex(StructuredName.PHONETIC_FAMILY_NAME));

					StructContactStructure object = new StructContactStructure();
					object.id = id;
					object.diaplayname = diaplayname;
					object.givenname = givenname;
					object.familyname = familyname;
					object.prefix = prefix;
					object.middlename = middlename;
					object.suffix = suffix;
					object.phoneticGivenName = phoneticGivenName;
					object.phoneticMiddleName = phoneticMiddleName;
					object.phoneticFamilyName = phoneticFamilyName;

					mContact.mSturct.add(object);

					objCursor.moveToNext();
				}
			}

			if (objCursor != null) {
				objCursor.close();
			}

			{
				//邮政地址
				objCursor = context.getContentResolver().query(Data.CONTENT_URI, null,
						Data.CONTACT_ID
						+ "=? AND "
						+ Data.MIMETYPE
						+ " == \""
						+ StructuredPostal.CONTENT_ITEM_TYPE
						+ "\"",
						new String[] {
								String.valueOf(contactId)
						}, null);
				if (objCursor != null && objCursor.getCount() > 0) {
					objCursor.moveToFirst();
					while (objCursor.isAfterLast() == false) {

						long id = objCursor.getLong(objCursor.getColumnIndex(Data._ID));

						// The postal entry keeps both the formatted address and the individual
						// components (street, PO box, neighborhood, city, region, postcode,
						// country), so neither form has to be rebuilt from the other.
						String formattedAddress = objCursor.getString(objCursor.getColumnIndex(StructuredPostal.FORMATTED_ADDRESS));
						int type = objCursor.getInt(objCursor.getColumnIndex(StructuredPostal.TYPE));
						String label = null;

						// As with the other typed kinds, the label is read only when the postal
						// type is TYPE_CUSTOM.
						if (type == StructuredPostal.TYPE_CUSTOM) {
							label = objCursor.getString(objCursor.getColumnIndex(StructuredPostal.LABEL));
						}

						String street = objCursor.getString(objCursor.getColumnIndex(StructuredPostal.STREET));
						String pobox = objCursor.getString(objCursor.getColumnIndex(StructuredPostal.POBOX));
						String neighborhood = objCursor.getString(objCursor.getColumnIndex(StructuredPostal.NEIGHBORHOOD));
						String city = objCursor.getString(objCursor.getColumnIndex(StructuredPostal.CITY));
						String region = objCursor.getString(objCursor.getColumnIndex(StructuredPostal.REGION));
						String postcode = objCursor.getString(objCursor.getColumnIndex(StructuredPostal.POSTCODE));
						String country = objCursor.getString(objCursor.getColumnIndex(StructuredPostal.COUNTRY));

						StructContactPostal object = new StructContactPostal();
						object.id = id;
						object.formattedAddress = formattedAddress;
						object.type = type;
						object.label = label;
						object.street = street;
						object.pobox = pobox;
						object.neighborhood = neighborhood;
						object.city = city;
						object.region = region;
						object.postcode = postcode;
						object.country = country;

						mContact.mPostal.add(object);

						objCursor.moveToNext();
					}
				}

				if (objCursor != null) {
					objCursor.close();
				}

			}

			//网站
			{
				objCursor = context.getContentResolver().query(Data.CONTENT_URI, null,
						Data.CONTACT_ID
						+ "=? AND "
						+ Data.MIMETYPE
						+ " == \""
						+ Website.CONTENT_ITEM_TYPE
						+ "\"",
						new String[] {
								String.valueOf(contactId)
						}, null);
				if (objCursor != null && objCursor.getCount() > 0) {
					objCursor.moveToFirst();
					while (objCursor.isAfterLast() == false) {
						long id = objCursor.getLong(objCursor.getColumnIndex(Data._ID));
						// A website row keeps its URL, type and, for TYPE_CUSTOM only, the label.
						String url = objCursor.getString(objCursor.getColumnIndex(Website.URL));
						int type = objCursor.getInt(objCursor.getColumnIndex(Website.TYPE));
						String label = null;
						if (type == Website.TYPE_CUSTOM) {
							label = objCursor.getString(objCursor.getColumnIndex(Website.LABEL));
						}

						StructContactWebsite object = new StructContactWebsite();

						object.id = id;
						object.url = url;
						object.type = type;
						object.label = label;

						mContact.mWeb.add(object);

						objCursor.moveToNext();
					}
				}

				// This is the last query, so once its cursor is closed no cursor opened by this
				// method remains open.
				if (objCursor != null) {
					objCursor.close();
				}
			}
		}

		// The result is null only when context or cursor was null. Otherwise every list is
		// present, and a list is empty when its query returned no rows or a null cursor.
		return mContact;
	}
}
