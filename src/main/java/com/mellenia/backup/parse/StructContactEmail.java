package com.mellenia.backup.parse;

/**
 * One email entry. data and label start empty, so an unused label is "", not null.
 */
public class StructContactEmail {
	public long id;
	public long position;
	public String data 	= "";		// 数据 DATA的条目
	public int type;				// 类型
									//   StructCommonDataKinds.*.TYPE_HOME     主页
									//   StructCommonDataKinds.*.TYPE_WORK     工作
									//   StructCommonDataKinds.*.TYPE_OTHER    其他
									//   StructCommonDataKinds.*.TYPE_CUSTOM   自定义
	public String label	= "";		// Email标签，当且仅当TYPE_CUSTOM时定用
}
