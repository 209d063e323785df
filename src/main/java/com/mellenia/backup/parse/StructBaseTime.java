/*
 * Record of id, position and time; equality and hashing look only at time.
 */
package com.mellenia.backup.parse;

/**
 * 基本结构信息
 * 
 */
public class StructBaseTime {
	public long	id;
	public long	position;
	public long	time;

	@Override
	public boolean equals(Object o) {
		// Two rows with different ids but the same time are equal.
		StructBaseTime nm = (StructBaseTime)o;
		if (nm == null)
			return false;
		if (nm.time == time)
			return true;
		return false;
	}
	
	@Override
	public int hashCode() {
		// Hashes time's decimal text, matching equals.
		String font = String.format("%d", time);
		return font.hashCode();
	}
}
