/*
 * Keeps an in-memory cache of contact details (display name, one phone number or email address,
 * and avatar bytes) read from the Android contacts provider and keyed by contact id. init must run
 * before any static get, because it creates the shared cache; it also starts a thread that loads
 * every contact, sorted by display name, with a short pause between rows. Refreshes run either on
 * the caller's thread or on the cache's single worker thread. A stale flag and a pending flag on
 * each Contact decide when a refresh is queued, and waiting callers are woken through the
 * contact's own monitor. uninit stops both threads, empties the map and drops queued tasks.
 */
package com.mellenia.backup.contact.data;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Contactables;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import com.mellenia.backup.R;
import com.mellenia.backup.provider.Telephony;
import com.mellenia.backup.sms.MessageUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Each instance's own monitor guards its fields, which is why most getters are synchronized and
 * why the cache locks a contact while copying fresh data into it.
 */
public class Contact {
    private static final String TAG = "Contact";
    private static final boolean DBG = false;

    private String mName = "";
    private String mNumber = "";
    private long mContactId = 0;
    /**
     * While true, the next get(id, canBlock) schedules a refresh; a new instance starts stale, so
     * the first such get on any cached entry queries the provider again.
     */
    private boolean mIsStale = true;
    /**
     * True from the moment a refresh is scheduled until updateContact finishes; blocking callers
     * wait on the contact while it is set.
     */
    private boolean mQueryPending;
    private BitmapDrawable mAvatar;
    /**
     * Raw photo bytes. contactChanged compares them, and getAvatar decodes them into mAvatar on
     * first use.
     */
    private byte[] mAvatarData;
    /**
     * Set by setNumber and cleared only through setIsNumberModified; these two accessors are not
     * synchronized.
     */
    private boolean mNumberIsModified = false;

    /**
     * The column order must match the *_COLUMN indices below, because getContactInfo(Cursor) reads
     * by index; any cursor passed to get(Cursor) or put must use this projection.
     */
    public static final String[] CONTACT_PROJECTION = new String[]{
            Contacts._ID,
            Contacts.DISPLAY_NAME,
            Contacts.HAS_PHONE_NUMBER,
            Contacts.LOOKUP_KEY,
    };
    public static final int CONTACT_ID_COLUMN = 0;
    public static final int CONTACT_DISPLAY_NAME_COLUMN = 1;
    /**
     * This index reads HAS_PHONE_NUMBER, a flag that only chooses between a phone and an email
     * lookup.
     */
    public static final int CONTACT_PHONE_NUMBER_COLUMN = 2;
    public static final int CONTACT_LOOKUP_KEY_COLUMN = 3;

    /**
     * Set by uninit to end the loop in fill; fill resets it to false when it starts.
     */
    private static boolean mIsStop = false;
    private static Thread    mRunnable = null;
    /**
     * Used only for fill's timed pause and for uninit's wake-up of that pause.
     */
    private static Object mLock = new Object();

    /**
     * All map reads and writes happen under the mContactsHash lock; where a contact is also
     * locked, the map lock is taken first.
     */
    static class ContactsCache {
        private static final String[] PHONE_PROJECTION = new String[]{
                Phone.DATA
        };
        private static final String[] EMAIL_PROJECTION = new String[]{
                Email.DATA
        };
        private static final String[] PHOTO_PROJECTION = new String[]{
                Photo.PHOTO
        };

        private static final int PHONE_NAME_COLUMN = 0;
        private static final int EMAIL_NAME_COLUMN = 0;
        private static final int PHOTO_DATA_COLUMN = 0;

        /**
         * Runs tasks one at a time in push order on a single thread started by the constructor:
         * push appends and the worker removes from the front.
         */
        static class TaskStack {
            final ArrayList<Runnable> mThingsToLoad;
            private Thread mWorkerThread;

            public TaskStack() {
                mThingsToLoad = new ArrayList<Runnable>();

                mWorkerThread = new Thread(new Runnable() {
                    public void run() {
                        while (true) {
                            Runnable r = null;
                            synchronized (mThingsToLoad) {
                                // Only waits when the queue is empty. The size is checked again
                                // after waking because wait can return spuriously. An interrupt
                                // ends the worker.
                                if (mThingsToLoad.size() == 0) {
                                    try {
                                        mThingsToLoad.wait();
                                    } catch (InterruptedException ex) {
                                        return;
                                    }
                                }

                                if (mThingsToLoad.size() > 0) {
                                    r = mThingsToLoad.remove(0);
                                }
                            }
                            if (r != null) {
                                // The task runs outside the queue lock, so push is not blocked
                                // while a provider query is in progress.
                                r.run();
                            }
                        }
                    }
                });
                mWorkerThread.start();
            }

