/*
 * Serializes contact, call-log and SMS inbox records into one XML document through a single
 * Android XmlSerializer that writes into the caller's BufferedWriter. Calls must come in document
 * order: writeStartDocument first, because it binds the serializer to the writer and emits the XML
 * declaration, then any number of record writers, then writeEndDocument. Each record writer opens
 * an item element, emits one child element per field through the private writeTag overloads, and
 * closes the item. Serializer exceptions are caught inside each method and do not reach the
 * caller.
 */
package com.mellenia.backup.xmlparse;

import android.util.Xml;

import com.mellenia.backup.BackupUtils;
import com.mellenia.backup.parse.StructCallLog;
import com.mellenia.backup.parse.StructContact;
import com.mellenia.backup.parse.StructContactEmail;
import com.mellenia.backup.parse.StructContactEvent;
import com.mellenia.backup.parse.StructContactGroupShip;
import com.mellenia.backup.parse.StructContactIM;
import com.mellenia.backup.parse.StructContactNickname;
import com.mellenia.backup.parse.StructContactNote;
import com.mellenia.backup.parse.StructContactOrganiza;
import com.mellenia.backup.parse.StructContactPhone;
import com.mellenia.backup.parse.StructContactPhoto;
import com.mellenia.backup.parse.StructContactPostal;
import com.mellenia.backup.parse.StructContactRelation;
import com.mellenia.backup.parse.StructContactStructure;
import com.mellenia.backup.parse.StructContactWebsite;
import com.mellenia.backup.parse.StructSmsInbox;

import java.io.BufferedWriter;
import java.io.IOException;
import org.xmlpull.v1.XmlSerializer;

public class PullParseHandler implements BackupXmlUtils.Defs, BackupUtils.Defs {
	
	/**
	 * Supplied by the caller and attached to the serializer only in writeStartDocument; it is
	 * never closed here, so the caller keeps ownership and must close it after writeEndDocument.
	 */
	private BufferedWriter mBWriter = null;	// 备份xml文件的BufferedWriter
	/**
	 * Created once per handler and shared by every write method, so one handler holds the state of
	 * exactly one document and its open tags.
	 */
	private XmlSerializer mXmlSeri = null;  // 备份xml文件的XmlSerializer
	
	public PullParseHandler(BufferedWriter writer) {
		mBWriter = writer;
		mXmlSeri = Xml.newSerializer();
	}
	
	/*********************************************************************
	 * XML编写文件相关方法
	 * ******************************************************************/
	/**
	 * 写入xml文件头部信息<?xml version="1.0" encoding="utf-8" standalone="yes"?>
	 */
	public void writeStartDocument() {
		// setOutput has to happen before any other serializer call; if this method is skipped,
		// every later write raises IllegalStateException, which is caught and printed, and nothing
		// reaches the file.
		try {
			mXmlSeri.setOutput(mBWriter);		// 设置输出
			// The catch blocks below are empty, so a failure here leaves no trace, unlike the
			// other methods, which print the stack trace.
			mXmlSeri.startDocument("UTF-8", true);											//文档开始
		} catch (IllegalArgumentException e) {
		} catch (IllegalStateException e) {
		} catch (IOException e) {
		}
	}
	
