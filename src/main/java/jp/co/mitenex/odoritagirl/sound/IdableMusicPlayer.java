/*
 * Tracks background-music players by path and integer ID in a two-level LinkedHashMap whose values
 * are either a strong MusicPlayer or an MPReference that holds one softly. createMusicPlayer
 * reuses or builds the player for a pair. Once the tracked entry count reaches
 * mMaxStandardReferenceCount, it demotes the oldest strong entry to a soft reference so the
 * garbage collector may reclaim it. getMusicPlayer only looks players up, and the per-pair methods
 * act only when it finds one. Bulk operations go through foreach, which walks every reachable
 * player and dispatches on an integer action code.
 */
package jp.co.mitenex.odoritagirl.sound;

import android.content.Context;

import java.io.FileDescriptor;
import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

import jp.co.mitenex.odoritagirl.libs.MusicPlayer;

/**
 * <p>간이화된 {@link MusicPlayer}<p>
 * 
 * 여러개의 BGM을 관리해야 하는 경우 사용한다;<br>
 * MusicPlayer 객체를 경로와 ID별로 관리하며, 오래된 객체는 SoftReference로 바꾸어 보관한다.
 * <p/>
 *
 */
public class IdableMusicPlayer {
	
	private static final String TAG = IdableMusicPlayer.class.getSimpleName();
	
	private final Context mContext;
	
	/**
	 * Outer keys are paths and inner keys are IDs. Insertion order decides which strong player
	 * gets demoted first, and every reader must handle both kinds of value.
	 */
	private Map<String, Map<Integer, Object>> mPathIdentifiedPlayerMap;
	
	/**
	 * mLeftVolume 좌측 음량
	 */
	private float mLeftVolume;
	
	/**
	 * mRightVolume 우측 음량
	 */
	private float mRightVolume;
	
	/**
	 * mPaused true:일시중단, false:재생
	 */
	private boolean mPaused;
	
	/**
	 * 이 개수에 도달하면 가장 오래된 MusicPlayer를 SoftReference로 바꾼다
	 */
	private int mMaxStandardReferenceCount = 1;
	
	/**
	 * Holder for demoted players. Its clear() stops and ends the player, then removes its map
	 * entry through foreach code 9 before dropping the referent.
	 */
	private class MPReference extends SoftReference<MusicPlayer> {

		public MPReference(MusicPlayer r) {
			super(r);
		}
		
		@Override
		public void clear() {
			MusicPlayer mp = get();
			mp.stopBackgroundMusic();
			mp.end();
			foreach(9, mp);
			super.clear();
		}
		
	}
	
	/**
	 * 생성자
	 * 
	 * @param pContext Context
	 */
	public IdableMusicPlayer(Context pContext) {
		mContext = pContext;
		initData();
	}

	/**
	 * Also run by end(), so it resets both volumes to 0.5, unpauses and replaces the whole map.
	 */
	private void initData() {
		mLeftVolume = mRightVolume = 0.5f;
		mPathIdentifiedPlayerMap = new LinkedHashMap<String, Map<Integer,Object>>();
		mPaused = false;
	};
	
