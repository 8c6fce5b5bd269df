/*
 * Manages a single background MediaPlayer for one track at a time, identified by a path or a
 * caller-chosen key. The player is replaced whenever a different key is played or preloaded. Play
 * calls create the player if needed, then start it, restart it from the beginning, or leave it,
 * depending on the pause flag and whether it is playing. A loop count of -1 makes the player loop
 * by itself, while a positive count is served by the completion listener restarting the track.
 * Volume is kept in fields, so players created later pick it up.
 */
package jp.co.mitenex.odoritagirl.libs;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.FileInputStream;

public class MusicPlayer {
	/** ログ用TAG */
	private static final String TAG = MusicPlayer.class.getSimpleName();
	/** 再生するミュージックファイルのパス */
	private String mCurrentPath;
	/**
	 * Extra plays requested, and extra plays done so far. With mLoopTimes 2, the track plays three
	 * times in all.
	 */
	private int mLoopTimes;
	private int mLoopCount;
	/** ミュージックプレイヤー */
	private MediaPlayer mBackgroundMediaPlayer;
	/** コンテキスト */
	private final Context mContext;
	/** ポーズフラグ */
	private boolean mPaused;
	/** 音量の左ch */
	private float mLeftVolume;
	/** 音量の右ch */
	private float mRightVolume;
	
