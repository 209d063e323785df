package com.mellenia.backup.parse;

/**
 * One phone entry, with number and label starting empty. No equals is overridden, so Vector
 * lookups such as contains match by reference, not by number.
 */
public class StructContactPhone {
	public long id;
	public long position;
	/**
	 * Kept as a String, so formatting characters and leading zeros are kept as given.
	 */
	public String number	= "";	// 号码
	public int type;				// 号码类型
									//   StructCommonDataKinds.*.TYPE_HOME             主页
									//   StructCommonDataKinds.*.TYPE_MOBILE           移动电话
									//   StructCommonDataKinds.*.TYPE_WORK             工作
									//   StructCommonDataKinds.*.TYPE_OTHER            其他
									//   StructCommonDataKinds.*.TYPE_CUSTOM           Custom
									//   StructCommonDataKinds.Phone.TYPE_FAX_WORK     X.400传真
									//   StructCommonDataKinds.Phone.TYPE_FAX_HOME     X.400传真
									//   StructCommonDataKinds.Phone.TYPE_PAGER        传呼
									//   StructCommonDataKinds.Phone.TYPE_OTHER_FAX    工作电子文件-传真
									//   StructCommonDataKinds.Phone.TYPE_CAR          汽车电话
									//   StructCommonDataKinds.Phone.TYPE_COMPANY_MAIN 公司电话
									//   StructCommonDataKinds.Phone.TYPE_ISDN         ISDN
									//   StructCommonDataKinds.Phone.TYPE_MAIN         主要
									//   StructCommonDataKinds.Phone.TYPE_RADIO        无线电
									//   StructCommonDataKinds.Phone.TYPE_TELEX        Telex
									//   StructCommonDataKinds.Phone.TYPE_TTY_TDD      TTY TTD电话
									//   StructCommonDataKinds.Phone.TYPE_WORK_MOBILE  工作移动
									//   StructCommonDataKinds.Phone.TYPE_WORK_PAGER   工作传呼
									//   StructCommonDataKinds.Phone.TYPE_CALLBACK     回电
	public String label 	= "";	// Label
}
