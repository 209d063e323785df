/*
 * One organization entry for a contact: company, type with custom label, title, department and
 * related text fields, all empty by default.
 */
package com.mellenia.backup.parse;

public class StructContactOrganiza {
	public long id;
	public long position;
	public String company 		= "";	// 公司
	public int type;					// 类型
										//   Organizations.TYPE_WORK
										//   Organizations.TYPE_OTHER
										//   Organizations.TYPE_CUSTOM
	public String label 		= "";	// 标签
	public String title 		= "";	// 职称
	public String department 	= "";	// 部门
	public String job 			= "";
	public String symbol 		= "";
	public String phoneticName	= "";
	public String officeLocation = "";
}
