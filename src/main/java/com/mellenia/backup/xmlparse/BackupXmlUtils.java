/*
 * Defines every string constant used as an XML element or field name in a device backup document,
 * with nothing but constants and no logic. Each data kind (alarms, call log, calendars and their
 * events, attendees, reminders, alerts and extended properties, four SMS folders, browser
 * bookmarks and searches, and contacts) gets a container tag, a per-record item tag and a set of
 * field keys carrying a short prefix of their own. Code that writes a backup and code that reads
 * one can only agree on names by using the same constant values. The string value, not the Java
 * constant name, is what appears in the document, and in several places the two differ.
 */
package com.mellenia.backup.xmlparse;

/**
 * Holds nothing but the nested Defs interface, so any use of these names goes through
 * BackupXmlUtils.Defs or through a class that implements Defs.
 */
public class BackupXmlUtils {
	
	/**
	 * Fields declared in an interface are implicitly public, static and final, so every constant
	 * here is public even where the modifier is left out. A nested interface is implicitly static.
	 * All values are compile-time constants, which Java inlines into the classes that read them,
	 * so changing a value needs those classes recompiled before they see the new string.
	 */
	public interface Defs {
		
        /** ****************** Alarm ********************* */
        static final String TAG_ALARM = "Alarm";
        /**
         * Each kind pairs an outer tag with an item tag, here "Alarm" and "AlarmItem", and every
         * alarm field key starts with "Alarm_".
         */
        static final String TAG_ALARM_ITEM = "AlarmItem";

        /**
         * The kind prefix keeps keys with the same suffix apart. For example, the alarm id is
         * "Alarm_id" while the call log id is "Call_id", so the two never share one string.
         */
        static final String ALARM_ID = "Alarm_id";
        static final String ALARM_HOUR = "Alarm_hour";
        static final String ALARM_MINUTES = "Alarm_minutes";
        static final String ALARM_DAYS_OF_WEEK = "Alarm_daysofweek";
        static final String ALARM_ALARM_TIME = "Alarm_alarmtime";
        static final String ALARM_ENABLED = "Alarm_enabled";
        static final String ALARM_VIBRATE = "Alarm_vibrate";
        static final String ALARM_MESSAGE = "Alarm_message";
        static final String ALARM_ALERT = "Alarm_alert";
        
        /** ****************** Call Log ********************* */
        static final String TAG_CALLLOG = "CallLog";
        /**
         * Call log keys use the shorter prefix "Call_" rather than the tag text "CallLog".
         */
        static final String TAG_CALLLOG_ITEM = "CallLogItem";
        
        /**
         * Several constant names say more than their values. CALLLOG_CACHED_NAME is stored as
         * "Call_name" and CALLLOG_CACHED_NUMBER_TYPE as "Call_numbertype", so a search through
         * document content has to look for the value.
         */
        static final String CALLLOG_ID = "Call_id";
        static final String CALLLOG_NUMBER = "Call_number";
        static final String CALLLOG_DATE = "Call_date";
        static final String CALLLOG_DURATION = "Call_duration";
        static final String CALLLOG_TYPE = "Call_type";
        static final String CALLLOG_NEW = "Call_new";
        static final String CALLLOG_CACHED_NAME = "Call_name";
        static final String CALLLOG_CACHED_NUMBER_TYPE = "Call_numbertype";
        static final String CALLLOG_CACHED_NUMBER_LABEL = "Call_numberlabel";
        
        /** ************calendar************** */
        static final String TAG_CALENDAR = "Calendar";
        static final String TAG_CALENDAR_ITEM = "CalendarItem";

