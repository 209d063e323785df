/*
 * Static helpers for the contacts screens. They look up raw contacts and ringtone media rows
 * through a ContentResolver and start call and SMS intents. They also map ContactsContract type
 * codes to this app's string resources, and IM protocol codes to the provider names defined here.
 * Each query closes its cursor before returning.
 */
package com.mellenia.backup.contact.ui;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.RawContacts;
import android.provider.MediaStore;

import com.mellenia.backup.R;

public class ContactUtils
{
	/**
	 * Names returned by lookupImProviderNameFromId.
	 */
	public interface ProviderNames {
		String YAHOO = "Yahoo";
		String GTALK = "GTalk";
		String MSN = "MSN";
		String ICQ = "ICQ";
		String AIM = "AIM";
		String XMPP = "XMPP";
		String JABBER = "JABBER";
		String SKYPE = "SKYPE";
		String QQ = "QQ";
	}

	public interface Defs {
		/**
		 * Column indexes matching the order of RAW_CONTACTS_ACCOUNT_PROJECTION: 0 is _ID, 1 is
		 * ACCOUNT_NAME and 2 is ACCOUNT_TYPE.
		 */
		public int RAW_CONTACTS_ID_COLUMN = 0;
		public int RAW_CONTACTS_ACCOUNT_NAME_COLUMN = 1;
		public int RAW_CONTACTS_ACCOUNT_TYPE_COLUMN = 2;
		public String[] RAW_CONTACTS_ACCOUNT_PROJECTION = new String[]{
			RawContacts._ID,
			RawContacts.ACCOUNT_NAME,
			RawContacts.ACCOUNT_TYPE};

			public String[] ACCOUNT_TYPE = new String [] {
				"Phone",	
				"SIM",	
				"Google",
				"Corporate",	
				"Facebook"
			};
	}
	
	/**
	 * Returns the _ID of the first raw contact row whose CONTACT_ID matches, or -1 when the query
	 * fails to return a row. With no sort order, the choice among several raw contacts is whatever
	 * order the provider returns. The finally block closes the cursor even when the query throws.
	 */
	public static long queryForRawContactId(ContentResolver cr, long contactId) {
		Cursor rawContactIdCursor = null;
		long rawContactId = -1;
		try {
			rawContactIdCursor = cr.query(RawContacts.CONTENT_URI,
					new String[] { RawContacts._ID },
					RawContacts.CONTACT_ID + " = " + contactId, null, null);
			if (rawContactIdCursor != null && rawContactIdCursor.moveToFirst()) {
				rawContactId = rawContactIdCursor.getLong(0);
			}
		} finally {
			if (rawContactIdCursor != null) {
				rawContactIdCursor.close();
			}
		}
		return rawContactId;
	}
	
	
	/**
	 * Turns a ringtone content URI string into the file path in its media DATA column. Null or
	 * empty input, a missing row, or an IllegalStateException or SQLiteException during the query
	 * all yield "".
	 */
	public static String getRingtonePath(Context _context, String ring)
	{
		String realPath = "";
		Cursor findCur = null;

		if(ring != null && ring.length() > 0)
		{
			try
			{
				Uri ringsUri = Uri.parse(ring);

				if(ringsUri != null)
				{
					String[] projs = new String[]{MediaStore.Audio.Media.DATA};
					// A URI the resolver cannot query returns null here, leaving realPath as "".
					findCur = _context.getContentResolver().query(ringsUri, projs, null, null, null);
					if (findCur != null)
					{
						if (findCur.moveToFirst())
						{
							realPath = findCur.getString(0);
						}
					}
					
					if(findCur != null)
					{
						findCur.close();
					}
					findCur = null;
				}
	
				
			}catch(IllegalStateException ex)
			{
				if(findCur != null)
				{
					findCur.close();
				}
				
				findCur = null;
			}catch(SQLiteException ex)
			{
				if(findCur != null)
				{
					findCur.close();
				}
				
				findCur = null;
			}
			finally
			{
				if(findCur != null)
				{
					findCur.close();
				}
				
				findCur = null;
			}
		}

		return realPath;
	}