	/** 再生コールバック */
	private MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			// Counts replays up to mLoopTimes. With 0 or -1 nothing is replayed here, and -1
			// relies on setLooping instead.
			if (mLoopCount < mLoopTimes) {
				mp.seekTo(0);
				mp.start();
				mLoopCount++;
			}
		}
	};

	public MusicPlayer(Context pContext) {

		this.mContext = pContext;
		this.initData();
	}
		
	public void preloadBackgroundMusic(String pPath) {
		// Preloading the current key again keeps the existing player, leaving its position and
		// state alone.
		if(this.mCurrentPath == null || !this.mCurrentPath.equals(pPath)) {
			if (this.mBackgroundMediaPlayer != null) {
				this.mBackgroundMediaPlayer.release();
			}
			this.mBackgroundMediaPlayer = this.createMediaplayer(pPath);
			this.mCurrentPath = pPath;
		}
	}

	public void preloadBackgroundMusic(String pKey, FileDescriptor pFileDescriptor) {
		if(this.mCurrentPath == null || !this.mCurrentPath.equals(pKey)) {
			if (this.mBackgroundMediaPlayer != null) {
				this.mBackgroundMediaPlayer.release();
			}
			this.mBackgroundMediaPlayer = this.createMediaplayer(pFileDescriptor);
			this.mCurrentPath = pKey;
		}
	}

	/**
	 * バックグランドミュージックを再生する。すでに再生中の場合は先頭から再生し直す。
	 * 
	 * @param pKey
	 * @param pFileDescriptor
	 * @param loopTimes
	 */
	public void playBackgroundMusic(String pKey,
			FileDescriptor pFileDescriptor, int loopTimes) {
		this.playBackgroundMusic(pKey, pFileDescriptor, loopTimes, true);
	}

	/**
	 * バックグランドミュージックを再生する
	 * @param pKey
	 * @param pFileDescriptor
	 * @param loopTimes
	 * @param pRestartIfAlreadyPlaying
	 */
	public void playBackgroundMusic(String pKey,
			FileDescriptor pFileDescriptor, int loopTimes, boolean pRestartIfAlreadyPlaying) {
		// With no current track, a player is created without releasing anything. With a different
		// key, the old player is released first, so only one player is held.
		if(this.mCurrentPath == null) {
			this.mBackgroundMediaPlayer = this.createMediaplayer(pFileDescriptor);
			this.mCurrentPath = pKey;
        } else if(!this.mCurrentPath.equals(pKey)) {
			if (this.mBackgroundMediaPlayer != null) {
				this.mBackgroundMediaPlayer.release();
			}
			this.mBackgroundMediaPlayer = this.createMediaplayer(pFileDescriptor);
			this.mCurrentPath = pKey;
        }

		// Creation failed and was already logged in createMediaplayer, so there is nothing to
		// start.
		if (this.mBackgroundMediaPlayer == null) {
			Log.e(TAG, "playBackgroundMusic: background media player is null");
		} else {
			try {
				// After a pause, a play call restarts from the beginning rather than from where
				// playback stopped, and the loop counters keep their earlier values.
				if (this.mPaused){
					this.mBackgroundMediaPlayer.seekTo(0);
					this.mBackgroundMediaPlayer.start();
				} else {
					// While playing, the restart flag chooses between jumping back to the start
					// with fresh loop counters and leaving playback untouched. When not playing,
					// playback starts and the counters are reset.
					if(this.mBackgroundMediaPlayer.isPlaying()) {
						// If we want to play it from the beginning, seek to the start
						if (pRestartIfAlreadyPlaying) {
							this.mBackgroundMediaPlayer.seekTo(0);
							this.mLoopTimes = loopTimes;
							this.mLoopCount = 0;
						}
	                } else {
						this.mBackgroundMediaPlayer.start();
						this.mLoopTimes = loopTimes;
						this.mLoopCount = 0;
					}
				}
				// Applied on every successful call, so only -1 turns on the player's own looping,
				// and any other value turns it off.
				this.mBackgroundMediaPlayer.setLooping(loopTimes == -1);
				this.mPaused = false;
			} catch (Exception e) {
				// Errors from calling the player in a bad state are logged and swallowed, leaving
				// mPaused as it was.
				Log.e(TAG, "playBackgroundMusic: error state");
			}
        }
	}

	/**
	 * バックグランドミュージックを再生する。すでに再生中の場合は先頭から再生し直す。
	 * 
	 * @param pPath
	 * @param loopTimes
	 */
	public void playBackgroundMusic(String pPath, int loopTimes) {
		this.playBackgroundMusic(pPath, loopTimes, true);
	}

	/**
	 * バックグランドミュージックを再生する
	 * @param pPath
	 * @param loopTimes
	 * @param pRestartIfAlreadyPlaying
	 */
	public void playBackgroundMusic(String pPath, int loopTimes, boolean pRestartIfAlreadyPlaying) {
		// Same flow as the descriptor version, except that the player is built from the path,
		// which also serves as the key.
		if(this.mCurrentPath == null) {
			this.mBackgroundMediaPlayer = this.createMediaplayer(pPath);
			this.mCurrentPath = pPath;
        } else if(!this.mCurrentPath.equals(pPath)) {
			if (this.mBackgroundMediaPlayer != null) {
				this.mBackgroundMediaPlayer.release();
			}
			this.mBackgroundMediaPlayer = this.createMediaplayer(pPath);
			this.mCurrentPath = pPath;
        }

		if (this.mBackgroundMediaPlayer == null) {
			Log.e(TAG, "playBackgroundMusic: background media player is null");
		} else {
			try {
				if (this.mPaused){
					this.mBackgroundMediaPlayer.seekTo(0);
					this.mBackgroundMediaPlayer.start();
				} else {
					if(this.mBackgroundMediaPlayer.isPlaying()) {
						// If we want to play it from the beginning, seek to the start
						if (pRestartIfAlreadyPlaying) {
							this.mBackgroundMediaPlayer.seekTo(0);
							this.mLoopTimes = loopTimes;
							this.mLoopCount = 0;
						}
	                } else {
						this.mBackgroundMediaPlayer.start();
						this.mLoopTimes = loopTimes;
						this.mLoopCount = 0;
					}
				}
				this.mBackgroundMediaPlayer.setLooping(loopTimes == -1);
				this.mPaused = false;
			} catch (Exception e) {
				Log.e(TAG, "playBackgroundMusic: error state");
			}
        }
	}
	
	/**
	 * バックグランドミュージックを停止する
	 */
	public void stopBackgroundMusic() {
		// Clearing the key makes the next play or preload build a fresh player. The volume fields
		// are kept.
		if (this.mBackgroundMediaPlayer != null) {
			this.mBackgroundMediaPlayer.release();
			this.mBackgroundMediaPlayer = null;
			this.mCurrentPath = null;
			this.mPaused = false;
		}
	}

	/**
	 * バックグランドミュージックを一時停止する
	 */
	public void pauseBackgroundMusic() {
		// Only a playing track can be paused, and this is the only place mPaused becomes true.
		if ((this.mBackgroundMediaPlayer != null)
				&& this.mBackgroundMediaPlayer.isPlaying()) {
			this.mBackgroundMediaPlayer.pause();
			this.mPaused = true;
		}
	}

	/**
	 * バックグランドミュージックの一時停止を再開する
	 */
	public void resumeBackgroundMusic() {
		// Unlike a play call, resume continues from the paused position.
		if ((this.mBackgroundMediaPlayer != null) && this.mPaused) {
			this.mBackgroundMediaPlayer.start();
			this.mPaused = false;
		}
	}

	/**
	 * バックグランドミュージックを先頭から再開する
	 */
	public void rewindBackgroundMusic() {
		if (this.mBackgroundMediaPlayer != null) {
			// Passing the current key back in means no new player is built, so a track made from a
			// descriptor is also rewound by its key alone.
			this.playBackgroundMusic(this.mCurrentPath, this.mLoopTimes, true);
		}
	}

	/**
	 * バックグランドミュージックが再生中か
	 */
	public boolean isBackgroundMusicPlaying() {
		boolean ret;

		if (this.mBackgroundMediaPlayer == null) {
			ret = false;
		} else {
			ret = this.mBackgroundMediaPlayer.isPlaying();
		}
		return ret;
	}

	/**
	 * MusicPlayerの開放.
	 */
	public void end() {
		// Unlike stop, this also resets the volume to 0.5 through initData.
		if (this.mBackgroundMediaPlayer != null) {
			this.mBackgroundMediaPlayer.release();
		}
		this.initData();
	}

	/**
	 * バックグランドミュージックの音量を取得する
	 */
	public float getBackgroundVolume() {
		if (this.mBackgroundMediaPlayer != null) {
			// setBackgroundVolume and initData always give both channels the same value, so the
			// average equals it. Without a player, 0 is reported even if a volume was set.
			return (this.mLeftVolume + this.mRightVolume) / 2;
		} else {
			return 0.0F;
		}
	}

	/**
	 * バックグランドミュージックの音量をセットする
	 */
	public void setBackgroundVolume(float pVolume) {
		// Clamps to the range 0 to 1; for example, 1.5 becomes 1.0 and -0.2 becomes 0.0.
		if (pVolume < 0.0F) {
			pVolume = 0.0F;
		}
		if (pVolume > 1.0F) {
			pVolume = 1.0F;
		}
		// Stored even when there is no player, so the next player created takes this volume.
		this.mRightVolume = this.mLeftVolume = pVolume;
		if (this.mBackgroundMediaPlayer != null) {
			this.mBackgroundMediaPlayer.setVolume(this.mLeftVolume, this.mRightVolume);
		}
	}

	/**
	 * データの初期状態
	 */
	private void initData() {

		// Both channels start at half volume.
		this.mLeftVolume = 0.5F;
		this.mRightVolume = 0.5F;
		this.mBackgroundMediaPlayer = null;
		this.mPaused = false;
		this.mCurrentPath = null;
	}

	/**
	 * MediaPlayerを生成
	 * @param pPath ファイルの絶対パス、またはアセットのパス
	 * @return 生成したMediaPlayer、失敗時はnull
	 */
	private MediaPlayer createMediaplayer(String pPath) {
		MediaPlayer mediaPlayer = new MediaPlayer();

		try {
			// A leading slash marks an absolute file path; anything else is opened as an asset.
			if (pPath.startsWith("/")) {
				FileInputStream fis = new FileInputStream(pPath);
				// The stream may be closed once setDataSource returns, because the player keeps
				// its own reference. It is closed when setDataSource fails as well.
				try {
					mediaPlayer.setDataSource(fis.getFD());
				} finally {
					fis.close();
				}
			} else {
				// An asset may sit inside the package file, so its offset and length are passed
				// along with the descriptor.
				AssetFileDescriptor assetFileDescritor = this.mContext.getAssets().openFd(pPath);
				try {
					mediaPlayer.setDataSource(assetFileDescritor.getFileDescriptor(),
												assetFileDescritor.getStartOffset(),
												assetFileDescritor.getLength());
				} finally {
					assetFileDescritor.close();
				}
			}
			// prepare is synchronous and blocks until the data is ready.
			mediaPlayer.prepare();
			mediaPlayer.setVolume(this.mLeftVolume, this.mRightVolume);
			mediaPlayer.setOnCompletionListener(this.mOnCompletionListener);
		} catch (Exception e) {
			// Any failure releases the player and yields null, and callers log it instead of
			// throwing.
			mediaPlayer.release();
			mediaPlayer = null;
			Log.e(TAG, "error: " + e.getMessage(), e);
		}
		return mediaPlayer;
	}

	/**
	 * MediaPlayerを生成
	 * @param pFileDescriptor ファイルディスクリプタ
	 * @return 生成したMediaPlayer、失敗時はnull
	 */
	private MediaPlayer createMediaplayer(FileDescriptor pFileDescriptor) {
		MediaPlayer mediaPlayer = new MediaPlayer();

		try {
			// The descriptor stays owned by the caller and is not closed here.
			mediaPlayer.setDataSource(pFileDescriptor);
			mediaPlayer.prepare();
			mediaPlayer.setVolume(this.mLeftVolume, this.mRightVolume);
			mediaPlayer.setOnCompletionListener(this.mOnCompletionListener);
		} catch (Exception e) {
			mediaPlayer.release();
			mediaPlayer = null;
			Log.e(TAG, "error: " + e.getMessage(), e);
		}
		return mediaPlayer;
	}

}
