package com.mellenia.backup;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import com.mellenia.backup.browser.BackupBrowser;
import com.mellenia.backup.browser.BackupBrowser14;
import com.mellenia.backup.history.BackupHistoryData;
import com.mellenia.backup.parse.StructBase;
import com.mellenia.backup.parse.StructBaseTime;
import com.mellenia.backup.parse.StructBrowserBookmark;
import com.mellenia.backup.parse.StructBrowserSearch;
import com.mellenia.backup.preference.BackupSettingConfig;
import com.mellenia.backup.setting.BackupSettings;
import com.mellenia.backup.xmlparse.BackupXmlUtils;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Builds a new backup by merging the previous backup file (mInputStream) with live data, section
 * by section, into mOutputStream. A section is merged only when its key equals mReadKey, the next
 * key in the input, so sections must be handled in the order the input file lists them.
 */
public class BackupSmartThread extends Thread implements BackupUtils.Defs, BackupSettingConfig.Defs, BackupXmlUtils.Defs {
	private static final int apiLevel = Build.VERSION.SDK_INT;

	private Context mContext = null;

	/**
	 * Starts true, and every copy loop runs only while it is false, so work happens only after the
	 * thread clears this flag.
	 */
	private boolean mStoped = true;
	private RandomAccessFile mInputStream = null;
	private RandomAccessFile mOutputStream = null;
	private RandomAccessFile mHistoryStream = null;
	private String mReadKey = null;
	/**
	 * Records in input files with version 1 have no int backup-type field after their id.
	 */
	private int mReadVersion = 1;
	/**
	 * 1-based index of the section in progress, out of mBackupTotal. Together they split the
	 * 0..1000 progress range into equal steps.
	 */
	private int mBackupCurrent = 0;
	private int mBackupTotal = 0;
	private int mWriteTotal = 0;
	private long mWriteDate = System.currentTimeMillis();

	private boolean mbBrowser = false;

	// 是否是第一次备份历史记录
	private boolean mbFirstBackup = false;

	// 保存备份每个数据在history中的位置
	private long[] mHistoryPos = new long[17];

