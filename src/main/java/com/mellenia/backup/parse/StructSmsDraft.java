package com.mellenia.backup.parse;

/**
 * One draft message. address, subject and body start null, unlike StructSmsInbox where they start
 * empty.
 */
public class StructSmsDraft {
	public long id;				// 主键
	public int backupType;		// 备份类型
	public int thread_id;		// 会话ID
	public String address;		// 地址
	public String subject;		// 主题
	public long date;			// 日期
	public String body;			// 正文
	public int locked ;			// 是否被锁定
	public int type;			// 短信类型
	public int read;            // 是否已读
	public int status;          // 短信状态
	public int protocol;        // 短信协议
	public int service_center;  // 短信服务中心
	public int reply_path_present; // 是否回复
}
