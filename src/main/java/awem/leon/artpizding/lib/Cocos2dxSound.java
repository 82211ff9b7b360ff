package awem.leon.artpizding.lib;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * The game's sound effects on a SoundPool. A path is a path in the game's assets; an absolute path is a
 * file. A stream of a sound is active while it loops, or until the sound's length has passed.
 */
public class Cocos2dxSound {
	private static final String TAG = "Cocos2dxSound";
	private static final int MAX_STREAMS = 8;

	private final Context mContext;
	private final Cocos2dxMusic mMusic;
	private SoundPool mPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
	private final Map<String, Integer> mSoundIds = new HashMap<String, Integer>();
	private final Map<Integer, Long> mLengths = new HashMap<Integer, Long>();
	// sound id -> (stream id -> uptime at which the stream ends)
	private final Map<Integer, Map<Integer, Long>> mStreams = new HashMap<Integer, Map<Integer, Long>>();
	private float mVolume = 0.5f;

	/** The music player opens the files to measure each sound's length. */
	public Cocos2dxSound(Context context, Cocos2dxMusic music) {
		mContext = context;
		mMusic = music;
	}

	/** The sound id of path, loading it when needed; 0 when it can't be loaded. */
	public int preloadEffect(String path) {
		Integer known = mSoundIds.get(path);
		if (known != null) {
			return known;
		}
		MediaPlayer player = mMusic.load(path);
		if (player == null) {
			return 0;
		}
		long length = player.getDuration();
		player.release();
		int soundId = 0;
		try {
			if (path.startsWith("/")) {
				soundId = mPool.load(path, 1);
			} else {
				AssetFileDescriptor fd = mContext.getAssets().openFd(path);
				soundId = mPool.load(fd, 1);
				fd.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "can't load " + path + ": " + e);
		}
		if (soundId != 0) {
			mSoundIds.put(path, soundId);
			mLengths.put(soundId, length);
		}
		return soundId;
	}

	public void unloadEffect(String path) {
		Integer soundId = mSoundIds.remove(path);
		if (soundId != null) {
			stopEffect(soundId);
			mLengths.remove(soundId);
			mPool.unload(soundId);
		}
	}

	/** The stream id, 0 when path can't be loaded or played. */
	public int playEffect(String path, boolean isLoop) {
		int soundId = preloadEffect(path);
		return soundId == 0 ? 0 : play(soundId, isLoop);
	}

	public int play(int soundId, boolean isLoop) {
		Long length = mLengths.get(soundId);
		int streamId = length == null ? 0 : mPool.play(soundId, mVolume, mVolume, 1, isLoop ? -1 : 0, 1f);
		if (streamId != 0) {
			Map<Integer, Long> streams = mStreams.get(soundId);
			if (streams == null) {
				streams = new HashMap<Integer, Long>();
				mStreams.put(soundId, streams);
			}
			streams.put(streamId, isLoop ? Long.MAX_VALUE : SystemClock.uptimeMillis() + length);
		}
		return streamId;
	}

	/** Stops the streams of the sound; true when one of them was playing. */
	public boolean stopEffect(int soundId) {
		boolean wasActive = isActive(soundId);
		Map<Integer, Long> streams = mStreams.remove(soundId);
		if (streams != null) {
			for (int streamId : streams.keySet()) {
				mPool.stop(streamId);
			}
		}
		return wasActive;
	}

	public boolean isActive(int soundId) {
		Map<Integer, Long> streams = mStreams.get(soundId);
		if (streams != null) {
			for (long end : streams.values()) {
				if (end > SystemClock.uptimeMillis()) {
					return true;
				}
			}
		}
		return false;
	}

	public float getEffectsVolume() {
		return mVolume;
	}

	public void setEffectsVolume(float volume) {
		mVolume = Math.max(0f, Math.min(1f, volume));
		for (Map<Integer, Long> streams : mStreams.values()) {
			for (int streamId : streams.keySet()) {
				mPool.setVolume(streamId, mVolume, mVolume);
			}
		}
	}

	public void end() {
		mPool.release();
		mPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
		mSoundIds.clear();
		mLengths.clear();
		mStreams.clear();
	}
}
