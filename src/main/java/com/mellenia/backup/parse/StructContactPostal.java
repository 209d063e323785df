/*
 * One postal address for a contact, kept both as formatted text and as split parts, all empty by
 * default.
 */
package com.mellenia.backup.parse;

public class StructContactPostal {
	public long id;
	public long position;
	// PostalAddresses
	public String formattedAddress	= "";
	public String label				= "";
	public String street			= "";
	public String pobox				= "";
	public String neighborhood		= "";
	public String city				= "";	
	public String region			= "";
	public String postcode			= "";
	public String country			= "";
	public int	type;		// TYPE_* of Postal. TYPE_CUSTOM拥有label
}
