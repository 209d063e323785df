/*
 * One structured name for a contact: display, given, family, middle, prefix, suffix and phonetic
 * parts, all empty strings by default.
 */
package com.mellenia.backup.parse;

public class StructContactStructure {
	public long id;
	public long position;
	// StructuredName
	public String diaplayname		= "";
	public String givenname			= "";
	public String familyname		= "";
	public String prefix			= "";
	public String middlename		= "";
	public String suffix			= "";
	public String phoneticGivenName	= "";
	public String phoneticMiddleName= "";
	public String phoneticFamilyName= "";
}