        /**
         * Calendar keys all begin with "Calendar_", the same text as TAG_CALENDAR plus an
         * underscore.
         */
        static final String CALENDAR_ID = "Calendar_id";//id
        static final String CALENDAR_DISPLAY_NAME = "Calendar_displayName";//显示名称
        static final String CALENDAR_NAME = "Calendar_name";
        static final String CALENDAR_URL = "Calendar_url";
        static final String CALENDAR_SYNC_EVENTS = "Calendar_sync_events";
        static final String CALENDAR_LOCATION = "Calendar_location";//地点
        static final String CALENDAR_TIMEZONE = "Calendar_timezone";//时区，时间地域
        static final String CALENDAR_OWNER_ACCOUNT = "Calendar_ownerAccount";//主人的用户账号
        static final String CALENDAR_COLOR = "Calendar_color";
        static final String CALENDAR_ACCESS_LEVEL = "Calendar_access_level";//使用等级
        static final String CALENDAR_SYNC_ACCOUNT = "Calendar_sync_account";
        static final String CALENDAR_SYNC_ACCOUNT_TYPE = "Calendar_sync_account_type";
        static final String CALENDAR_SYNC_ID = "Calendar_sync_id";
        static final String CALENDAR_SYNC_VERSION = "Calendar_sync_version";
        static final String CALENDAR_SYNC_TIME = "Calendar_sync_time";
        /**
         * The Java name ends in SYNC_DATA, but the document carries "Calendar_sync_local_id".
         */
        static final String CALENDAR_SYNC_DATA = "Calendar_sync_local_id";//id
        static final String CALENDAR_SYNC_DIRTY = "Calendar_sync_dirty";
        static final String CALENDAR_SYNC_MARK = "Calendar_sync_mark";//sync mark
        static final String CALENDAR_ORGANIZER_CAN_RESPOND = "Calendar_organizerCanRespond";
        static final String CALENDAR_SELECTED = "Calendar_selected";//是否选中
        static final String CALENDAR_HIDDEN = "Calendar_hidden";//是否隐藏
        
        /** ************event************** */
        static final String TAG_EVENT = "Event";
        /**
         * Calendar event keys use the prefix "CEvent_", while contact event keys further down use
         * "Event_", so the two sets of keys do not collide.
         */
        static final String TAG_EVENT_ITEM = "EventItem";

		static final String EVENT_ID = "CEvent_id";
		/**
		 * This value begins with "cCEvent_" rather than "CEvent_", so a test for the "CEvent_"
		 * prefix does not match it.
		 */
		static final String EVENT_CALENDARS_ID = "cCEvent_alendar_id";
	    static final String EVENT_TITLE = "CEvent_title";
	    static final String EVENT_DESCRIPTION = "CEvent_description";
	    static final String EVENT_EVENT_LOCATION = "CEvent_eventLocation";
	    static final String EVENT_STATUS = "CEvent_eventStatus";
	    static final String EVENT_SYNC_VERSION = "CEvent_sync_version";
	    static final String EVENT_SYNC_TIME = "CEvent_sync_time";
	    static final String EVENT_DELETED = "CEvent_deleted";
	    static final String EVENT_SYNC_DATA = "CEvent_sync_local_id";
	    static final String EVENT_SYNC_DIRTY = "CEvent_sync_dirty";
	    static final String EVENT_SYNC_ACCOUNT = "CEvent_sync_account";
	    static final String EVENT_SYNC_ACCOUNT_TYPE = "CEvent_sync_account_type";
	    static final String EVENT_SYNC_ID = "CEvent_sync_id";
	    static final String EVENT_EVENT_TIMEZONE = "CEvent_eventTimezone";
	    static final String EVENT_DTSTART = "CEvent_dtstart";
	    static final String EVENT_DTEND = "CEvent_dtend";
	    static final String EVENT_DURATION = "CEvent_duration";
	    static final String EVENT_ALL_DAY = "CEvent_allDay";
	    static final String EVENT_ORIGINAL_INSTANCE_TIME = "CEvent_originalInstanceTime";
	    static final String EVENT_ORIGINAL_ALL_DAY = "CEvent_originalAllDay";
	    static final String EVENT_RRULE = "CEvent_rrule";
	    static final String EVENT_EXRULE = "CEvent_exrule";
	    static final String EVENT_RDATE = "CEvent_rdate";
	    static final String EVENT_EXDATE = "CEvent_exdate";
	    static final String EVENT_ORIGINAL_EVENT = "CEvent_originalEvent";
	    static final String EVENT_TRANSPARENCY = "CEvent_transparency";
	    static final String EVENT_VISIBILITY = "CEvent_visibility";
	    static final String EVENT_HAS_ALARM = "CEvent_hasAlarm";
	    static final String EVENT_HAS_EXTENDED_PROPERTIES = "CEvent_hasExtendedProperties";
	    static final String EVENT_GUESTS_CAN_INVITE_OTHERS = "CEvent_guestsCanInviteOthers";
	    static final String EVENT_GUESTS_CAN_MODIFY = "CEvent_guestsCanModify";
	    static final String EVENT_ORGANIZER = "CEvent_organizer";
	    static final String EVENT_GUESTS_CAN_SEE_GUESTS = "CEvent_guestsCanSeeGuests";
	    static final String EVENT_HAS_ATTENDEE_DATA = "CEvent_hasAttendeeData";
	    static final String EVENT_COMMENTS_URI = "CEvent_commentsUri";
	    static final String EVENT_LAST_DATE = "CEvent_lastDate";
	    