	private MusicPlayer createMusicPlayer(String pPath, int pID) {
		MusicPlayer mp = null;
		Map<Integer, Object> idPlayerMap = mPathIdentifiedPlayerMap.get(pPath);
		if (idPlayerMap == null) {
			idPlayerMap = new LinkedHashMap<Integer, Object>();
			mPathIdentifiedPlayerMap.put(pPath, idPlayerMap);
		}
		Object ref = idPlayerMap.get(pID);
		if (ref != null) {
			if ((ref instanceof MusicPlayer) == false) {
				mp = ((MPReference)ref).get();
				// The referent was reclaimed, so the stale entry is dropped and a fresh player is
				// built below.
				if (mp == null) {
					idPlayerMap.remove(pID);
				}
			} else {
				mp = (MusicPlayer)ref;
			}
		}
		if (mp == null) {
			mp = new MusicPlayer(mContext);
			
			boolean shouldReCreateOldestAsSoftReference = false;
			// Counts the existing entries across all paths, soft ones included, and stops as soon
			// as the count reaches mMaxStandardReferenceCount; the new player is not in the map
			// yet. With the limit of 1, any existing entry triggers demotion. For example, if
			// "a"/1 is held strongly and "b"/2 is requested, "a"/1 becomes an MPReference before
			// "b"/2 is stored strongly.
			int count = 0;
			if (mPathIdentifiedPlayerMap.isEmpty() == false) {
				for (Iterator<Entry<String, Map<Integer, Object>>>iter = mPathIdentifiedPlayerMap.entrySet().iterator();iter.hasNext();) {
					Entry<String, Map<Integer, Object>> entry = iter.next();
					for (Iterator<Entry<Integer, Object>>iter2 = entry.getValue().entrySet().iterator();iter2.hasNext();) {
						iter2.next();
						++count;

						if (count >= mMaxStandardReferenceCount) {
							shouldReCreateOldestAsSoftReference = true;
							break;
						}
					}
					if (shouldReCreateOldestAsSoftReference) {
						break;
					}
				}
			}
			if (shouldReCreateOldestAsSoftReference) {
				MusicPlayer destroyReferenceMusicPlayer = null;
				for (Iterator<Entry<String, Map<Integer, Object>>>iter = mPathIdentifiedPlayerMap.entrySet().iterator();iter.hasNext();) {
					Entry<String, Map<Integer, Object>> entry = iter.next();
					Map<Integer, Object> entryPlayerMap = entry.getValue();
					for (Iterator<Entry<Integer, Object>>iter2 = entryPlayerMap.entrySet().iterator();iter2.hasNext();) {
						Entry<Integer, Object> entry2 = iter2.next();
						Object reference = entry2.getValue();
						// Only a strong entry is demoted, and only the first one found in
						// insertion order.
						if ((reference instanceof MPReference) == false && reference != mp) {
							destroyReferenceMusicPlayer = (MusicPlayer)reference;
							MPReference newRef = new MPReference(destroyReferenceMusicPlayer);
							// Replacing the value of an existing key is not a structural change,
							// and both loops break right after, so the iteration stays valid.
							entryPlayerMap.put(entry2.getKey(), newRef);
							break;
						}
					}
					if (destroyReferenceMusicPlayer != null) {
						break;
					}
				}
			}
			idPlayerMap.put(pID, mp);
		}
		return mp;
	}
	
	/**
	 * Never creates anything. Returns null if the path or ID is unknown, or if the soft referent
	 * is gone, in which case that entry is removed.
	 */
	private MusicPlayer getMusicPlayer(String pPath, int pID) {
		MusicPlayer mp = null;
		Map<Integer, Object> idPlayerMap = mPathIdentifiedPlayerMap.get(pPath);
		if (idPlayerMap != null) {
			Object ref = idPlayerMap.get(pID);
			if (ref != null) {
				if (ref instanceof MPReference == false) {
					mp = (MusicPlayer)ref;
				} else {
					mp = ((MPReference)ref).get();
					if (mp == null) {
						idPlayerMap.remove(pID);
					}
				}
			}
		}
		return mp;
	}
	
	/**
	 * 배경음악으로 관리할 파일을 예독처리한다.
	 * 
	 * @param pBackgroundAudioPath 파일명
	 */
	public void preloadBackgroundMusic(String pBackgroundAudioPath, int pID) {
		// Creating the player here can demote another tracked player to a soft reference.
		MusicPlayer mp = createMusicPlayer(pBackgroundAudioPath, pID);
		mp.preloadBackgroundMusic(pBackgroundAudioPath);
	}
	
	/**
	 * 재생 중이지 않은 {@link MusicPlayer}를 파기한다.
	 * 
	 */
	public void releaseUnusedMusics() {
		// Code 8 stops and untracks every player that is not playing, then drops the paths left
		// empty.
		foreach(8);
	}
	
	/**
	 * 배경음악을 재생한다.
	 * 
	 * @param pData FileDescriptor
	 * @param pIsRestartIfAlreadyPlaying boolean 재생 중일 때 처음부터 다시 재생할지 여부
	 */
	public void playBackgroundMusic(String pPath, FileDescriptor pData, int pID, int pLoopCount, boolean pIsRestartIfAlreadyPlaying) {
		MusicPlayer mp = createMusicPlayer(pPath, pID);
		mp.playBackgroundMusic(pPath, pData, pLoopCount, pIsRestartIfAlreadyPlaying);
	}