	/**
	 * Reverse lookup: finds the internal-storage audio row whose DATA equals the given path and
	 * returns its content URI as a string. For example, _id 42 gives the internal audio base URI
	 * with "/42" appended. It returns "" when nothing matches or the input is empty. Only the
	 * internal volume is searched.
	 */
	public static String getRingtoneUri(Context _context, String ring)
	{
		String realPath = "";
		Cursor findCur = null;

		if(ring != null && ring.length() > 0)
		{
			try
			{
				String where1 = MediaStore.Audio.Media.DATA + " = ?";
				// The path is passed as a selection argument, so quotes and other characters in it
				// need no escaping.
				findCur = _context.getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, null, where1, new String[]{ ring }, null);
				if (findCur != null)
				{
					if (findCur.moveToFirst())
					{
						int index1 = findCur.getColumnIndex(MediaStore.Audio.Media._ID);
						
						long id = findCur.getLong(index1);
						Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, id);
						if(uri != null)
						{
							realPath = uri.toString();
						}
					}
				}
				
			}catch(IllegalStateException ex)
			{
				// Ignore
			}
			finally
			{
				if(findCur != null)
				{
					findCur.close();
				}
				
				findCur = null;
			}
		}

		return realPath;
	}
	/**
	 * Places the call directly through ACTION_CALL with a tel: URI. If no activity can handle it,
	 * the call is silently dropped.
	 */
	public static void initiateCall(Context context, CharSequence phoneNumber) {
		try {
			context.startActivity(new Intent(Intent.ACTION_CALL, Uri.fromParts(
					"tel", phoneNumber.toString(), null)));
		} catch (ActivityNotFoundException ex) {
		}
	}

	/**
	 * Opens an SMS composer for the number. Unlike initiateCall, an ActivityNotFoundException here
	 * reaches the caller.
	 */
	public static void initiateSms(Context context, CharSequence phoneNumber) {
		context.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
				"sms", phoneNumber.toString(), null)));
	}
	
	/**
	 * True only for TYPE_CUSTOM and TYPE_ASSISTANT. Comparing the Integer unboxes it, so null
	 * throws NullPointerException.
	 */
	protected boolean isPhoneCustom(Integer type) {
		if(type == Phone.TYPE_CUSTOM || type == Phone.TYPE_ASSISTANT)
            return true;
        return false;
	}

	/**
	 * Null maps to the "other" label. TYPE_CUSTOM and any code not listed fall to the default
	 * "custom" label.
	 */
	public static int getPhoneTypeLabelResource(Integer type)
    {
        int value;
        if (type != null)
        {
        	switch (type.intValue()) {
            case Phone.TYPE_HOME:
            	value = R.string.call_home;
            	break;
            case Phone.TYPE_MOBILE:
            	value = R.string.call_mobile;
            	break;
            case Phone.TYPE_WORK:
            	value = R.string.call_work;
            	break;
            case Phone.TYPE_FAX_WORK:
            	value = R.string.call_fax_work;
            	break;
            case Phone.TYPE_FAX_HOME:
            	value = R.string.call_fax_home;
            	break;
            case Phone.TYPE_PAGER:
            	value = R.string.call_pager;
            	break;
            case Phone.TYPE_OTHER:
            	value = R.string.call_other;
            	break;
            case Phone.TYPE_CALLBACK:
            	value = R.string.call_callback;
            	break;
            case Phone.TYPE_CAR:
            	value = R.string.call_car;
            	break;
            case Phone.TYPE_COMPANY_MAIN:
            	value = R.string.call_company_main;
            	break;
            case Phone.TYPE_ISDN:
            	value = R.string.call_isdn;
            	break;
            case Phone.TYPE_MAIN:
            	value = R.string.call_main;
            	break;
            case Phone.TYPE_OTHER_FAX:
            	value = R.string.call_other_fax;
            	break;
            case Phone.TYPE_RADIO:
            	value = R.string.call_radio;
            	break;
            case Phone.TYPE_TELEX:
            	value = R.string.call_telex;
            	break;
            case Phone.TYPE_TTY_TDD:
            	value = R.string.call_tty_tdd;
            	break;
            case Phone.TYPE_WORK_MOBILE:
            	value = R.string.call_work_mobile;
            	break;
            case Phone.TYPE_WORK_PAGER:
            	value = R.string.call_work_pager;
            	break;
            case Phone.TYPE_ASSISTANT:
            	value = R.string.call_assistant;
            	break;
            case Phone.TYPE_MMS:
            	value = R.string.call_mms;
            	break;
            default:
            	value = R.string.call_custom;
            	break;
            }
        }
        else
        {
        	value = R.string.call_other;
        }
        
        return value;
    }

	/**
	 * Null maps to the generic email label; TYPE_CUSTOM and unknown codes both map to
	 * email_custom.
	 */
	public static int getEmailTypeLabelResource(Integer type)
    {
        int value;
        
        if (type == null)
        	value = R.string.email;
        else {
        	switch (type.intValue()) {
        case CommonDataKinds.Email.TYPE_HOME:
        	value = R.string.email_home;
        	break;
        
        case CommonDataKinds.Email.TYPE_WORK:
        	value = R.string.email_work;
        	break;
        
        case CommonDataKinds.Email.TYPE_OTHER:
        	value = R.string.email_other;
            break;
        case CommonDataKinds.Email.TYPE_MOBILE:
        	value = R.string.email_mobile;
            break;
        
        case CommonDataKinds.Email.TYPE_CUSTOM:
        	value = R.string.email_custom;
            break;
        default:
        	value = R.string.email_custom;
        }
        }
        
        return value;
    }
	
	/**
	 * Delegates to the platform, so the result is a framework string resource id rather than one
	 * from this app's R.
	 */
	public static int getEventTypeLabelResource(Integer type) {
		return CommonDataKinds.Event.getTypeResource(type);
	}

	/**
	 * Null and TYPE_OTHER share map_other; any other unlisted code maps to map_custom.
	 */
	public static int getPostalTypeLabelResource(Integer type)
    {
        int value;
        
        if (type == null)
        	value = R.string.map_other;
        else {
        	switch (type.intValue()) {
        	case CommonDataKinds.StructuredPostal.TYPE_HOME:
        	value = R.string.map_home;
            break;
        	case CommonDataKinds.StructuredPostal.TYPE_WORK:
        	value = R.string.map_work;
            break;
        	case CommonDataKinds.StructuredPostal.TYPE_OTHER:
        	value = R.string.map_other;
            break;
        	default:
        	value = R.string.map_custom;
        }
        }
        
        return value;
    }

	public static int getImTypeLabelResource(Integer type)
    {
        // Generic chat label, kept for null, custom and unlisted protocols.
        int res = R.string.chat;
        if (type != null)
        {
        	switch (type.intValue()) {
                case CommonDataKinds.Im.PROTOCOL_AIM:
                	res = R.string.chat_aim;
                	break;
                case CommonDataKinds.Im.PROTOCOL_MSN:
                	res = R.string.chat_msn;
                	break;
                case CommonDataKinds.Im.PROTOCOL_YAHOO:
                	res = R.string.chat_yahoo;
                	break;
                case CommonDataKinds.Im.PROTOCOL_SKYPE:
                	res = R.string.chat_skype;
                	break;
                case CommonDataKinds.Im.PROTOCOL_QQ:
                	res = R.string.chat_qq;
                	break;
                case CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK:
                	res = R.string.chat_gtalk;
                	break;
                case CommonDataKinds.Im.PROTOCOL_ICQ:
                	res = R.string.chat_icq;
                	break;
                case CommonDataKinds.Im.PROTOCOL_JABBER:
                	res = R.string.chat_jabber;
                	break;
            }
        }
        
        return res;
    }

	/**
	 * Returns null for protocol codes without a case, such as a custom protocol.
	 */
	public static String lookupImProviderNameFromId(int providerId) {
		switch (providerId) {
			case CommonDataKinds.Im.PROTOCOL_AIM:
                return ProviderNames.AIM;
			case CommonDataKinds.Im.PROTOCOL_MSN:
                return ProviderNames.MSN;
			case CommonDataKinds.Im.PROTOCOL_YAHOO:
                return ProviderNames.YAHOO;
			case CommonDataKinds.Im.PROTOCOL_SKYPE:
                return ProviderNames.SKYPE;
			case CommonDataKinds.Im.PROTOCOL_QQ:
                return ProviderNames.QQ;
			case CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK:
                return ProviderNames.GTALK;
			case CommonDataKinds.Im.PROTOCOL_ICQ:
                return ProviderNames.ICQ;
			case CommonDataKinds.Im.PROTOCOL_JABBER:
                return ProviderNames.JABBER;
            default:
                return null;
        }
    }
}