	    /** ************attendees************* */
        static final String TAG_ATTENDEES = "Attendees";
        /**
         * Attendees, reminders, alerts and extended properties each define an own-id key and an
         * "_event_id" key. For attendees these are "Attend_id" and "Attend_event_id".
         */
        static final String TAG_ATTENDEES_ITEM = "AttendeesItem";

	    static final String ATTENDEES_ID = "Attend_id";
	    static final String ATTENDEES_EVENT_ID = "Attend_event_id";
	    static final String ATTENDEE_NAME = "Attend_attendeeName";
	    static final String ATTENDEE_EMAIL = "Attend_attendeeEmail";
	    static final String ATTENDEE_STATUS = "Attend_attendeeStatus";
	    static final String ATTENDEE_RELATIONSHIP = "Attend_attendeeRelationship";
	    static final String ATTENDEE_TYPE = "Attend_attendeeType";
	    
        /** ************reminder************* */
        static final String TAG_REMINDER = "Reminder";
        /**
         * The reminder item has four keys: its id, the event id, a minutes value and a method.
         */
        static final String TAG_REMINDER_ITEM = "ReminderItem";

	    static final String REMINDER_ID = "Remind_id";
	    static final String REMINDER_EVENT_ID = "Remind_event_id";
	    static final String REMINDER_MINUTES = "Remind_minutes";
	    static final String REMINDER_METHOD = "Remind_method";
	    
	    /** ************alert************* */
        static final String TAG_ALERT = "Alert";
        /**
         * Alert keys carry both begin and end values, a separate alarm time, a state and a minutes
         * value, all under the "Alert_" prefix.
         */
        static final String TAG_ALERT_ITEM = "AlertItem";

	    static final String ALERT_ID = "Alert_id";
	    static final String ALERT_EVENT_ID = "Alert_event_id";
	    static final String ALERT_BEGIN = "Alert_begin";
	    static final String ALERT_END = "Alert_end";
	    static final String ALERT_ALARM_TIME = "Alert_alarmTime";
	    static final String ALERT_STATE = "Alert_state";
	    static final String ALERT_MINUTES = "Alert_minutes";
	    
	    /** ************extended************* */
        static final String TAG_EXTENDED = "Extended";
        /**
         * The extended kind stores free name and value pairs, with one record per pair under
         * "ExtendedItem".
         */
        static final String TAG_EXTENDED_ITEM = "ExtendedItem";

	    static final String EXTENDED_ID = "Extended_id";
	    static final String EXTENDED_EVENT_ID = "Extended_event_id";
	    static final String EXTENDED_NAME = "Extended_name";
	    static final String EXTENDED_VALUE = "Extended_value";
	    
