/*
 * One contact photo as raw bytes, null until assigned.
 */
package com.mellenia.backup.parse;

public class StructContactPhoto {
	public long id;
	public byte[] photos;			// 照片
	public long position;
}
