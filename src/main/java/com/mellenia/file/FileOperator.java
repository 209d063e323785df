package com.mellenia.file;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

public class FileOperator {

	// A constant String variable used by log.
	private static final String TAG = "FileOperator";

	// A constant boolean used by normal debug.
	private static final boolean DEBUG = false;
	
	// A constant String variable used by intent.
	public static final String BR_FILE_ACTION = "com.example.FileBrowser.action";
	public static final String BR_FILE_TOTAL = "com.example.FileBrowser.FILE_TOTAL";
	public static final String BR_FOLDER_TOTAL = "com.example.FileBrowser.FOLDER_TOTAL";
	public static final String BR_FILE_COPY = "com.example.FileBrowser.FILE_COPY";
	public static final String BR_FILE_MOVE = "com.example.FileBrowser.FILE_MOVE";
	public static final String BR_FILE_DELE = "com.example.FileBrowser.FILE_DELE";
	public static final String BR_FILE_ERROR = "com.example.FileBrowser.FILE_ERROR";
	public static final String BR_FOLDER_ACTION = "com.example.FileBrowser.folder.action";
	public static final String BR_SIZE_FILES = "filesize";
	public static final String BR_SIZE_FOLDER = "foldersize";
	public static final String BR_SIZE_FOLDER_TOTAL = "folderTotalSize";
    public static final String BR_VALUE_PROCESS = "value";
    public static final String BR_MAX_PROCESS = "total";

    // A constant String variable used by Bundle.
	public static final String FILE_NAME = "FileName";
	public static final String FILE_NAME_NEW = "FileNameNew";

	// A constant int value used by message.
	public static final int QUIT = 0x01;
	public static final int FILE_MOVE = 0x02;
	public static final int FILE_COPY = 0x03;
	public static final int FILE_DELE = 0x04;
	public static final int FOLDER_FILES = 0x09;

	// A constant int used by byte array.
	private static final int BUFFER_LEN = 4096;
	
	// A constant value used by thread sleep.
	private static final int SLEEP_TIME_1 = 1;
	private static final int SLEEP_TIME_5 = 5;
    private static final int SLEEP_TIME_10 = 10;

	// A Activity instance used by this all class. 
	private Activity mContext = null;

	// A thread instance used by handler for queue activity.
    private Worker mWorker = null;

    // A hander instance used by thread for queue activity.
    private WorkerHandler mWorkHandler = null;

	// A int value used by total number.
    private int mFilesTotal = 0;
    private int mFolderTotal = 0;
    private double mFilesSize = 0;
	private int mIndex = 0;

    // A boolean value used by operator file when switch state.
    private volatile boolean mFlag = false;
    private volatile int mOpGen = 0;

    // A boolean value used by get file information when switch state.
    private boolean mFlagFolder = false;

    // A Constructor function for FileOperator class.
    public FileOperator(Activity act) {
		mContext = act;
		mWorker = new Worker("worker");
		// Messages handled here run on the worker thread, not the UI thread.
		mWorkHandler = new WorkerHandler(mWorker.getLooper());
	}

    // A function send message by handler and it controls the background activity.
    public void SendMsgOperator(String StrOld, String StrNew, int nType) {
		// remove file handler message first.
		removeMsgOperator();

		// update message for handler.
        Bundle datas = new Bundle();
        datas.putString(FILE_NAME, StrOld);
        datas.putString(FILE_NAME_NEW, StrNew);
        // The Bundle goes both into obj and into the data. handleMessage reads only getData().
        Message msg = mWorkHandler.obtainMessage(nType, datas);
        msg.arg1 = mOpGen;
        msg.setData(datas);

        // add message to handler.
        mWorkHandler.sendMessage(msg);
	}
    
    // A function send message by handler and it controls the background activity.
	public void SendMsgFiles(String folder) {
		// remove folder file message.
		removeMsgFiles();
		
		// update message for handler.
        Bundle datas = new Bundle();
        datas.putString(FILE_NAME, folder);
        datas.putString(FILE_NAME_NEW, "");
        Message msg = mWorkHandler.obtainMessage(FOLDER_FILES, datas);
        msg.setData(datas);

        // add message to handler.
        mWorkHandler.sendMessage(msg);
	}
	
    // A function remove operator message and flag when operator error and exit.
	public void removeMsgOperator() {
		// switch state flag for operator file.
		mOpGen++;
    	mFlag = false;
    	
		// remove operator messages for handler.
		mWorkHandler.removeMessages(FILE_MOVE);
		mWorkHandler.removeMessages(FILE_COPY);
		mWorkHandler.removeMessages(FILE_DELE);
	}
	