	/**
	 * Same as the overload above but without a FileDescriptor; the player for the pair is created
	 * or reused first.
	 */
	public void playBackgroundMusic(String pPath, int pID, int pLoopCount, boolean pisAlreadyPlaying) {
		MusicPlayer mp = createMusicPlayer(pPath, pID);
		mp.playBackgroundMusic(pPath, pLoopCount, pisAlreadyPlaying);
	}
	
	/**
	 * 배경음악을 정지한다.
	 * 
	 */
	public void stopBackgroundMusic(String pPath, int pID) {
		MusicPlayer mp = getMusicPlayer(pPath, pID);
		if (mp != null) {
			mp.stopBackgroundMusic();
			// Code 9 untracks this exact player, and its path if that is now empty, so the next
			// play for the pair builds a new player.
			foreach(9, mp);
		}
	}
	
	/**
	 * 배경음악을 일시중단한다.
	 * 
	 */
	public void pauseBackgroundMusic(String pPath, int pID) {
		MusicPlayer mp = getMusicPlayer(pPath, pID);
		if (mp != null) {
			mp.pauseBackgroundMusic();
		}
	}
	
	/**
	 * 일시중단 중인 배경음악을 재게한다.
	 * 
	 */
	public void resumeBackgroundMusic(String pPath, int pID) {
		MusicPlayer mp = getMusicPlayer(pPath, pID);
		if (mp != null) {
			mp.resumeBackgroundMusic();
		}
	}
	
	/**
	 * 배경음악을 처음부터 다시 재생한다.
	 * 
	 */
	public void rewindBackgroundMusic(String pPath, int pID) {
		MusicPlayer mp = getMusicPlayer(pPath, pID);
		if (mp != null) {
			mp.rewindBackgroundMusic();
		}
	}
	
	/**
	 * 배경음악의 재생 여부를 반환한다.
	 * 
	 * @return
	 */
	public boolean isBackgroundMusicPlaying(String pPath, int pID) {
		MusicPlayer mp = getMusicPlayer(pPath, pID);
		return mp != null ? mp.isBackgroundMusicPlaying() : false;
	}
	
	/**
	 * MusicPlayer 인스턴스를 종료한다.
	 * 
	 */
	public void end() {
		// Ends every reachable player before initData discards the map.
		foreach(7);
		initData();
	}
	
	/**
	 * 파라메터의 배경 음량을 반환한다. 데이터가 없으면 0.0을 반환한다.
	 * 
	 * @param pPath String 재생되고 있는 배경음악
	 * @return float 배경음악의 음량
	 */
	public float getBackgroundVolume(String pPath, int pID) {
		MusicPlayer mp = getMusicPlayer(pPath, pID);
		return  mp != null ? mp.getBackgroundVolume() : 0.0F;
	}
	
	/**
	 * 파라메터의 배경 음량 설정 한다.
	 * 
	 * @param pVolum float 배경 음량
	 */
	public void setBackgroundVolume(String pPath, int pID, float pVolum) {
		MusicPlayer mp = getMusicPlayer(pPath, pID);
		if (mp != null) {
			mp.setBackgroundVolume(pVolum);
		}
	}
	
	/**
	 * 배경음악의 음량을 설정한다.
	 * 
	 */
	public void setBackgroundVolume(float pVolume) {
		foreach(6, pVolume);
	}
	