	/**
	 * Merges the stored bookmarks with cursor c, comparing by url. Both sides must be in ascending
	 * url order, or matching records will be treated as new and old.
	 */
	private void backupSmartBrowserBookmark(String content, Cursor c) {
		if (null == mOutputStream || TextUtils.isEmpty(content)) {
			return;
		}

		Log.v("BackupSmartThread", "backupSmartBrowserBookmark(), key: "
				+ content + ", mReadKey: " + mReadKey + ", position: "
				+ BackupDataStream.getCurrentPosition(mInputStream));

		if (content.equals(mReadKey)) {
			int nReadTotal = 0;
			int nReadIndex = 0;

			// 读取当前备份中的总记录数
			long lReadCount = BackupDataStream.readLong(mInputStream);

			if (lReadCount <= 0 && c == null) {
				return;
			}

			if (lReadCount <= 0 && c.getCount() <= 0) {
				return;
			}

			Log.v("BackupSmartThread", "lReadCount: " + lReadCount
					+ ", getCount: " + (c != null ? c.getCount() : 0));

			// Example: mBackupTotal 4 and mBackupCurrent 2 give fStep 250 and fBase 250. A cursor
			// at row 5 of 10 then reports 250 + 0.5 * 250 / 2 = 312. Each section uses only the
			// first half of its step.
			float fStep = 1000.0f / mBackupTotal;
			float fBase = (mBackupCurrent - 1) * 1000.0f / mBackupTotal;

			BackupDataStream.writeString(mOutputStream, content);

			mHistoryPos[13] = BackupHistoryData
					.backupKey(mbFirstBackup, mHistoryStream, content);

			if (null != c && c.getCount() > 0) {

				// Remember where the count goes so it can be corrected once the real number of
				// written records is known.
				long lStartPos = BackupDataStream
						.getCurrentPosition(mOutputStream);

				BackupDataStream.writeLong(mOutputStream, c.getCount());

				c.moveToFirst();

				long nID = -1L;
				String url = null;
				String title = null;
				boolean bNext = true;

				int nBackupType = -1;
				StructBrowserBookmark st = null;

				// Two-way merge. bNext false keeps the pending stored record st while cursor rows
				// smaller than it are written. Each pass writes exactly one record, so nReadTotal
				// ends as the written count.
				while (!mStoped) {

					nID = -1L;
					title = null;
					url = null;
					if (bNext) {
						long id = BackupDataStream.readLong(mInputStream);
						if (id != -1L) {
							// 这里备份的类型必须在后面。
							nBackupType = -1;
							if (mReadVersion > 1) {
								nBackupType = BackupDataStream
										.readInt(mInputStream);
							}
							st = BackupBrowser.parseBookmark(mInputStream,
									id);
						} else {
							st = null;
						}
					}

					// Both sides are exhausted. An id of -1 from the input ends the stored list.
					if (st == null && c.isAfterLast()) {
						// 真实个数和获取的可能不一致
						BackupDataStream.updateLong(mOutputStream,
								lStartPos, c.getCount(), nReadTotal);
						break;
					}

					if (!c.isAfterLast()) {
						nID = c.getLong(c.getColumnIndex("_id"));
						title = c.getString(c.getColumnIndex("title"));
						url = c.getString(c.getColumnIndex("url"));
					}

					if (st == null) {
						// 备份当前记录
						if (apiLevel < 14) {
							BackupBrowser.backupBookCursor(mOutputStream, c);
						} else {
							BackupBrowser14.backupBookCursor(mOutputStream, c);
						}
						BackupHistoryData.backupBrowserBook(mbFirstBackup,
								mHistoryStream, c, mWriteDate);
						c.moveToNext();
						bNext = false;
					} else {
						// The cursor is past its last row, so the stored record has no live
						// counterpart.
						if (nID == -1L) {
							if (st != null) {
								// 插入当前记录
								st.backupType = 2;
								BackupBrowser.backupStructBookmark(true,
										mOutputStream, st);
								BackupHistoryData.backupBrowserBook(
										mbFirstBackup, nBackupType,
										mHistoryStream, st, mWriteDate);
							}
							bNext = true;
						} else {
							if (st.url.compareTo(url) < 0) {

								// 插入当前记录
								st.backupType = 2;
								BackupBrowser.backupStructBookmark(true,
										mOutputStream, st);
								BackupHistoryData.backupBrowserBook(
										mbFirstBackup, nBackupType,
										mHistoryStream, st, mWriteDate);
								bNext = true;
							} else if (st.url.compareTo(url) > 0) {
								// 备份当前记录
								if (apiLevel < 14) {
									BackupBrowser.backupBookCursor(mOutputStream, c);
								} else {
									BackupBrowser14.backupBookCursor(mOutputStream, c);
								}
								BackupHistoryData.backupBrowserBook(mbFirstBackup,
										mHistoryStream, c, mWriteDate);
								c.moveToNext();
								bNext = false;
							} else {
								// 更新书签操作
								st.backupType = nBackupType;
								if (apiLevel < 14) {
									BackupBrowser.backupSmartBookmark(
											mOutputStream, c, st);
								} else {
									BackupBrowser14.backupSmartBookmark(
											mOutputStream, c, st);
								}
								BackupHistoryData.backupBrowserBook(
										mbFirstBackup, mHistoryStream, c,
										st, mWriteDate);
								nReadIndex++;
								c.moveToNext();
								bNext = true;
							}
						}
					}

					// With a single section, progress is a float from 0 to 500 over the cursor
					// rows. It is sent only when a cursor row took part in this pass.
					if (mBackupTotal == 1) {
						if (nID > 0L) {
							float dataProgress = 500.0f * c.getPosition()
									/ c.getCount();
							sendBroadcast(title, dataProgress);
						}
					} else {
						if (nID > 0L) {
							float fDiff = 1.0f * c.getPosition()
									/ c.getCount() * fStep / 2;
							int nProgress = (int) (fBase + fDiff);
							sendBroadcast(title, nProgress);
						}
					}

					SleepTime(8);
					nReadTotal++;
				}
				// -1 terminates the record list in the output, matching the terminator the reader
				// stops on.
				BackupDataStream.writeLong(mOutputStream, -1L);

				// 写备份历史记录数据
				BackupHistoryData
						.backupEndIdx(mbFirstBackup, mHistoryStream);

			} else {
				// No live rows: copy the stored records through unchanged, keeping their stored
				// backup type.
				BackupDataStream.writeLong(mOutputStream, lReadCount);

				StringBuilder sb = new StringBuilder();
				sb.append(mContext.getString(R.string.backup_smart_start));
				sb.append(mContext
						.getString(R.string.backup_smart_browser_bookmark));
				sendSmartBroadcast(sb.toString());

				// Bookmarks and searches share this flag, so the browser is counted in mWriteTotal
				// at most once, and only when getBrowser() is false.
				if (!mbBrowser) {
					mbBrowser = true;
					if (!BackupSettingConfig.getBrowser()) {
						mWriteTotal++;
					}
				}

				while (!mStoped) {

					int nBackupType = -1;
					long id = BackupDataStream.readLong(mInputStream);
					// Unlike the merge loop, the type field is read only for ids above 0.
					if (mReadVersion > 1 && id > 0) {
						nBackupType = BackupDataStream.readInt(mInputStream);
					}
					StructBrowserBookmark st = BackupBrowser.parseBookmark(
							mInputStream, id);

					if (st == null) {
						break;
					}
					st.backupType = nBackupType;
					BackupBrowser.backupStructBookmark(true, mOutputStream,
							st);
					sendSmartBroadcast(st.title);
					SleepTime(8);
				}
				BackupDataStream.writeLong(mOutputStream, -1L);

				// 写备份历史记录数据
				BackupHistoryData
						.backupEndIdx(mbFirstBackup, mHistoryStream);
			}

			// Step to the next key in the input so the following section can match.
			mReadKey = getReadKey();
		} else {
			// 整体备份
			backupBrowser(content, c);
		}
	}