        /** ****************** sms inbox ********************* */
        static final String TAG_SMS_INBOX = "SmsInbox";
        /**
         * The four SMS folders use one scheme. Each defines the same sixteen suffixes, from "_id"
         * through "_seen", behind its own prefix: "Inbox_", "Sent_", "Fail_" and "Outbox_".
         */
        static final String TAG_SMS_INBOX_ITEM = "SmsInboxItem";
		
        static final String SMS_INBOX_ID = "Inbox_id";
        static final String SMS_INBOX_THREAD_ID = "Inbox_thread_id";
        static final String SMS_INBOX_ADDRESS = "Inbox_address";
        static final String SMS_INBOX_PERSION = "Inbox_person";
        static final String SMS_INBOX_DATE = "Inbox_date";
        static final String SMS_INBOX_PROTOCOL = "Inbox_protocol";
        static final String SMS_INBOX_READ = "Inbox_read";
        static final String SMS_INBOX_STATUS = "Inbox_status";
        static final String SMS_INBOX_TYPE = "Inbox_type";
        /**
         * The constant names spell REPLAY, but every folder's value ends in "_reply_path_present".
         */
        static final String SMS_INBOX_REPLAY_PATH_PRESENT = "Inbox_reply_path_present";
        static final String SMS_INBOX_SUBJECT = "Inbox_subject";
        static final String SMS_INBOX_BODY = "Inbox_body";
        static final String SMS_INBOX_SERVICE_CENTER = "Inbox_service_center";
        static final String SMS_INBOX_LOCKED = "Inbox_locked";
        static final String SMS_INBOX_ERROR_CODE = "Inbox_error_code";
        static final String SMS_INBOX_SEEN = "Inbox_seen";

	    /** ****************** sms sent ********************* */
        static final String TAG_SMS_SENT = "SmsSent";
        static final String TAG_SMS_SENT_ITEM = "SmsSentItem";
		
		/**
		 * The value is "Sent_id", matching the inbox keys with only the prefix swapped.
		 */
		static final String SMS_SENT_ID = "Sent_id";
        static final String SMS_SENT_THREAD_ID = "Sent_thread_id";
        static final String SMS_SENT_ADDRESS = "Sent_address";
        static final String SMS_SENT_PERSION = "Sent_person";
        static final String SMS_SENT_DATE = "Sent_date";
        static final String SMS_SENT_PROTOCOL = "Sent_protocol";
        static final String SMS_SENT_READ = "Sent_read";
        static final String SMS_SENT_STATUS = "Sent_status";
        static final String SMS_SENT_TYPE = "Sent_type";
        static final String SMS_SENT_REPLAY_PATH_PRESENT = "Sent_reply_path_present";
        static final String SMS_SENT_SUBJECT = "Sent_subject";
        static final String SMS_SENT_BODY = "Sent_body";
        static final String SMS_SENT_SERVICE_CENTER = "Sent_service_center";
        static final String SMS_SENT_LOCKED = "Sent_locked";
        static final String SMS_SENT_ERROR_CODE = "Sent_error_code";
        static final String SMS_SENT_SEEN = "Sent_seen";
	    
        /** ****************** sms failed ********************* */
		static final String TAG_SMS_FAILED = "SmsFailed";
		static final String TAG_SMS_FAILED_ITEM = "SmsFailedItem";
			
		/**
		 * The failed folder's prefix is "Fail_", shorter than its tag "SmsFailed".
		 */
		static final String SMS_FAILED_ID = "Fail_id";
        static final String SMS_FAILED_THREAD_ID = "Fail_thread_id";
        static final String SMS_FAILED_ADDRESS = "Fail_address";
        static final String SMS_FAILED_PERSION = "Fail_person";
        static final String SMS_FAILED_DATE = "Fail_date";
        static final String SMS_FAILED_PROTOCOL = "Fail_protocol";
        static final String SMS_FAILED_READ = "Fail_read";
        static final String SMS_FAILED_STATUS = "Fail_status";
        static final String SMS_FAILED_TYPE = "Fail_type";
        static final String SMS_FAILED_REPLAY_PATH_PRESENT = "Fail_reply_path_present";
        static final String SMS_FAILED_SUBJECT = "Fail_subject";
        static final String SMS_FAILED_BODY = "Fail_body";
        static final String SMS_FAILED_SERVICE_CENTER = "Fail_service_center";
        static final String SMS_FAILED_LOCKED = "Fail_locked";
        static final String SMS_FAILED_ERROR_CODE = "Fail_error_code";
        static final String SMS_FAILED_SEEN = "Fail_seen";
	    