	/**
	 * Action codes: 1 stop, 2 pause, 3 resume, 4 rewind, 5 report whether any player is playing, 6
	 * set the volume from pObj[0], 7 end, 8 untrack non-playing players, 9 untrack the player
	 * passed in pObj[0]. Returns Boolean true only for code 5 when a playing player is found, and
	 * null otherwise.
	 */
	private Object foreach(int pType, Object... pObj) {
		if (mPathIdentifiedPlayerMap.isEmpty() == false) {
			boolean isBreak = false;
			for (Iterator<Entry<String, Map<Integer, Object>>>iter = mPathIdentifiedPlayerMap.entrySet().iterator();iter.hasNext();) {
				Entry<String, Map<Integer, Object>> entry = iter.next();
				for (Iterator<Entry<Integer, Object>>iter2 = entry.getValue().entrySet().iterator();iter2.hasNext();) {
					Entry<Integer, Object> entry2 = iter2.next();
					Object reference = entry2.getValue();
					MusicPlayer mPlayer = null;
					if (reference instanceof MPReference) {
						mPlayer = ((MPReference)reference).get();
					} else {
						mPlayer = (MusicPlayer)reference;
					}
					// Entries whose soft referent is gone are skipped and left in the map.
					if (mPlayer != null) {
						switch (pType) {
							case 1: {
								mPlayer.stopBackgroundMusic();
								break;
							}
							case 2: {
								mPlayer.pauseBackgroundMusic();
								break;
							}
							case 3: {
								mPlayer.resumeBackgroundMusic();
								break;
							}
							case 4: {
								mPlayer.rewindBackgroundMusic();
								break;
							}
							case 5: {
								if (mPlayer.isBackgroundMusicPlaying()) {
									// Returning here leaves both loops at the first playing
									// player.
									return new Boolean(true);
								}
								break;
							}
							case 6: {
								if (pObj != null && pObj.length > 0) {
									// The cast needs a Float; the float arguments from the callers
									// are autoboxed to one.
									float volume = (Float)pObj[0];
									mPlayer.setBackgroundVolume(volume);
								}
								break;
							}
							case 7: {
								mPlayer.end();
								break;
							}
							case 8: {
								if (mPlayer.isBackgroundMusicPlaying() == false) {
									mPlayer.stopBackgroundMusic();
									// Removing through the inner iterator keeps the iteration
									// valid while players are dropped.
									iter2.remove();
								}
								break;
							}
							case 9: {
								if (pObj != null && pObj.length > 0 && pObj[0] instanceof MusicPlayer) {
									MusicPlayer inMp = (MusicPlayer)pObj[0];
									if (mPlayer == inMp) {
										// These removals bypass the iterators, so isBreak makes
										// both loops exit at once instead of calling next() again.
										entry.getValue().remove(entry2.getKey());
										if (entry.getValue().size() == 0) {
											mPathIdentifiedPlayerMap.remove(entry.getKey());
										}
										isBreak = true;
									}
								}
								break;
							}
						}
					}
					if (isBreak) {
						break;
					}
				}
				switch (pType) {
					case 8: {
						// Runs after the inner walk, so a path whose IDs were all untracked, or
						// that was already empty, is removed too.
						if (entry.getValue().isEmpty()) {
							iter.remove();
						}
						break;
					}
				}
				if (isBreak) {
					break;
				}
			}
		}
		return null;
	}
	
	/**
	 * 배경음악을 정지한다.
	 * 
	 */
	public void stopAllBackgroundMusic() {
		foreach(1);
		// Forgets all players after stopping them, so later calls start from new ones.
		mPathIdentifiedPlayerMap.clear();
	}
	
	/**
	 * 배경음악을 일시중단한다.
	 * 
	 */
	public void pauseAllBackgroundMusic() {
		foreach(2);
	}
	
	/**
	 * 일시중단 중인 배경음악을 재게한다.
	 * 
	 */
	public void resumeAllBackgroundMusic() {
		foreach(3);
	}
	
	/**
	 * 배경음악을 처음부터 다시 재생한다.
	 * 
	 */
	public void rewindAllBackgroundMusic() {
		foreach(4);
	}
	
	/**
	 * 배경음악의 재생 여부를 반환한다.
	 * 
	 * @return
	 */
	public boolean isAnyBackgroundMusicPlaying() {
		Object obj = foreach(5);
		return obj instanceof Boolean && (Boolean)obj;
	}
	
	/**
	 * 배경 음량의 평균치를 반환한다.
	 * 
	 * @return float 좌/우측 음량 평균을 반환한다.
	 */
	public float getGeneralBackgroundVolume() {
		// The left and right volumes are always set together, so this returns the last general
		// volume, or 0.0 when nothing is tracked.
		return mPathIdentifiedPlayerMap.isEmpty() == false ? (this.mLeftVolume + this.mRightVolume) / 2 : 0.0F;
	}
	
	/**
	 * 배경음악의 음량을 설정한다.
	 * 
	 */
	public void setGeneralBackgroundVolume(float volume) {
		// Clamps the volume into 0.0 to 1.0 before storing and applying it; for example, 1.3
		// becomes 1.0 and -0.2 becomes 0.0.
		if (volume < 0.0F) {
			volume = 0.0F;
		}
		if (volume > 1.0F) {
			volume = 1.0F;
		}
		this.mRightVolume = this.mLeftVolume = volume;
		foreach(6, volume);
	}
	
}