	/**
	 * Same merge as for bookmarks, but keyed on id, so both sides must be in ascending id order.
	 */
	private void backupSmartBrowserSearch(String content, Cursor c) {
		if (null == mOutputStream || TextUtils.isEmpty(content)) {
			return;
		}

		Log.v("BackupSmartThread", "backupSmartBrowserSearch(), key: "
				+ content + ", mReadKey: " + mReadKey + ", position: "
				+ BackupDataStream.getCurrentPosition(mInputStream));

		if (content.equals(mReadKey)) {
			int nReadTotal = 0;
			int nReadIndex = 0;

			// 读取当前备份中的总记录数
			long lReadCount = BackupDataStream.readLong(mInputStream);

			if (lReadCount <= 0 && c == null) {
				return;
			}

			if (lReadCount <= 0 && c.getCount() <= 0) {
				return;
			}

			float fStep = 1000.0f / mBackupTotal;
			float fBase = (mBackupCurrent - 1) * 1000.0f / mBackupTotal;

			BackupDataStream.writeString(mOutputStream, content);

			mHistoryPos[14] = BackupHistoryData
					.backupKey(mbFirstBackup, mHistoryStream, content);

			if (null != c && c.getCount() > 0) {

				long lStartPos = BackupDataStream
						.getCurrentPosition(mOutputStream);

				BackupDataStream.writeLong(mOutputStream, c.getCount());

				c.moveToFirst();

				long nID = -1L;
				String search = null;
				boolean bNext = true;

				int nBackupType = -1;
				StructBrowserSearch st = null;

				while (!mStoped) {

					nID = -1L;
					search = null;

					if (bNext) {
						long id = BackupDataStream.readLong(mInputStream);
						if (id != -1L) {
							// 这里备份的类型必须在后面。
							nBackupType = -1;
							if (mReadVersion > 1) {
								nBackupType = BackupDataStream
										.readInt(mInputStream);
							}
							st = BackupBrowser.parseSearch(mInputStream, id);
						} else {
							st = null;
						}
					}

					if (st == null && c.isAfterLast()) {
						// 真实个数和获取的可能不一致
						BackupDataStream.updateLong(mOutputStream,
								lStartPos, c.getCount(), nReadTotal);
						break;
					}

					if (!c.isAfterLast()) {
						nID = c.getLong(c.getColumnIndex("_id"));
						// If this lookup throws IllegalArgumentException, search stays null. It is
						// only used as the progress label.
						try {
							search = c.getString(c.getColumnIndex("search"));
						} catch (IllegalArgumentException e) {
						}
					}

					if (st == null) {
						// 备份当前记录
						BackupBrowser.backupSearchCursor(mOutputStream, c);
						BackupHistoryData.backupBrowserSearch(mbFirstBackup,
								mHistoryStream, c, mWriteDate);
						c.moveToNext();
						bNext = false;
					} else {
						if (nID == -1L) {
							// 插入当前记录
							st.backupType = 2;
							BackupBrowser.backupStructSearch(true,
									mOutputStream, st);
							BackupHistoryData.backupBrowserSearch(mbFirstBackup,
									nBackupType, mHistoryStream, st, mWriteDate);
							bNext = true;
						} else {
							// Stored id lower than the cursor id means that record exists only in
							// the earlier backup.
							if (st.id < nID) {

								// 插入当前记录
								st.backupType = 2;
								BackupBrowser.backupStructSearch(true,
										mOutputStream, st);
								BackupHistoryData.backupBrowserSearch(
										mbFirstBackup, nBackupType,
										mHistoryStream, st, mWriteDate);
								bNext = true;
							} else if (st.id > nID) {
								// 备份当前记录
								BackupBrowser.backupSearchCursor(
										mOutputStream, c);
								BackupHistoryData.backupBrowserSearch(
										mbFirstBackup, mHistoryStream, c,
										mWriteDate);
								c.moveToNext();
								bNext = false;
							} else {
								// 更新搜索记录
								st.backupType = nBackupType;
								BackupBrowser.backupSmartSearch(mOutputStream,
										c, st);
								BackupHistoryData.backupBrowserSearch(
										mbFirstBackup, mHistoryStream, c, st,
										mWriteDate);
								nReadIndex++;
								c.moveToNext();
								bNext = true;
							}
						}
					}

					if (mBackupTotal == 1) {
						if (nID > 0L) {
							float dataProgress = 500.0f * c.getPosition()
									/ c.getCount();
							sendBroadcast(search, dataProgress);
						}
					} else {
						if (nID > 0L) {
							float fDiff = 1.0f * c.getPosition()
									/ c.getCount() * fStep / 2;
							int nProgress = (int) (fBase + fDiff);
							sendBroadcast(search, nProgress);
						}
					}

					SleepTime(8);
					nReadTotal++;
				}
				BackupDataStream.writeLong(mOutputStream, -1L);

				// 写备份历史记录数据
				BackupHistoryData
						.backupEndIdx(mbFirstBackup, mHistoryStream);

			} else {
				BackupDataStream.writeLong(mOutputStream, lReadCount);

				StringBuilder sb = new StringBuilder();
				sb.append(mContext.getString(R.string.backup_smart_start));
				sb.append(mContext
						.getString(R.string.backup_smart_browser_search));
				sendSmartBroadcast(sb.toString());

				if (!mbBrowser) {
					mbBrowser = true;
					if (!BackupSettingConfig.getBrowser()) {
						mWriteTotal++;
					}
				}

				while (!mStoped) {

					int nBackupType = -1;
					long id = BackupDataStream.readLong(mInputStream);
					if (mReadVersion > 1 && id > 0) {
						nBackupType = BackupDataStream.readInt(mInputStream);
					}
					StructBrowserSearch st = BackupBrowser.parseSearch(
							mInputStream, id);

					if (st == null) {
						break;
					}
					st.backupType = nBackupType;
					BackupBrowser.backupStructSearch(true, mOutputStream, st);
					sendSmartBroadcast(st.search);
					SleepTime(8);
				}
				BackupDataStream.writeLong(mOutputStream, -1L);

				// 写备份历史记录数据
				BackupHistoryData
						.backupEndIdx(mbFirstBackup, mHistoryStream);
			}

			mReadKey = getReadKey();
		} else {
			// 整体备份
			backupBrowser(content, c);
		}
	}

