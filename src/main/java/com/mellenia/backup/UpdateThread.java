/*
 * Counts records in the contacts, call log, SMS, calendar, alarm and browser providers on a
 * background thread and shows one summary line per item in the backup screen. startWorker ends any
 * previous worker and starts a thread that runs getBackupCount, which handles the items in a fixed
 * order, waiting briefly on mLock and checking isStopped before each one. Each summary string is
 * posted to mHandler, which writes it into the matching view on the handler's thread. When
 * BackupUtils.getCount returns -1 for an item's main source, the summary becomes a "no message"
 * string, that item's backup setting is switched off, and a second message unchecks and disables
 * its toggle.
 */
package com.mellenia.backup;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.mellenia.backup.customcontrol.TextViewTicker;
import com.mellenia.backup.preference.BackupSettingConfig;

public class UpdateThread implements Runnable, BackupUtils.Defs {
	private BackupActivity mActivity = null;
	/**
	 * Value is 40 ms; every step waits SLEEP_TIME_10 * 1, so a full pass of six items waits at
	 * least about 240 ms.
	 */
	private final static long SLEEP_TIME_10 = 40;
	/**
	 * Volatile so the worker thread sees the flag written by stopWorker on another thread.
	 */
	private volatile boolean mIsStop = false;
	/**
	 * Holds the current worker; isStopped compares the running thread against it, so a thread
	 * whose reference has been cleared or replaced exits at its next check.
	 */
	private volatile Thread mRunnable = null;
	/**
	 * Used only as the monitor for the timed wait and its notifyAll.
	 */
	private Object mLock = new Object();
	// Messages carrying the summary text for each backup item
	private static final int MSG_CANTACT = 1;
	private static final int MSG_CALLLOG = 2;
	private static final int MSG_SMS = 3;
	private static final int MSG_CALENDAR = 4;
	private static final int MSG_ALARM = 5;
	private static final int MSG_BROWSER = 6;
	// Messages that uncheck and disable the toggle of an unavailable item
	private static final int MSG_CANTACT_ENABLE = 17;
	private static final int MSG_CALLLOG_ENABLE = 18;
	private static final int MSG_SMS_ENABLE = 19;
	private static final int MSG_CALENDAR_ENABLE = 20;
	private static final int MSG_ALARM_ENABLE = 21;
	private static final int MSG_BROWSER_ENABLE = 22;

	public UpdateThread(BackupActivity activity) {
		super();
		mActivity = activity;
	}

	public void startWorker() {
		// After stopWorker the reference is null, so the null check below always passes and a new
		// thread is started on every call.
		stopWorker();
		// 启动线程
		mIsStop = false;
		if (mRunnable == null) {
			mRunnable = new Thread(this);
			mRunnable.start();
		}
	}

	public void stopWorker() {
		// 停止线程中的所有等待
		setNotifyAll();
		mIsStop = true;
		// 停止线程
		if (mRunnable != null) {
			// The interrupt also ends a pending wait, but waitForTime swallows the
			// InterruptedException, so the worker exits through isStopped rather than the
			// interrupt status.
			if (mRunnable.isAlive())
				mRunnable.interrupt();
			// Clearing the reference keeps isStopped true for the old thread even after
			// startWorker resets mIsStop to false.
			mRunnable = null;
		}
	}

	private void setNotifyAll() {
		try {
			synchronized (mLock) {
				// 通知所有等待的线程
				mLock.notifyAll();
			}
		} catch (IllegalMonitorStateException imse) {
		}
	}

	/**
	 * Returns on timeout, on notifyAll from stopWorker, or on interrupt; both exceptions are
	 * swallowed, so the caller always goes on to its next step.
	 */
	private void waitForTime(long timeout) {
		try {
			synchronized (mLock) {
				// 等待
				mLock.wait(timeout);
			}
		} catch (IllegalMonitorStateException imse) {
		} catch (InterruptedException e) {
		}
	}

	@Override
	public void run() {
		getBackupCount();
	}

