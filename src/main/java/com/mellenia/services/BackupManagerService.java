/*
 * Keeps a backup content provider's call log in step with the system call log. On creation the
 * service listens for call-state changes and outgoing-call broadcasts, and copies the current
 * month's calls on a worker thread. When a call ends, a delayed message on the main-thread handler
 * copies the newest system call-log row. The outgoing-call receiver and the state listener share
 * mOutCall and mOutCallNum, so an outgoing call's number is available when the call goes idle.
 * onDestroy stops both listeners.
 */
package com.mellenia.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.mellenia.backup.provider.BackupStore;

import java.util.Date;

public class BackupManagerService extends Service {

	private static final boolean DBG = false;

	private static final String TAG = BackupManagerService.class
			.getSimpleName();

	public static final String ACTION_CALL = "com.mellenia.backup.call.sync.action";

	private static final int MSG_UPDATE_CALL = 0x00;

	private TelephonyManager mTM = null;
	private boolean mOutCall = false;
	private String mOutCallNum = "";

	private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {

			String number = null;

			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
				if (DBG)
					Log.i(TAG, "Phone Call Ringing ! Incoming number："
							+ incomingNumber);

				// A ringing call is incoming, so any earlier outgoing-call state is cleared.
				mOutCallNum = "";
				mOutCall = false;

				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				if (DBG)
					Log.v(TAG,
							"Phone Call Answer!  Incoming number：" + incomingNumber);

				break;
			case TelephonyManager.CALL_STATE_IDLE:
				if (DBG)
					Log.w(TAG,
							"Phond Call Ended!  Incoming number：" + incomingNumber);

				// outgoing calls report no number here, use the one caught on dialing
				number = incomingNumber;
				if (mOutCall && (null == incomingNumber)
						|| mOutCall && incomingNumber.length() <= 0) {

					number = mOutCallNum;
				}

				// give the call log time to be written before copying it
				Message message = mHandler.obtainMessage();
				message.obj = number;
				message.what = MSG_UPDATE_CALL;
				// The handler does not read obj. backupCalllog copies whichever row is newest in
				// the system call log.
				mHandler.sendMessageDelayed(message, 1500);

				break;
			}
		}

	};

	/**
	 * Fires when a call is dialled, before the state listener sees the call become idle. It stores
	 * the dialled number for that later step.
	 */
	private BroadcastReceiver mPhoneOutCallListener = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String number = intent
					.getStringExtra(Intent.EXTRA_PHONE_NUMBER);

			mOutCallNum = number;
			mOutCall = true;

		}

	};

	/**
	 * Built with the no-argument constructor during service construction, so messages run on the
	 * main thread's looper.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case MSG_UPDATE_CALL:
				backupCalllog();
				break;
			default:
				break;
			}
		}

	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mTM = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		mTM.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
		registerReceiver(mPhoneOutCallListener, intentFilter);

		// Runs once per service creation. onStartCommand repeats it on demand through ACTION_CALL.
		syncMonthCallLog();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_CALL.equals(action)) {
				syncMonthCallLog();
			}
		}
		// A start without ACTION_CALL, or with a null intent after a restart, does nothing beyond
		// the default handling.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mTM.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		if (null != mPhoneOutCallListener) {
			unregisterReceiver(mPhoneOutCallListener);
		}
		mPhoneOutCallListener = null;
	}

	/**
	 * Prunes backup rows dated before the first of this month. It then copies system call-log rows
	 * newer than the latest backed-up date, newest first, with a 50 ms pause between inserts.
	 */
	private void syncMonthCallLog() {

		new Thread(new Runnable() {

			@Override
			public void run() {

				Date time = new Date();

				int year = time.getYear();
				int month = time.getMonth();

				// start of the current month
				Date datePoint = new Date(year, month, 1, 0, 0);
				long datePoint2 = datePoint.getTime();

				// If the backup table is empty, the copy starts from the first of the month.
				long datePoint1 = datePoint2;

				ContentResolver contentResolver = BackupManagerService.this
						.getContentResolver();

				String sortOrder = Calls.DATE + " DESC";
				Cursor cursor = contentResolver.query(
						BackupStore.CalllogColumns.CONTENT_URI, null, null,
						null, sortOrder);
				try {
					if (null != cursor) {

						if (DBG) Log.i(TAG, "count: " + cursor.getCount());

						if (cursor.moveToFirst()) {
							// The newest backup date is read before the prune. A backup whose
							// newest row predates this month therefore makes the copy start from
							// that older date.
							datePoint1 = cursor.getLong(cursor
									.getColumnIndex("date"));
						}
					}

				} finally {
					if (null != cursor) {
						cursor.close();
					}
					cursor = null;
				}

				if (DBG) Log.v(TAG, "start time: " + datePoint1);
				if (DBG) Log.e(TAG, Calls.DATE + " < " + datePoint2);

				String where = Calls.DATE + " < " + datePoint2;
				contentResolver.delete(BackupStore.CalllogColumns.CONTENT_URI,
						where, null);

				where = Calls.DATE + " > " + datePoint1;
				sortOrder = Calls.DATE + " DESC";

				cursor = contentResolver.query(CallLog.Calls.CONTENT_URI, null,
						where, null, sortOrder);

				try {
					if (null != cursor) {

						if (DBG) Log.i(TAG, "count222: " + cursor.getCount());

						if (cursor.moveToFirst()) {
							do {
								backupCalllog(cursor);
								try {
									Thread.sleep(50);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							} while (cursor.moveToNext());
						}
					}
				} finally {
					if (null != cursor) {
						cursor.close();
					}
					cursor = null;
				}

			}

		}).start();
	}

	/**
	 * Copies only the first row of a date-descending query, meaning the most recent call.
	 */
	private void backupCalllog() {

		ContentResolver contentResolver = getContentResolver();

		String sortOrder = Calls.DATE + " DESC";

		Cursor cursor = contentResolver.query(CallLog.Calls.CONTENT_URI, null,
				null, null, sortOrder);
		try {
			if (null != cursor) {

				if (cursor.moveToFirst()) {
					backupCalllog(cursor);
				}
			}
		} finally {
			if (null != cursor) {
				cursor.close();
			}
			cursor = null;
		}
	}

	/**
	 * Copies the cursor's current row, keeping the system _id. Empty number, name and label values
	 * are left out of the insert rather than stored as empty strings.
	 */
	private void backupCalllog(Cursor cursor) {

		long _ID = cursor.getLong(cursor.getColumnIndex(Calls._ID));
		String NUMBER = cursor.getString(cursor.getColumnIndex(Calls.NUMBER));
		int TYPE = cursor.getInt(cursor.getColumnIndex(Calls.TYPE));
		long DATE = cursor.getLong(cursor.getColumnIndex(Calls.DATE));
		long DURATION = cursor.getLong(cursor.getColumnIndex(Calls.DURATION));
		int NEW = cursor.getInt(cursor.getColumnIndex(Calls.NEW));
		String CACHED_NAME = cursor.getString(cursor
				.getColumnIndex(Calls.CACHED_NAME));
		int CACHED_NUMBERTYPE = cursor.getInt(cursor
				.getColumnIndex(Calls.CACHED_NUMBER_TYPE));
		String CACHED_NUMBERLABEL = cursor.getString(cursor
				.getColumnIndex(Calls.CACHED_NUMBER_LABEL));

		if (DBG) Log.w(TAG, "_ID          " + _ID);
		if (DBG) Log.w(TAG, "NUMBER       " + NUMBER);
		if (DBG) Log.w(TAG, "TYPE         " + TYPE);
		if (DBG) Log.w(TAG, "DATE         " + DATE);
		if (DBG) Log.w(TAG, "DURATION     " + DURATION);
		if (DBG) Log.w(TAG, "NEW          " + NEW);
		if (DBG) Log.w(TAG, "CACHED_NAME  " + CACHED_NAME);
		if (DBG) Log.w(TAG, "CACHED_NUMBERTYPE " + CACHED_NUMBERTYPE);
		if (DBG) Log.w(TAG, "CACHED_NUMBERLABEL " + CACHED_NUMBERLABEL);

		ContentValues contentValues = new ContentValues();

		contentValues.put("_id", _ID);

		if (!TextUtils.isEmpty(NUMBER)) {
			contentValues.put("number", NUMBER);
		}

		contentValues.put("type", TYPE);
		contentValues.put("date", DATE);
		contentValues.put("duration", DURATION);
		contentValues.put("new", NEW);
		if (!TextUtils.isEmpty(CACHED_NAME)) {
			contentValues.put("name", CACHED_NAME);
		}
		contentValues.put("numbertype",
				CACHED_NUMBERTYPE);
		if (!TextUtils.isEmpty(CACHED_NUMBERLABEL)) {
			contentValues.put("numberlabel",
					CACHED_NUMBERLABEL);
		}

		ContentResolver contentResolver = BackupManagerService.this
				.getContentResolver();
		contentResolver.insert(BackupStore.CalllogColumns.CONTENT_URI,
				contentValues);
	}

}