	/**
	 * Full settings backup with a fixed count of 29. Stopping between groups leaves the remaining
	 * groups unwritten.
	 */
	private void backupSetting(String content) {
		if (null == mOutputStream || TextUtils.isEmpty(content)) {
			return;
		}

		Log.v("BackupSmartThread", "backupSetting(), key: " + content
				+ ", mReadKey: " + mReadKey);

		float fStep = 1000.0f / mBackupTotal;
		float fBase = (mBackupCurrent - 1) * 1000.0f / mBackupTotal;

		BackupDataStream.writeString(mOutputStream, content);

		BackupDataStream.writeLong(mOutputStream, 29L);

		BackupSettings.setBackup(mBackupCurrent, mBackupTotal);
		BackupSettings.backupWireless(mContext, mOutputStream, fStep, fBase);
		SleepTime(8);

		if (mStoped) {
			return;
		}

		BackupSettings.backupSound(mContext, mOutputStream, fStep, fBase);
		SleepTime(8);

		if (mStoped) {
			return;
		}

		BackupSettings.backupDisplay(mContext, mOutputStream, fStep, fBase);
		SleepTime(8);

		if (mStoped) {
			return;
		}

		BackupSettings.backupLocationSecurity(mContext, mOutputStream, fStep,
				fBase);
		SleepTime(8);

		if (mStoped) {
			return;
		}

		BackupSettings.backupAccountSync(mContext, mOutputStream, fStep, fBase);
		SleepTime(8);

		if (mStoped) {
			return;
		}

		BackupSettings
				.backupApplication(mContext, mOutputStream, fStep, fBase);
		SleepTime(8);
	}

