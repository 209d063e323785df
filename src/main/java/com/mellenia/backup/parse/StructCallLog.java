/*
 * One call log entry: number, type, date, duration and cached caller details, strings defaulting
 * empty.
 */
package com.mellenia.backup.parse;

public class StructCallLog {
	public long id;
	public int backupType;				// 备份类型
	public String number 		= "";
	public int type;					// 类型(1：呼入，2：呼出，3：未接)
	public long date;					// 时间
	public long duration;				// 通话时间
	public int news;					// 是否已查看
	public String cachedname 		= "";
	public String cachednumberlabel = "";
	public int cachednumbertype;
}
