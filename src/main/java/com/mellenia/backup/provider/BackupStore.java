/*
 * Gathers the constants BackupContentProvider and its callers share: the authority, a helper that
 * builds content URIs from it, column names, MIME types, table names and UriMatcher path patterns.
 * Each *Columns interface pairs a column set with a CONTENT_URI and CONTENT_TYPE; the
 * history-family interfaces inherit date, position and id_backup from HistoryColumns and only
 * redeclare URI and type. Path constants equal the table names, and each _IDX variant appends "/#"
 * for a numeric row id.
 */
package com.mellenia.backup.provider;

import android.net.Uri;
import android.provider.CallLog.Calls;

/**
 * BackupStore.
 * <li>Data store for application internal.</li>
 */
public class BackupStore 
{
	/**
	 * A negative value can never equal an _id assigned by the recommend table's AUTOINCREMENT key,
	 * since those start at 1.
	 */
	public static final int	DEF_PARENT_ID = -1;

	// ======================================================================
	// AUTHORITY
	public static final String AUTHORITY = "com.mellenia.backup";
	/**
	 * The value has no trailing slash, so every suffix passed to getContentUri must begin with
	 * '/'.
	 */
	public static final String CONTENT_AUTHORITY_SLASH = "content://" + AUTHORITY;
	public static Uri getContentUri(String suffix) { return Uri.parse(CONTENT_AUTHORITY_SLASH + suffix); }

	// ======================================================================
	public static final int RSS_XML_URL = 		0;
	public static final int RSS_FOLDER = 		1;

	/**
	 * _id is the column BackupContentProvider filters on for row URIs, and every column interface
	 * here inherits it.
	 */
	public interface BaseColumns {
		/**
		 * Basic columns.
		 */
		public static final String _ID 		= "_id";
	}

	/**
	 * Subinterfaces inherit these three columns plus _id but hide CONTENT_URI and CONTENT_TYPE
	 * with their own, so HisAlarmColumns.CONTENT_URI is the alarm path while
	 * HistoryColumns.CONTENT_URI stays the history path.
	 */
	public interface HistoryColumns extends BaseColumns{
		public static final String DATE 	= "date";
		public static final String POSITION = "position";
		public static final String ID_BACKUP = "id_backup";

		public static final Uri CONTENT_URI = getContentUri("/" + BackupBase.PATH_HISTORY);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/history";
	}
	
	/**
	 * Names and order mirror the recommend CREATE TABLE statement in BackupContentProvider; a new
	 * column must be added to both.
	 */
	public interface RecommendColumns extends BaseColumns {
		public static final String ICON 	= "icon";
		public static final String NAME 	= "name";
		public static final String PROMPT 	= "prompt";
		public static final String PACKAGE 	= "package";
		public static final String URL 		= "url";
		public static final String DATETIME = "datetime";
		public static final String IS_FOLDER = "is_folder";
		public static final String ID_PARENT = "id_parent";
		public static final String TYPE 	= "type";

		/**
		 * The provider matches this as the whole recommend table; appending a numeric segment such
		 * as /5 selects one row by _id.
		 */
		public static final Uri CONTENT_URI = getContentUri("/" + BackupBase.PATH_RECOMMEND);
		/**
		 * getType returns this dir type for both the table URI and its single-row URIs.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/recommend";
	};

	/**
	 * Every name is taken from CallLog.Calls, so ContentValues keyed by the framework's call log
	 * columns fit this table unchanged.
	 */
	public interface CalllogColumns extends BaseColumns {		
		public static final String TYPE = Calls.TYPE;
		public static final String NUMBER = Calls.NUMBER;		
		public static final String DATE = Calls.DATE;
		public static final String DURATION = Calls.DURATION;		
		public static final String NEW = Calls.NEW;

		public static final String CACHED_NAME = Calls.CACHED_NAME;		
		public static final String CACHED_NUMBER_TYPE = Calls.CACHED_NUMBER_TYPE;
		public static final String CACHED_NUMBER_LABEL = Calls.CACHED_NUMBER_LABEL;

