package com.mellenia.backup.parse;

/**
 * One contact event. date is kept as text, not as a long.
 */
public class StructContactEvent {
	public long id;
	public long position;
	public String date	= "";		// 数据 DATA的条目
	public String label	= "";		// TYPE_CUSTOM中拥有
	public int	type;				// TYPE_* of Event.
}
