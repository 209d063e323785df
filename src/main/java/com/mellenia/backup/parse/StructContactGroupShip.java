/*
 * Links a contact to one group; both ids start at -1 and the source id empty.
 */
package com.mellenia.backup.parse;

/**
 * 一个联系人可以拥有多个分组，该表有点归一化的意思，拥有一个联系人的分组关系
 */
public class StructContactGroupShip {
	public long position;
	public long groupId		= -1;		// 分组关联类型：INTEGER，
	public long grouprowId	= -1;		// 分组关联类型：INTEGER，
    public String groupsourceId = "";
}