	/**
	 * Created with the no-argument constructor, so it is bound to the Looper of the thread that
	 * constructs this object, and its view updates run there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_CANTACT:
				((TextView) mActivity.findViewById(R.id.backupContactMsg))
						.setText((String) msg.obj);
				break;
			case MSG_CALLLOG:
				((TextView) mActivity.findViewById(R.id.backupCalllogMsg))
						.setText((String) msg.obj);
				break;
			case MSG_SMS:
				((TextViewTicker) mActivity.findViewById(R.id.backupSmsMsg))
						.setText((String) msg.obj);
				break;
			case MSG_CALENDAR:
				((TextViewTicker) mActivity.findViewById(R.id.backupCalendarMsg))
						.setText((String) msg.obj);
				break;
			case MSG_ALARM:
				((TextView) mActivity.findViewById(R.id.backupAlarmMsg))
						.setText((String) msg.obj);
				break;
			case MSG_BROWSER:
				((TextViewTicker) mActivity.findViewById(R.id.backupBrowserMsg))
						.setText((String) msg.obj);
				break;
			// The ENABLE cases uncheck the toggle before disabling it; the false stored in msg.obj
			// by the senders is not read here.
			case MSG_CANTACT_ENABLE:
				((ToggleButton) mActivity.findViewById(R.id.btnBackupContact))
						.setChecked(false);
				((ToggleButton) mActivity.findViewById(R.id.btnBackupContact))
						.setEnabled(false);
				break;
			case MSG_CALLLOG_ENABLE:
				((ToggleButton) mActivity.findViewById(R.id.btnBackupCalllog))
						.setChecked(false);
				((ToggleButton) mActivity.findViewById(R.id.btnBackupCalllog))
						.setEnabled(false);
				break;
			case MSG_SMS_ENABLE:
				((ToggleButton) mActivity.findViewById(R.id.btnBackupSms))
						.setChecked(false);
				((ToggleButton) mActivity.findViewById(R.id.btnBackupSms))
						.setEnabled(false);
				break;
			case MSG_CALENDAR_ENABLE:
				((ToggleButton) mActivity.findViewById(R.id.btnBackupCalendar))
						.setChecked(false);
				((ToggleButton) mActivity.findViewById(R.id.btnBackupCalendar))
						.setEnabled(false);
				break;
			case MSG_ALARM_ENABLE:
				((ToggleButton) mActivity.findViewById(R.id.btnBackupAlarm))
						.setChecked(false);
				((ToggleButton) mActivity.findViewById(R.id.btnBackupAlarm))
						.setEnabled(false);
				break;
			case MSG_BROWSER_ENABLE:
				((ToggleButton) mActivity.findViewById(R.id.btnBackupBrowser))
						.setChecked(false);
				((ToggleButton) mActivity.findViewById(R.id.btnBackupBrowser))
						.setEnabled(false);
				break;
			}
		}
	};

	private boolean isStopped() {
		// True once stopWorker has run or when the calling thread is no longer the registered
		// worker, for example an old thread after startWorker created a new one.
		return mIsStop || Thread.currentThread() != mRunnable;
	}

	/**
	 * Each summary method may post its ENABLE message before it returns, so for an unavailable
	 * item the toggle update is queued ahead of that item's text.
	 */
	private void getBackupCount() {
		if (isStopped())
			return;
		if (mActivity == null)
			return;
		waitForTime(SLEEP_TIME_10 * 1);
		String text = getContactSummary(mActivity);
		Message msg1 = mHandler.obtainMessage();
		msg1.obj = text;
		msg1.what = MSG_CANTACT;
		mHandler.sendMessage(msg1);

		if (isStopped())
			return;
		waitForTime(SLEEP_TIME_10 * 1);
		text = getCallLogSummary(mActivity);
		Message msg2 = mHandler.obtainMessage();
		msg2.obj = text;
		msg2.what = MSG_CALLLOG;
		mHandler.sendMessage(msg2);

		if (isStopped())
			return;
		waitForTime(SLEEP_TIME_10 * 1);
		text = getSmsSummary(mActivity);
		Message msg3 = mHandler.obtainMessage();
		msg3.obj = text;
		msg3.what = MSG_SMS;
		mHandler.sendMessage(msg3);

		if (isStopped())
			return;
		waitForTime(SLEEP_TIME_10 * 1);
		text = getCalendarSummary(mActivity);
		Message msg4 = mHandler.obtainMessage();
		msg4.obj = text;
		msg4.what = MSG_CALENDAR;
		mHandler.sendMessage(msg4);

		if (isStopped())
			return;
		waitForTime(SLEEP_TIME_10 * 1);
		text = getAlarmSummary(mActivity);
		Message msg5 = mHandler.obtainMessage();
		msg5.obj = text;
		msg5.what = MSG_ALARM;
		mHandler.sendMessage(msg5);

		if (isStopped())
			return;
		waitForTime(SLEEP_TIME_10 * 1);
		text = getBrowserSummary(mActivity);
		Message msg6 = mHandler.obtainMessage();
		msg6.obj = text;
		msg6.what = MSG_BROWSER;
		mHandler.sendMessage(msg6);
	}