		/**
		 * For inserts through this URI the provider builds the returned row URI from the caller's
		 * _id when one is given.
		 */
		public static final Uri CONTENT_URI = getContentUri("/" + BackupBase.PATH_CALLLOG);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/calllog";
	};
	/**
	 * Each history interface below differs only in its path and type string, the path being the
	 * matching BackupBase constant.
	 */
	public interface HisAlarmColumns extends HistoryColumns {
		public static final Uri CONTENT_URI = getContentUri("/" + BackupBase.PATH_ALARM);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/alarm";
	};
	public interface HisBrowserColumns extends HistoryColumns {
		public static final Uri CONTENT_URI = getContentUri("/" + BackupBase.PATH_BROWSER);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/browser";
	};
	public interface HisBrowserSearchColumns extends HistoryColumns {
		public static final Uri CONTENT_URI = getContentUri("/" + BackupBase.PATH_BROWSER_SEARCH);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/browser_search";
	};
	public interface HisContactColumns extends HistoryColumns {
		public static final Uri CONTENT_URI = getContentUri("/" + BackupBase.PATH_CONTACT);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/contact";
	};
	public interface HisContactSimColumns extends HistoryColumns {
		public static final Uri CONTENT_URI = getContentUri("/" + BackupBase.PATH_CONTACT_SIM);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/contact_sim";
	};
	public interface HisCalendarColumns extends HistoryColumns {
		public static final Uri CONTENT_URI = getContentUri("/" + BackupBase.PATH_CALENDAR);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/calendar";
	};
	public interface HisCalendarAlertsColumns extends HistoryColumns {
		public static final Uri CONTENT_URI = getContentUri("/" + BackupBase.PATH_CALENDAR_ALERTS);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/calendar_alerts";
	};
	public interface HisCalendarAttendeesColumns extends HistoryColumns {
		public static final Uri CONTENT_URI = getContentUri("/" + BackupBase.PATH_CALENDAR_ATTENDEES);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/calendar_attendees";
	};
	public interface HisCalendarEventColumns extends HistoryColumns {
		public static final Uri CONTENT_URI = getContentUri("/" + BackupBase.PATH_CALENDAR_EVENT);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/calendar_event";
	};
	public interface HisCalendarExtendsColumns extends HistoryColumns {
		public static final Uri CONTENT_URI = getContentUri("/" + BackupBase.PATH_CALENDAR_EXTENDS);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/calendar_extends";
	};
	public interface HisCalendarReminderColumns extends HistoryColumns {
		public static final Uri CONTENT_URI = getContentUri("/" + BackupBase.PATH_CALENDAR_REMINDER);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/calendar_reminder";
	};
	/**
	 * Its CONTENT_URI and CONTENT_TYPE equal CalllogColumns', so the provider routes both to the
	 * same calllog table.
	 */
	public interface HisCalllogColumns extends HistoryColumns {		
		public static final Uri CONTENT_URI = getContentUri("/" + BackupBase.PATH_CALLLOG);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/calllog";
	};
	public interface HisSmsInboxColumns extends HistoryColumns {
		public static final Uri CONTENT_URI = getContentUri("/" + BackupBase.PATH_SMS_INBOX);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/sms_inbox";
	};
	public interface HisSmsFailedColumns extends HistoryColumns {
		public static final Uri CONTENT_URI = getContentUri("/" + BackupBase.PATH_SMS_FAILED);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/sms_failed";
	};
	public interface HisSmsOutBoxColumns extends HistoryColumns {
		public static final Uri CONTENT_URI = getContentUri("/" + BackupBase.PATH_SMS_OUTBOX);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/sms_outbox";
	};
	public interface HisSmsSentColumns extends HistoryColumns {
		public static final Uri CONTENT_URI = getContentUri("/" + BackupBase.PATH_SMS_SENT);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/sms_sent";
	};
	
	// ======================================================================
	public interface BackupBase {
		/**
		 * These two are the only tables BackupContentProvider's CreateDatabase creates.
		 */
		public static final String RECOMMEND_TABLE = "recommend";
		public static final String CALLLOG_TABLE = "calllog";

		public static final String HISTORY_TABLE = "history";
		public static final String CONTACT_TABLE = "contact";
		public static final String CONTACT_SIM_TABLE = "contactsim";
		public static final String CALENDAR_TABLE = "calendar";
		public static final String CALENDAR_ALERTS_TABLE = "calerts";
		public static final String CALENDAR_ATTENDEES_TABLE = "cattendees";
		public static final String CALENDAR_EVENT_TABLE = "cevent";
		public static final String CALENDAR_EXTENDS_TABLE = "cextends";
		public static final String CALENDAR_REMINDER_TABLE = "creminder";
		public static final String SMS_INBOX_TABLE = "sinbox";
		public static final String SMS_FAILED_TABLE = "sfailed";
		public static final String SMS_OUTBOX_TABLE = "soutbox";
		public static final String SMS_SENT_TABLE = "ssend";
		public static final String BROWSER_TABLE = "browser";
		public static final String BROWSER_SEARCH_TABLE = "browsersearch";
		public static final String ALARM_TABLE = "alarm";

