/*
 * Builds a thread's recipient list from its space-separated recipient_ids. Each id is looked up in
 * the canonical-address provider to get a number, and that number is then matched to a phone
 * contact. A number with no matching contact becomes a Contact that holds just the number.
 */
package com.mellenia.backup.sms.data;

import java.util.ArrayList;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.mellenia.backup.contact.data.Contact;
import com.mellenia.backup.sms.SmsUtils;

/**
 * ContactList.
 * <li>The recipients of a thread: each id of recipient_ids names a canonical address, whose
 * number gives the phone's contact, or a contact holding just the number.</li>
 */
public class ContactList extends ArrayList<Contact> 
{
	private static final long serialVersionUID = 1L;

	private static final String CANONICAL_ADDRESS_URI = "content://mms-sms/canonical-address/";

	/**
	 * @param spaceSepIds recipient_ids, e.g. "12 34"
	 */
	public static ContactList getByIds(Context context, String spaceSepIds) {
		ContactList list = new ContactList();
		// Null or empty ids return an empty list without any query.
		if (TextUtils.isEmpty(spaceSepIds)) {
			return list;
		}

		// Ids with no address are skipped, so the list can be shorter than the id count: in "12
		// 34", if 34 has no row, one contact results.
		for (String id : spaceSepIds.split(" ")) {
			String number = getAddress(context, id);
			if (!TextUtils.isEmpty(number)) {
				list.add(getContact(context, number));
			}
		}
		return list;
	}

	private static String getAddress(Context context, String id) {
		String address = null;
		Cursor cur = context.getContentResolver().query(Uri.parse(CANONICAL_ADDRESS_URI + id),
				new String[] { "address" }, null, null, null);
		if (cur != null) {
			// Only the first row's address is used.
			if (cur.moveToFirst()) {
				address = cur.getString(0);
			}
			cur.close();
		}
		return address;
	}

	private static Contact getContact(Context context, String number) {
		long contactId = 0;
		Cursor cur = SmsUtils.getContactForPhoneNumber(context, number);
		if (cur != null) {
			if (cur.moveToFirst()) {
				contactId = cur.getLong(SmsUtils.CONTACT_ID_COLUMN);
			}
			cur.close();
		}
		// contactId stays 0 when the lookup finds no row, which selects the number-only Contact.
		return contactId > 0 ? Contact.get(contactId, false) : Contact.get(number);
	}
}
