// Stands in for the phone's own content providers, which Robolectric does not have: contacts,
// call log, SMS and its threads, calendar, browser, alarm clock, APN, settings and ringtones (media).
// One in-memory SQLite database holds the tables that the app reads and writes; each path of an
// authority is a table or view, sometimes with a filter, and selections are passed through as SQL.
// Only the few behaviours of the real providers that the app relies on are views and triggers;
// like the phone's, an insert that breaks a unique key answers null, and a change of a message
// also notifies content://mms-sms/, which the conversations' cursors watch.
// install() also stands in for a new phone's state: the clock installed as a system app with its
// APK, and a new phone's values of the settings the app reads, put through the settings API
// (Robolectric's ShadowSettings keeps them).
package device.standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.Settings;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The phone's content providers for tests and the start: call {@link #install(Context)} first,
 * then read and write them through the ContentResolver, as the app does.
 */
public class DeviceStandIn extends ContentProvider {

	private static final String[] AUTHORITIES = { "com.android.contacts", "call_log", "sms", "mms-sms",
			"com.android.calendar", "com.android.browser", "browser", "com.android.deskclock",
			"telephony", "settings", "media" };

	private static final String CLOCK_PACKAGE = "com.android.deskclock";

	/** What the conversations' cursors watch and every message change notifies. */
	private static final Uri CONVERSATIONS = Uri.parse("content://mms-sms/");

	private static final String NAME = "'vnd.android.cursor.item/name'";
	private static final String PHONE = "'vnd.android.cursor.item/phone_v2'";

