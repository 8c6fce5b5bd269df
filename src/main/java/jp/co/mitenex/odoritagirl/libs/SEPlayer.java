package jp.co.mitenex.odoritagirl.libs;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Plays sound effects from the assets (paths such as "sounds/se/hit.ogg") through one SoundPool.
 * Each path is loaded once and kept until it is unloaded; the streams started are remembered so
 * that the *All* methods act on them.
 */
public class SEPlayer {
	/** ログ用TAG */
	private static final String TAG = SEPlayer.class.getSimpleName();
	/** A sound that is still loading is waited for this long before it is played. */
	private static final long LOAD_WAIT_MILLISECONDS = 1000;

	private final Context mContext;
	private SoundPool mSoundPool;
	/** Asset path to sound ID */
	private Map<String, Integer> mPathSoundIDMap;
	/** Stream IDs of the plays not stopped yet */
	private List<Integer> mStreamIDs;
	/** Sound IDs whose loading has finished */
	private Set<Integer> mLoadedSoundIDs;
	private float mLeftVolume;
	private float mRightVolume;

	public SEPlayer(Context pContext, int pMaxSounds) {
		mContext = pContext;
		initData(pMaxSounds);
	}

	/**
	 * データの初期状態
	 */
	protected void initData(int pMaxSounds) {
		mSoundPool = new SoundPool(pMaxSounds, AudioManager.STREAM_MUSIC, 0);
		mPathSoundIDMap = new HashMap<String, Integer>();
		mStreamIDs = new ArrayList<Integer>();
		mLoadedSoundIDs = new HashSet<Integer>();
		mLeftVolume = mRightVolume = 0.5f;
		mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				synchronized (mLoadedSoundIDs) {
					mLoadedSoundIDs.add(sampleId);
					mLoadedSoundIDs.notifyAll();
				}
			}
		});
	}

	/**
	 * Loads the asset unless it is loaded already, and returns its sound ID (0 when the asset
	 * can't be opened).
	 */
	public int preloadEffect(String pPath) {
		Integer soundID = mPathSoundIDMap.get(pPath);
		if (soundID == null) {
			try {
				AssetFileDescriptor afd = mContext.getAssets().openFd(pPath);
				soundID = mSoundPool.load(afd, 1);
				afd.close();
			} catch (Exception e) {
				Log.e(TAG, "preloadEffect: " + pPath + " " + e);
				return 0;
			}
			mPathSoundIDMap.put(pPath, soundID);
		}
		return soundID;
	}

	/**
	 * Plays the asset: pLoopCount extra times, or until stopped when it is -1. Returns the stream
	 * ID, 0 when nothing plays. A sound still loading is waited for, so call this off the UI
	 * thread the first time a path is played.
	 */
	public int playEffect(String pPath, int pLoopCount) {
		int soundID = preloadEffect(pPath);
		int streamID = mSoundPool.play(soundID, mLeftVolume, mRightVolume, 1, pLoopCount, 1.0f);
		if (streamID == 0 && soundID != 0 && waitForLoad(soundID)) {
			streamID = mSoundPool.play(soundID, mLeftVolume, mRightVolume, 1, pLoopCount, 1.0f);
		}
		if (streamID != 0) {
			synchronized (mStreamIDs) {
				mStreamIDs.add(streamID);
			}
		}
		return streamID;
	}

	private boolean waitForLoad(int pSoundID) {
		long end = System.currentTimeMillis() + LOAD_WAIT_MILLISECONDS;
		synchronized (mLoadedSoundIDs) {
			while (!mLoadedSoundIDs.contains(pSoundID)) {
				long rest = end - System.currentTimeMillis();
				if (rest <= 0) {
					return false;
				}
				try {
					mLoadedSoundIDs.wait(rest);
				} catch (InterruptedException e) {
					return false;
				}
			}
		}
		return true;
	}

	public void stopEffect(int pStreamID) {
		mSoundPool.stop(pStreamID);
		synchronized (mStreamIDs) {
			mStreamIDs.remove(Integer.valueOf(pStreamID));
		}
	}

	public void pauseEffect(int pStreamID) {
		mSoundPool.pause(pStreamID);
	}

	public void resumeEffect(int pStreamID) {
		mSoundPool.resume(pStreamID);
	}

	public void stopAllEffects() {
		synchronized (mStreamIDs) {
			for (int streamID : mStreamIDs) {
				mSoundPool.stop(streamID);
			}
			mStreamIDs.clear();
		}
	}

	public void pauseAllEffects() {
		mSoundPool.autoPause();
	}

	public void resumeAllEffects() {
		mSoundPool.autoResume();
	}

	/**
	 * Frees the asset's sound.
	 */
	public void unloadEffect(String pPath) {
		Integer soundID = mPathSoundIDMap.remove(pPath);
		if (soundID != null) {
			mSoundPool.unload(soundID);
		}
	}

	public void unloadAllEffect() {
		stopAllEffects();
		for (int soundID : mPathSoundIDMap.values()) {
			mSoundPool.unload(soundID);
		}
		mPathSoundIDMap.clear();
	}

	/**
	 * Frees the SoundPool; the player is not used afterwards.
	 */
	public void end() {
		mSoundPool.release();
		mPathSoundIDMap.clear();
		synchronized (mStreamIDs) {
			mStreamIDs.clear();
		}
	}
}
