package com.mellenia.backup.parse;

/**
 * One nickname. name and label start empty, not null.
 */
public class StructContactNickname {
	public long id;
	public long position;
	public String name	= "";		// Nickname or Callsign
	public String label	= "";		// Label
	public int type;				// TYPE_* of Nickname. TYPE_CUSTOM拥有label
}