	private static final String[] SCHEMA = {
		// contacts
		"CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, times_contacted INTEGER DEFAULT 0,"
			+ " last_time_contacted INTEGER DEFAULT 0, starred INTEGER DEFAULT 0, custom_ringtone TEXT,"
			+ " send_to_voicemail INTEGER DEFAULT 0)",
		"CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
			+ " account_name TEXT, account_type TEXT, sourceid TEXT, deleted INTEGER DEFAULT 0,"
			+ " times_contacted INTEGER DEFAULT 0, last_time_contacted INTEGER DEFAULT 0,"
			+ " starred INTEGER DEFAULT 0, custom_ringtone TEXT, send_to_voicemail INTEGER DEFAULT 0)",
		"CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT,"
			+ " is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0, data1 TEXT, data2 TEXT,"
			+ " data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT,"
			+ " data10 TEXT, data11 TEXT, data12 TEXT, data13 TEXT, data14 TEXT, data15 BLOB,"
			+ " group_sourceid TEXT)",
		"CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, notes TEXT, system_id TEXT,"
			+ " group_visible INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, should_sync INTEGER DEFAULT 1,"
			+ " account_name TEXT, account_type TEXT, sourceid TEXT)",
		// a raw contact without a contact gets a new one; deleting a contact deletes its rows
		"CREATE TRIGGER raw_contacts_insert AFTER INSERT ON raw_contacts WHEN new.contact_id IS NULL BEGIN"
			+ " INSERT INTO contacts (times_contacted, last_time_contacted, starred, custom_ringtone,"
			+ " send_to_voicemail) VALUES (new.times_contacted, new.last_time_contacted, new.starred,"
			+ " new.custom_ringtone, new.send_to_voicemail);"
			+ " UPDATE raw_contacts SET contact_id = last_insert_rowid() WHERE _id = new._id; END",
		"CREATE TRIGGER contacts_delete AFTER DELETE ON contacts BEGIN"
			+ " DELETE FROM raw_contacts WHERE contact_id = old._id; END",
		"CREATE TRIGGER raw_contacts_delete AFTER DELETE ON raw_contacts BEGIN"
			+ " DELETE FROM data WHERE raw_contact_id = old._id; END",
		// display_name and has_phone_number follow the name and phone rows
		"CREATE VIEW view_contacts AS SELECT c._id AS _id,"
			+ " (SELECT d.data1 FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id"
			+ " WHERE r.contact_id = c._id AND d.mimetype = " + NAME + " ORDER BY d._id LIMIT 1) AS display_name,"
			+ " EXISTS (SELECT 1 FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id"
			+ " WHERE r.contact_id = c._id AND d.mimetype = " + PHONE + ") AS has_phone_number,"
			+ " c.times_contacted AS times_contacted, c.last_time_contacted AS last_time_contacted,"
			+ " c.starred AS starred, c.custom_ringtone AS custom_ringtone,"
			+ " c.send_to_voicemail AS send_to_voicemail, CAST(c._id AS TEXT) AS lookup FROM contacts c",
		"CREATE VIEW view_data AS SELECT d.*, r.contact_id AS contact_id, r.account_name AS account_name,"
			+ " r.account_type AS account_type, c.display_name AS display_name, NULL AS contact_presence,"
			+ " NULL AS contact_status FROM data d LEFT JOIN raw_contacts r ON d.raw_contact_id = r._id"
			+ " LEFT JOIN view_contacts c ON c._id = r.contact_id",
		// the caller-id lookup matches the reversed number without separators
		"CREATE VIEW phone_lookup AS SELECT data_id, raw_contact_id, " + reversed("n") + " AS normalized_number"
			+ " FROM (SELECT _id AS data_id, raw_contact_id, replace(replace(replace(replace(replace(replace("
			+ "data1, ' ', ''), '-', ''), '(', ''), ')', ''), '.', ''), '/', '') AS n FROM data"
			+ " WHERE mimetype = " + PHONE + ")",
		// call log
		"CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER,"
			+ " duration INTEGER, type INTEGER, new INTEGER, name TEXT, numbertype INTEGER, numberlabel TEXT)",
		// sms; an SMS without a thread gets the thread of its address
		"CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT,"
			+ " person INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0, protocol INTEGER,"
			+ " read INTEGER DEFAULT 0, status INTEGER DEFAULT -1, type INTEGER, reply_path_present INTEGER,"
			+ " subject TEXT, body TEXT, service_center TEXT, locked INTEGER DEFAULT 0,"
			+ " error_code INTEGER DEFAULT 0, seen INTEGER DEFAULT 0)",
		"CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT)",
		"CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, recipient_ids TEXT)",
		"CREATE TRIGGER sms_thread AFTER INSERT ON sms WHEN new.thread_id IS NULL BEGIN"
			+ " INSERT INTO canonical_addresses (address) SELECT new.address"
			+ " WHERE NOT EXISTS (SELECT 1 FROM canonical_addresses WHERE address IS new.address);"
			+ " INSERT INTO threads (recipient_ids) SELECT CAST(_id AS TEXT) FROM canonical_addresses a"
			+ " WHERE address IS new.address AND NOT EXISTS (SELECT 1 FROM threads"
			+ " WHERE recipient_ids = CAST(a._id AS TEXT));"
			+ " UPDATE sms SET thread_id = (SELECT t._id FROM threads t, canonical_addresses a"
			+ " WHERE a.address IS new.address AND t.recipient_ids = CAST(a._id AS TEXT)) WHERE _id = new._id; END",
		"CREATE VIEW view_threads AS SELECT thread_id AS _id, MAX(date) AS date, COUNT(*) AS message_count,"
			+ " (SELECT recipient_ids FROM threads t WHERE t._id = s.thread_id) AS recipient_ids,"
			+ " (SELECT body FROM sms WHERE thread_id = s.thread_id ORDER BY date DESC LIMIT 1) AS snippet,"
			+ " MIN(read) AS read, 0 AS has_attachment FROM sms s GROUP BY thread_id",
		"CREATE VIEW sms_conversations AS SELECT _id, _id AS thread_id, message_count AS msg_count, snippet"
			+ " FROM view_threads",
		// calendar; events keep the phone's column order, as the event list reads a column by position
		"CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
			+ " _sync_id TEXT, dirty INTEGER DEFAULT 0, name TEXT, calendar_displayName TEXT,"
			+ " calendar_color INTEGER, calendar_access_level INTEGER, visible INTEGER DEFAULT 1,"
			+ " sync_events INTEGER DEFAULT 0, calendar_timezone TEXT, ownerAccount TEXT,"
			+ " canOrganizerRespond INTEGER DEFAULT 1, deleted INTEGER DEFAULT 0)",
		"CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, description TEXT,"
			+ " eventLocation TEXT, eventColor INTEGER, eventColor_index TEXT, eventStatus INTEGER,"
			+ " selfAttendeeStatus INTEGER DEFAULT 0, dtstart INTEGER, dtend INTEGER, duration TEXT,"
			+ " eventTimezone TEXT, eventEndTimezone TEXT, allDay INTEGER DEFAULT 0,"
			+ " accessLevel INTEGER DEFAULT 0, availability INTEGER DEFAULT 0, hasAlarm INTEGER DEFAULT 0,"
			+ " hasExtendedProperties INTEGER DEFAULT 0, rrule TEXT, rdate TEXT, exrule TEXT, exdate TEXT,"
			+ " original_sync_id TEXT, original_id INTEGER, originalInstanceTime INTEGER,"
			+ " originalAllDay INTEGER, lastDate INTEGER, hasAttendeeData INTEGER DEFAULT 0,"
			+ " calendar_id INTEGER, guestsCanInviteOthers INTEGER DEFAULT 1,"
			+ " guestsCanModify INTEGER DEFAULT 0, guestsCanSeeGuests INTEGER DEFAULT 1, organizer TEXT,"
			+ " isOrganizer INTEGER, customAppPackage TEXT, customAppUri TEXT, uid2445 TEXT,"
			+ " deleted INTEGER DEFAULT 0, _sync_id TEXT, dirty INTEGER DEFAULT 0)",
		"CREATE TABLE attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, attendeeName TEXT,"
			+ " attendeeEmail TEXT, attendeeStatus INTEGER, attendeeRelationship INTEGER,"
			+ " attendeeType INTEGER)",
		"CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, minutes INTEGER,"
			+ " method INTEGER DEFAULT 0)",
		"CREATE TABLE calendar_alerts (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
			+ " begin INTEGER, end INTEGER, alarmTime INTEGER, state INTEGER, minutes INTEGER)",
		"CREATE TABLE extendedproperties (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
			+ " name TEXT, value TEXT)",
		// browser; combined is the history, with the id, title and icons of a bookmark of its url
		"CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, url TEXT,"
			+ " folder INTEGER DEFAULT 0, parent INTEGER, position INTEGER, created INTEGER,"
			+ " modified INTEGER, favicon BLOB, thumbnail BLOB, touch_icon BLOB, deleted INTEGER DEFAULT 0)",
		"CREATE TABLE history (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, url TEXT, created INTEGER,"
			+ " date INTEGER, visits INTEGER DEFAULT 0, user_entered INTEGER, favicon BLOB, thumbnail BLOB,"
			+ " touch_icon BLOB)",
		"CREATE TABLE searches (_id INTEGER PRIMARY KEY AUTOINCREMENT, search TEXT, date INTEGER)",
		"CREATE VIEW combined AS SELECT COALESCE(b._id, h._id) AS _id, h.url AS url,"
			+ " COALESCE(b.title, h.title) AS title, COALESCE(b.created, h.created) AS created,"
			+ " h.date AS date, h.visits AS visits, h.user_entered AS user_entered,"
			+ " COALESCE(b.favicon, h.favicon) AS favicon, COALESCE(b.thumbnail, h.thumbnail) AS thumbnail,"
			+ " COALESCE(b.touch_icon, h.touch_icon) AS touch_icon, b._id IS NOT NULL AS bookmark"
			+ " FROM history h LEFT JOIN bookmarks b ON b.url = h.url AND b.deleted = 0",
		// alarm clock
		"CREATE TABLE alarms (_id INTEGER PRIMARY KEY AUTOINCREMENT, hour INTEGER, minutes INTEGER,"
			+ " daysofweek INTEGER, alarmtime INTEGER, enabled INTEGER, vibrate INTEGER, message TEXT,"
			+ " alert TEXT)",
		// APN; preferapn holds the id of the preferred one
		"CREATE TABLE carriers (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, apn TEXT, proxy TEXT,"
			+ " port TEXT, mmsproxy TEXT, mmsport TEXT, server TEXT, user TEXT, password TEXT, mmsc TEXT,"
			+ " mcc TEXT, mnc TEXT, numeric TEXT, authtype INTEGER DEFAULT -1, type TEXT, current INTEGER)",
		"CREATE TABLE preferapn (_id INTEGER PRIMARY KEY, apn_id INTEGER)",
		// settings
		"CREATE TABLE system (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE ON CONFLICT REPLACE,"
			+ " value TEXT)",
		"CREATE TABLE secure (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE ON CONFLICT REPLACE,"
			+ " value TEXT)",
		// media
		"CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume_name TEXT, _data TEXT,"
			+ " _display_name TEXT, title TEXT, title_key TEXT, mime_type TEXT, is_ringtone INTEGER DEFAULT 0,"
			+ " is_alarm INTEGER DEFAULT 0)",
	};

