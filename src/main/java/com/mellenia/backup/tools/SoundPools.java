/*
 * Keeps one process-wide SoundPool with three preloaded sounds and plays them at the current
 * music-stream volume. init must run before get returns an instance, and unInit releases the pool
 * and clears the instance.
 */
package com.mellenia.backup.tools;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.mellenia.backup.R;

import java.util.HashMap;

public class SoundPools
{
    public static final int SOUND_CLICK  = 1;
    public static final int SOUND_MAJOR  = 2;
    public static final int SOUND_MODERN = 3;
    
    private SoundPool      mSoundPool = null;
    private HashMap<Integer, Integer> mSoundMap = null;
    private AudioManager   mAudioMng = null;
    
    /**
     * Null before init and after unInit.
     */
    private static SoundPools   mThis = null;
    
    public static SoundPools get()
    {
        return mThis;
    }
    
    /**
     * A repeated call keeps the instance but builds a fresh pool, releasing the old one in
     * initSoundPool.
     */
    public static void init(Context ctx)
    {
        if (mThis == null) {
            mThis = new SoundPools();
        }
        mThis.mAudioMng = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
        mThis.initSoundPool(ctx);
    }
    
    public static void unInit()
    {
        if (mThis != null) {
            if (mThis.mSoundMap != null) {
                mThis.mSoundMap.clear();
            }
            mThis.mSoundMap = null;
            mThis.mAudioMng = null;
            if (mThis.mSoundPool != null) {
                mThis.mSoundPool.release();
            }
            mThis = null;
        }
    }
    
    public void initSoundPool(Context ctx)
    {
        if (mSoundPool != null) {
            mSoundPool.release();
        }
        // Up to 5 streams play at once on the music stream.
        mSoundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        mSoundMap  = new HashMap<Integer, Integer>();
        
        // Maps each SOUND_ constant to the sample id returned by load, which playSound looks up.
        mSoundMap.put(SOUND_CLICK, mSoundPool.load(ctx, R.raw.click, 1));
        mSoundMap.put(SOUND_MAJOR, mSoundPool.load(ctx, R.raw.major, 1));
        mSoundMap.put(SOUND_MODERN, mSoundPool.load(ctx, R.raw.modern, 1));
    }
    
    /**
     * Does nothing before initSoundPool has built the map.
     */
    public void addSoundPool(Context ctx, int soundId, int resId)
    {
        if (mSoundMap != null) {
            mSoundMap.put(soundId, mSoundPool.load(ctx, resId, 1));
        }
    }
    
    public void playSound(int soundID, int loop)
    {
        float audioMaxVolumn = mAudioMng.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float volumnCurrent  = mAudioMng.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Scales playback to the user's music volume, for example 6 of 15 steps gives 0.4 for both
        // channels.
        float volumnRatio    = volumnCurrent / audioMaxVolumn;
        
        mSoundPool.play(mSoundMap.get(soundID), volumnRatio, volumnRatio, 1, loop, 1f);
    }
}