	// A function remove file message and flag when operator error and exit.
	public void removeMsgFiles() {
		// switch state flag for get files and folders.
		mFlagFolder = false;
		
		// remove folder file messag.
		mWorkHandler.removeMessages(FOLDER_FILES);
	}

	// A function exit not active thread and looper.
	public void Quit() {
        // Ends the worker loop. Messages still queued are dropped, and later Send calls are not
        // delivered.
        mWorker.quit();
	}

	// A function send broadcast to receiver.
	public void sendBroadcast(String name, String filename, int state, int total) {
		// create intent instence.
		Intent intent = new Intent(BR_FILE_ACTION);

		// put state value for intent.
		intent.putExtra("command", name);
		intent.putExtra(FILE_NAME, filename);
		intent.putExtra(BR_VALUE_PROCESS, state);
		intent.putExtra(BR_MAX_PROCESS, total);

		// send and broadcast for activity.
		mContext.sendBroadcast(intent);
	}
	
	// A function send broadcast to receiver used by folder size.
	public void sendFilesAndFolder(String str, int fileSize, int folderSize, double folderTotalSize) {
		// create intent instence.
		Intent intent = new Intent(BR_FOLDER_ACTION);

		// put state value for intent.
		intent.putExtra("command", str);
		intent.putExtra(BR_SIZE_FILES, fileSize);
		intent.putExtra(BR_SIZE_FOLDER, folderSize);
		intent.putExtra(BR_SIZE_FOLDER_TOTAL, folderTotalSize);

		// send and broadcast for activity.
		mContext.sendBroadcast(intent);
	}
	
	// A function initial number value for file size.
	public void initFileSize() {
		// initial file count size.
		mIndex = 0;
		mFilesTotal = 0;
		mFolderTotal = 0;

		// switch state flag.
		mFlag = true;
	}
	
	// A function initial number value for file size.
	public void initFolder() {
		// initial file count size.
		mFilesTotal = 0;
		mFolderTotal = 0;
		mFilesSize = 0;
		
		// switch state flag.
		mFlagFolder = true;
	}

	// A function used by thread sleep for high cpu rate and frequency of operator file.
	private void SleepTime(int nTime) {
		try {
	        Thread.sleep(nTime);
		} catch (InterruptedException ie) {
		}
	}

	// A function get file size and number used by dialog.
	public int getFilesForFolder(String path) {
		// set the return value.
		int result = 0;

		try {
			File f = new File(path);
			if (f.exists() && f.isDirectory()) {
				String[] files = f.list();
				File temp = null;
				for (int i = 0; i < files.length; i++) {
					if (path.endsWith(File.separator)) {
						temp = new File(path+files[i]);
					} else {
						temp = new File(path+File.separator+files[i]);
					}

					// stop deal file when switch state.
					if (mFlag == false) {
						break;
					}

					if (temp.isFile()) {
						mFilesTotal++;
					} else if (temp.isDirectory()) {
						getFilesForFolder(path+"/"+files[i]);
					}
					
					// sleep times for cpu rate high rate and frequency.
					SleepTime(SLEEP_TIME_10);
				}

				// include self folder.
				mFilesTotal++;
			} else {
				// not a folder: nothing to count or send.
				return result;
			}
		} catch (Exception e) {
			// A failed listing, such as list() returning null for an unreadable folder, keeps the
			// counts gathered so far.
			e.printStackTrace();
		}

		// send broadcast for intent.
		sendBroadcast(BR_FILE_TOTAL, "", 0, mFilesTotal);

		result = mFilesTotal;
		return result;
	}
	
