package com.mellenia.backup.parse;

/**
 * One website entry. url and label start empty, not null.
 */
public class StructContactWebsite {
	public long id;
	public long position;
	// @ANDROID	：ContactsContract.CommonDataKinds.Website
	public String url	= "";
	public String label = "";		// 标签
	public int type;				// TYPE_* of Website. 自定义拥有label
}