		/**
		 * Path constants reuse table names, and the provider registers RECOMMEND_TABLE and
		 * CALLLOG_TABLE directly as matcher paths, so renaming a path without its table would stop
		 * CONTENT_URI from matching.
		 */
		public static final String PATH_RECOMMEND 		= RECOMMEND_TABLE;
		/**
		 * '#' is UriMatcher's wildcard for one numeric segment: recommend/12 matches,
		 * recommend/abc and recommend/12/x do not.
		 */
		public static final String PATH_RECOMMEND_IDX 	= PATH_RECOMMEND + "/#";
		public static final String PATH_CALLLOG 		= CALLLOG_TABLE;
		public static final String PATH_CALLLOG_IDX 	= PATH_CALLLOG + "/#";

		/**
		 * The history-family paths follow the same table-name and "/#" pattern.
		 */
		public static final String PATH_HISTORY 		= HISTORY_TABLE;
		public static final String PATH_HISTORY_IDX 	= PATH_HISTORY + "/#";
		public static final String PATH_CONTACT 		= CONTACT_TABLE;
		public static final String PATH_CONTACT_IDX 	= PATH_CONTACT + "/#";
		public static final String PATH_CONTACT_SIM 	= CONTACT_SIM_TABLE;
		public static final String PATH_CONTACT_SIM_IDX = PATH_CONTACT_SIM + "/#";
		public static final String PATH_CALENDAR 		= CALENDAR_TABLE;
		public static final String PATH_CALENDAR_IDX 	= PATH_CALENDAR + "/#";
		public static final String PATH_CALENDAR_ALERTS 	= CALENDAR_ALERTS_TABLE;
		public static final String PATH_CALENDAR_ALERTS_IDX = PATH_CALENDAR_ALERTS + "/#";
		public static final String PATH_CALENDAR_ATTENDEES 		= CALENDAR_ATTENDEES_TABLE;
		public static final String PATH_CALENDAR_ATTENDEES_IDX 	= PATH_CALENDAR_ATTENDEES + "/#";
		public static final String PATH_CALENDAR_EVENT 		= CALENDAR_EVENT_TABLE;
		public static final String PATH_CALENDAR_EVENT_IDX 	= PATH_CALENDAR_EVENT + "/#";
		public static final String PATH_CALENDAR_EXTENDS 		= CALENDAR_EXTENDS_TABLE;
		public static final String PATH_CALENDAR_EXTENDS_IDX 	= PATH_CALENDAR_EXTENDS + "/#";
		public static final String PATH_CALENDAR_REMINDER 		= CALENDAR_REMINDER_TABLE;
		public static final String PATH_CALENDAR_REMINDER_IDX 	= PATH_CALENDAR_REMINDER + "/#";
		public static final String PATH_SMS_INBOX 		= SMS_INBOX_TABLE;
		public static final String PATH_SMS_INBOX_IDX 	= PATH_SMS_INBOX + "/#";
		public static final String PATH_SMS_FAILED 		= SMS_FAILED_TABLE;
		public static final String PATH_SMS_FAILED_IDX 	= PATH_SMS_FAILED + "/#";
		public static final String PATH_SMS_OUTBOX 		= SMS_OUTBOX_TABLE;
		public static final String PATH_SMS_OUTBOX_IDX 	= PATH_SMS_OUTBOX + "/#";
		public static final String PATH_SMS_SENT 		= SMS_SENT_TABLE;
		public static final String PATH_SMS_SENT_IDX 	= PATH_SMS_SENT + "/#";
		public static final String PATH_BROWSER 		= BROWSER_TABLE;
		public static final String PATH_BROWSER_IDX 	= PATH_BROWSER + "/#";
		public static final String PATH_BROWSER_SEARCH 		= BROWSER_SEARCH_TABLE;
		public static final String PATH_BROWSER_SEARCH_IDX 	= PATH_BROWSER_SEARCH + "/#";
		public static final String PATH_ALARM 		= ALARM_TABLE;
		public static final String PATH_ALARM_IDX 	= PATH_ALARM + "/#";
	}
}