	/**
	 * A path of an authority: the table or view it reads, the table it writes, an optional
	 * filter (its ? take the numbers of the path, in order) and an optional column whose value
	 * the path filters on and sets on insert.
	 */
	private static final class Route {
		final String read, write, where, column, value, onInsert;

		Route(String read, String write, String where, String column, String value, String onInsert) {
			this.read = read;
			this.write = write;
			this.where = where;
			this.column = column;
			this.value = value;
			this.onInsert = onInsert;
		}
	}

	private final UriMatcher mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	private final List<Route> mRoutes = new ArrayList<Route>();
	private SQLiteOpenHelper mHelper;

	/**
	 * Registers the stand-in for every authority above, makes the clock package known to the
	 * package manager and puts in a new phone's settings. Call it once at the start of each test,
	 * before the app runs.
	 */
	public static void install(Context context) {
		Robolectric.setupContentProvider(DeviceStandIn.class, String.join(";", AUTHORITIES));
		PackageInfo clock = new PackageInfo();
		clock.packageName = CLOCK_PACKAGE;
		clock.applicationInfo = new ApplicationInfo();
		clock.applicationInfo.packageName = CLOCK_PACKAGE;
		clock.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
		// Every installed package has its APK: a small file in this run's temporary folder.
		try {
			Path apk = RuntimeEnvironment.getTempDirectory().createIfNotExists("deskclock").resolve("DeskClock.apk");
			Files.write(apk, new byte[16 * 1024]);
			clock.applicationInfo.sourceDir = apk.toString();
			clock.applicationInfo.publicSourceDir = apk.toString();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		shadowOf(context.getPackageManager()).installPackage(clock);
		settings(context.getContentResolver());
	}

	/** What a new phone holds for each setting that the phone-settings screen and task manager read. */
	private static void settings(ContentResolver resolver) {
		Settings.Global.putInt(resolver, Settings.Global.AIRPLANE_MODE_ON, 0);
		Settings.Global.putInt(resolver, Settings.Global.WIFI_NETWORKS_AVAILABLE_NOTIFICATION_ON, 1);
		Settings.Global.putInt(resolver, Settings.Global.DATA_ROAMING, 0);
		Settings.Global.putInt(resolver, Settings.Global.ADB_ENABLED, 0);
		Settings.Global.putInt(resolver, Settings.Global.STAY_ON_WHILE_PLUGGED_IN, 0);
		Settings.System.putInt(resolver, Settings.System.TEXT_SHOW_PASSWORD, 1);
		Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 60000);
		Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 102);
		Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 0);
		Settings.Secure.putInt(resolver, Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
		Settings.Secure.putInt(resolver, Settings.Secure.ALLOW_MOCK_LOCATION, 0);
		Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "3f8a2c6e1b0d4795");
	}

	@Override
	public boolean onCreate() {
		String contacts = "com.android.contacts";
		table(contacts, "contacts", "view_contacts", "contacts", null, null);
		path(contacts, "contacts/#/photo", "view_data", "data",
				"contact_id = ? AND mimetype = 'vnd.android.cursor.item/photo'");
		table(contacts, "raw_contacts", "raw_contacts", "raw_contacts", null, null);
		table(contacts, "data", "view_data", "data", null, null);
		table(contacts, "data/phones", "view_data", "data", "mimetype", "vnd.android.cursor.item/phone_v2");
		table(contacts, "data/emails", "view_data", "data", "mimetype", "vnd.android.cursor.item/email_v2");
		table(contacts, "groups", "groups", "groups", null, null);
		table("call_log", "calls", "calls", "calls", null, null);
		table("sms", null, "sms", "sms", null, null);
		table("sms", "all", "sms", "sms", null, null);
		String[] boxes = { "inbox", "sent", "draft", "outbox", "failed", "queued" };
		for (int i = 0; i < boxes.length; i++) {
			table("sms", boxes[i], "sms", "sms", "type", String.valueOf(i + 1));
		}
		path("sms", "undelivered", "sms", "sms", "type IN (4, 5, 6)");
		path("sms", "undelivered/#", "sms", "sms", "type IN (4, 5, 6) AND _id = ?");
		path("sms", "conversations", "sms_conversations", "sms_conversations", null);
		path("sms", "conversations/#", "sms", "sms", "thread_id = ?");
		path("mms-sms", "conversations", "view_threads", "view_threads", null);
		path("mms-sms", "conversations/#", "sms", "sms", "thread_id = ?");
		path("mms-sms", "canonical-address/#", "canonical_addresses", "canonical_addresses", "_id = ?");
		String[] calendar = { "calendars", "events", "attendees", "reminders", "calendar_alerts",
				"extendedproperties" };
		for (String name : calendar) {
			table("com.android.calendar", name, name, name, null, null);
		}
		for (String name : new String[] { "bookmarks", "history", "searches", "combined" }) {
			table("com.android.browser", name, name, name, null, null);
		}
		table("browser", "bookmarks", "combined", "combined", null, null);
		table("browser", "searches", "searches", "searches", null, null);
		table("com.android.deskclock", "alarm", "alarms", "alarms", null, null);
		table("telephony", "carriers", "carriers", "carriers", null, null);
		table("telephony", "carriers/current", "carriers", "carriers", "current", "1");
		mRoutes.add(new Route("carriers", "carriers", "_id IN (SELECT apn_id FROM preferapn)", null, null,
				"INSERT OR REPLACE INTO preferapn (_id, apn_id) VALUES (1, ?)"));
		mMatcher.addURI("telephony", "carriers/preferapn", mRoutes.size() - 1);
		table("settings", "system", "system", "system", null, null);
		table("settings", "secure", "secure", "secure", null, null);
		table("media", "internal/audio/media", "audio", "audio", "volume_name", "internal");
		table("media", "external/audio/media", "audio", "audio", "volume_name", "external");

		mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				for (String sql : SCHEMA) {
					db.execSQL(sql);
				}
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/** A table or view at path and its rows at path/#. */
	private void table(String authority, String path, String read, String write, String column, String value) {
		mRoutes.add(new Route(read, write, null, column, value, null));
		mMatcher.addURI(authority, path, mRoutes.size() - 1);
		mRoutes.add(new Route(read, write, "_id = ?", column, value, null));
		mMatcher.addURI(authority, path == null ? "#" : path + "/#", mRoutes.size() - 1);
	}

	private void path(String authority, String path, String read, String write, String where) {
		mRoutes.add(new Route(read, write, where, null, null, null));
		mMatcher.addURI(authority, path, mRoutes.size() - 1);
	}

	private Route route(Uri uri) {
		int match = mMatcher.match(uri);
		if (match < 0) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return mRoutes.get(match);
	}

	/** The route's filter and selection joined, with their arguments in order. */
	private static String where(Uri uri, Route route, String selection, String[] selectionArgs, List<String> args) {
		List<String> parts = new ArrayList<String>();
		if (route.column != null) {
			parts.add(route.column + " = ?");
			args.add(route.value);
		}
		if (route.where != null) {
			parts.add(route.where);
			for (String segment : uri.getPathSegments()) {
				if (segment.matches("\\d+")) {
					args.add(segment);
				}
			}
		}
		if (selection != null && selection.length() > 0) {
			parts.add("(" + selection + ")");
			if (selectionArgs != null) {
				for (String arg : selectionArgs) {
					args.add(arg);
				}
			}
		}
		return parts.isEmpty() ? null : String.join(" AND ", parts);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Route route = route(uri);
		List<String> args = new ArrayList<String>();
		String filter = where(uri, route, null, null, args);
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(route.read);
		builder.setDistinct("true".equals(uri.getQueryParameter("distinct")));
		if (filter != null) {
			builder.appendWhere(filter);
		}
		if (selectionArgs != null) {
			for (String arg : selectionArgs) {
				args.add(arg);
			}
		}
		Cursor cursor = builder.query(mHelper.getWritableDatabase(), projection, selection,
				args.toArray(new String[0]), null, null, sortOrder == null ? "_id" : sortOrder,
				uri.getQueryParameter("limit"));
		// As on the phone, a cursor of the conversations watches content://mms-sms/.
		cursor.setNotificationUri(getContext().getContentResolver(),
				"mms-sms".equals(uri.getAuthority()) ? CONVERSATIONS : uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Route route = route(uri);
		ContentValues row = values == null ? new ContentValues() : new ContentValues(values);
		if (route.column != null) {
			row.put(route.column, route.value);
		}
		SQLiteDatabase db = mHelper.getWritableDatabase();
		// A row that breaks a unique key is not written, and the caller gets null, as from the phone.
		long id = db.insert(route.write, "_id", row);
		if (id == -1) {
			return null;
		}
		if (route.onInsert != null) {
			db.execSQL(route.onInsert, new Object[] { id });
		}
		notifyChange(uri);
		return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		Route route = route(uri);
		List<String> args = new ArrayList<String>();
		String where = rows(uri, route, selection, selectionArgs, args);
		int count = mHelper.getWritableDatabase().update(route.write, values, where, args.toArray(new String[0]));
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Route route = route(uri);
		List<String> args = new ArrayList<String>();
		String where = rows(uri, route, selection, selectionArgs, args);
		int count = mHelper.getWritableDatabase().delete(route.write, where, args.toArray(new String[0]));
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}

	/** The rows of the written table that the path and selection pick out of the read one. */
	private static String rows(Uri uri, Route route, String selection, String[] selectionArgs, List<String> args) {
		String where = where(uri, route, selection, selectionArgs, args);
		return "_id IN (SELECT _id FROM " + route.read + (where == null ? "" : " WHERE " + where) + ")";
	}

	/** A message change also tells the conversations, as the phone's message store does. */
	private void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
		if ("sms".equals(uri.getAuthority()) || "mms-sms".equals(uri.getAuthority())) {
			getContext().getContentResolver().notifyChange(CONVERSATIONS, null);
		}
	}

	@Override
	public String getType(Uri uri) {
		// A media row has its own MIME type, which RingtoneManager checks before it sets a ringtone.
		if (!"media".equals(uri.getAuthority())) {
			return null;
		}
		Cursor cursor = query(uri, new String[] { "mime_type" }, null, null, null);
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	/** SQL that reverses the first 20 characters of a text, as SQLite has no reverse(). */
	private static String reversed(String text) {
		StringBuilder sql = new StringBuilder();
		for (int i = 20; i >= 1; i--) {
			sql.append(i == 20 ? "(" : " || ").append("substr(").append(text).append(", ").append(i).append(", 1)");
		}
		return sql.append(")").toString();
	}
}
