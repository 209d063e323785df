/*
 * Plays one audio source through a single MediaPlayer for clients bound through IPlayerService. A
 * client sets a file path or a raw resource id, then calls startPlayer, which creates or resets
 * the player, loads the path in preference to the resource, prepares synchronously and starts.
 * mIsRunning records that a start got through and stopPlayer releases the player; pause, resume
 * and the position queries act only while a player exists.
 */
package com.mellenia.services;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class PlayerService extends Service {
	
	private static final boolean DBG = false;
	private static final String TAG = "PlayerService";
	private MediaPlayer mPlayer = null;
	
	private boolean mIsRunning = false;
	private String mFilePath = null;
	/**
	 * -1 means no raw resource has been chosen.
	 */
	private int mRawFdId = -1;
	
	/**
	 * One stub serves every binding for the service's lifetime.
	 */
	private final IBinder mBinder = new ServiceStub(this);

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed; the fields then
		// start from their initial values.
		return START_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}
	
	/**
	 * Binder stub forwarding calls to the service through a weak reference.
	 */
	static class ServiceStub extends IPlayerService.Stub {
		
		WeakReference<PlayerService> mService;
		
		/**
		 * @param service
		 */
		ServiceStub(PlayerService service) {
			mService = new WeakReference<PlayerService>(service);
		}
		
		/** (non-Javadoc)
		 * @see com.mellenia.services.IPlayerService#isServiceRunning()
		 */
		public boolean isServiceRunning() {
			return mService.get().isServiceRunning();
		}

		/* (non-Javadoc)
		 * @see com.mellenia.services.IPlayerService#isPlaying()
		 */
		public boolean isPlaying() {
			return mService.get().isPlaying();
		}

		/** (non-Javadoc)
		 * @see com.mellenia.services.IPlayerService#setRawResourceFd(int)
		 */
		public void setRawResourceFd(int nRawFdId) {
			mService.get().setRawResourceFd(nRawFdId);
		}
		
		/** (non-Javadoc)
		 * @see com.mellenia.services.IPlayerService#setFilePath(java.lang.String)
		 */
		public void setFilePath(String filepath) {
			mService.get().setFilePath(filepath);
		}

		/** (non-Javadoc)
		 * @see com.mellenia.services.IPlayerService#startPlayer()
		 */
		public void startPlayer() {
			mService.get().startPlayer();
		}

		/** (non-Javadoc)
		 * @see com.mellenia.services.IPlayerService#stopPlayer()
		 */
		public void stopPlayer() {
			mService.get().stopPlayer();
		}

		/** (non-Javadoc)
		 * @see com.mellenia.services.IPlayerService#pausePlayer()
		 */
		public void pausePlayer() {
			mService.get().pausePlayer();
		}

		/** (non-Javadoc)
		 * @see com.mellenia.services.IPlayerService#resumePlayer()
		 */
		public void resumePlayer() {
			mService.get().resumePlayer();
		}

		/**
		 * (non-Javadoc)
		 * @see com.mellenia.services.IPlayerService#getCurrentPosition()
		 */
		public int getCurrentPosition() {
			return mService.get().getCurrentPosition();
		}

		/**
		 * (non-Javadoc)
		 * @see com.mellenia.services.IPlayerService#getDuration()
		 */
		public int getDuration() {
			return mService.get().getDuration();
		}
	}
	
	public boolean isServiceRunning() {
		return mIsRunning;
	}
	
	public boolean isPlaying() {
		// False before the first start and after a stop or failed start, when mPlayer is null.
		return (mPlayer != null) ? mPlayer.isPlaying() : false;
	}
	
	/**
	 * @param nRawFdId
	 */
	public void setRawResourceFd(int nRawFdId) {
		mRawFdId = nRawFdId;
	}
	
	/**
	 * @param filepath
	 */
	public void setFilePath(String filepath) {
		mFilePath = filepath;
	}
	
	/**
	 * Plays the file path if set, otherwise the raw resource.
	 */
	public void startPlayer() {
		// Set before preparing; both catch blocks clear it again if the start fails.
		mIsRunning = true;		
		
		if(mPlayer == null) {
			mPlayer = new MediaPlayer();
		} else {
			// reset returns an existing player to the idle state so a new data source can be set.
			mPlayer.reset();
		}
		
		try {
			// The path wins when both are set; with neither set no source is given and prepare
			// throws IllegalStateException, handled below.
			if(mFilePath != null) {
				mPlayer.setDataSource(mFilePath);
			} else if(mRawFdId != -1) {
				
				AssetFileDescriptor afd = getResources().openRawResourceFd(mRawFdId);
				try {
					mPlayer.setDataSource(
						afd.getFileDescriptor(), 
						afd.getStartOffset(), 
						afd.getLength());
				} finally {
					// Closed in finally so the descriptor is released even when setDataSource
					// throws.
					afd.close();
				}
			}
			
			// prepare blocks the calling thread until the source is ready.
			mPlayer.prepare();
			mPlayer.start();
			
		} catch (IllegalStateException e) {
			
			Log.e(TAG, "MediaPlayer IllegalStateException: " + e);
			
			mPlayer.release();
			mPlayer = null;
			// Only the path is cleared; mRawFdId survives, so a later start with no new path falls
			// back to the resource.
			mFilePath = null;
			mIsRunning = false;
		} catch(IOException e) {
			Log.e(TAG, "MediaPlayer IOException: " + e);
			mPlayer.release();
			mPlayer = null;
			mFilePath = null;
			mIsRunning = false;
		}
	}
	
	public void stopPlayer() {
		// Guarded by mIsRunning so a second call does nothing; clearing the path means the next
		// start needs a new path or uses the resource id.
		if(mIsRunning) {
			mIsRunning = false;
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
			mFilePath = null;
		}
	}
	
	public void pausePlayer() {
		// Pause and resume leave mIsRunning unchanged, so a paused player still counts as running.
		if(mPlayer != null) {
			mPlayer.pause();
		}
	}
	
	public void resumePlayer() {
		if(mPlayer != null) {
			mPlayer.start();
		}
	}
	
	public int getCurrentPosition() {
		// Milliseconds, and 0 whenever no player exists.
		return mPlayer != null ? mPlayer.getCurrentPosition() : 0;
	}
	
	public int getDuration() {
		return mPlayer != null ? mPlayer.getDuration() : 0;
	}
}
