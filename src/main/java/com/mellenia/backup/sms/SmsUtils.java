/*
 * Helpers for displaying backed-up SMS: decoding stored text by its charset, matching a phone
 * number against contacts, and building a styled conversation header line. Both contact lookups
 * build the same query. The number is stripped of separators and its caller-ID minimum match is
 * spliced into CALLER_ID_SELECTION. The stripped number is bound as the only argument, and rows
 * are read with the index constants that mirror CALLER_ID_PROJECTION. formatMessage stands apart
 * from the lookups and, unlike the other methods, needs an instance.
 */
package com.mellenia.backup.sms;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Presence;
import android.telephony.PhoneNumberUtils;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;

import com.mellenia.backup.R;
import com.mellenia.backup.sms.data.EncodedStringValue;
import com.mellenia.backup.sms.data.PduPersister;

public class SmsUtils {

	private static final StyleSpan STYLE_BOLD = new StyleSpan(Typeface.BOLD);

    // The '+' in the GLOB pattern is replaced by the caller ID minimum match of the number.
    private static final String CALLER_ID_SELECTION = "PHONE_NUMBERS_EQUAL("
        + Phone.NUMBER + ",?) AND "
        + Data.MIMETYPE + "='" + Phone.CONTENT_ITEM_TYPE + "'"
        + " AND " + Data.RAW_CONTACT_ID + " IN "
                + "(SELECT raw_contact_id "
                + " FROM phone_lookup"
                + " WHERE normalized_number GLOB('+*'))";


    /**
     * Positional indexes into CALLER_ID_PROJECTION; they must stay in step with its order, because
     * cursor reads use them directly.
     */
    public static final int PHONE_NUMBER_COLUMN = 0;
    public static final int PHONE_LABEL_COLUMN = 1;
    public static final int CONTACT_NAME_COLUMN = 2;
    public static final int CONTACT_ID_COLUMN = 3;
    public static final int CONTACT_PRESENCE_COLUMN = 4;
    public static final int CONTACT_STATUS_COLUMN = 5;
    
    private static final String[] CALLER_ID_PROJECTION = new String[] {
            Phone.NUMBER,                   // 0
            Phone.LABEL,                    // 1
            Phone.DISPLAY_NAME,             // 2
            Phone.CONTACT_ID,               // 3
            Phone.CONTACT_PRESENCE,         // 4
            Phone.CONTACT_STATUS,           // 5
    };

    /**
     * The generic data table holds every kind of contact data, so the MIMETYPE clause in the
     * selection is what limits rows to phone entries.
     */
    private static final Uri PHONES_WITH_PRESENCE_URI = Data.CONTENT_URI;
    
    /**
     * Null or empty input yields "". A charset of 0 returns the text unchanged; any other value
     * turns the string into bytes and decodes them through EncodedStringValue with that charset.
     */
    public static String extractEncStrFromCursor(String cursorStr, int charset) {
        if (TextUtils.isEmpty(cursorStr)) {
            return "";
        } else {
            if (charset != 0) {
                return (new EncodedStringValue(charset, PduPersister.getBytes(cursorStr))).getString();
            } else {
                return cursorStr;
            }
        }
    }
	
	/**
     * Looks the number up in the contacts and returns the matching contact name,
     * or the number without separators if no contact matches.
     */
    public static String getContactInfoForPhoneNumber(Context _context, String number) {
        // name doubles as the result: it stays the stripped number unless a contact row is found.
        String name = PhoneNumberUtils.stripSeparators(number);
        String callerIdSelection = CALLER_ID_SELECTION;

        // String.replace substitutes every '+' in the selection, so the text is rebuilt on each
        // call, while the full number still goes in as a bound argument.
        callerIdSelection = callerIdSelection.replace("+",
                PhoneNumberUtils.toCallerIDMinMatch(name));
        Cursor cursor = _context.getContentResolver().query(
                PHONES_WITH_PRESENCE_URI,
                CALLER_ID_PROJECTION,
                callerIdSelection,
                new String[] { name },
                null);

        try {
            // Only the first matching row is read; a null cursor or an empty result keeps the
            // stripped number.
            if (cursor != null && cursor.moveToFirst()) {
                String label = cursor.getString(PHONE_LABEL_COLUMN);
                name = cursor.getString(CONTACT_NAME_COLUMN);
                long contactId = cursor.getLong(CONTACT_ID_COLUMN);   // ??? can't use this now
                int presenceIcon = Presence.getPresenceIconResourceId(cursor.getInt(CONTACT_PRESENCE_COLUMN));    // ??? can't use this now
                String status = cursor.getString(CONTACT_STATUS_COLUMN);    // ??? can't use this now

            }
        } finally {
            // Closing in finally releases the cursor even if a column read throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        return name;
    }
    
    /**
     * Returns null for a null number; otherwise it returns whatever the resolver gives for the
     * same query as getContactInfoForPhoneNumber. The caller owns that cursor, must close it, and
     * reads it with the column constants.
     */
    public static Cursor getContactForPhoneNumber(Context _context, String number) {
        Cursor cursor = null;
        if(number != null) {
            String lastNumber = PhoneNumberUtils.stripSeparators(number);
            String callerIdSelection = CALLER_ID_SELECTION;

            callerIdSelection = callerIdSelection.replace("+",
                    PhoneNumberUtils.toCallerIDMinMatch(lastNumber));
            
            ContentResolver cr = _context.getContentResolver();
            cursor = cr.query(
                    PHONES_WITH_PRESENCE_URI,
                    CALLER_ID_PROJECTION,
                    callerIdSelection,
                    new String[] { lastNumber },
                    null);
        }
        return cursor;
    }
	
	public CharSequence formatMessage(Context mContext, String from, int messgeCount,
            boolean hasDraft, boolean isRead) {
        SpannableStringBuilder buf = new SpannableStringBuilder(from);

        // A count of 1 or less adds nothing; for example, "Ann" with 3 becomes "Ann (3) ", length
        // 8.
        if (messgeCount > 1) {
            buf.append(" (" + messgeCount + ") ");
        }

        // before marks where draft text starts, so draft styling covers only the appended part
        // (index 8 onward in the example).
        int before = buf.length();

        if (hasDraft) {
        	buf.append(" ");
            buf.append(mContext.getResources().getString(R.string.has_draft));
            buf.setSpan(new TextAppearanceSpan(
            		mContext, android.R.style.TextAppearance_Small, mContext.getResources().getColor(R.color.read_font)), before, buf.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            buf.setSpan(new ForegroundColorSpan(0xffff0000), before, buf.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        else {
        	// Without a draft, the small read-font appearance covers the whole line, including any
        	// count.
        	buf.setSpan(new TextAppearanceSpan(
        			mContext, android.R.style.TextAppearance_Small, mContext.getResources().getColor(R.color.read_font)), 0, buf.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        if (!isRead) {
            // Bold is laid over the full line on top of the appearance spans, using the shared
            // static StyleSpan.
            buf.setSpan(STYLE_BOLD, 0, buf.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        return buf;
    }

}