	// A function get file size and number used by folder.
	public int getFilesFolder(String path) {
		try {
			File f = new File(path);
			if (f.exists() && f.isDirectory()) {
				String[] files = f.list();
				File temp = null;
				for (int i = 0; i < files.length; i++) {
					if (path.endsWith(File.separator)) {
						temp = new File(path + files[i]);
					} else {
						temp = new File(path + File.separator + files[i]);
					}
					
					// stop deal file when switch state.
					if (mFlagFolder == false) {
						break;
					}
					
					if (temp.isFile()) {
						mFilesSize += temp.length();
						mFilesTotal++;
					} else if (temp.isDirectory()) {
						getFilesFolder(path + "/" + files[i]);
					}
					
					// sleep times for cpu rate high rate and frequency.
					SleepTime(SLEEP_TIME_5);
				}
				
				mFolderTotal++;
			} else {
				// not a folder: nothing to count or send.
				return 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// send broadcast for intent.
		sendFilesAndFolder(BR_FOLDER_TOTAL, mFilesTotal, mFolderTotal, mFilesSize);
		
		return mFilesTotal;
	}

	// A function create new folder and return activity need not modify the folder name.
	public File newFolder(Context cxt, String path, String NewName) {
		// set the return value.
		File result = null;

		try {
			// try the plain name first, then numbered names; the max times check is 25.
			for (int i = 0; i < 25; i++) {
				// temp folder name.
				String Name = path + "/" + NewName;

				// when i is 0 used the default name otherwise used the special name.
				if (i != 0) {
					Name = path + "/" + NewName + "(" + i + ")";
				}

				// check the folder name is exist. it is result.
				File TempFile = new File(Name);
				if (TempFile == null) {
					return null;
				}

				if (!(TempFile.isDirectory())) {
					if (TempFile.mkdir()) {
						result = TempFile;
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}

		return result;
	}

	// A function create new file with buffer.
	public boolean newFile(String filePath, String strData) {
		// set the return value.
		boolean result = false;

		try {
			filePath = filePath.toString();
			File myFilePath = new File(filePath);
			if (!myFilePath.exists()) {
				if (myFilePath.createNewFile()) {
					FileWriter resultFile = new FileWriter(myFilePath);
					PrintWriter myFile = new PrintWriter(resultFile);
					String strContent = strData;
					myFile.println(strContent);
					resultFile.close();
					result = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

    // A function delelte file and return sucess or fail.
	public boolean deleteFile(String fileName) {
		// set the return value.
		boolean result = false;
		
		try {
			File myFile = new File(fileName);
			if (myFile.exists()) {
				if (myFile.delete()) {
					result = true;
				}
			}
		} catch (SecurityException e) {
			e.printStackTrace();
			
			Log.i(TAG, "myFile.delete() failed: " + e.getMessage());
		}
		
		return result;
	}

	// A function delelte folder and all file and return sucess or fail.
	public boolean deleteFolder(String folderPath) {
		// set the return value.
		boolean result = false;
		
		try {
			// delete all file in folder.
			File f = new File(folderPath);
			if (f.exists() && f.isDirectory()) {
				String[] files = f.list();
				for (int i = 0; i < files.length; i++) {
					File temp = null;
					if (folderPath.endsWith(File.separator)) {
						temp = new File(folderPath + files[i]);
					} else {
						temp = new File(folderPath + File.separator + files[i]);
					}

					// stop deal file when switch state.
					if (mFlag == false) {
						break;
					}

					if (temp.isFile()) {
						// deal one file.
						temp.delete();

						// add index value used by send messge.
						mIndex++;
						sendBroadcast(BR_FILE_DELE, temp.getName(), mIndex, mFilesTotal);
					} else if (temp.isDirectory()) {
						deleteFolder(folderPath + "/" + files[i]);
					}
					
					// sleep times for cpu rate high rate and frequency.
					SleepTime(SLEEP_TIME_10);
				}

				// delete the folder itself.
				f.delete();
				
				// add index value used by send messge.
				mIndex++;
				sendBroadcast(BR_FILE_DELE, f.getName(), mIndex, mFilesTotal);

				// set the result true.
				result = true;
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception failed: " + e.getMessage());
			e.printStackTrace();
		}

		return result;
	}
	
	// A function rename folder or file and return sucess or fail.
	public static boolean changeFileFolder(String oldName, String newName) {
		// set the return value.
		boolean result = false;
		
		try {
			// update file or folder name.
			File oldFile = new File(oldName);
			if (oldFile.exists()) {
				if (oldFile.renameTo(new File(newName))) {
					result = true;
				}
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}

		return result;
	}

	static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}

	// A function copy a file and return sucess or fail.
	public boolean copyFile(boolean bStyle, String oldPathName, String newPathName) {
		// set the return value.
		boolean result = false;
		InputStream inStream = null;
		FileOutputStream newStream = null;

		try {
			// copy file from old to new.
			File oldFile = new File(oldPathName);
			if (oldFile.exists()){
				if (bStyle) {
					sendBroadcast(BR_FILE_COPY, oldFile.getName(), 0, 1);
				}

				int bytesum = 0, byteread = 0;
				inStream = new FileInputStream(oldPathName);
				newStream = new FileOutputStream(newPathName);
				byte[] buffer = new byte[BUFFER_LEN];
				while ((byteread = inStream.read(buffer)) != -1){
					bytesum += byteread;
					newStream.write(buffer, 0, byteread);

					// sleep times for cpu rate high rate and frequency.
					SleepTime(SLEEP_TIME_1);
				}

				// close opend handle.
				inStream.close();
				newStream.flush();
				newStream.close();

				result = true;
			}
		} catch (IOException e) {
			Log.e(TAG, "IOException failed: " + e.getMessage());
		} catch (SecurityException e) {
			Log.e(TAG, "SecurityException failed: " + e.getMessage());
		} catch (NullPointerException e) {
			Log.e(TAG, "NullPointerException failed: " + e.getMessage());
		} catch (IndexOutOfBoundsException e) {
			Log.e(TAG, "IndexOutOfBoundsException failed: " + e.getMessage());
		} finally {
			closeQuietly(inStream);
			closeQuietly(newStream);
		}

		return result;
	}

	// A function copy a folder and return sucess or fail.
	public boolean copyFolder(String oldPath, String newPath) {
		// set the return value.
		boolean result = false;

		try {
			// create folder if the new folder is not existed.
			File newFile = new File(newPath);
			if (newFile != null && !newFile.isDirectory()) {
				newFile.mkdirs();
			}

			// copy all file in the old path.
			File a = new File(oldPath);
			String[] file = a.list();
			File temp = null;
			for (int i = 0; i < file.length; i++) {
				if (oldPath.endsWith(File.separator)) {
					temp = new File(oldPath + file[i]);
				} else {
					temp = new File(oldPath + File.separator + file[i]);
				}

				// stop deal file when switch state.
				if (mFlag == false) {
					break;
				}

				if (temp.isFile()) {
					// add index value used by send messge.
					mIndex++;
					sendBroadcast(BR_FILE_COPY, temp.getName(), mIndex, mFilesTotal);

					// copy check need not sendBroadcast for progress and state(1/1).
					copyFile(false, temp.getAbsolutePath(), newPath + "/" + temp.getName());
				} else if (temp.isDirectory()) {
					copyFolder(oldPath + "/" + file[i], newPath + "/" + file[i]);
				}

				// sleep times for cpu rate high rate and frequency.
				SleepTime(SLEEP_TIME_10);
			}

			// add index value used by send messge.
			mIndex++;
			// send broadcast for intent.
			sendBroadcast(BR_FILE_COPY, a.getName(), mIndex, mFilesTotal);
			
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	// A function move a file and return sucess or fail.
	public boolean moveFile(boolean bStyle, String oldPathName, String newPathName) {
		// set the return value.
		boolean result = false;

		if (bStyle) {
			File oldFile = new File(oldPathName);
			sendBroadcast(BR_FILE_MOVE, oldFile.getName(), 0, 1);
		}

		// copy file from old folder to new folder.
		if (!copyFile(false, oldPathName, newPathName)) {
			Log.e(TAG, "copyFile filed, name: " + oldPathName);
		} else if (!deleteFile(oldPathName)) {
			Log.e(TAG, "deleteFile filed, name: " + oldPathName);
		} else {
			result = true;
		}

		return result;
	}

	// A function move a folder all file to new folder and delete old path and return sucess or fail.
	public boolean moveFolder(String oldPath, String newPath) {
		// set the return value.
		boolean result = false;

		try {
			// create folder if the new folder is not existed.
			File newFile = new File(newPath);
			if (newFile != null && !newFile.isDirectory()) {
				newFile.mkdirs();
			}

			// move all file from old folder to new folder.
			File OldFile = new File(oldPath);
			String[] file = OldFile.list();
			File temp = null;
			for (int i = 0; i < file.length; i++) {
				if (oldPath.endsWith(File.separator)) {
					temp = new File(oldPath + file[i]);
				} else {
					temp = new File(oldPath + File.separator + file[i]);
				}

				// stop deal file when switch state.
				if (mFlag == false) {
					break;
				}

				if (temp.isFile()) {
					// add index value used by send messge.
					mIndex++;
					sendBroadcast(BR_FILE_MOVE, temp.getName(), mIndex, mFilesTotal);

					// move check need not sendBroadcast for progress and state(1/1).
					moveFile(false, temp.getAbsolutePath(), newPath + "/" + temp.getName());
				} else if (temp.isDirectory()) {
					moveFolder(oldPath + "/" + file[i], newPath + "/" + file[i]);
				}

				// sleep times for cpu rate high rate and frequency.
				SleepTime(SLEEP_TIME_10);
			}

			// delete old path.
			OldFile.delete();

			// add index value used by send messge.
			mIndex++;
			// send broadcast for intent.
			sendBroadcast(BR_FILE_MOVE, OldFile.getName(), mIndex, mFilesTotal);
			
			result = true;
		} catch (Exception ex) {
			Log.e(TAG, "Exception, error: " + ex.getMessage());
			ex.printStackTrace();
		}

		return result;
	}

    private class WorkerHandler extends Handler {

        public WorkerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
			// initial the file and folder string value.
			String StrOld = msg.getData().getString(FILE_NAME);
			String StrNew = msg.getData().getString(FILE_NAME_NEW);

			// deal send message for thread.
			switch (msg.what) {
			case QUIT:
				mContext.finish();
				break;
			case FOLDER_FILES:
				// initial folder file size.
				initFolder();
				// get file size.
				getFilesFolder(StrOld);
				break;
			case FILE_MOVE:
				// initial file size.
				initFileSize();
				if (msg.arg1 != mOpGen) {
					mFlag = false;
				}
				// check the source path.
				File fileObj_1 = new File(StrOld);
				if (!fileObj_1.exists()) {
					sendBroadcast(BR_FILE_MOVE, "", 0, mFilesTotal);
				} else {
					if (fileObj_1.isDirectory()) {
						// get folder file total.
						getFilesForFolder(StrOld);
						// file move begin for folder.
						moveFolder(StrOld, StrNew);

					} else if (fileObj_1.isFile()) {
						// send broadcast start for progress 0.
						sendBroadcast(BR_FILE_MOVE, "", 0, 1);
						// file move for file.
						if (moveFile(true, StrOld, StrNew)) {
							// send broadcast over for progress 1.
							sendBroadcast(BR_FILE_MOVE, "", 1, 1);
						} else {
							sendBroadcast(BR_FILE_ERROR, StrOld, 0, 1);
						}
					}
				}
				break;
			case FILE_COPY:
				// initial file size.
				initFileSize();
				if (msg.arg1 != mOpGen) {
					mFlag = false;
				}
				// check the source path.
				File fileObj_2 = new File(StrOld);
				if (!fileObj_2.exists()) {
					sendBroadcast(BR_FILE_COPY, "", 0, mFilesTotal);
				} else {
					if (fileObj_2.isDirectory()) {
						// get folder file total.
						getFilesForFolder(StrOld);
						// file copy begin for folder.
						copyFolder(StrOld, StrNew);
					} else if (fileObj_2.isFile()) {
						// send broadcast start for progress 0.
						sendBroadcast(BR_FILE_COPY, "", 0, 1);
						// file copy for file.
						if (copyFile(true, StrOld, StrNew)) {
							// send broadcast over for progress 1.
							sendBroadcast(BR_FILE_COPY, "", 1, 1);
						} else {
							sendBroadcast(BR_FILE_ERROR, StrOld, 0, 1);
						}
					}
				}
				break;
			case FILE_DELE:
				// initial file size.
				initFileSize();
				if (msg.arg1 != mOpGen) {
					mFlag = false;
				}
				// check the source path.
				File fileObj_3 = new File(StrOld);
				if (!fileObj_3.exists()) {
					sendBroadcast(BR_FILE_DELE, "", 0, mFilesTotal);
				} else {
					if (fileObj_3.isDirectory()) {
						// get folder file total.
						getFilesForFolder(StrOld);
						// file delete begin for folder.
						deleteFolder(StrOld);
					} else if (fileObj_3.isFile()) {
						// send broadcast start for progress 0.
						sendBroadcast(BR_FILE_DELE, "", 0, 1);
						// file delete for file.
						deleteFile(StrOld);
						// send broadcast over for progress 1.
						sendBroadcast(BR_FILE_DELE, "", 1, 1);
					}
				}
				break;
			default:
				break;
			}
        }
    }

    /**
     * Background thread that owns the Looper for WorkerHandler. Every queued file job runs on it
     * one at a time, so the shared counters and flags are never touched by two jobs at once.
     */
    private static class Worker implements Runnable {
        private final Object mLock = new Object();
        private Looper mLooper;

        /**
         * Blocks the caller until run() has published the Looper, so getLooper() never returns
         * null to the constructor of FileOperator.
         */
        Worker(String name) {
            Thread t = new Thread(null, this, name);
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
            synchronized (mLock) {
                // The wait sits in a loop because wait() can wake spuriously or on interrupt; only
                // a non-null mLooper ends it.
                while (mLooper == null) {
                    try {
                        mLock.wait();
                    } catch (InterruptedException ex) {
                    }
                }
            }
        }

        public Looper getLooper() {
            return mLooper;
        }

        public void run() {
            // The Looper is prepared and published under the same lock the constructor waits on,
            // then notifyAll wakes it. loop() runs outside the lock so the lock is not held for
            // the thread's whole life.
            synchronized (mLock) {
                Looper.prepare();
                mLooper = Looper.myLooper();
                mLock.notifyAll();
            }
            Looper.loop();
        }

        public void quit() {
            mLooper.quit();
        }
    }
}
