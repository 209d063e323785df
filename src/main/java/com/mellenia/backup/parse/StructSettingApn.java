package com.mellenia.backup.parse;

/**
 * One APN row. Every field, including port and mcc, is a String that starts null.
 */
public class StructSettingApn {
	public long id;					// 主键
	public String name;				// 名称
	public String apn;				// 接入点名称
	public String proxy;			// 网络代理
	public String port;				// 网络端口
	public String mmsc;				// 彩信服务器
	public String mmsproxy;			// 彩信MMS代理
	public String mmsport;			// 彩信MMS端口
	public String user;				// 用户名
	public String server;			// 服务器
	public String password;			// 密码
	public String authtype;			// 验证类型
	public String type;				// APN类型
	public String current;			// APN当前模式
	public String mcc;				// 移动国家代码
	public String mnc;				// 移动网络代码
	public String numeric;			// 运营商数字代码
}