	/**
	 * 对应writeStartDocument()，用于xml文件结尾
	 */
	public void writeEndDocument() {
		try {
			// endDocument closes any tags still open and flushes the serializer's output into the
			// writer, so it belongs after the last record and before the caller closes the writer.
			mXmlSeri.endDocument(); //文档结束
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 写入xml标签开始，如<Contact>
	 * @param name 标签名称，如Contact
	 */
	public void writeStartTag(String name) {
		try {
			// The empty namespace string writes the element without a namespace prefix; the same
			// convention is used for every tag and attribute here.
			mXmlSeri.startTag("", name);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/* 写入xml标签结束，如</Contact> */
	public void writeEndTag(String name) {
		try {
			mXmlSeri.endTag("", name);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/** 写入xml标签属性 */
	public void writeTagAttr(String name, String value){
		try {
			// An attribute is only accepted right after writeStartTag and before any text or child
			// element; otherwise the serializer throws IllegalStateException, which is caught and
			// printed here.
			mXmlSeri.attribute("", name, value);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/* 写入一个标签，如<name>value</name> */
	private void writeTag(XmlSerializer xml, String tag, String value) {
		try {
			// Null becomes the empty string so that a missing field still produces its element
			// with empty text, keeping the child list of every item the same.
			value = (value == null)?"":value;
			
			// The xml parameter is not consulted; output always goes through mXmlSeri, which all
			// overloads share.
			mXmlSeri.startTag("", tag);							//写入标签开始
			mXmlSeri.text(value);							//写入标签文本
			mXmlSeri.endTag("", tag);							//写入标签结束
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/* 将字节数组以十六进制文本写入一个标签 */
	private void writeTag(XmlSerializer xml, String tag, byte[] value) {
		// Encodes each byte as two lowercase hex digits, high nibble first, so n bytes give 2n
		// characters; the array must not be null, because the for-each loop dereferences it.
		StringBuilder sb = new StringBuilder();
		for (byte b : value) {
			// The mask is needed because >> sign-extends negative bytes: for byte 0xA6 (-90), b >>
			// 4 is -6, and -6 & 0x0f gives 10.
			int h = (b >> 4) & 0x0f;
			// Values 10 to 15 map to 'a' through 'f' and 0 to 9 map to '0' through '9'; in the
			// 0xA6 example 10 gives 'a', and the low nibble 6 gives '6', producing "a6".
			sb.append((char) ((h >= 10)? (h + 'a' - 10) : (h + '0')));
			h = b & 0x0f;
			sb.append((char) ((h >= 10)? (h + 'a' - 10) : (h + '0')));
		}
		
		this.writeTag(xml, tag, sb.toString());
	}
	
	/* 写入一个标签，如<name>value</name> */
	private void writeTag(XmlSerializer xml, String tag, long value) {
		// Written as decimal text, for example -1 becomes "-1", and then passed through the String
		// overload.
		this.writeTag(xml, tag, String.valueOf(value));
	}
	
	/* 写入一个标签，如<name>value</name> */
	private void writeTag(XmlSerializer xml, String tag, int value) {
		this.writeTag(xml, tag, String.valueOf(value));
	}

	/** XML写入联系人Contact绑定的数据 */
	public void writeTag(StructContact obj) {
		// Base fields come first, then each data section in a fixed order; a section element
		// repeats once per row in its list, and an empty list writes nothing for that section.
		this.writeStartTag("ContactItem");
		
		// 写入联系人基本信息
		this.writeTag(mXmlSeri, "Contact_id", obj.contactId);
		this.writeTag(mXmlSeri, "Contact_display_name", obj.display_name);
		this.writeTag(mXmlSeri, "Contact_has_phone_number", obj.hasPhoneNumber);
		this.writeTag(mXmlSeri, "Contact_times_contacted", obj.timesContacted);
		this.writeTag(mXmlSeri, "Contact_last_time_contacted", obj.lastTimeContacted);
		this.writeTag(mXmlSeri, "Contact_starred", obj.starred);
		this.writeTag(mXmlSeri, "Contact_custom_ringtone",	obj.customRingtone);
		this.writeTag(mXmlSeri, "Contact_send_to_voicemail", obj.sendToVoicemail);
		
		// 写入联系人电话信息
		for(StructContactPhone item : obj.mPhone){
			// Every section follows the same pattern: open the section tag, write one child per
			// column, and close it before the next row, so the rows stay siblings inside
			// ContactItem.
			this.writeStartTag("Phone");
			this.writeTag(mXmlSeri, "Phone_id", item.id);
			this.writeTag(mXmlSeri, "Phone_data1", item.number);
			this.writeTag(mXmlSeri, "Phone_data2", item.type);
			this.writeTag(mXmlSeri, "Phone_data3", item.label);
			this.writeEndTag("Phone");
		}
		
		// 写入联系人邮箱信息
		for(StructContactEmail item : obj.mEmail){
			this.writeStartTag("Email");
			this.writeTag(mXmlSeri, "Email_id", item.id);
			this.writeTag(mXmlSeri, "Email_data1", item.data);
			this.writeTag(mXmlSeri, "Email_data2", item.type);
			this.writeTag(mXmlSeri, "Email_data3", item.label);
			this.writeEndTag("Email");
		}
		
		// 写入联系人分组信息
		for(StructContactGroupShip item : obj.mGroup){
			this.writeStartTag("GroupShip");
			this.writeTag(mXmlSeri, "GroupShip_id", item.groupId);
			this.writeTag(mXmlSeri, "GroupShip_data1", item.grouprowId);
			this.writeTag(mXmlSeri, "GroupShip_group_sourceid", item.groupsourceId);
			this.writeEndTag("GroupShip");
		}
		
		// 写入IM消息
		for(StructContactIM item : obj.mIM){
			this.writeStartTag("Im");
			this.writeTag(mXmlSeri, "Im_id", item.id);
			this.writeTag(mXmlSeri, "Im_data1", item.data);
			this.writeTag(mXmlSeri, "Im_data2", item.type);
			this.writeTag(mXmlSeri, "Im_data3", item.label);
			this.writeTag(mXmlSeri, "Im_data5", item.protocol);
			this.writeTag(mXmlSeri, "Im_data6", item.customProtocol);
			this.writeEndTag("Im");
		}
		
		// 写入联系人昵称
		for(StructContactNickname item : obj.mNick){
			this.writeStartTag("Nickname");
			this.writeTag(mXmlSeri, "Nick_id", item.id);
			this.writeTag(mXmlSeri, "Nick_data1", item.name);
			this.writeTag(mXmlSeri, "Nick_data2", item.type);
			this.writeTag(mXmlSeri, "Nick_data3", item.label);
			this.writeEndTag("Nickname");
		}
		
		// 写入联系人备注
		for(StructContactNote item : obj.mNote){
			this.writeStartTag("Note");
			this.writeTag(mXmlSeri, "Note_id", item.id);
			this.writeTag(mXmlSeri, "Note_data1", item.note);
			this.writeEndTag("Note");
		}
		
		// 写入联系人机构
		for(StructContactOrganiza item : obj.mOrgan){
			this.writeStartTag("Organization");
			this.writeTag(mXmlSeri, "Organ_id", item.id);
			this.writeTag(mXmlSeri, "Organ_data1", item.company);
			this.writeTag(mXmlSeri, "Organ_data2", item.type);
			this.writeTag(mXmlSeri, "Organ_data3", item.label);
			this.writeTag(mXmlSeri, "Organ_data4", item.title);
			this.writeTag(mXmlSeri, "Organ_data5", item.department);
			this.writeTag(mXmlSeri, "Organ_data6", item.job);
			this.writeTag(mXmlSeri, "Organ_data7", item.symbol);
			this.writeTag(mXmlSeri, "Organ_data8", item.phoneticName);
			this.writeTag(mXmlSeri, "Organ_data9", item.officeLocation);
			this.writeEndTag("Organization");
		}
		
		// 写入联系人事件
		for(StructContactEvent event : obj.mEvent){
			this.writeStartTag("Event");
			this.writeTag(mXmlSeri, "Event_id", event.id);
			this.writeTag(mXmlSeri, "Event_data1", event.date);
			this.writeTag(mXmlSeri, "Event_data2", event.type);
			this.writeTag(mXmlSeri, "Event_data3", event.label);
			this.writeEndTag("Event");
		}
		
		// 写入联系人头像
		for(StructContactPhoto item : obj.mPhoto){
			this.writeStartTag("Photo");
			this.writeTag(mXmlSeri, "Photo_id", item.id);
			// A null photo is written as an empty Photo_data15 element instead of being passed on,
			// so it produces the same output as empty photo data.
			if(item.photos == null){
				this.writeTag(mXmlSeri, "Photo_data15", "");
			} else{
				this.writeTag(mXmlSeri, "Photo_data15", item.photos);
			}
			this.writeEndTag("Photo");
		}
		
		// 写入联系人关系人
		for(StructContactRelation item : obj.mRelat){
			this.writeStartTag("Relation");
			// The tag names, including Relat__id exactly as spelled, are the keys a reader of
			// these files matches on, so renaming any of them breaks reading files already
			// written.
			this.writeTag(mXmlSeri, "Relat__id", item.id);
			this.writeTag(mXmlSeri, "Relat_data1", item.name);
			this.writeTag(mXmlSeri, "Relat_data2", item.type);
			this.writeTag(mXmlSeri, "Relat_data3", item.label);
			this.writeEndTag("Relation");
		}
		
		// 写入联系人结构化人名
		for(StructContactStructure item : obj.mSturct){
			// The list is named mSturct and the field diaplayname; these names must be kept as
			// they stand when editing, because they are the names the struct defines.
			this.writeStartTag("StructuredName");
			this.writeTag(mXmlSeri, "Struct_id", item.id);
			this.writeTag(mXmlSeri, "Struct_data1", item.diaplayname);
			this.writeTag(mXmlSeri, "Struct_data2", item.givenname);
			this.writeTag(mXmlSeri, "Struct_data3", item.familyname);
			this.writeTag(mXmlSeri, "Struct_data4", item.prefix);
			this.writeTag(mXmlSeri, "Struct_data5", item.middlename);
			this.writeTag(mXmlSeri, "Struct_data6", item.suffix);
			this.writeTag(mXmlSeri, "Struct_data7", item.phoneticGivenName);
			this.writeTag(mXmlSeri, "Struct_data8", item.phoneticMiddleName);
			this.writeTag(mXmlSeri, "Struct_data9", item.phoneticFamilyName);
			this.writeEndTag("StructuredName");
		}
		
		// 写入联系人通讯地址
		for(StructContactPostal item : obj.mPostal){
			this.writeStartTag("Postal");
			this.writeTag(mXmlSeri, "Postal_id", item.id);
			this.writeTag(mXmlSeri, "Postal_data1", item.formattedAddress);
			this.writeTag(mXmlSeri, "Postal_data2", item.type);
			this.writeTag(mXmlSeri, "Postal_data3", item.label);
			this.writeTag(mXmlSeri, "Postal_data4", item.street);
			this.writeTag(mXmlSeri, "Postal_data5", item.pobox);
			this.writeTag(mXmlSeri, "Postal_data6", item.neighborhood);
			this.writeTag(mXmlSeri, "Postal_data7", item.city);
			this.writeTag(mXmlSeri, "Postal_data8", item.region);
			this.writeTag(mXmlSeri, "Postal_data9", item.postcode);
			this.writeTag(mXmlSeri, "Postal_data10", item.country);
			this.writeEndTag("Postal");
		}
		
		// 写入联系人网站地址
		for(StructContactWebsite item : obj.mWeb){
			this.writeStartTag("Website");
			this.writeTag(mXmlSeri, "Web_id", item.id);
			this.writeTag(mXmlSeri, "Web_data1", item.url);
			this.writeTag(mXmlSeri, "Web_data2", item.type);
			this.writeTag(mXmlSeri, "Web_data3", item.label);
			this.writeEndTag("Website");
		}
		
		this.writeEndTag("ContactItem");
	}

	/** XML写入通话记录类对象 */
	public void writeTag(StructCallLog obj) {
		// Produces one flat CallLogItem with nine children and no nested sections; the order of
		// the children is fixed by the order of these calls.
		this.writeStartTag("CallLogItem");
		this.writeTag(mXmlSeri, "Call_id", obj.id);
		this.writeTag(mXmlSeri, "Call_type", obj.type);
		this.writeTag(mXmlSeri, "Call_number", obj.number);
		this.writeTag(mXmlSeri, "Call_date", obj.date);	
		this.writeTag(mXmlSeri, "Call_duration", obj.duration);
		// The field news is written under the tag Call_new; the tag name and the field name
		// differ, so renaming either one does not rename the other.
		this.writeTag(mXmlSeri, "Call_new", obj.news);
		this.writeTag(mXmlSeri, "Call_name", obj.cachedname);
		this.writeTag(mXmlSeri, "Call_numbertype", obj.cachednumbertype);
		this.writeTag(mXmlSeri, "Call_numberlabel",	obj.cachednumberlabel);
		this.writeEndTag("CallLogItem");
	}

	/** XML写入短信记录类对象 */
	public void writeTag(StructSmsInbox obj) {
		// Produces one flat SmsInboxItem with thirteen children in a fixed order, ending with
		// Inbox_locked.
		this.writeStartTag("SmsInboxItem");
		this.writeTag(mXmlSeri, "Inbox_id", obj.id);
		this.writeTag(mXmlSeri, "Inbox_thread_id", obj.thread_id);	
		this.writeTag(mXmlSeri, "Inbox_address", obj.address);
		this.writeTag(mXmlSeri, "Inbox_date", obj.date);
		this.writeTag(mXmlSeri, "Inbox_protocol", obj.protocol);
		this.writeTag(mXmlSeri, "Inbox_read", obj.read);
		this.writeTag(mXmlSeri, "Inbox_status", obj.status);
		this.writeTag(mXmlSeri, "Inbox_type", obj.type);
		this.writeTag(mXmlSeri, "Inbox_reply_path_present",	obj.reply_path_present);
		this.writeTag(mXmlSeri, "Inbox_subject", obj.subject);
		// The serializer's text() escapes characters such as < and & in the message body, so
		// arbitrary SMS text keeps the document well-formed.
		this.writeTag(mXmlSeri, "Inbox_body", obj.body);
		this.writeTag(mXmlSeri, "Inbox_service_center", obj.service_center);
		this.writeTag(mXmlSeri, "Inbox_locked", obj.locked);
		this.writeEndTag("SmsInboxItem");
	}

}
