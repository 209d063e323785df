/*
 * Row id and position record; equality and hashing use only id.
 */
package com.mellenia.backup.parse;

/**
 * 基本结构信息
 * 
 */
public class StructBase {
	public long	id;
	public long	position;

	@Override
	public boolean equals(Object o) {
		StructBase nm = (StructBase)o;
		if (nm == null)
			return false;
		if (nm.id == id)
			return true;
		return false;
	}
	
	@Override
	public int hashCode() {
		// Hashes the decimal text of id, consistent with equals.
		String font = String.format("%d", id);
		return font.hashCode();
	}
}
