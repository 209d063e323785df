package com.mellenia.backup.parse;

/**
 * One relation entry. name and label start empty, not null.
 */
public class StructContactRelation {
	public long id;
	public long position;
	// Relationship
	// @ANDROID	：ContactsContract.CommonDataKinds.Relation
	public String name	= "";		// 姓名
	public String label	= "";		// 标签
	public int type;				// TYPE_* of Relation. 自定义拥有label
}
