/*
 * One saved browser search term with its id, backup type and date.
 */
package com.mellenia.backup.parse;

public class StructBrowserSearch {
	public long id;
	public int backupType;
	public String search 	= "";
	public long date;
}