            public void push(Runnable r) {
                synchronized (mThingsToLoad) {
                    mThingsToLoad.add(r);
                    // Only one thread waits on this list, so notify is enough to wake it.
                    mThingsToLoad.notify();
                }
            }
        }

        private final Context mContext;
        /**
         * Building the cache starts its worker thread right away.
         */
        private final TaskStack mTaskQueue = new TaskStack();
        private final HashMap<Long, Contact> mContactsHash =
                new HashMap<Long, Contact>();

        private ContactsCache(Context context) {
            mContext = context;
        }

        void dump() {
            synchronized (this) {
                Log.d(TAG, "**** Contact cache dump ****");
                for (Long key : mContactsHash.keySet()) {
                    Contact c = mContactsHash.get(key);
                    Log.d(TAG, key + " ==> " + c.toString());
                }
            }
        }

        public void pushTask(Runnable r) {
            mTaskQueue.push(r);
        }

        /**
         * Returns the cached instance at once, possibly with old data, and a refresh is scheduled
         * only if the contact is stale and nothing is pending. Example: a non-blocking call on a
         * stale entry clears mIsStale, sets mQueryPending, queues updateContact and returns. A
         * later call with canBlock true waits in the loop until that task clears the flag.
         */
        public Contact get(long contactId, boolean canBlock) {
            Contact c = get(contactId);
            Runnable req = null;
            synchronized (c) {
                while (canBlock && c.mQueryPending) {
                    try {
                        c.wait();
                    } catch (InterruptedException ex) {
                        // try again by virtue of the loop unless mQueryPending is false
                    }
                }
                // Requiring no pending query keeps two refreshes for one contact from being queued
                // together.
                if (c.mIsStale && !c.mQueryPending) {
                    // Clearing the flag before the query means an invalidate that arrives during
                    // the query marks the contact stale again, so the next get queries once more.
                    c.mIsStale = false;
                    final Contact fc = c;
                    req = new Runnable() {
                        public void run() {
                            updateContact(fc);
                        }
                    };
                    c.mQueryPending = true;
                }
            }
            // The refresh starts after the contact's lock is released, so other threads can still
            // read the contact during the provider query.
            if (req != null) {
                if (canBlock) {
                    req.run();
                } else {
                    pushTask(req);
                }
            }
            return c;
        }

        /**
         * Counts a change only when the name (null treated as empty), the id or the avatar bytes
         * differ; a new number alone is not copied.
         */
        private boolean contactChanged(Contact orig, Contact newContactData) {
            // The phone number is not compared here.
            String oldName = Contact.emptyIfNull(orig.mName);
            String newName = Contact.emptyIfNull(newContactData.mName);
            return !oldName.equals(newName) ||
                    orig.mContactId != newContactData.mContactId ||
                    !Arrays.equals(orig.mAvatarData, newContactData.mAvatarData);
        }

        /**
         * The provider query runs without holding the contact's lock, and the results are copied
         * under it. When no row is found, or nothing counted as changed, the fields stay as they
         * were. The pending flag is still cleared.
         */
        final void updateContact(Contact c) {
            if (c == null) {
                return;
            }
            Contact entry = getContactInfo(c.mContactId);
            synchronized (c) {
                if (entry != null && contactChanged(c, entry)) {
                    c.mNumber = entry.mNumber;
                    c.mContactId = entry.mContactId;
                    c.mAvatarData = entry.mAvatarData;
                    c.mAvatar = entry.mAvatar;

                    // When the new number is a local number, the display name is replaced by the
                    // app's "me" string resource.
                    if (MessageUtils.isLocalNumber(mContext, c.mNumber)) {
                        c.mName = mContext.getString(R.string.me);
                    } else
                        c.mName = entry.mName;
                }
                synchronized (c) {
                    // Cleared on every path and followed by notifyAll, so every caller waiting in
                    // get(id, true) wakes up.
                    c.mQueryPending = false;
                    c.notifyAll();
                }
            }
        }

