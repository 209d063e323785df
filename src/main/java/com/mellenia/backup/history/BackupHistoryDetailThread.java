/*
 * Background worker that reads a backup update file (.upt) from the configured backup folder and
 * turns each stored record into one entry in a history detail activity's list. startWorker stops
 * any earlier run, stores the context and the per-type start offsets, and starts a thread that
 * runs run(). run checks the file header and reads its version. Then, for each type with a
 * positive offset, it walks records until it reads a date of zero or less. Each record becomes a
 * HistoryDetailStruct posted to mHandler, which appends it to the activity's list; a final done
 * message switches between the empty view and the list and dismisses the progress dialog. mIsStop
 * and the mLock monitor let stopWorker cut a wait short and end the record loop.
 */
package com.mellenia.backup.history;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.mellenia.backup.BackupDataStream;
import com.mellenia.backup.BackupUtils;
import com.mellenia.backup.R;
import com.mellenia.backup.alarm.BackupAlarm;
import com.mellenia.backup.alarm.DaysOfWeek;
import com.mellenia.backup.browser.BackupBrowser;
import com.mellenia.backup.calendar.BackupCalendar;
import com.mellenia.backup.calendar.BackupCalendarAlerts;
import com.mellenia.backup.calendar.BackupCalendarAttendees;
import com.mellenia.backup.calendar.BackupCalendarEvents;
import com.mellenia.backup.calendar.BackupCalendarExtendedProperties;
import com.mellenia.backup.calendar.BackupCalendarReminders;
import com.mellenia.backup.calllog.BackupCallLog;
import com.mellenia.backup.contact.BackupContact;
import com.mellenia.backup.history.BackupHistoryDetailActivity.HistoryDetailStruct;
import com.mellenia.backup.parse.StructAlarm;
import com.mellenia.backup.parse.StructBrowserBookmark;
import com.mellenia.backup.parse.StructBrowserSearch;
import com.mellenia.backup.parse.StructCalendarAlerts;
import com.mellenia.backup.parse.StructCalendarAttendees;
import com.mellenia.backup.parse.StructCalendarCalendars;
import com.mellenia.backup.parse.StructCalendarEvent;
import com.mellenia.backup.parse.StructCalendarExtendedProperties;
import com.mellenia.backup.parse.StructCalendarRemindars;
import com.mellenia.backup.parse.StructCallLog;
import com.mellenia.backup.parse.StructContact;
import com.mellenia.backup.parse.StructSmsFailed;
import com.mellenia.backup.parse.StructSmsInbox;
import com.mellenia.backup.parse.StructSmsOutbox;
import com.mellenia.backup.parse.StructSmsSent;
import com.mellenia.backup.preference.BackupSettingConfig;
import com.mellenia.backup.sms.BackupSmsFailed;
import com.mellenia.backup.sms.BackupSmsInbox;
import com.mellenia.backup.sms.BackupSmsOutbox;
import com.mellenia.backup.sms.BackupSmsSent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class BackupHistoryDetailThread implements Runnable, BackupUtils.Defs, BackupSettingConfig.Defs
{
	/**
	 * Handler message codes: THREAD_MESSAGE marks the end of loading, HIDE_PROGRESS carries a
	 * Boolean that shows or dismisses the dialog, and UPDATE_UI carries one HistoryDetailStruct to
	 * append.
	 */
	private static final int THREAD_MESSAGE = 0x00000;
	private static final int HIDE_PROGRESS = 0x00001;
	private static final int UPDATE_UI = 0x00002;
	
	/**
	 * Wait lengths in milliseconds for waitForTime: 100 after asking for the dialog, and 10
	 * between records to pace the UI messages.
	 */
	private static final long SLEEP_TIME_100 = 100;
	private static final long SLEEP_TIME_10 = 10;
	
	// Current context
	private Context mContext = null;
	private BackupHistoryDetailActivity mActivity = null;
	/**
	 * Start offset into the update file for each data type, indexed by the IDX_ constants; an
	 * offset of zero or less skips that type.
	 */
	private long[] mHistoryPos = null;
	
	/**
	 * Set by stopWorker and cleared by startWorker; the worker checks it before each record.
	 */
	private boolean mIsStop = false;
	// For run method
	private Thread mRunnable = null;
	// Using to wait for time not sleep time
	private Object mLock = new Object();
	
	/**
	 * The activity whose list, list view and dialog the handler updates.
	 */
	public BackupHistoryDetailThread(BackupHistoryDetailActivity activity)
	{
		this.mActivity = activity;
	}
	
	public boolean isStop()
	{
		return mIsStop;
	}
	
	// Start worker to doing something
	public void startWorker(Context context, long[] pos) 
	{
		// First stop all thread
		stopWorker();
		
		this.mContext = context;
		this.mIsStop = false;
		
		// The array is kept as given, so the worker thread reads the caller's offsets later.
		this.mHistoryPos = pos;
		
		// stopWorker has just set mRunnable to null, so a new Thread is made here; a Thread object
		// can be started only once.
		if (this.mRunnable == null) {
			this.mRunnable = new Thread(this);
		}
    	if (!this.mRunnable.isAlive()) {
	    	this.mRunnable.start();
    	}
	}
	
	// Stop all thread and all worker
	public void stopWorker () 
	{
		// For force to exit wait for time state
		this.mIsStop = true;
		// Wakes a worker blocked in waitForTime so it sees mIsStop without waiting out the full
		// time.
		setNotifyAll();
		
		// Stop run thread
		if (this.mRunnable != null) {
			if(this.mRunnable.isAlive()) {
				// Interrupting also ends a wait, and the record loop checks the interrupted
				// status. Dropping the reference stops the old thread from being reused.
				this.mRunnable.interrupt();
			}
			this.mRunnable = null;
		}
	}
	
	// Interrupt lock
	private void setNotifyAll()
	{
		// notifyAll needs the lock's monitor, which the synchronized block holds.
		try {
			synchronized(this.mLock) {
				this.mLock.notifyAll();
			}
		}
		catch (IllegalMonitorStateException ex) {
			;
		}
	}
	
	// Wait for time interrupted
	private void waitForTime(long time)
	{
		try {
			synchronized(this.mLock) {
				// Waits at most time milliseconds but returns early when setNotifyAll runs. On
				// interrupt the flag is set again so the record loop's isInterrupted check still
				// sees it.
				this.mLock.wait(time);
			}
		}
		catch (IllegalMonitorStateException ex) {
			;
		}
		catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
	}
	
	// Load the history detail entries from the update file
	@Override
	public void run() 
	{
		if (!isStop())
		{
			// Sends false, which makes the handler show the progress dialog; any pending show or
			// hide request is dropped first.
			this.mHandler.removeMessages(HIDE_PROGRESS);
			Message mmsg = mHandler.obtainMessage();
			mmsg.obj = (Boolean)false;
			mmsg.what = HIDE_PROGRESS;
			this.mHandler.sendMessage(mmsg);
			
			// Wait for handle finish
			waitForTime(SLEEP_TIME_100);
			
			RandomAccessFile mUpdateStream = null;
			String pathFile = BackupSettingConfig.getFilePath();
			// Without a configured path, falls back to the sdcard backup folder and saves it as
			// the setting.
			if (pathFile == null) {
				pathFile = "/" + sdcard + BACKUP_PATH;
				BackupSettingConfig.setFilePath(pathFile);
			}
			// The update file sits in that folder and is named from the configured prefix plus
			// ".upt".
			String uptName = pathFile + "/" + BackupSettingConfig.getFilePrefix() + ".upt";
			
			int uptVersion = 0;
			String header = null;
			try {
				File uptFile = new File(uptName);
				// A missing file, or a path that is not a regular file, ends the run with only the
				// done message, so an empty list shows the popup message and the dialog is hidden.
				if (uptFile == null || !uptFile.exists() || !uptFile.isFile() ) {
					this.mHandler.removeMessages(THREAD_MESSAGE);
					Message msgdone = this.mHandler.obtainMessage();
					msgdone.what = THREAD_MESSAGE;
					this.mHandler.sendMessage(msgdone);
					return ;
				}
				mUpdateStream = new RandomAccessFile(uptName, "rw");
				// readUTF reads a two-byte length and then the string. A file whose first string
				// is not the expected marker is treated like a missing file.
				header = mUpdateStream.readUTF();
				if (!"hchinabackup".equals(header)) {
					this.mHandler.removeMessages(THREAD_MESSAGE);
					Message msgdone = this.mHandler.obtainMessage();
					msgdone.what = THREAD_MESSAGE;
					this.mHandler.sendMessage(msgdone);
					return ;
				}
				// Of the parsers below, only the contact parser receives this format version.
				uptVersion = mUpdateStream.readInt();
				
				// Read the records of each data type from its start position
				if (mHistoryPos != null) 
				{
					// One DaysOfWeek is reused for every alarm record; set() loads each record's
					// days before formatting.
					DaysOfWeek week = new DaysOfWeek();
					int length = mHistoryPos.length;
					for (int type = 0; type < length; type++) 
					{
						long pos = mHistoryPos[type];
						if (pos <= 0) 
							continue;
						
						// Records of one type lie back to back from pos. Each starts with a long
						// date, and a date of zero or less ends that type.
						mUpdateStream.seek(pos);
						while(true) 
						{
							// Returning here skips the done message at the end of run, so the done
							// handling is not run after a stop.
							if (isStop() || Thread.currentThread().isInterrupted()) {
								return;
							}
							// Taken before the date is read, so bean.position is the offset where
							// this record starts.
							long position = BackupDataStream.getCurrentPosition(mUpdateStream);
							long date = mUpdateStream.readLong();
							if (date <= 0) {
								// Read done
								break;
							}
							
							HistoryDetailStruct bean = new HistoryDetailStruct();
							int operate = BackupDataStream.readInt(mUpdateStream);
							// Operate 1 stores a second record that is read and skipped
							switch (type) 
							{
							// If a parser returns null, the entry is still posted below with only
							// type, operate and position set, and for operate 1 the second record
							// is not read.
							case IDX_CONTACT:
							{
								StructContact contentBean = BackupContact.parseContact(uptVersion, mUpdateStream, date);
								if (contentBean != null) {
									if (operate == 1) {
										BackupContact.parseContact(uptVersion, mUpdateStream, date);
									}
									
									bean.oldName = contentBean.display_name;
									bean.newName = null;
								}
								break;
							}
							
							case IDX_CALLLOG:
							{
								StructCallLog contentBean = BackupCallLog.parse(mUpdateStream, date);
								if (contentBean != null) {
									if (operate == 1) {
										BackupCallLog.parse(mUpdateStream, date);
									}
									
									bean.oldName = contentBean.cachedname;
									// Falls back to the number when no cached name is stored, so
									// an unnamed caller is listed by its number.
									if (contentBean.cachedname == null || contentBean.cachedname.length() <= 0) {
										bean.oldName = contentBean.number;
									}
									bean.newName = null;
								}
								break;
							}
							
							case IDX_SMS_INBOX:
							{
								StructSmsInbox contentBean = BackupSmsInbox.parse(mUpdateStream, date);
								if (contentBean != null) {
									if (operate == 1) {
										BackupSmsInbox.parse(mUpdateStream, date);
									}
									
									bean.oldName = contentBean.body;
									bean.newName = null;
								}
								break;
							}
							
							case IDX_SMS_FAILED:
							{
								StructSmsFailed contentBean = BackupSmsFailed.parse(mUpdateStream, date);
								if (contentBean != null) {
									if (operate == 1) {
										BackupSmsFailed.parse(mUpdateStream, date);
									}
									bean.oldName = contentBean.body;
									bean.newName = null;
								}
								break;
							}
							
							case IDX_SMS_SENT:
							{
								StructSmsSent contentBean = BackupSmsSent.parse(mUpdateStream, date);
								if (contentBean != null) {
									if (operate == 1) {
										BackupSmsSent.parse(mUpdateStream, date);
									}
									bean.oldName = contentBean.body;
									bean.newName = null;
								}
								break;
							}
							
							case IDX_SMS_OUTBOX:
							{
								StructSmsOutbox contentBean = BackupSmsOutbox.parse(mUpdateStream, date);
								if (contentBean != null) {
									if (operate == 1) {
										BackupSmsOutbox.parse(mUpdateStream, date);
									}
									bean.oldName = contentBean.body;
									bean.newName = null;
								}
								break;
							}
							
							case IDX_CALENDAR:
							{
								StructCalendarCalendars contentBean = BackupCalendar.parse(mUpdateStream, date);
								if (contentBean != null) {
									if (operate == 1) {
										BackupCalendar.parse(mUpdateStream, date);
									}
									// continue restarts the while loop at the next record, so a
									// parsed calendar row adds no list entry.
									continue;
								}
								break;
							}
							
							case IDX_CALENDAR_ATTENDEES:
							{
								StructCalendarAttendees contentBean = BackupCalendarAttendees.parse(mUpdateStream, date);
								if (contentBean != null) {
									if (operate == 1) {
										BackupCalendarAttendees.parse(mUpdateStream, date);
									}
									continue;
								}
								break;
							}
							
							case IDX_CALENDAR_EVENT:
							{
								StructCalendarEvent contentBean = BackupCalendarEvents.parse(mUpdateStream, date);
								if (contentBean != null) {
									if (operate == 1) {
										BackupCalendarEvents.parse(mUpdateStream, date);
									}
									bean.oldName = contentBean.title;
									bean.newName = null;
								}
								break;
							}
							
							case IDX_CALENDAR_REMINDER:
							{
								StructCalendarRemindars contentBean = BackupCalendarReminders.parse(mUpdateStream, date);
								if (contentBean != null) {
									if (operate == 1) {
										BackupCalendarReminders.parse(mUpdateStream, date);
									}
									// Reminder rows are read and skipped in the same way as
									// calendar rows, and add no list entry.
									continue;
								}
								break;
							}
							
							case IDX_CALENDAR_ALERTS:
							{
								StructCalendarAlerts contentBean = BackupCalendarAlerts.parse(mUpdateStream, date);
								if (contentBean != null) {
									if (operate == 1) {
										BackupCalendarAlerts.parse(mUpdateStream, date);
									}
									continue;
								}
								break;
							}
							
							case IDX_CALENDAR_EXTENDS:
							{
								StructCalendarExtendedProperties contentBean = BackupCalendarExtendedProperties.parse(mUpdateStream, date);
								if (contentBean != null) {
									if (operate == 1) {
										BackupCalendarExtendedProperties.parse(mUpdateStream, date);
									}
									bean.oldName = contentBean.name;
									bean.newName = null;
								}
								break;
							}
							
							case IDX_BROWSER:
							{
								StructBrowserBookmark contentBean = BackupBrowser.parseBookmark(mUpdateStream, date);
								if (contentBean != null) {
									if (operate == 1) {
										BackupBrowser.parseBookmark(mUpdateStream, date);
									}
									bean.oldName = contentBean.title;
									bean.newName = null;
								}
								break;
							}
							
							case IDX_BROWSER_SEARCH:
							{
								StructBrowserSearch contentBean = BackupBrowser.parseSearch(mUpdateStream, date);
								if (contentBean != null) {
									if (operate == 1) {
										BackupBrowser.parseSearch(mUpdateStream, date);
									}
									bean.oldName = contentBean.search;
									bean.newName = null;
								}
								break;
							}
							
							case IDX_ALARM:
							{
								StructAlarm contentBean = BackupAlarm.parse(mUpdateStream, date);
								if (contentBean != null) {
									if (operate == 1) {
										BackupAlarm.parse(mUpdateStream, date);
									}
									
									week.set(contentBean.daysofweek);
									// For example, hour 7, minutes 5 and enabled 1 give "07:05  "
									// followed by the on string, two spaces and the day list.
									String cur = String.format("%02d", contentBean.hour) + ":" + 
											String.format("%02d", contentBean.minutes) + "  " +
											((contentBean.enabled > 0) ? mContext.getString(R.string.backup_on) : mContext.getString(R.string.backup_off)) + "  " +
											week.toString(mContext, true);
									
									bean.oldName = cur;
									bean.newName = null;
								}
								break;
							}
							}
							
							// Every record that reaches this point adds one list entry, even if no
							// name was set.
							bean.type = type;
							bean.operate = operate;
							bean.position = position;
							// A new Message is obtained for each record, because the handler uses
							// the one it was sent.
							mmsg = mHandler.obtainMessage();
							mmsg.obj = bean;
							mmsg.what = UPDATE_UI;
							this.mHandler.sendMessage(mmsg);
							
							// The short pause paces the UI messages, and setNotifyAll cuts it
							// short.
							waitForTime(SLEEP_TIME_10);
						}
					}
				}
			}
			catch (FileNotFoundException e) {
				// On a read error, such as end of file in a truncated file, the trace is printed
				// and the done message below is still sent.
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			finally {
				// The finally block closes the file on every path out of the try, including the
				// early returns.
				if (mUpdateStream != null) {
					try {
						mUpdateStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
			this.mHandler.removeMessages(THREAD_MESSAGE);
			Message msgdone = this.mHandler.obtainMessage();
			msgdone.what = THREAD_MESSAGE;
			this.mHandler.sendMessage(msgdone);
		}
	}
	
	/**
	 * Built with no Looper argument, so it runs on the looper of the thread that constructs this
	 * object. The activity's views are changed there, not on the worker thread.
	 */
	private Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch(msg.what)
			{
			case THREAD_MESSAGE:
				{
					mHandler.removeMessages(THREAD_MESSAGE);
					// With no entries, the popup message is shown in place of the main view.
					if (mActivity.mLists.size() <= 0) {
						mActivity.findViewById(R.id.llPopupMessage).setVisibility(View.VISIBLE);
						mActivity.findViewById(R.id.id_main).setVisibility(View.INVISIBLE);
					}
					else {
						mActivity.findViewById(R.id.llPopupMessage).setVisibility(View.INVISIBLE);
						mActivity.findViewById(R.id.id_main).setVisibility(View.VISIBLE);
						
						mActivity.mListView.invalidateViews();
						// Scrolls back to the first entry once loading ends.
						mActivity.mListView.setSelection(0);
					}
					
					mHandler.removeMessages(HIDE_PROGRESS);
					Message mmsg = mHandler.obtainMessage();
					mmsg.obj = (Boolean)true;
					mmsg.what = HIDE_PROGRESS;
					// Sends true, so the HIDE_PROGRESS case dismisses the dialog if one exists.
					mHandler.sendMessage(mmsg);
				}
				break;
				
			case HIDE_PROGRESS:
				{
					// True dismisses the progress dialog and false shows it.
					boolean show = (Boolean)msg.obj;
					if(show) {
						if(mActivity.mDialog != null) {
							mActivity.mDialog.dismiss();
						}
					}
					else {
						// Shows the activity's progress dialog, the one the true case later
						// dismisses through mDialog.
						mActivity.showDialog(BackupHistoryDetailActivity.DLG_SHOW_PROGRESS);
					}
				}
				break;
				
			case UPDATE_UI:
				{
					HistoryDetailStruct bean = (HistoryDetailStruct)msg.obj;
					// Entries are added in the order the messages arrive, which is the order of
					// the records in the file.
					synchronized(mActivity.mLists) {
						mActivity.mLists.add(bean);
					}
					// Redraws the list after each entry, so items appear while the file is still
					// being read.
					mActivity.getListView().invalidateViews();
				}
				break;
			}
		}
	};
}
