package jp.co.mitenex.odoritagirl.sound;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import jp.co.mitenex.odoritagirl.libs.SEPlayer;

/**
 * <p>같은 SE가 겹치지 않게 하기위해서 </p>
 * 
 * @see jp.co.mitenex.odoritagirl.libs.SEPlayer SEPlayer#preloadEffect(String)
 */
public class IdableSEPlayer extends SEPlayer {
	
	/**
	 * Path to (ID to stream ID of the latest play for that ID).
	 */
	private Map<String, Map<Integer, Integer>> mPathIDStramIdMap;
	
	@Override
	protected void initData(int pMaxSound) {
		super.initData(pMaxSound);
		mPathIDStramIdMap = new HashMap<String, Map<Integer,Integer>>();
	}

	public IdableSEPlayer(Context pContext, int pMaxSounds) {
		super(pContext, pMaxSounds);
	}
	
	@Override
	public int playEffect(String pPath, int pID) {
		// Loop count 0 by default.
		return playEffect(pPath, pID, 0);
	}
	
	public int playEffect(String pPath, int pID, int pLoopCount) {
		Map<Integer, Integer> idStreamIdMap = mPathIDStramIdMap.get(pPath);
		if (idStreamIdMap == null) {
			idStreamIdMap = new HashMap<Integer, Integer>();
			mPathIDStramIdMap.put(pPath, idStreamIdMap);
		}
		// Replaying the same path and ID stops the earlier stream first, so one ID never overlaps
		// itself. Different IDs on one path can overlap.
		Integer streamID = idStreamIdMap.get(pID);
		if (streamID != null) {
			super.stopEffect(streamID);
			idStreamIdMap.remove(pID);
		}
		streamID = super.playEffect(pPath, pLoopCount);
		idStreamIdMap.put(pID, streamID);
		return streamID;
	}
	
	/**
	 * 파라메터의 시퀀스에 기록된 SE 재생정지를 한다.
	 * 
	 * @param pPath 파일 경로
	 * @param pID 동작 ID
	 */
	public void stopEffect(String pPath, int pID) {
		Map<Integer, Integer> idStreamIdMap = mPathIDStramIdMap.get(pPath);
		if (idStreamIdMap != null) {
			Integer streamID = idStreamIdMap.get(pID);
			if (streamID != null) {
				super.stopEffect(streamID);
				idStreamIdMap.remove(pID);
			}
		}
	}
	
	/**
	 * 파라메터의 시퀀스에 기록된 SE 일시중단한다.
	 * 
	 * @param pPath 파일 경로
	 * @param pID 동작 ID
	 */
	public void pauseEffect(String pPath, int pID) {
		Map<Integer, Integer> idStreamIdMap = mPathIDStramIdMap.get(pPath);
		if (idStreamIdMap != null) {
			Integer streamID = idStreamIdMap.get(pID);
			if (streamID != null) {
				// Pause and resume keep the mapping. Only stop and replay remove it.
				super.pauseEffect(streamID);
			}
		}
	}
	
	/**
	 * 파라메터의 시퀀스에 기록된 SE 재생을 재개한다.
	 * 
	 * @param pPath 파일 경로
	 * @param pID 동작 ID
	 */
	public void resumeEffect(String pPath, int pID) {
		Map<Integer, Integer> idStreamIdMap = mPathIDStramIdMap.get(pPath);
		if (idStreamIdMap != null) {
			Integer streamID = idStreamIdMap.get(pID);
			if (streamID != null) {
				super.resumeEffect(streamID);
			}
		}
	}
	
	@Override
	public void unloadAllEffect() {
		super.unloadAllEffect();
		mPathIDStramIdMap.clear();
	}
	
	@Override
	public void unloadEffect(String pPath) {
		super.unloadEffect(pPath);
		// Stream IDs are dropped together with the sound they belong to.
		mPathIDStramIdMap.remove(pPath);
	}
	
	@Override
	public int preloadEffect(String pPath) {
		return super.preloadEffect(pPath);
	}

}
