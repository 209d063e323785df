/*
 * Browser backup container: bookmark and search lists plus a has-backup flag, starting false.
 */
package com.mellenia.backup.parse;

import java.util.Vector;

public class StructBrowser {
	public boolean bHasBackup;

	public StructBrowser() {
		bHasBackup = false;
		mBookmark = new Vector<StructBrowserBookmark>();
		mSearch = new Vector<StructBrowserSearch>();
	}

	public void freeAllList() {
		if (mBookmark != null) {
			mBookmark.clear();
		}
		if (mSearch != null) {
			mSearch.clear();
		}

		// Lists become null here; callers must not touch them after freeing.
		mBookmark = null;
		mSearch = null;
	}

	public Vector<StructBrowserBookmark> mBookmark;
	public Vector<StructBrowserSearch> mSearch;
}
