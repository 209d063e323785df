/*
 * Holds one SMS backup split into inbox, failed, sent and outbox lists, with a has-backup flag
 * false at construction.
 */
package com.mellenia.backup.parse;

import java.util.Vector;

public class StructSms {
	public boolean bHasBackup;

	public StructSms() {
		bHasBackup = false;
		mInbox = new Vector<StructSmsInbox>();
		mFailed = new Vector<StructSmsFailed>();
		mSent = new Vector<StructSmsSent>();
		mOutbox = new Vector<StructSmsOutbox>();
	}

	public void freeAllList() {
		if (mInbox != null) {
			mInbox.clear();
		}
		if (mFailed != null) {
			mFailed.clear();
		}
		if (mSent != null) {
			mSent.clear();
		}
		if (mOutbox != null) {
			mOutbox.clear();
		}

		// Lists are nulled after clearing, so they must not be used after freeAllList; repeat
		// calls are harmless.
		mInbox = null;
		mFailed = null;
		mSent = null;
		mOutbox = null;
	}

	public Vector<StructSmsInbox> mInbox;
	public Vector<StructSmsFailed> mFailed;
	public Vector<StructSmsSent> mSent;
	public Vector<StructSmsOutbox> mOutbox;
}
