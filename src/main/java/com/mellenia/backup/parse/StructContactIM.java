package com.mellenia.backup.parse;

/**
 * One IM entry. type with label, and protocol with customProtocol, each pair a code with free
 * text.
 */
public class StructContactIM {
	public long id;
	public long position;
	public String data 	= "";		// 数据 DATA的条目
	public int type;				// 类型
									//   StructCommonDataKinds.*.TYPE_HOME     主页
									//   StructCommonDataKinds.*.TYPE_WORK     工作
									//   StructCommonDataKinds.*.TYPE_OTHER    其他
									//   StructCommonDataKinds.*.TYPE_CUSTOM   自定义
	public String label	= "";		// 这个是当且仅当TYPE_CUSTOM时用
	public int protocol;			// TYPE_* of IM.
	public String customProtocol = "";	// 自定义协议，当且仅当protocol为PROTOCOL_CUSTOM时定用
}
