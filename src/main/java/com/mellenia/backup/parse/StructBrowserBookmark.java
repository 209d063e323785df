package com.mellenia.backup.parse;

/**
 * One browser row. url and title start empty, while favicon starts null.
 */
public class StructBrowserBookmark {
	public long id;
	public int backupType;				// 备份类型
	public String url 		= "";		// 网址
	public int visits;					// 访问次数
	public long date;					// 访问时间
	public int  bookmark;				// 是否书签
	public String title		= "";		// 名称
	public byte[] favicon;				// 网站图标
	public long created;				// 创建时间
}