        /**
         * Returns null when the provider returns a cursor with no row, and a blank Contact when it
         * returns no cursor at all.
         */
        private Contact getContactInfo(long contactId) {
            Contact entry = null;
            Uri contactRef = ContentUris.withAppendedId(
                    Contacts.CONTENT_URI, contactId);
            Cursor cursor = mContext.getContentResolver().query(contactRef,
                    CONTACT_PROJECTION, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        entry = getContactInfo(cursor);
                    }
                } finally {
                    cursor.close();
                }
            } else {
                entry = new Contact();
            }
            return entry;
        }

        /**
         * Reads the row the cursor is currently on. The number comes from the first phone row if
         * HAS_PHONE_NUMBER is above zero, otherwise from the first email row, and it is null if
         * that lookup finds nothing.
         */
        private Contact getContactInfo(Cursor cursor) {
            Contact entry = new Contact();

            if (cursor != null) {
                long contactId = cursor.getLong(CONTACT_ID_COLUMN);
                String name = cursor.getString(CONTACT_DISPLAY_NAME_COLUMN);
                int hasPhone = cursor.getInt(CONTACT_PHONE_NUMBER_COLUMN);

				entry.mContactId = contactId;
				entry.mName = name;

				if (hasPhone > 0) {
					entry.mNumber = getPhoneNumber(contactId);
				} else {
					entry.mNumber = getEmailNumber(contactId);
				}

                entry.mAvatarData = loadAvatarData(entry);
                entry.mAvatar = entry.mAvatar;
            }

            return entry;
        }

        /**
         * No sort order is given, so when a contact has several numbers the provider chooses which
         * row comes first; the id is placed into the selection as a numeric literal.
         */
        private String getPhoneNumber(long contactId) {
            String number = null;
            Cursor phone = mContext.getContentResolver().query(
                    Phone.CONTENT_URI,
                    PHONE_PROJECTION,
                    Phone.CONTACT_ID + " = " + contactId,
                    null,
                    null);
            if (phone != null) {
                try {
                    if (phone.moveToFirst()) {
                        number = phone.getString(PHONE_NAME_COLUMN);
                    }
                } finally {
                    phone.close();
                }
            }

            return number;
        }

        /**
         * Works the same way as getPhoneNumber, but on email rows.
         */
        private String getEmailNumber(long contactId) {
            String number = null;
            Cursor email = mContext.getContentResolver().query(
                    Email.CONTENT_URI,
                    EMAIL_PROJECTION,
                    Email.CONTACT_ID + " = " + contactId,
                    null,
                    null);
            if (email != null) {
                try {
                    if (email.moveToFirst()) {
                        number = email.getString(EMAIL_NAME_COLUMN);
                    }
                } finally {
                    email.close();
                }
            }

            return number;
        }

        /**
         * Reads the PHOTO blob of the contact's first data row whose MIME type is the photo item
         * type; the id is passed as a bound selection argument.
         */
        private byte[] getAvatarData(long contactId) {
            byte[] btPhotos = null;

            String selection = Contactables.CONTACT_ID + " =? "
                    + " AND " + Contactables.MIMETYPE + " ==\"" + Photo.CONTENT_ITEM_TYPE + "\"";

            String[] selectionValue = new String[] { String.valueOf(contactId)};

            Cursor phone = mContext.getContentResolver().query(
                    Data.CONTENT_URI,
                    PHOTO_PROJECTION,
                    selection,
                    selectionValue,
                    null);
            if (phone != null) {
                try {
                    if (phone.moveToFirst()) {
                        btPhotos = phone.getBlob(PHOTO_DATA_COLUMN);
                    }
                } finally {
                    phone.close();
                }
            }

            return btPhotos;
        }

        /**
         * Loads data only for a nonzero id with no decoded avatar. It sizes the buffer from
         * available() and reads once, ignoring I/O errors and always closing the stream.
         */
        private byte[] loadAvatarData(Contact entry) {
            byte[] data = null;

            if (entry.mContactId != 0 && entry.mAvatar == null) {
                Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, entry.mContactId);
                InputStream avatarDataStream =
                        Contacts.openContactPhotoInputStream(mContext.getContentResolver(), contactUri);
                try {
                    if (avatarDataStream != null) {
                        data = new byte[avatarDataStream.available()];
                        avatarDataStream.read(data, 0, data.length);
                    }
                } catch (IOException ex) {
                } finally {
                    try {
                        if (avatarDataStream != null) {
                            avatarDataStream.close();
                        }
                    } catch (IOException ex) {
                    }
                }
            }

            return data;
        }

        /**
         * Get the contact info for the contact id.
         */
        public Contact get(long contactId) {
            // The provider query for a missing id runs while the map lock is held, so other cache
            // lookups wait until it returns.
            synchronized (mContactsHash) {
                Contact c = mContactsHash.get(contactId);
                if (c == null) {
                    c = getContactInfo(contactId);
                    // The placeholder keeps the requested id, so later refreshes query the same
                    // contact.
                    if (c == null) {
                        c = new Contact();
                        c.mContactId = contactId;
                    }
                    mContactsHash.put(contactId, c);
                }
                return c;
            }
        }

        /**
         * Populate the cache entry with the contact info from the cursor from Contacts.CONTENT_URI.
         */
        public Contact get(Cursor cursor) {
            // An entry already in the map is returned unchanged, without reading the cursor row
            // again.
            synchronized (mContactsHash) {
                long contactId = cursor.getLong(CONTACT_ID_COLUMN);
                Contact c = mContactsHash.get(contactId);

                if (c == null) {
                    c = getContactInfo(cursor);

                    mContactsHash.put(contactId, c);
                }
                return c;
            }
        }

        /**
         * Put the cursor info into the cache. This is an alternative to @see #get to use data we
         * already have.
         */
        public void put(Cursor cursor) {
            // Behaves like get(Cursor) without returning the entry; fill uses it to load rows.
            synchronized (mContactsHash) {
            	long contactId = cursor.getLong(CONTACT_ID_COLUMN);
                Contact c = mContactsHash.get(contactId);
                if (c == null) {
                    c = getContactInfo(cursor);
                    mContactsHash.put(contactId, c);
                }
            }
        }

        /**
         * Only marks entries stale; each one is refreshed the next time get(id, canBlock) is
         * called for it.
         */
        void invalidate() {
            // Don't remove the contacts. Just mark them stale so we'll update their info.
            synchronized (mContactsHash) {

                for (Contact c : mContactsHash.values()) {
                    synchronized (c) {
                        c.mIsStale = true;
                    }
                }
            }
        }
        
    }

    /**
     * Instances come only from the cache or from get(String).
     */
    private Contact() {
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("conactId = ").append(mContactId);
        sb.append(", number = ").append(mNumber);
        sb.append(", name = ").append(mName);
        return sb.toString();
    }

    /**
     * sContactCache is set only by init, so this and the other static lookups need init to have
     * run.
     */
    public static Contact get(long contactId, boolean canBlock) {
        return sContactCache.get(contactId, canBlock);
    }

    public static Contact get(Cursor cursor) {
        return sContactCache.get(cursor);
    }

    /**
     * An uncached contact holding only a number that no contact has, e.g. an SMS recipient.
     */
    public static Contact get(String number) {
        // Not stored in the cache, and its id stays 0; clearing mIsStale keeps it out of the
        // refresh logic.
        Contact c = new Contact();
        c.mNumber = number;
        c.mIsStale = false;
        return c;
    }

    public static void invalidateCache() {
        sContactCache.invalidate();
    }

    private static String emptyIfNull(String s) {
        return s == null ? "" : s;
    }

    /**
     * An address that Telephony.Mms.isEmailAddress accepts is left unformatted; any other number
     * goes through PhoneNumberUtils.formatNumber. A non-empty name that differs from the number
     * wraps it, as in name <number>; an empty name, or one equal to the number, leaves only the
     * number.
     */
    public static String formatNameAndNumber(String name, String number) {
        String formattedNumber = number;
        if  (!Telephony.Mms.isEmailAddress(number)) {
        	formattedNumber = PhoneNumberUtils.formatNumber(number);
        }

        if (! TextUtils.isEmpty(name) && !name.equals(number)) {
        	formattedNumber = name + " <" + formattedNumber + ">";
        }

        return formattedNumber;
    }

    /**
     * Marks this contact stale and asks the cache for its id without blocking, so the refresh runs
     * on the worker thread.
     */
    public synchronized void reload() {
        mIsStale = true;
        sContactCache.get(mContactId, false);
    }

    public synchronized long getContactId() {
        return mContactId;
    }

    public synchronized String getNumber() {
        return mNumber;
    }

    public synchronized void setNumber(String number) {
        mNumber = number;
        mNumberIsModified = true;
    }

    public boolean isNumberModified() {
        return mNumberIsModified;
    }

    public void setIsNumberModified(boolean flag) {
        mNumberIsModified = flag;
    }

    /**
     * Falls back to the number when the name is null or empty.
     */
    public synchronized String getName() {
        return TextUtils.isEmpty(mName) ? mNumber : mName;
    }

    /**
     * For a contact made by get(String), the id is 0.
     */
    public synchronized Uri getUri() {
        return ContentUris.withAppendedId(Contacts.CONTENT_URI, mContactId);
    }

    public synchronized boolean isEmail() {
        return Telephony.Mms.isEmailAddress(mNumber);
    }

    /**
     * Decodes the avatar bytes only once and keeps the drawable; without bytes or a decoded
     * avatar, defaultValue is returned.
     */
    public synchronized Drawable getAvatar(Context context, Drawable defaultValue) {
        if (mAvatar == null && mAvatarData != null) {
            Bitmap b = BitmapFactory.decodeByteArray(mAvatarData, 0, mAvatarData.length);
            mAvatar =
                new BitmapDrawable(context.getResources(), b);
        }

        return mAvatar != null ? mAvatar : defaultValue;
    }

    private static ContactsCache sContactCache;

    /**
     * Each call creates a new cache with its own worker thread and starts a new fill thread.
     */
    public static void init(Context context) {
        sContactCache = new ContactsCache(context);

        mRunnable = new Thread(new Runnable() {
            public void run() {
                fill();
            }
        });
        mRunnable.start();
    }

    /**
     * The stop flag is set before the wake-up and the interrupt, so fill sees it as soon as its
     * pause ends. After that the map is emptied, the worker is interrupted and the queued tasks
     * are dropped.
     */
    public static void uninit() {
        mIsStop = true;

        NotifyAll();

        if (mRunnable != null && mRunnable.isAlive()) {
            mRunnable.interrupt();
        }
        mRunnable = null;

        if (sContactCache != null) {
            synchronized (sContactCache) {
                synchronized (sContactCache.mContactsHash) {
                    sContactCache.mContactsHash.clear();
                }
                if (sContactCache.mTaskQueue != null &&
                    sContactCache.mTaskQueue.mWorkerThread != null) {
                    if (sContactCache.mTaskQueue.mWorkerThread.isAlive()) {
                        sContactCache.mTaskQueue.mWorkerThread.interrupt();
                    }
                    sContactCache.mTaskQueue.mWorkerThread = null;

                    sContactCache.mTaskQueue.mThingsToLoad.clear();
                }
            }
        }
    }

    /**
     * Loads every contact row in display-name order into the map, pausing 10 ms between rows and
     * checking the stop flag before each one. For example, 500 contacts take at least 5 seconds of
     * pauses.
     */
    public static void fill() {
        String orderBy = Contacts.DISPLAY_NAME;
        Cursor cursor = sContactCache.mContext.getContentResolver().query(
                Contacts.CONTENT_URI,
                CONTACT_PROJECTION,
                null,
                null,
                orderBy);

        if (cursor == null) {
            Log.w(TAG, "null Cursor in fill()");
            return;
        }
        try {
            mIsStop = false;

            // Locks the cache and then the map, the same order uninit uses.
            synchronized (sContactCache) {
                synchronized (sContactCache.mContactsHash) {
                    sContactCache.mContactsHash.clear();
                }
            }

            while (cursor.moveToNext() && !mIsStop) {
                sContactCache.put(cursor);

                // Pause briefly between entries
                WaitFor(10);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Wakes a pause in WaitFor early, so fill checks mIsStop sooner.
     */
    private static void NotifyAll() {
        try {
            synchronized (mLock) {
                mLock.notifyAll();
            }
        } catch (IllegalMonitorStateException ex) {
        }
    }

    /**
     * Returns when the timeout ends, on notify, or on interrupt; exceptions are swallowed, so the
     * caller simply checks its loop condition again.
     */
    private static void WaitFor(long milliSeconds) {
        try {
            synchronized (mLock) {
                mLock.wait(milliSeconds);
            }
        } catch (IllegalMonitorStateException ex) {
        } catch (InterruptedException ex) {
        }
    }

    /**
     * Logs each cached id with its contact's toString output.
     */
    public static void dump() {
        sContactCache.dump();
    }
}
