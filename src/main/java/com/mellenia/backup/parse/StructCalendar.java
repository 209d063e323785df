/*
 * Groups one calendar backup into six lists: calendars, attendees, events, reminders, alerts and
 * extended properties, with a flag, false at construction, saying whether a backup exists. The
 * constructor creates every list empty; freeAllList clears then nulls each, so it ends the
 * object's use.
 */
package com.mellenia.backup.parse;

import java.util.Vector;

public class StructCalendar {
	public boolean bHasBackup;

	public StructCalendar() {
		bHasBackup = false;
		mCalendar = new Vector<StructCalendarCalendars>();
		mAttendees = new Vector<StructCalendarAttendees>();
		mEvent = new Vector<StructCalendarEvent>();
		mRemindars = new Vector<StructCalendarRemindars>();
		mAlerts = new Vector<StructCalendarAlerts>();
		mExtended = new Vector<StructCalendarExtendedProperties>();
	}

	public void freeAllList() {
		if (mCalendar != null) {
			mCalendar.clear();
		}
		if (mAttendees != null) {
			mAttendees.clear();
		}
		if (mEvent != null) {
			mEvent.clear();
		}
		if (mRemindars != null) {
			mRemindars.clear();
		}
		if (mAlerts != null) {
			mAlerts.clear();
		}
		if (mExtended != null) {
			mExtended.clear();
		}

		// Nulling after clearing leaves a second freeAllList call harmless, because of the null
		// checks above.
		mCalendar = null;
		mAttendees = null;
		mEvent = null;
		mRemindars = null;
		mAlerts = null;
		mExtended = null;
	}

	public Vector<StructCalendarCalendars> mCalendar;
	public Vector<StructCalendarAttendees> mAttendees;
	public Vector<StructCalendarEvent> mEvent;
	public Vector<StructCalendarRemindars> mRemindars;
	public Vector<StructCalendarAlerts> mAlerts;
	public Vector<StructCalendarExtendedProperties> mExtended;
}
