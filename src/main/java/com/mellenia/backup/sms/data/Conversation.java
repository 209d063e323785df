/*
 * Caches one Conversation per thread id of the messaging provider, each filled from a row of the
 * simple threads query. init starts one loader thread that walks every thread row and hands it to
 * from, which finds or creates the cached object and refills it. uninit interrupts the loader and
 * empties the cache. The map is guarded by its own lock and each object's fields by that object's
 * monitor, so a getter never sees a half-filled row.
 */
package com.mellenia.backup.sms.data;

import java.util.HashMap;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.mellenia.backup.provider.Telephony;

/**
 * Conversation.
 * <li>One thread of the messaging provider with its recipients. Threads are cached by id from
 * init to uninit; init loads them all on a worker thread.</li>
 */
public class Conversation 
{
	public static final Uri sAllThreadsUri =
		Telephony.Threads.CONTENT_URI.buildUpon().appendQueryParameter("simple", "true").build();

	/**
	 * The column constants below index this array.
	 */
	public static final String[] ALL_THREADS_PROJECTION = {
		"_id", "date", "message_count", "recipient_ids", "snippet", "read", "has_attachment"
	};
	/**
	 * These indexes must follow the order of ALL_THREADS_PROJECTION.
	 */
	private static final int ID             = 0;
	private static final int DATE           = 1;
	private static final int MESSAGE_COUNT  = 2;
	private static final int RECIPIENT_IDS  = 3;
	private static final int SNIPPET        = 4;
	private static final int READ           = 5;
	private static final int HAS_ATTACHMENT = 6;

	private static final Uri DRAFT_URI = Uri.parse("content://sms/draft");

	private static final HashMap<Long, Conversation> sCache = new HashMap<Long, Conversation>();
	private static Thread sLoader = null;

	private String mRecipientIds;
	private ContactList mRecipients;
	private long mDate;
	private int mMessageCount;
	private String mSnippet;
	private boolean mHasUnreadMessages;
	private boolean mHasAttachment;
	private boolean mHasDraft;

	/**
	 * A second init overwrites sLoader, so uninit then interrupts only the newest loader.
	 */
	public static void init(final Context context) {
		sLoader = new Thread(new Runnable() {
			public void run() {
				Cursor c = context.getContentResolver().query(sAllThreadsUri,
						ALL_THREADS_PROJECTION, null, null, null);
				if (c != null) {
					// The loop stops before the next row once the thread is interrupted;
					// interrupted() also clears the flag as it reads it.
					while (!Thread.interrupted() && c.moveToNext()) {
						from(context, c);
					}
					c.close();
				}
			}
		});
		sLoader.start();
	}

	public static void uninit() {
		if (sLoader != null) {
			sLoader.interrupt();
			sLoader = null;
		}
		// The clear runs after the interrupt, and the check in from keeps a row still being loaded
		// from refilling the emptied map.
		synchronized (sCache) {
			sCache.clear();
		}
	}

	public static boolean loadingThreads() {
		// The local copy keeps the null check and isAlive on the same thread while uninit may set
		// the field to null.
		Thread loader = sLoader;
		return loader != null && loader.isAlive();
	}

	/**
	 * The cursor sits on a row laid out as ALL_THREADS_PROJECTION.
	 */
	public static Conversation from(Context context, Cursor cursor) {
		long threadId = cursor.getLong(ID);
		Conversation conv;
		synchronized (sCache) {
			conv = sCache.get(threadId);
			if (conv == null) {
				conv = new Conversation();
				// An interrupted loader still gets a filled object, but the object is not stored,
				// so uninit's clear is not undone.
				if (!Thread.currentThread().isInterrupted()) {
					sCache.put(threadId, conv);
				}
			}
		}
		// fill runs outside the sCache lock, so its provider queries do not block other threads'
		// cache lookups.
		conv.fill(context, threadId, cursor);
		return conv;
	}

	private synchronized void fill(Context context, long threadId, Cursor cursor) {
		String recipientIds = cursor.getString(RECIPIENT_IDS);
		// Recipients are rebuilt only when the id string changes; String.valueOf turns null ids
		// into "null", so a null column still compares equal from one fill to the next.
		if (mRecipients == null || !String.valueOf(recipientIds).equals(mRecipientIds)) {
			mRecipientIds = String.valueOf(recipientIds);
			mRecipients = ContactList.getByIds(context, recipientIds);
		}
		mDate = cursor.getLong(DATE);
		mMessageCount = cursor.getInt(MESSAGE_COUNT);
		mSnippet = cursor.getString(SNIPPET);
		// A read value of 0 marks the thread as having unread messages.
		mHasUnreadMessages = cursor.getInt(READ) == 0;
		mHasAttachment = cursor.getInt(HAS_ATTACHMENT) != 0;

		// The flag is reset first, so a null draft cursor leaves it false; any draft row for this
		// thread sets it true.
		mHasDraft = false;
		Cursor draft = context.getContentResolver().query(DRAFT_URI, new String[] { "_id" },
				"thread_id = ?", new String[] { String.valueOf(threadId) }, null);
		if (draft != null) {
			mHasDraft = draft.getCount() > 0;
			draft.close();
		}
	}

	public synchronized ContactList getRecipients() {
		return mRecipients;
	}

	public synchronized boolean getHasAttachment() {
		return mHasAttachment;
	}

	public synchronized long getDate() {
		return mDate;
	}

	public synchronized int getMessageCount() {
		return mMessageCount;
	}

	public synchronized boolean getHasDraft() {
		return mHasDraft;
	}

	public synchronized boolean getHasUnreadMessages() {
		return mHasUnreadMessages;
	}

	public synchronized String getSnippet() {
		return mSnippet;
	}
}
