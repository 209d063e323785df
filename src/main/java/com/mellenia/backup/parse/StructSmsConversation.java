/*
 * One SMS thread summary: thread id, snippet and message count.
 */
package com.mellenia.backup.parse;

import android.util.Log;

public class StructSmsConversation {
	private static final String TAG = "StructSmsConversation";
	public long id;					// 主键
	public int backupType;			// 是哪一种备份信息
	public int thread_id;			// 会话ID
	public String snippet = "";		// 摘要
	public int msgCount;			// 数量
	
	@Override
	public String toString() {
		// Field values go only to the verbose log; the returned string is Object's default text.
		Log.v(TAG, "id: " 			+ id
				+  ", backupType: "  	+ backupType
				+  ", thread_id: "  	+ thread_id
				+  ", msgCount: "  		+ msgCount
				+  ", snippet: "    	+ snippet);
		
		return super.toString();
	}
}
