/*
 * Shows calendar events one at a time, read-only, from an array of event ids and a start position
 * passed in the launching intent. onCreate wires touch and click listeners, loads the reminder
 * minute values and labels from resources, then calls showCurrentEvent. showCurrentEvent
 * re-queries the event row by id, fills the title, time, repeat, location, description, organizer,
 * attendee and reminder views, and updates the position counter. The back, share, delete, previous
 * and next controls and a horizontal swipe all act on the shared mPosition and mEventList, then
 * redraw through showCurrentEvent. mCursor keeps the current event row between redraws so share
 * can read it; it is closed on each requery and in onDestroy.
 */
package com.mellenia.backup.calendar;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.mellenia.backup.BackupUtils;
import com.mellenia.backup.R;
import com.mellenia.backup.preference.BackupSettingConfig;
import com.mellenia.backup.preference.BackupSkinUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Implementing BackupUtils.Defs supplies the event, calendar, attendee and reminder URI constants
 * used unqualified below, in both their _07 form and their newer form.
 */
public class CalendarEventDetailActivity extends Activity implements View.OnClickListener, View.OnTouchListener,
        BackupUtils.Defs {
    
    /**
     * Cached platform API level. Branches below use it to pick provider URIs (7 and below versus
     * newer) and column names (below 11, below 14).
     */
    private final int apiLevel = Build.VERSION.SDK_INT;
    /**
     * Matches the whole location text, so Linkify turns the entire string into one link whose
     * target is the geo query prefix followed by the text.
     */
    private Pattern mWildcardPattern = Pattern.compile("^.*$");
    /**
     * Display labels parallel by index to mReminderValues; addMinutesToList inserts into both at
     * the same position to keep them aligned.
     */
    private ArrayList<String> mReminderLabels;
    
    private static final int REQC_SHARE           = 0;
    
    private static final int MENU_SHARE           = 6;
    
    /**
     * Intent extra keys: POSITION is the start index into the LIST array of event ids.
     */
    public static final String POSITION = "position";
    public static final String LIST = "list";
    
    /**
     * Index into mEventList of the event on screen; showCurrentEvent resets it to 0 when it is out
     * of range.
     */
    private int mPosition = 0;
    /**
     * Event row ids to page through; delete replaces it with a new array one element shorter.
     */
    private long[] mEventList = null;
    
    /**
     * Row of the event currently shown, left positioned by showCurrentEvent so the share action
     * can read title, location and description from it.
     */
    private Cursor mCursor = null;
    
    /**
     * Where the last ACTION_DOWN landed on the main area; mTouchListener compares the ACTION_UP
     * point with it to detect a swipe.
     */
    private Point mDownPt = new Point();
    /**
     * Collects the minutes of each reminder row as showCurrentEvent reads them.
     */
    private ArrayList<Integer> mOriginalMinutes = new ArrayList<Integer>();
    /**
     * Upper bound on reminder rows per event; addReminder refuses to add more and returns false.
     */
    private static final int MAX_REMINDERS = 5;

    /**
     * Reminder row views currently in reminder_items_container; cleared together with the
     * container on each redraw and counted against MAX_REMINDERS.
     */
    private ArrayList<LinearLayout> mReminderItems = new ArrayList<LinearLayout>(0);
    /**
     * Reminder choices in minutes, parsed from resources in onCreate. addMinutesToList inserts
     * before the first larger value, so an ascending list stays ascending and indexes stay aligned
     * with mReminderLabels.
     */
    private ArrayList<Integer>         mReminderValues;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any of the findViewById calls below.
        setContentView(R.layout.calendar_detail_activity);

        // The back, delete, previous and next containers get a touch listener for the pressed
        // background and a click listener for the action; onTouch returns false, so the click
        // still fires.
        this.findViewById(R.id.llBack).setOnTouchListener(this);
        this.findViewById(R.id.llDelete).setOnTouchListener(this);
        this.findViewById(R.id.llPrev).setOnTouchListener(this);
        this.findViewById(R.id.llNext).setOnTouchListener(this);
        // The main area gets the swipe listener rather than this activity's onTouch.
        this.findViewById(R.id.llMain).setOnTouchListener(mTouchListener);
        this.findViewById(R.id.btnBack).setOnClickListener(this);
        this.findViewById(R.id.btnShare).setOnClickListener(this);
        this.findViewById(R.id.llBack).setOnClickListener(this);
        this.findViewById(R.id.llDelete).setOnClickListener(this);
        this.findViewById(R.id.llPrev).setOnClickListener(this);
        this.findViewById(R.id.llNext).setOnClickListener(this);
        
        // Skin index, used as an offset from the first skin drawable.
        int index = BackupSettingConfig.getSkin();
        
        BackupSkinUtils.setBackground(this);
        
        // header drawables are laid out consecutively, one per skin
        findViewById(R.id.header_title).setBackgroundResource(R.drawable.bg_header + index);
        
        // Each value string is parsed to an int; a non-numeric entry would throw
        // NumberFormatException here and stop onCreate.
        String[] strings = this.getResources().getStringArray(R.array.reminder_minutes_values);
        int size = strings.length;
        ArrayList<Integer> list = new ArrayList<Integer>(size);
        for (int i = 0; i < size; i++) {
            list.add(Integer.parseInt(strings[i]));
        }
        mReminderValues = list;
        
        String[] labels = this.getResources().getStringArray(R.array.reminder_minutes_labels);
        // Copied into a growable ArrayList because Arrays.asList returns a fixed-size list and
        // addMinutesToList inserts labels into it.
        mReminderLabels = new ArrayList<String>(Arrays.asList(labels));
        
        final Intent intent = getIntent();
        // Without an intent nothing is shown and mEventList stays null. getLongArrayExtra returns
        // null when the extra is absent, and showCurrentEvent returns early on a null or empty
        // list.
        if(intent != null){
            mPosition = intent.getIntExtra(POSITION, 0);
            mEventList = intent.getLongArrayExtra(LIST);
            
            showCurrentEvent();
        }
    }
    
    @Override
    protected void onDestroy(){        
        super.onDestroy();
        
        // Releases the last event cursor that showCurrentEvent left open.
        if(mCursor != null){
            mCursor.close();
        }
        mCursor=null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // ACTION_DOWN shows the skin's pressed drawable; any other action, including MOVE, UP and
        // CANCEL, clears the background.
        if(event.getAction() == MotionEvent.ACTION_DOWN){
            switch(v.getId()){
            case R.id.llBack:
            case R.id.llDelete:
            case R.id.llPrev:
            case R.id.llNext:
                int index = BackupSettingConfig.getSkin();
                // pressed-state drawables are laid out consecutively, one per skin
                v.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.cal_button_selected + index));                
                break;
            }
        }else{
            switch(v.getId()){
            case R.id.llBack:
            case R.id.llDelete:
            case R.id.llPrev:
            case R.id.llNext:
                v.setBackgroundDrawable(null);
                break;
            }
        }
        // Returns false so the view still handles the touch itself and delivers the click.
        return false;
    }
    
    @Override
    public void onClick(View v) {
        switch(v.getId()){
        case R.id.btnBack:
        case R.id.llBack:
            finish();
            break;
        case R.id.btnShare:
            // Share works from the row left in mCursor by the last showCurrentEvent; with no row
            // it does nothing.
            if (mCursor == null || !mCursor.moveToFirst()) {
                break;
            }
            final String title = mCursor.getString(mCursor.getColumnIndexOrThrow("title"));
            final String location = mCursor.getString(mCursor.getColumnIndexOrThrow("eventLocation"));
            final String description = mCursor.getString(mCursor.getColumnIndexOrThrow("description"));
            String eventTitle = title;
            if (TextUtils.isEmpty(title)) {
                eventTitle = getString(R.string.no_title_label);
            }
            // Joins title, location and description with comma-space and skips empty parts. For
            // example, title Lunch with no location and description Bring menu takes the else
            // branch, appends Lunch, and a comma, skips location, then appends the description,
            // giving Lunch, Bring menu. A title alone gives just Lunch.
            StringBuffer sBuffer = new StringBuffer();
            if(TextUtils.isEmpty(location) && TextUtils.isEmpty(description)){
                sBuffer.append(eventTitle);
            }else{
                sBuffer.append(eventTitle).append(", ");
            }
            if(!TextUtils.isEmpty(location)){
                if(!TextUtils.isEmpty(description)){
                    sBuffer.append(location).append(", ");
                }else{
                    sBuffer.append(location);
                }
            }
            if(!TextUtils.isEmpty(description)){
                sBuffer.append(description);
            }
            // If no activity handles ACTION_SEND, the exception is swallowed and the screen stays
            // as it was.
            try{
                Intent it = new Intent(Intent.ACTION_SEND);
                // The same text goes into both the sms_body extra and EXTRA_TEXT, so receivers
                // reading either key find it.
                it.putExtra("sms_body", sBuffer.toString());
                it.putExtra(android.content.Intent.EXTRA_TEXT, sBuffer.toString());
                it.setType("text/plain");
                startActivity(it);
            }catch(ActivityNotFoundException e){
                
            }
            
            break;
        case R.id.llDelete:
            // Deletes only when the position is inside the array and the id there is not -1.
            if(mEventList.length > mPosition && mEventList[mPosition] != -1){
                Uri uri = ContentUris.withAppendedId(URI_CALENDAR_EVENT, mEventList[mPosition]);
                // Same URI choice as showCurrentEvent: the _07 form for API 7 and below.
                if(apiLevel <= 7){
                    uri = ContentUris.withAppendedId(URI_CALENDAR_EVENT_07, mEventList[mPosition]);
                }
                int result = getContentResolver().delete(uri, null, null);
                if(result != -1){
                    // Notifies observers of the deleted event's URI so other views of the provider
                    // can refresh.
                    getContentResolver().notifyChange(uri, null);
                    // Builds a copy one shorter with the current id removed. For [10, 11, 12] at
                    // position 1 the result is [10, 12], and position 1 now shows 12.
                    long[] temp = new long[mEventList.length - 1];
                    for(int i = 0; i< mPosition; i++){
                        temp[i] = mEventList[i];
                    }

                    for(int i = mPosition + 1; i< mEventList.length; i++){
                        temp[i-1] = mEventList[i];
                    }

                    mEventList = null;
                    mEventList = temp;
                    
                    // If the deleted event was the last one in the array, position wraps to the
                    // first. If no events remain, the method returns without redrawing.
                    if(mEventList.length > 0){
                        if(mPosition >= mEventList.length){
                            mPosition = 0;
                        }
                        showCurrentEvent();
                    }else{
                        return;
                    }
                }
            }
            break;
        case R.id.llPrev:
            // Steps back and wraps from index 0 to the last index; Math.max keeps the position at
            // 0 for an empty array.
            mPosition--;
            if(mPosition < 0){
                mPosition = Math.max(0, mEventList.length - 1);
            }
            showCurrentEvent();
            break;
        case R.id.llNext:
            // Steps forward and wraps from the last index back to 0.
            mPosition++;
            if(mPosition >= mEventList.length){
                mPosition = 0;
            }
            showCurrentEvent();
            break;
        }
    }
    
    /**
     * Reloads the event at mPosition from the provider and refreshes every detail view from it.
     * Called from onCreate, after a delete and on each move or swipe.
     */
    private void showCurrentEvent(){
        // Clamps a stale or negative position to the first event before indexing the array.
        if(mEventList == null || mEventList.length <= 0) return;
        if(mPosition < 0 || mPosition >= mEventList.length){
            mPosition = 0;
        }
        
        Uri uri;
        if(apiLevel <= 7){
            uri = ContentUris.withAppendedId(URI_CALENDAR_EVENT_07, mEventList[mPosition]);
        }else{
            uri = ContentUris.withAppendedId(URI_CALENDAR_EVENT, mEventList[mPosition]);
        }
        
        // Closes the previous event's cursor before replacing it. If the new query finds no row,
        // the views keep the previous contents.
        if(mCursor != null){
            mCursor.close();
        }
        mCursor = null;
        mCursor = getContentResolver().query(uri, null, null, null, null);
        if (mCursor == null || mCursor.getCount() <= 0) {
            return;
        }
        if (!mCursor.moveToFirst()) {
            return;
        }
        // calendar_id links the event to the calendars table, which is queried below for the
        // display name and owner.
        long calendar_id = mCursor.getLong(mCursor.getColumnIndexOrThrow("calendar_id"));
        
        String commentsUri = null;
        String account = null;
        // Below API 14 the account and commentsUri columns are read. From 14 the _sync_id value
        // fills commentsUri instead and account stays null.
        if(apiLevel < 14){
            account = mCursor.getString(mCursor.getColumnIndexOrThrow("_sync_account"));
            commentsUri = mCursor.getString(mCursor.getColumnIndexOrThrow("commentsUri"));
        }else{
            commentsUri = mCursor.getString(mCursor.getColumnIndexOrThrow("_sync_id"));
        }
        final String title = mCursor.getString(mCursor.getColumnIndexOrThrow("title"));
        final String description = mCursor.getString(mCursor.getColumnIndexOrThrow("description"));
        final String location = mCursor.getString(mCursor.getColumnIndexOrThrow("eventLocation"));
        final long startMillis = mCursor.getLong(mCursor.getColumnIndexOrThrow("dtstart"));
        final long endMillis = mCursor.getLong(mCursor.getColumnIndexOrThrow("dtend"));
        String duration = mCursor.getString(mCursor.getColumnIndexOrThrow("duration"));
        final String eventTimezone = mCursor.getString(mCursor.getColumnIndexOrThrow("eventTimezone"));
        int allDay = mCursor.getInt(mCursor.getColumnIndexOrThrow("allDay"));
        final int hasAlarm = mCursor.getInt(mCursor.getColumnIndexOrThrow("hasAlarm"));
        final String rrule = mCursor.getString(mCursor.getColumnIndexOrThrow("rrule"));
        final String organizer = mCursor.getString(mCursor.getColumnIndexOrThrow("organizer"));
        
        // getColumnIndexOrThrow throws IllegalArgumentException for a missing column; the catch
        // then leaves color at -1.
        int IDX_COLOR;
        int color = -1;
        try{
            if(apiLevel >= 14){
                IDX_COLOR = mCursor.getColumnIndexOrThrow("eventColor");
            }else{
                IDX_COLOR = mCursor.getColumnIndexOrThrow("color");
            }
            if (IDX_COLOR != -1) {
                color = mCursor.getInt(IDX_COLOR);
            }
        }catch(IllegalArgumentException e){
        }
        
        Uri calendarUri;
        // Calendar row URI for the event's calendar, choosing the _07 base for API 7 and below.
        if (apiLevel <= 7) {
            calendarUri = ContentUris.withAppendedId(URI_CALENDARS_07, calendar_id);
        }else{
            calendarUri = ContentUris.withAppendedId(URI_CALENDARS, calendar_id);
        }
        String calendarsName = null;
        String ownerAccount = null;
        
        Cursor calendarsCursor = null;
        // From API 11 all columns are fetched and looked up by name, using displayName before 14
        // and calendar_displayName from 14. Below 11 a fixed projection is read by position.
        if(apiLevel >= 11){
            calendarsCursor = getContentResolver().query(calendarUri, null, null, null, null);
            calendarsCursor.moveToFirst();
            String dispaly = "displayName";
            if(apiLevel >= 14){
                dispaly = "calendar_displayName";
            }
            int idxAccount = calendarsCursor.getColumnIndex("ownerAccount");
            int idxDisplay = calendarsCursor.getColumnIndex(dispaly);
            
            ownerAccount = calendarsCursor.getString(idxAccount);
            calendarsName = calendarsCursor.getString(idxDisplay);
        }else{
            String[] proj = BackupCalendar.mCalendarsCols;
            calendarsCursor = getContentResolver().query(calendarUri, proj, null, null, null);
            calendarsCursor.moveToFirst();
            // Reads the owner account and display name by position in the
            // BackupCalendar.mCalendarsCols projection, so indexes 19 and 16 depend on that
            // array's order.
            ownerAccount = calendarsCursor.getString(19);
            calendarsName = calendarsCursor.getString(16);
        }
        
        if(calendarsCursor != null){
            calendarsCursor.close();
        }
        
        
        String eventTitle = title;
        if (TextUtils.isEmpty(title)) {
            eventTitle = getString(R.string.no_title_label);
        }
        
        final View calBackground = findViewById(R.id.cal_background);
        // ARGB color: white at alpha 0xBB over the skin background.
        calBackground.setBackgroundColor(0xBBFFFFFF);
        // A color of 0 or -1 falls back to the read_font color; -1 is also the value left when the
        // column is missing. Because -1 equals opaque white 0xFFFFFFFF, a white event color falls
        // back too.
        if (color == 0 || color == -1) {
            color = getResources().getColor(R.color.read_font);
            ((TextView) findViewById(R.id.title)).setTextColor(color);
        } else {
            ((TextView) findViewById(R.id.title)).setTextColor(color);
        }
        ((TextView) findViewById(R.id.title)).setText(eventTitle);
        ((TextView) findViewById(R.id.calendar)).setText(account);

        // Hides the calendar row when both names are missing. The owner line shows only when it
        // differs from the display name, ignoring case; for example, name Home with owner home
        // hides the owner line.
        if (calendarsName == null && ownerAccount == null) {
            findViewById(R.id.calendar_container).setVisibility(View.GONE);
        } else {
            if (calendarsName == null || !calendarsName.equalsIgnoreCase(ownerAccount)) {
                findViewById(R.id.owner).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.owner)).setText(ownerAccount);
            }else {
                findViewById(R.id.owner).setVisibility(View.GONE);
            }
            findViewById(R.id.calendar).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.calendar)).setText(calendarsName);
        }

        // All-day events are formatted in UTC with date, year and weekday and no time. Timed
        // events get date, time and year, plus 24-hour time when the device setting asks for it.
        int flags = 0;
        if(allDay != 0){
            flags |= DateUtils.FORMAT_UTC;
            flags |= DateUtils.FORMAT_SHOW_DATE;
            flags |= DateUtils.FORMAT_SHOW_YEAR;
            flags |= DateUtils.FORMAT_SHOW_WEEKDAY;
        }else{
            flags |= DateUtils.FORMAT_SHOW_DATE;
            flags |= DateUtils.FORMAT_SHOW_TIME;
            flags |= DateUtils.FORMAT_SHOW_YEAR;
            if (DateFormat.is24HourFormat(this)) {
                flags |= DateUtils.FORMAT_24HOUR;
            }
        }
        
        String when = DateUtils.formatDateRange(this, startMillis, endMillis, flags);
        ((TextView) findViewById(R.id.when)).setText(when);

        // The duration column is shown as its raw stored string.
        if (duration != null && duration.length() != 0) {
            findViewById(R.id.duration).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.duration)).setText(duration);
        } else {
            findViewById(R.id.duration).setVisibility(View.GONE);
        }

        // A new Time takes the device's default zone; for all-day events the comparison zone
        // becomes UTC.
        Time time = new Time();
        String localTimezone = time.timezone;
        if (allDay != 0) {
            localTimezone = Time.TIMEZONE_UTC;
        }
        // The timezone row appears only for timed events whose stored zone differs from the local
        // one. It shows the local zone's display name, or the raw ID when getTimeZone resolves it
        // to GMT, as it does for unknown IDs.
        if (eventTimezone != null && !localTimezone.equals(eventTimezone)
                && allDay == 0) {
            String displayName;
            TimeZone tz = TimeZone.getTimeZone(localTimezone);
            if (tz == null || tz.getID().equals("GMT")) {
                displayName = localTimezone;
            } else {
                displayName = tz.getDisplayName();
            }
            ((TextView) findViewById(R.id.timezone)).setText(displayName);
            findViewById(R.id.timezone_container).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.timezone_container).setVisibility(View.GONE);
        }

        // A non-null rrule is parsed and anchored at the event start, in UTC for all-day events,
        // so the formatter can describe the repeat pattern.
        if (rrule != null) {
            EventRecurrence eventRecurrence = new EventRecurrence();
            eventRecurrence.parse(rrule);

            Time date = new Time();
            if (allDay != 0) {
                date.timezone = Time.TIMEZONE_UTC;
            }

            date.set(startMillis);
            eventRecurrence.setStartDate(date);
            String repeatString = EventRecurrenceFormatter.getRepeatString(getResources(),
                    eventRecurrence);
            ((TextView) findViewById(R.id.repeat)).setText(repeatString);
            findViewById(R.id.repeat_container).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.repeat_container).setVisibility(View.GONE);
        }
        
        if (location != null && location.length() != 0) {
            TextView where = (TextView) findViewById(R.id.where);
            where.setVisibility(View.VISIBLE);
            where.setAutoLinkMask(0);
            where.setText(location);
            // After auto-linking is cleared, the whole location becomes one geo query link; for
            // example, Main St targets geo:0,0?q=Main St.
            Linkify.addLinks(where, mWildcardPattern, "geo:0,0?q=");
            // Wraps the view's own touch handling so that tapping the link with no activity able
            // to handle it raises ActivityNotFoundException, which is swallowed here.
            View.OnTouchListener listener = new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    boolean result = true;
                    try {
                        result = v.onTouchEvent(event);
                    } catch (ActivityNotFoundException e) {
                    }
                    return result;
                }
            };
            where.setOnTouchListener(listener);
        } else {
            findViewById(R.id.where).setVisibility(View.GONE);
        }

        // Description is shown only when non-empty; otherwise its view is removed from the layout.
        if (description != null && description.length() > 0) {
            findViewById(R.id.description).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.description)).setText(description);
        }else{
            findViewById(R.id.description).setVisibility(View.GONE);
        }
        
        // A non-empty commentsUri is shown underlined through HTML, and a tap passes the displayed
        // text to BackupUtils.startURL.
        if (commentsUri != null && commentsUri.length() != 0) {
            findViewById(R.id.commentsuri).setVisibility(View.VISIBLE);
            TextView commenturi = (TextView) findViewById(R.id.commentsuri);
            commenturi.setText(Html.fromHtml("<u>" + commentsUri + "</u>"));
            commenturi.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String value = ((TextView) v).getText().toString();
                    BackupUtils.startURL(getApplicationContext(), value);
                    
                }
            });
        } else {
            findViewById(R.id.commentsuri).setVisibility(View.GONE);
        }
        
        // All-day is shown as a checked or unchecked box image, not as an interactive control.
        if(allDay != 0){
            findViewById(R.id.chbAllday).setBackgroundDrawable(this.getResources().getDrawable(R.drawable.box_check));
        }else{
            findViewById(R.id.chbAllday).setBackgroundDrawable(this.getResources().getDrawable(R.drawable.box_uncheck));
        }
        
        // The organizer row is hidden when the column is null or empty.
        if(organizer != null && organizer.length() != 0){
            findViewById(R.id.organizer_container).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.organizer)).setText(organizer);
        }else{
            findViewById(R.id.organizer_container).setVisibility(View.GONE);
        }
        
        // Attendees are reloaded for the same event id used for this row.
        initAttendeesCursor(mEventList[mPosition]);
        
        // Reminders are rebuilt from scratch. The container and mReminderItems are cleared
        // together, so MAX_REMINDERS counts only this event's rows.
        LinearLayout parent = (LinearLayout) findViewById(R.id.reminder_items_container);
        parent.removeAllViews();
        mReminderItems.clear();
        if(hasAlarm != 0){
            uri = URI_CALENDAR_REMINDARS;
            if(apiLevel <= 7){
                uri = URI_CALENDAR_REMINDARS_07;
            }
            

            // Selects this event's reminders whose method is 0 or 1, sorted by minutes.
            String where = "event_id = " + mEventList[mPosition]
                    + " AND (method = 1 OR method = 0)";
            Cursor reminderCursor = getContentResolver().query(uri, BackupCalendarReminders.mCalendarsCols, where, 
                    null, "minutes");

            // Uses two passes. The first merges every unusual minute value into the shared lists,
            // and the second builds the spinners, so indexes chosen for earlier rows are not
            // shifted by later insertions.
            try {
                // column 2 of the reminders projection holds the minutes
                while (reminderCursor.moveToNext()) {
                    int minutes = reminderCursor.getInt(2);
                    addMinutesToList(this, mReminderValues, mReminderLabels, minutes);
                }

                // Rewinds to before the first row for the second pass.
                reminderCursor.moveToPosition(-1);
                while (reminderCursor.moveToNext()) {
                    int minutes = reminderCursor.getInt(2);
                    mOriginalMinutes.add(minutes);
                    addReminder(this, this, mReminderItems, mReminderValues, mReminderLabels, minutes);
                }
            } finally {
                // Closes the reminders cursor even if building a row throws.
                reminderCursor.close();
            }
        }
        
        ((TextView)this.findViewById(R.id.tvPostion)).setText(new StringBuilder().append(mPosition + 1).append("/").append(mEventList.length));
    }
    
    /**
     * Fills the attendees container with one row per attendee whose status is 0 or 2. Sets the
     * label to the organizer found among the attendees, or to the none string when there is none.
     */
    private void initAttendeesCursor(long eventId) {
        
        String mOrganizer = null;
        LinearLayout layout = (LinearLayout) findViewById(R.id.attendees_items_container);
        LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Clears rows left from the previously shown event.
        layout.removeAllViews();
        
        Uri uri = URI_CALENDAR_ATTENDEES;
        if(apiLevel <= 7){
            uri = URI_CALENDAR_ATTENDEES_07;
        }
        // The event id is a long concatenated into the selection, so only its digits reach the
        // query.
        String where = "event_id = " + eventId;
        Cursor mAttendeesCursor = getContentResolver().query( uri, BackupCalendarAttendees.mCalendarsCols, 
                where, null, null);
        
        if(mAttendeesCursor != null){
            if (mAttendeesCursor.moveToFirst()) {
                do {
                    // columns of the attendees projection: name, email, relationship, status
                    String attendeeName = mAttendeesCursor.getString(2);
                    String attendeeEmail = mAttendeesCursor.getString(3);
                    int relationship = mAttendeesCursor.getInt(4);
                    int status = mAttendeesCursor.getInt(6);
                    
                    // relationship 2 marks the organizer
                    if (relationship == 2) {
                        // Prefers the organizer's name, then the email; a later organizer row
                        // overwrites an earlier one.
                        if (attendeeName != null && attendeeName.length() > 0) {
                            mOrganizer = attendeeName;
                        } else if (attendeeEmail != null && attendeeEmail.length() > 0) {
                            mOrganizer = attendeeEmail;
                        }
                    }

                    // Only statuses 0 and 2 get a row; any other status is skipped without a view.
                    switch (status) {
                    case 0:
                    case 2:
                    {
                        View titleView = mLayoutInflater.inflate(R.layout.calendar_attendees_item, null);
                        
                        // An attendee with no name shows the email in both lines.
                        if (attendeeName == null || attendeeName.length() == 0) {
                            attendeeName = attendeeEmail;
                        }
                        ((TextView) titleView.findViewById(R.id.name)).setText(attendeeName);
                        ((TextView) titleView.findViewById(R.id.email)).setText(attendeeEmail);
                        
                        ((TextView) titleView.findViewById(R.id.email)).setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // Tapping the email opens a mailto: ACTION_SENDTO intent for that
                                // address.
                                String value = "mailto:" + ((TextView) v).getText().toString();
                                Uri uri = Uri.parse(value);
                                Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                                startActivity(it);
                            }
                        });
                        layout.addView(titleView);
                        break;
                    }
                    }
                } while (mAttendeesCursor.moveToNext());
            }
            mAttendeesCursor.close();
        }
        
        // The label reads the attendees string, a colon, then the organizer or the none string.
        if (mOrganizer != null && mOrganizer.length() > 0) {
            String value = getString(R.string.attendees_label) + ": " + mOrganizer;
            ((TextView) findViewById(R.id.attendees_label)).setText(value);

            
        } else {
            String value = getString(R.string.attendees_label) + ": " + getString(R.string.attendees_none);
            ((TextView) findViewById(R.id.attendees_label)).setText(value);
        }
        
    }
    
    // horizontal swipe over the main area moves to the previous/next event
    public View.OnTouchListener mTouchListener = new View.OnTouchListener(){
        // Records the down point. On up, treats the gesture as a swipe when the horizontal
        // distance exceeds both the vertical distance and one fifth of the screen width.
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                int x = (int) event.getX();
                int y = (int) event.getY();
                Point p = new Point(x, y);
                mDownPt = p;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                DisplayMetrics dm = new DisplayMetrics();
                dm = getResources().getDisplayMetrics();
                
                int x = (int) event.getX();
                int y = (int) event.getY();
                Point p = new Point(x, y);
                int MoveX = mDownPt.x-p.x;
                int MoveY = mDownPt.y-p.y;

                // A finger moving right means the previous event and moving left means the next.
                // On a 1080-pixel-wide screen, down at x=100 and up at x=400 with little vertical
                // travel gives 300 > 216, so it goes back one.
                if ((Math.abs(MoveX) > Math.abs(MoveY)) && (Math.abs(MoveX) > dm.widthPixels / 5)
                        && ((p.x - mDownPt.x) > 0)) {
                    mPosition--;
                    if(mPosition < 0){
                        // Wraps from the first event to the last, as the previous button does.
                        mPosition = Math.max(0, mEventList.length - 1);
                    }
                    showCurrentEvent();
                } else if ((Math.abs(MoveX) > Math.abs(MoveY)) && (Math.abs(MoveX) > dm.widthPixels / 5)
                        && ((p.x - mDownPt.x) < 0)) {
                    mPosition++;
                    // Wraps from the last event to the first, as the next button does.
                    if(mPosition >= mEventList.length){
                        mPosition = 0;
                    }
                    showCurrentEvent();
                }
            }
            
            // Returns false so the event continues to the view's normal handling.
            return false;
        }
    };
    
    /**
     * Inflates one read-only reminder row into reminder_items_container, selects the spinner entry
     * matching minutes and records the row in viewList. Once MAX_REMINDERS rows exist it returns
     * false, so a sixth reminder is dropped.
     */
    static boolean addReminder(Activity activity, View.OnClickListener listener, 
            ArrayList<LinearLayout> viewList, ArrayList<Integer> reminderValues, 
            ArrayList<String> reminderLabels, int minutes) {
        if (viewList.size() >= MAX_REMINDERS) {
            return false;
        }

        LayoutInflater layoutInflater = activity.getLayoutInflater();

        LinearLayout parent = (LinearLayout) activity.findViewById(R.id.reminder_items_container);
        LinearLayout reminderItem = (LinearLayout) layoutInflater.inflate(
                R.layout.calendar_reminder_item, null);

        parent.addView(reminderItem);

        Spinner spinner = (Spinner) reminderItem.findViewById(R.id.reminder_value);
        spinner.setPrompt(activity.getResources().getString(R.string.reminders_label));
        
        // The adapter is backed by reminderLabels itself, so the labels must already include every
        // minute value for the selection index to match.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
                android.R.layout.simple_spinner_item, reminderLabels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Disabled so the reminder shows its value without being editable here.
        spinner.setEnabled(false);
        
        
        // The index in reminderValues doubles as the label index because the two lists are kept
        // parallel.
        int index = findMinutesInReminderList(reminderValues, minutes);
        spinner.setSelection(index);
        
        viewList.add(reminderItem);
        return true;
    }
    
    /**
     * Inserts a minute value not yet present, with a long-form label, before the first larger
     * value, keeping both lists parallel; a value already present changes nothing. For example,
     * values [0, 10, 30] with minutes 20 become [0, 10, 20, 30] with the label at index 2, and
     * minutes 90 is appended at the end.
     */
    static void addMinutesToList(Context context, ArrayList<Integer> reminderValues, 
            ArrayList<String> reminderLabels, int minutes) {
        int found = reminderValues.indexOf(minutes);
        if(found == -1){
            String label = constructReminderLabel(context, minutes, false );
            int len = reminderValues.size();
            for(int index = 0; index < len; index++){
                int reminderMinutes = reminderValues.get(index);
                if (minutes < reminderMinutes) {
                    reminderValues.add(index, minutes);
                    reminderLabels.add(index, label);
                    return;
                }
            }
            
            // No larger value exists, so the value and its label go at the end.
            reminderValues.add(minutes);
            reminderLabels.add(len, label);
            return;
        }
    }
    
    /**
     * Returns the position of minutes in the list, logging and falling back to index 0 when the
     * value is absent.
     */
    private static int findMinutesInReminderList(ArrayList<Integer> list, int minutes) {
        int index = list.indexOf(minutes);
        if (index == -1) {
            Log.e("Cal", "Cannot find minutes (" + minutes + ") in list");
            index = 0;
        }
        return index;
    }
    
    /**
     * Picks the largest whole unit: minutes when not a multiple of 60, hours when a multiple of 60
     * but not of 1440, otherwise days. For example, 90 gives 90 minutes, 120 gives 2 hours and
     * 2880 gives 2 days, while 0 falls through to 0 days. useShortFormat affects only the minutes
     * case.
     */
    static String constructReminderLabel(Context context, int minutes, boolean useShortFormat) {
        Resources res = context.getResources();
        String label;
        int value, resId;
        if (minutes % 60 != 0) {
            value = minutes;
            if (useShortFormat) {
                resId = R.plurals.Nmins;
            } else {
                resId = R.plurals.Nminutes;
            }
        } else if (minutes % (60 * 24) != 0) {
            value = minutes / 60;
            resId = R.plurals.Nhours;
        } else {
            value = minutes / (60 * 24);
            resId = R.plurals.Ndays;
        }
        
        label = res.getQuantityString(resId, value);
        // The plural string is used as a format pattern with the count filled in.
        return String.format(label, value);
    }
    
}