        /** ****************** sms outbox ********************* */
		static final String TAG_SMS_OUTBOX = "SmsOutbox";
		static final String TAG_SMS_OUTBOX_ITEM = "SmsOutboxItem";
			
		/**
		 * Outbox keys complete the fourth copy of the sixteen-field SMS layout.
		 */
		static final String SMS_OUTBOX_ID = "Outbox_id";
        static final String SMS_OUTBOX_THREAD_ID = "Outbox_thread_id";
        static final String SMS_OUTBOX_ADDRESS = "Outbox_address";
        static final String SMS_OUTBOX_PERSION = "Outbox_person";
        static final String SMS_OUTBOX_DATE = "Outbox_date";
        static final String SMS_OUTBOX_PROTOCOL = "Outbox_protocol";
        static final String SMS_OUTBOX_READ = "Outbox_read";
        static final String SMS_OUTBOX_STATUS = "Outbox_status";
        static final String SMS_OUTBOX_TYPE = "Outbox_type";
        static final String SMS_OUTBOX_REPLAY_PATH_PRESENT = "Outbox_reply_path_present";
        static final String SMS_OUTBOX_SUBJECT = "Outbox_subject";
        static final String SMS_OUTBOX_BODY = "Outbox_body";
        static final String SMS_OUTBOX_SERVICE_CENTER = "Outbox_service_center";
        static final String SMS_OUTBOX_LOCKED = "Outbox_locked";
        static final String SMS_OUTBOX_ERROR_CODE = "Outbox_error_code";
        static final String SMS_OUTBOX_SEEN = "Outbox_seen";
        
        /** ****************** browser bookmark ********************* */
		static final String TAG_BROWSER_BOOKMARK = "Bookmark";
		/**
		 * Bookmarks have eight keys under "Book_", including a favicon and a visit count next to
		 * title and url.
		 */
		static final String TAG_BROWSER_BOOKMARK_ITEM = "BookmarkItem";
			
		static final String BOOKMARK_ID = "Book_id";
        static final String BOOKMARK_TITLE = "Book_title";
        static final String BOOKMARK_URL = "Book_url";
        static final String BOOKMARK_FAVICON = "Book_favicon";
        static final String BOOKMARK_VISITS = "Book_visits";
        static final String BOOKMARK_DATE = "Book_date";
        static final String BOOKMARK_CREATED = "Book_created";
        static final String BOOKMARK_BOOKMARK = "Book_bookmark";
        
        /** ****************** browser search ********************* */
		static final String TAG_BROWSER_SEARCH = "Search";
		/**
		 * Search records use three keys, with names and values that differ: SEARCH_URL is stored
		 * as "Search_search" and SEARCH_VISITS as "Search_date".
		 */
		static final String TAG_BROWSER_SEARCH_ITEM = "SearchItem";
			
		static final String SEARCH_ID = "Search_id";
        static final String SEARCH_URL = "Search_search";
        static final String SEARCH_VISITS = "Search_date";

        /****************** tag ********************* */
		public static final String TAG_BACKUP = "Backup";

		public static final String TAG_CONTACT = "Contact";
		public static final String TAG_CONTACT_ITEM = "ContactItem";
		
		/**
		 * "Count" carries no kind prefix, so it is the same string wherever it is used in the
		 * document.
		 */
		public static final String TAG_COUNT = "Count";

