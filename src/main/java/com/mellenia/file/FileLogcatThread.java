/*
 * Dumps the current logcat buffer into logcat.txt under the configured backup path, copying it
 * line by line on a background thread. startWorker tears down any earlier run, launches the logcat
 * process and opens the reader and file writer, then starts a thread that executes run. stopWorker
 * closes the streams, destroys the process and interrupts the thread. The shared fields are
 * volatile and run copies them to locals, so a concurrent stopWorker cannot null them
 * mid-iteration.
 */
package com.mellenia.file;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import com.mellenia.backup.R;
import com.mellenia.backup.preference.BackupSettingConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public class FileLogcatThread implements Runnable {
    private static final String TAG = "FileLogcatThread";
    private static final boolean DBG = false;

	private volatile boolean mIsStop = false;
	private volatile Thread mRunnable  = null;
	/**
	 * Monitor for the short timed wait between reads, so stopWorker can wake the thread early.
	 */
	private Object mLocked = new Object();
	private volatile BufferedReader mReader = null;
	private volatile BufferedWriter mWriter = null;
	private Process mProcess = null;
	
	private static final long SLEEP_TIME = 10;
	
	public FileLogcatThread() {
	}

	public void startWorker(Context context) {
		
		// Releases any previous process, streams and thread. This also leaves mRunnable null, so a
		// fresh Thread is created below.
		stopWorker();
		
		try {
            String strState = Environment.getExternalStorageState();
            
            if (strState.equals(Environment.MEDIA_REMOVED)) {
                Toast.makeText(context, R.string.no_sdcard,Toast.LENGTH_LONG).show();
                return;
            }
			
			mIsStop = false;

            String strFilePath = BackupSettingConfig.getFilePath();
	        // 文件名 
	        String strFilename = strFilePath.concat("/").concat("logcat.txt");
	        
	        // 创建文件目录
            File tmEntry = new File(strFilePath);
            if ((!tmEntry.exists()) || (!tmEntry.isDirectory())) {
            	tmEntry.mkdirs();
            }
			
			// -d dumps the existing buffer and exits, -v time prefixes each line with a timestamp,
			// -s *:V keeps every tag at verbose level.
			String[] strCommand = {"logcat", "-d", "-v", "time", "-s", "*:V"};
			Process process = Runtime.getRuntime().exec(strCommand);
			mProcess = process;
			
			mReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			mWriter = new BufferedWriter(new FileWriter(strFilename));
			
			
		}catch(FileNotFoundException e) {
			// On failure, any stream or process already opened is released through stopWorker.
			mIsStop = true;
			e.printStackTrace();
			stopWorker();
			return;
		}catch(IOException e) {
			mIsStop = true;
			e.printStackTrace();
			stopWorker();
			return;
		}
		
		if (mRunnable == null) {
			mRunnable = new Thread(this);
		}
		
		if (!mRunnable.isAlive()) {
			mRunnable.start();		
		}
	}
	
	public void stopWorker() {
		
		// Wakes a thread waiting in waitForTime so it rechecks its state without sleeping the full
		// interval.
		setNotifyAll();
		
		mIsStop = true;
		
		// The reader is closed first and the writer last. Closing the writer also writes any
		// still-buffered lines to the file.
		if (mReader != null) {
			try {
				mReader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mReader = null;
		}
		
		if (mProcess != null) {
			mProcess.destroy();
			mProcess = null;
		}
		
		if (mWriter != null) {
			try {
				mWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mWriter = null;
		}
		
		if (mRunnable != null) {
			if (mRunnable.isAlive()) {
				mRunnable.interrupt();
			}
			mRunnable = null;
		}
	}
	
    private void setNotifyAll() {
        try {
            synchronized( mLocked) {
                mLocked.notifyAll();
            }
        }
        catch (IllegalMonitorStateException e) {

        }
    }

    private void waitForTime(long time) {
        try {
            synchronized( mLocked) {
                mLocked.wait(time);
            }
        }
        catch (IllegalMonitorStateException e) {}
        catch (InterruptedException e) {}
    }

	public void run() {
		while (true) {
			
			try {
				// stopWorker() nulls the streams and the thread, which ends the loop.
				BufferedReader reader = mReader;
				BufferedWriter writer = mWriter;
				if (reader == null || writer == null || mRunnable != Thread.currentThread()) {
					return;
				}
				
				// Returns null at end of stream. Because logcat -d exits after the dump, the loop
				// then idles in 10 ms waits until stopWorker runs.
				String strReadLine = reader.readLine();
				
				if (strReadLine != null) {
					writer.write(strReadLine);
					writer.write("\r\n");
				}
				
	            waitForTime(SLEEP_TIME);


			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// Checked after the catch as well, so an IOException from streams closed by stopWorker
			// still ends the loop.
			if (mIsStop) {
				return;
			}
		}
	}
	
	
}
