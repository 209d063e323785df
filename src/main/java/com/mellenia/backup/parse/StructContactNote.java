/*
 * One note attached to a contact, with its row id and position.
 */
package com.mellenia.backup.parse;

public class StructContactNote {
	public long id;
	public long position;
	public String note 	= "";		// 备注
}