	/**
	 * getCount returning -1 marks the source as unavailable; any other count, for example 12,
	 * gives the backup_contacts label followed by ": 12".
	 */
	public String getContactSummary(Activity activity) {
		StringBuffer text = new StringBuffer();
		int contactCount = BackupUtils.getCount(activity,
				ContactsContract.Contacts.CONTENT_URI);
		if (contactCount != -1) {
			text.append(activity.getString(R.string.backup_contacts));
			text.append(": ");
			text.append(contactCount);
		} else {
			text.append(activity.getString(R.string.contact_no_message));
			// Runs on the worker thread and turns off the contacts item in the saved backup
			// settings.
			BackupSettingConfig.setContacts(false);
			Message msg1 = mHandler.obtainMessage();
			msg1.obj = false;
			msg1.what = MSG_CANTACT_ENABLE;
			mHandler.sendMessage(msg1);
		}
		return text.toString();
	}

	public String getCallLogSummary(Activity activity) {
		StringBuffer text = new StringBuffer();
		int count = BackupUtils.getCount(activity, CallLog.Calls.CONTENT_URI);
		if (count != -1) {
			text.append(activity.getString(R.string.backup_calllog));
			text.append(": ");
			text.append(count);
		} else {
			text.append(activity.getString(R.string.calllog_no_message));
			BackupSettingConfig.setCallLog(false);
			Message msg1 = mHandler.obtainMessage();
			msg1.obj = false;
			msg1.what = MSG_CALLLOG_ENABLE;
			mHandler.sendMessage(msg1);
		}
		return text.toString();
	}

	public String getSmsSummary(Activity activity) {
		StringBuffer text = new StringBuffer();
		// Only the inbox count decides availability; the outbox and sent counts are appended
		// exactly as getCount returns them.
		int count1 = BackupUtils.getCount(activity, URI_SMSINBOX);
		if (count1 != -1) {
			text.append(activity.getString(R.string.backup_sms_inbox));
			text.append(" ");
			// For inbox 5, outbox 0 and sent 3 the text reads as the inbox label plus " 5, ", the
			// outbox label plus " 0, ", then the sent label plus " 3".
			text.append(count1);
			text.append(", ");
			text.append(activity.getString(R.string.backup_sms_outbox));
			text.append(" ");
			text.append(BackupUtils.getCount(activity, URI_SMSOUTBOX));
			text.append(", ");
			text.append(activity.getString(R.string.backup_sms_sent));
			text.append(" ");
			text.append(BackupUtils.getCount(activity, URI_SMSSENT));

		} else {
			text.append(activity.getString(R.string.sms_no_message));
			BackupSettingConfig.setSms(false);
			Message msg1 = mHandler.obtainMessage();
			msg1.obj = false;
			msg1.what = MSG_SMS_ENABLE;
			mHandler.sendMessage(msg1);
		}
		return text.toString();
	}