	/**
	 * bOption forces a full settings backup under ".setting" whatever content is. Otherwise
	 * nothing is written unless content matches mReadKey.
	 */
	private void backupSmartSetting(String content, boolean bOption) {
		if (null == mOutputStream) {
			return;
		}

		Log.v("BackupSmartThread", "backupSmartSetting(), key: " + content
				+ ", mReadKey: " + mReadKey);

		if (bOption) {
			backupSetting(".setting");
			return;
		}

		if (content.equals(mReadKey)) {

			float fStep = 1000.0f / mBackupTotal;
			float fBase = (mBackupCurrent - 1) * 1000.0f / mBackupTotal;

			if (!BackupSettingConfig.getSetting()) {
				mWriteTotal++;
			}

			BackupDataStream.writeString(mOutputStream, content);

			// The stored count is copied as is. The six smart calls below each read their own part
			// of the input, so their order must match the order the groups were written in.
			long lCount = BackupDataStream.readLong(mInputStream);
			BackupDataStream.writeLong(mOutputStream, lCount);

			BackupSettings.setBackup(mBackupCurrent, mBackupTotal);
			BackupSettings.backupSmartWireless(mContext, mInputStream,
					mOutputStream, fStep, fBase);
			SleepTime(8);

			if (mStoped) {
				return;
			}

			BackupSettings.backupSmartSound(mContext, mInputStream,
					mOutputStream, fStep, fBase);
			SleepTime(8);

			if (mStoped) {
				return;
			}

			BackupSettings.backupSmartDisplay(mContext, mInputStream,
					mOutputStream, fStep, fBase);
			SleepTime(8);

			if (mStoped) {
				return;
			}

			BackupSettings.backupSmartLocationSecurity(mContext, mInputStream,
					mOutputStream, fStep, fBase);
			SleepTime(8);

			if (mStoped) {
				return;
			}

			BackupSettings.backupSmartAccountSync(mContext, mInputStream,
					mOutputStream, fStep, fBase);
			SleepTime(8);

			if (mStoped) {
				return;
			}

			BackupSettings.backupSmartApplication(mContext, mInputStream,
					mOutputStream, fStep, fBase);
			SleepTime(8);
		}
	}

	/**
	 * Sorts ascending by id. It compares rather than subtracts, so long ids cannot overflow an int
	 * result.
	 */
	public void sortCollect(List<StructBase> arry) {
		Collections.sort(arry, new Comparator() {
			@Override
			public int compare(Object arg0, Object arg1) {
				long left = ((StructBase) arg0).id;
				long right = ((StructBase) arg1).id;
				return (left > right ? 1 : (left == right ? 0 : -1));
			}
		});
	}

	/**
	 * Sorts ascending by time, with the same overflow-free comparison as sortCollect.
	 */
	public void sortCollectTime(List<StructBaseTime> arry) {
		Collections.sort(arry, new Comparator() {
			@Override
			public int compare(Object arg0, Object arg1) {
				long left = ((StructBaseTime) arg0).time;
				long right = ((StructBaseTime) arg1).time;
				return (left > right ? 1 : (left == right ? 0 : -1));
			}
		});
	}
}