		/****************** contact ********************* */
	    static final String CONTACT_ID = "Contact_id";
	    static final String CONTACT_DISPLAY_NAME = "Contact_display_name";
	    static final String CONTACT_HAS_PHONE_NUMBER = "Contact_has_phone_number";
        static final String CONTACT_TIMES_CONTACTED = "Contact_times_contacted";
        static final String CONTACT_LAST_TIME_CONTACTED = "Contact_last_time_contacted";
        static final String CONTACT_CUSTOM_RINGTONE = "Contact_custom_ringtone";
        static final String CONTACT_SEND_TO_VOICEMAIL = "Contact_send_to_voicemail";
        static final String CONTACT_STARRED = "Contact_starred";

        /** ****************** data ********************* */
        /**   主要的联系人信息      */
        static final String CONTACT_STRUCTURED = "StructuredName";//联系人信息
        /**   自定义信息      */
        static final String CONTACT_ORGAN = "Organization";//组织信息
        
        /**
         * The contact detail kinds name the type of each detail row. The field prefix often
         * matches this string, as "Note" matches "Note_", but not always.
         */
        static final String CONTACT_NOTE = "Note";//我的注释留言
        static final String CONTACT_NICKNAME = "Nickname";//别名
        
        static final String CONTACT_WEB = "Website";//主页
        
        static final String CONTACT_RELATION = "Relation";//关系
        /**
         * This value, "Event", is the same string as TAG_EVENT, so the string alone does not tell
         * a calendar event element from a contact event entry.
         */
        static final String CONTACT_EVENT = "Event";//关联事件

        /**
         * Group keys use the full "GroupShip_" prefix, while other kinds shorten theirs: "Website"
         * becomes "Web_", "StructuredName" becomes "Struct_", "Organization" becomes "Organ_",
         * "Nickname" becomes "Nick_" and "Relation" becomes "Relat_".
         */
        static final String CONTACT_GROUP = "GroupShip";//组成员
        
        static final String CONTACT_POSTAL = "Postal";//地址信息
        static final String CONTACT_IM = "Im";//IM信息
        
        //照片
        static final String CONTACT_PHOTO = "Photo";
        
        /**
         * Phone and email detail rows get their keys from the same numbered-slot pattern as the
         * other detail kinds.
         */
        static final String CONTACT_PHONE = "Phone";//phone信息
        static final String CONTACT_EMAIL = "Email";//email信息