	public String getCalendarSummary(Activity activity) {
		// SDK level 7 or lower selects the _07 URIs; the same choice is made for the calendar,
		// event and reminder queries.
		int api = android.os.Build.VERSION.SDK_INT;
		StringBuffer text = new StringBuffer();
		int calendar1 = -1;
		if (api <= 7) {
			calendar1 = BackupUtils.getCount(activity, URI_CALENDARS_07);
		} else {
			calendar1 = BackupUtils.getCount(activity, URI_CALENDARS);
		}
		// Only the calendar count decides availability; the event and reminder counts are appended
		// as returned.
		if (calendar1 != -1) {
			text.append(activity.getString(R.string.backup_calendar));
			text.append(": ");
			text.append(calendar1);
			text.append(", ");
			text.append(activity.getString(R.string.backup_calendar_event));
			text.append(" ");
			if (api <= 7) {
				text.append(BackupUtils.getCount(activity,
						URI_CALENDAR_EVENT_07));
			} else {
				text.append(BackupUtils.getCount(activity,
						URI_CALENDAR_EVENT));
			}
			text.append(", ");
			text.append(activity.getString(R.string.backup_calendar_remindar));
			text.append(" ");
			if (api <= 7) {
				text.append(BackupUtils.getCount(activity,
						URI_CALENDAR_REMINDARS_07));
			} else {
				text.append(BackupUtils.getCount(activity,
						URI_CALENDAR_REMINDARS));
			}
		} else {
			text.append(activity.getString(R.string.calendar_no_message));
			BackupSettingConfig.setCalendar(false);
			Message msg1 = mHandler.obtainMessage();
			msg1.obj = false;
			msg1.what = MSG_CALENDAR_ENABLE;
			mHandler.sendMessage(msg1);
		}
		return text.toString();
	}

	public String getAlarmSummary(Activity activity) {
		StringBuffer text = new StringBuffer();
		int count = BackupUtils.getCount(activity, URI_ALARMCLOCK);
		// Tries up to five alarm URIs in order and stops at the first one whose count is not -1;
		// the item counts as unavailable only when all five return -1.
		if (count == -1) {
			count = BackupUtils
					.getCount(activity, URI_ALARMCLOCK2);
		}
		if (count == -1) {
			count = BackupUtils.getCount(activity, URI_ALARMGOOGLE);
		}
		if (count == -1) {
			count = BackupUtils.getCount(activity, URI_ALARMHTC);
		}
		if (count == -1) {
			count = BackupUtils.getCount(activity, URI_ALARMMOTO);
		}
		if (count != -1) {
			text.append(activity.getString(R.string.backup_alarm));
			text.append(": ");
			text.append(count);
		} else {
			text.append(activity.getString(R.string.alarm_no_message));
			BackupSettingConfig.setAlarm(false);
			Message msg1 = mHandler.obtainMessage();
			msg1.obj = false;
			msg1.what = MSG_ALARM_ENABLE;
			mHandler.sendMessage(msg1);
		}
		return text.toString();
	}

	public String getBrowserSummary(Activity activity) {
		StringBuffer text = new StringBuffer();
		int count = BackupUtils.getCount(activity,
				android.provider.Browser.BOOKMARKS_URI);
		// Only the bookmark count decides availability; the search count is appended as returned.
		if (count != -1) {
			text.append(activity.getString(R.string.backup_browser_bookmark));
			// The count follows the bookmark label directly, with no separator added here.
			text.append(count);
			text.append(", ");
			text.append(activity.getString(R.string.backup_browser_search));
			text.append(" ");
			text.append(BackupUtils.getCount(activity,
					android.provider.Browser.SEARCHES_URI));
		} else {
			text.append(activity.getString(R.string.browser_no_message));
			BackupSettingConfig.setBrowser(false);
			Message msg1 = mHandler.obtainMessage();
			msg1.obj = false;
			msg1.what = MSG_BROWSER_ENABLE;
			mHandler.sendMessage(msg1);
		}
		return text.toString();
	}

}
