package com.mellenia.backup.parse;

/**
 * 对应Groups表
 */
public class StructContactGroup {
	/**
	 * One group row. title, note and systemId start empty, and the flags start at 0.
	 */
	public long id;					// 主键
	public String title	= "";		// 名字
	public String note	= "";		// 分组说明
	public int shouldSync;			// 是否需要同步
	public int visible;				// 是否可见，0：隐藏，1：可见
	public
	String systemId	= "";	    	// 系统ID
	public int deleted;				// 是否已被删除(0：否，1：是)
	
	// 备份参数信息
	public int backupType;			// 是哪一种备份信息
}