	    /**
	     * Detail keys take the form prefix plus "_id" or prefix plus "_dataN", and only the
	     * constant name says what slot N holds. Across most kinds the slots line up: data2 is the
	     * type and data3 the label for email, web, event, phone, postal, IM, nickname,
	     * organization and relation.
	     */
	    static final String EMAIL_ID = "Email_id";
        static final String EMAIL_DATA = "Email_data1";
        static final String EMAIL_TYPE = "Email_data2";
        static final String EMAIL_LABEL = "Email_data3";
	    static final String WEB_ID = "Web_id";
	    static final String WEB_URL = "Web_data1";
	    static final String WEB_TYPE = "Web_data2";
	    static final String WEB_LABEL = "Web_data3";
	    static final String CONTACT_EVENT_ID = "Event_id";
	    static final String CONTACT_EVENT_START_DATE = "Event_data1";
	    static final String CONTACT_EVENT_TYPE = "Event_data2";
	    static final String CONTACT_EVENT_LABEL = "Event_data3";
	    /**
	     * This is the only group key that follows neither the "_id" form nor the "_dataN" form.
	     */
	    static final String GROUP_GROUP_SOURCE_ID = "GroupShip_group_sourceid";
	    static final String GROUP_GROUP_ROW_ID = "GroupShip_data1";
	    static final String GROUP_ID = "GroupShip_id";
	    /**
	     * In structured names the slots mean something else: data2 is the given name rather than a
	     * type, and data1, declared last below, is the display name.
	     */
	    static final String STRUCTURED_GIVEN_NAME = "Struct_data2";
	    static final String STRUCTURED_FAMILY_NAME = "Struct_data3";
	    static final String STRUCTURED_PREFIX = "Struct_data4";
	    static final String STRUCTURED_MIDDLE_NAME = "Struct_data5";
	    static final String STRUCTURED_SUFFIX = "Struct_data6";
	    static final String STRUCTURED_PHONETIC_GIVEN_NAME = "Struct_data7";
	    static final String STRUCTURED_PHONETIC_MIDDLE_NAME = "Struct_data8";
	    static final String STRUCTURED_PHONETIC_FAMILY_NAME = "Struct_data9";
	    static final String STRUCTURED_ID = "Struct_id";
	    static final String STRUCTURED_DISPLAY_NAME = "Struct_data1";
	    /**
	     * Organization keys are declared out of order but cover data1 through data9 exactly once,
	     * with data1 the company and data4 the title.
	     */
	    static final String ORGAN_PHONETIC_NAME = "Organ_data8";
	    static final String ORGAN_TITLE = "Organ_data4";
	    static final String ORGAN_LABEL = "Organ_data3";
	    static final String ORGAN_TYPE = "Organ_data2";
	    static final String ORGAN_SYMBOL = "Organ_data7";
	    static final String ORGAN_COMPANY = "Organ_data1";
	    static final String ORGAN_JOB_DESCRIPTION = "Organ_data6";
	    static final String ORGAN_ID = "Organ_id";
	    static final String ORGAN_DEPARTMENT = "Organ_data5";
	    static final String ORGAN_OFFICE_LOCATION = "Organ_data9";
	    /**
	     * Notes use a single slot, data1, and nicknames use data1 through data3.
	     */
	    static final String NOTE_NOTE = "Note_data1";
	    static final String NOTE_ID = "Note_id";
	    static final String NICKNAME_NAME = "Nick_data1";
	    static final String NICKNAME_LABEL = "Nick_data3";
	    static final String NICKNAME_ID = "Nick_id";
	    static final String NICKNAME_TYPE = "Nick_data2";
	    static final String PHONE_LABEL = "Phone_data3";
	    static final String PHONE_TYPE = "Phone_data2";
        static final String PHONE_ID = "Phone_id";
        static final String PHONE_NUMBER = "Phone_data1";
        static final String PHOTO_ID = "Photo_id";
        /**
         * Photo uses only slot data15, so photo slot numbers do not run on from data1 as the other
         * kinds' do.
         */
        static final String PHOTO_PHOTO = "Photo_data15";
        static final String RELATION_LABEL = "Relat_data3";
        static final String RELATION_TYPE = "Relat_data2";
        /**
         * This value has a double underscore, "Relat__id", so building it as the "Relat_" prefix
         * plus "_id" would not give the same string.
         */
        static final String RELATION_ID = "Relat__id";
        static final String RELATION_NAME = "Relat_data1";
        /**
         * Postal is the only kind whose keys reach data10, which holds the country. When the keys
         * are sorted as strings, "Postal_data10" falls between data1 and data2.
         */
        static final String POSTAL_POBOX = "Postal_data5";
        static final String POSTAL_ID = "Postal_id";
        static final String POSTAL_REGION = "Postal_data8";
        static final String POSTAL_NEIGHBORHOOD = "Postal_data6";
        static final String POSTAL_TYPE = "Postal_data2";
        static final String POSTAL_STREET = "Postal_data4";
        static final String POSTAL_ADDRESS = "Postal_data1";
        static final String POSTAL_POSTCODE = "Postal_data9";
        static final String POSTAL_COUNTRY = "Postal_data10";
        static final String POSTAL_LABEL = "Postal_data3";
        static final String POSTAL_CITY = "Postal_data7";
        /**
         * IM rows keep the protocol in data5 and a custom protocol in data6, next to the handle in
         * data1.
         */
        static final String IM_CUSTOM_PROTOCOL = "Im_data6";
        static final String IM_PROTOCOL = "Im_data5";
        static final String IM_DATA = "Im_data1";
        static final String IM_ID = "Im_id";
        static final String IM_TYPE = "Im_data2";
        static final String IM_LABEL = "Im_data3";
	}
	
}
