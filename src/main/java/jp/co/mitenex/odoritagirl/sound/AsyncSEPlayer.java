package jp.co.mitenex.odoritagirl.sound;

import android.content.Context;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Semaphore;

public class AsyncSEPlayer extends IdableSEPlayer {
	
	public interface OnCompletionListener {
		
		public void onCompletion(AsyncSEPlayer pSEPlayer, int pStreamID, String pPath, int pIdentityID, int loopCount);

	}
	
	private Thread mSeThread = null;
	
	private Queue<Map<String, String>> mSeQueue = null;
	
	private OnCompletionListener mListener = null;
	
	public AsyncSEPlayer(Context pContext, int pMaxSound) {
		super(pContext, pMaxSound);
	}
	
	public void setOnCompletionListener(OnCompletionListener pListener) {
		mListener = pListener;
	}
	
	/**
	 * SE 재생 요청을 큐에 넣고, 전용 스레드에서 비동기로 재생한다.
	 * 
	 */
	public void playEffect(Map<String, String> pData) {
		if (mSeThread == null ) {
			mSeQueue = new ArrayDeque<Map<String, String>>();
			// The semaphore starts with zero permits, so the acquire below waits until run() has
			// begun; the caller returns only once the worker is running.
			final Semaphore semaphore = new Semaphore(0);
			mSeThread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					semaphore.release();
					while (true) {
						Map<String, String> tmp = null;
						// Waits for a request; playEffect notifies after adding one.
						synchronized (mSeQueue) {
							// Looping on the size check makes the worker wait again after any
							// wakeup that finds the queue empty.
							while (mSeQueue.size() == 0) {
								try {
									mSeQueue.wait();
								} catch (InterruptedException e) {}
							}
							tmp = mSeQueue.remove();
						}
						if (tmp != null) {
							String tmpFile = "";
							if(tmp.containsKey("file")) {
								tmpFile = tmp.get("file");
							}
							// Absent keys give a loop count of -1, an ID of 0 and an empty file
							// name. A value that is not an integer makes Integer.valueOf throw out
							// of run(), which ends the worker.
							int loopCount = -1;
							if(tmp.containsKey("loop_count")) {
								loopCount = Integer.valueOf(tmp.get("loop_count"));
							}
							int identityID = 0;
							if (tmp.containsKey("id")) {
								identityID = Integer.valueOf(tmp.get("id"));
							}
							int streamID = AsyncSEPlayer.super.playEffect("sounds" + File.separator + "se" + File.separator + tmpFile + ".ogg" , identityID, loopCount);
							if (mListener != null) {
								mListener.onCompletion(AsyncSEPlayer.this, streamID, tmpFile, identityID, loopCount);
							}
						}
						
					}
				}
			});
			mSeThread.start();
			try {
				semaphore.acquire();
			} catch (InterruptedException e) {}
		}
		synchronized (mSeQueue) {
			mSeQueue.add(pData);
			mSeQueue.notify();
		}
	}
	
}
