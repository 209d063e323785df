/*
 * Reads the contact section of a backup file on a background thread and feeds each contact to
 * ContactFileListActivity. run shows the progress dialog and builds the file name from the backup
 * settings. It checks the header and skips the title and group sections, then parses contacts one
 * by one. It does not touch the UI itself: it posts each contact through mHandler, which was
 * created on the UI thread, and at the end posts a message that sorts the list, switches between
 * the list and the empty message, and hides the dialog. startWorker and stopWorker control the run
 * through mIsStop, interrupts and mLock.
 */
package com.mellenia.backup.contact.ui;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.mellenia.backup.BackupDataStream;
import com.mellenia.backup.BackupUtils;
import com.mellenia.backup.R;
import com.mellenia.backup.contact.BackupContact;
import com.mellenia.backup.contact.BackupContactGroup;
import com.mellenia.backup.contact.ContactFileStructParcel;
import com.mellenia.backup.parse.StructContact;
import com.mellenia.backup.preference.BackupSettingConfig;
import com.mellenia.datetime.Datetime;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class ContactFileThread implements Runnable, BackupUtils.Defs, BackupSettingConfig.Defs {
	private static final int THREAD_MESSAGE = 0;
    private static final int HIDE_PROGRESS = 1;
    private static final int UPDATE_UI = 2;
    
    /**
     * Pauses between posted records: 10 ms between records, 100 ms after asking for the dialog.
     */
    private static final long SLEEP_TIME_10 = 10;
	private static final long SLEEP_TIME_100 = 100;

	private ContactFileListActivity mActivity = null;
    /**
     * Checked at the start of run and before each group and contact record; set by stopWorker and
     * cleared by startWorker.
     */
    private boolean mIsStop = false;
    private Thread mRunnable = null;
    /**
     * Monitor used only for timed waits, so setNotifyAll can end a pause early.
     */
    private Object mLock = new Object(); 

    public ContactFileThread(ContactFileListActivity activity) {
    	mActivity = activity;
    }
    
    public boolean isStop() {
    	return this.mIsStop;
    }
    
    private void sendBroadcast(String command) {
		Intent intent = new Intent("com.mellenia.android.restore.action");
        intent.putExtra("Command", command);
        mActivity.sendBroadcast(intent);
	}
    
    /**
     * Any running thread is stopped first. A Thread can be started only once, so a new one is
     * created whenever mRunnable has been cleared.
     */
    public void startWorker(ContactFileListActivity activity) {
    	stopWorker();
    	mActivity = activity;
    	mIsStop = false;
    	if(mRunnable == null) mRunnable = new Thread(this);
		if(!mRunnable.isAlive()) mRunnable.start();
	}
    
    /**
     * The waiting thread is woken before mIsStop is set, and mRunnable is cleared so the next
     * startWorker builds a fresh Thread.
     */
    public void stopWorker() {
		setNotifyAll();
        mIsStop = true;
        if(mRunnable != null) {
        	if(mRunnable.isAlive()) mRunnable.interrupt();  
        	mRunnable = null;
        }
	}
	
	private void setNotifyAll() {
    	try {  
            synchronized (mLock) {  
            	mLock.notifyAll();  
            }  
        } catch (IllegalMonitorStateException e) {  
        }
    }
    
    /**
     * An interrupt or notify ends the wait early, and the exception is swallowed; the loops then
     * exit through mIsStop.
     */
    private void waitForTime(long time) {
    	try {  
            synchronized (mLock) {  
                mLock.wait(time);  
            }  
        } catch (IllegalMonitorStateException | InterruptedException e) { 
        }
	}
    
	@Override
	public void run() {
		if(mIsStop) return;
		
		// 先显示1个对话框，表示正在读取文件
		mHandler.removeMessages(HIDE_PROGRESS);
		Message msg = mHandler.obtainMessage();
		msg.obj =false;
		msg.what = HIDE_PROGRESS;
		mHandler.sendMessage(msg);
		
		waitForTime(SLEEP_TIME_100);
		
		RandomAccessFile mAccessFile = null;
		// Without a matching prefix type the name is <path>/<prefix>.hcr; for example,
		// PREFIX_TYPE_SNSORT with index 42 gives <path>/<prefix>_000042.hcr.
		String pathFile = BackupSettingConfig.getFilePath();
		String pathName = pathFile + "/" + BackupSettingConfig.getFilePrefix() + ".hcr";
		switch (BackupSettingConfig.getPrefixType()) {
		case PREFIX_TYPE_SNSORT:
			pathName = pathFile + "/" + BackupSettingConfig.getFilePrefix() + "_"
					+ String.format("%06d", BackupSettingConfig.getFileNameIndex()) 
					+ ".hcr";
			break;
		case PREFIX_TYPE_DATE:
			pathName = pathFile + "/" + BackupSettingConfig.getFilePrefix() + "_"
					+ Datetime.getCurrentDatetime2() 
					+ ".hcr";
			break;
		}
		try {
			mAccessFile = new RandomAccessFile(pathName, "r");
			
			// 读取文件的头信息
			String header = mAccessFile.readUTF();
			if(!"hchinabackup".equals(header)){
				sendBroadcast("invalid");
				throw new IOException("HCR file is invalid");
			}
			// 文件的版本号
			int mReadVersion = mAccessFile.readInt();
			// Read only to advance past it; its value is unused.
			mAccessFile.readInt();
			
			// 读取标题 
			if(mReadVersion >= 3) {
				mAccessFile.readUTF();
				mAccessFile.readUTF();
				mAccessFile.readUTF();
				mAccessFile.readUTF();
				mAccessFile.readInt();
				mAccessFile.readDouble();
				mAccessFile.readDouble();
			}
			mActivity.mVersion = mReadVersion;
			
			/*
			 * 读取第2个标签，即联系人信息
			 */
			String tag = mAccessFile.readUTF();
			if(tag == null || !tag.equals("contacts")) {
				throw new IOException("HCR file no backup cantact");
			}
			
			// 读取第3个标签，即联系人组
			if(mReadVersion >= 3) {
				if(BackupDataStream.readLong(mAccessFile) > 0) {
					try {
						while(!mIsStop) {
							long pos = mAccessFile.readLong();
							if(pos < 0) break;
							BackupContactGroup.parse(mAccessFile, pos);
							waitForTime(SLEEP_TIME_10);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// 读取第4个标签，即联系人
			if(BackupDataStream.readLong(mAccessFile) <= 0) {
				throw new IOException("HCR file no backup cantact");
			}
			long lReadContactId = 0;
			long position = 0;
			StructContact object = null;
			ContactFileStructParcel item = null;
			while(!mIsStop) {
				// The offset is taken before the id, so the saved position points at the start of
				// the record for later re-reading.
				position = mAccessFile.getFilePointer();
				lReadContactId = BackupDataStream.readLong(mAccessFile);
				// Version 2 and later store an int after each id, except after an id of -1.
				if(lReadContactId != -1 && mReadVersion > 1) {
					BackupDataStream.readInt(mAccessFile);
				}
				object = BackupContact.parseContact(mReadVersion, mAccessFile, lReadContactId);
				if(object != null) {
					object.position = position;
					item = new ContactFileStructParcel();
					// The type starts at -1 and becomes 0 when there is a phone number or 1 when
					// there is an email; a phone wins, and only the first entry of each list is
					// used.
					item.setType(-1);
					item.setId(lReadContactId);
					item.setPosition(position);
					item.setName(object.display_name);
					if(object.hasPhoneNumber > 0 && object.mPhone.size() > 0) {
						item.setType(0);
						item.setNumber(object.mPhone.get(0).number);
					} else {
						// 有电子邮箱
						if(object.mEmail != null && object.mEmail.size() > 0
								&& object.mEmail.get(0) != null) {
							item.setType(1);
							item.setNumber(object.mEmail.get(0).data);
						}
					}
					if(object.mPhoto != null && object.mPhoto.size() > 0) {
						item.setIcon(object.mPhoto.get(0).photos);
					}
					// 将数据发送到UI线程
					msg = mHandler.obtainMessage();
					msg.obj = (Object) item;
					msg.what = UPDATE_UI;
					mHandler.sendMessage(msg);
					waitForTime(SLEEP_TIME_10);
				} else {
					// A record that does not parse ends the list.
					break;
				}
				
			}
		} catch (FileNotFoundException e) {
			
		} catch (IOException e) {
			
		}  finally {
			try {
				if(mAccessFile != null) mAccessFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		mHandler.removeMessages(THREAD_MESSAGE);
		msg = mHandler.obtainMessage();
		msg.what = THREAD_MESSAGE;
		mHandler.sendMessage(msg); 
	}
	
	/**
	 * Created when the thread object is constructed on the UI thread, so every case below runs on
	 * the UI thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UPDATE_UI://  有关UI的操作都在UI线程中执行
				ContactFileStructParcel item = (ContactFileStructParcel) msg.obj;
				synchronized (mActivity.mLists) {
					mActivity.mLists.add(item);
				}
				mActivity.getListView().invalidateViews();
				break;
			case HIDE_PROGRESS:
				boolean bHide = (Boolean) msg.obj;
				if(bHide) {
					if(mActivity.mDialog != null) mActivity.mDialog.dismiss();
				} else {
					mActivity.showDialog(ContactFileListActivity.DLG_SHOW_PROGRESS);
				}
				break;
			case THREAD_MESSAGE:	// 当线程执行完成后发送的消息，用于其它操作
				// 对LIST进行排序
				ContactFileListActivity.sortCollection(mActivity.mLists);
				
				mHandler.removeMessages(THREAD_MESSAGE);
					
				// With no contacts, the empty message replaces the list.
				if(mActivity.mLists.size() <= 0) {
	        		mActivity.findViewById(R.id.llPopupMessage).setVisibility(View.VISIBLE);
	        		mActivity.findViewById(R.id.id_main).setVisibility(View.INVISIBLE);
	        	} else {
	        		mActivity.findViewById(R.id.llPopupMessage).setVisibility(View.INVISIBLE);
	        		mActivity.findViewById(R.id.id_main).setVisibility(View.VISIBLE);
	        		mActivity.mListView.invalidateViews();
					mActivity.mListView.setSelection(0);
	        	}
				// 取消进度条
				mHandler.removeMessages(HIDE_PROGRESS);
				Message msg1 = mHandler.obtainMessage();
				msg1.obj =true;
				msg1.what = HIDE_PROGRESS;
				mHandler.sendMessage(msg1);
				
				break;
			}
		}
	};
}
