package awem.leon.artpizding.lib;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

/**
 * The game's background music: one track at a time on a MediaPlayer. A path is a path in the game's
 * assets; an absolute path is a file.
 */
public class Cocos2dxMusic {
	private static final String TAG = "Cocos2dxMusic";

	private final Context mContext;
	private MediaPlayer mPlayer;
	private String mPath;
	private boolean mPaused;
	private float mVolume = 0.5f;

	public Cocos2dxMusic(Context context) {
		mContext = context;
	}

	/** Makes path the current track, loading it unless it is the current one already. */
	public boolean preloadBackgoundMusic(String path) {
		if (mPlayer != null && path.equals(mPath)) {
			return true;
		}
		MediaPlayer player = load(path);
		if (player == null) {
			return false;
		}
		end();
		player.setVolume(mVolume, mVolume);
		mPlayer = player;
		mPath = path;
		return true;
	}

	/** Plays path from its start unless it is playing already, and sets whether it loops. */
	public void playBackgroundMusic(String path, boolean isLoop) {
		if (!preloadBackgoundMusic(path)) {
			return;
		}
		mPlayer.setLooping(isLoop);
		if (!mPlayer.isPlaying()) {
			mPlayer.seekTo(0);
			mPlayer.start();
		}
		mPaused = false;
	}

	public void stopBackgroundMusic() {
		if (mPlayer != null) {
			if (mPlayer.isPlaying()) {
				mPlayer.pause();
			}
			mPlayer.seekTo(0);
			mPaused = false;
		}
	}

	public void pauseBackgroundMusic() {
		if (mPlayer != null && mPlayer.isPlaying()) {
			mPlayer.pause();
			mPaused = true;
		}
	}

	public void resumeBackgroundMusic() {
		if (mPlayer != null && mPaused) {
			mPlayer.start();
			mPaused = false;
		}
	}

	public void rewindBackgroundMusic() {
		if (mPlayer != null) {
			mPlayer.seekTo(0);
			mPlayer.start();
			mPaused = false;
		}
	}

	public boolean isBackgroundMusicPlaying() {
		return mPlayer != null && mPlayer.isPlaying();
	}

	public float getBackgroundVolume() {
		return mVolume;
	}

	public void setBackgroundVolume(float volume) {
		mVolume = Math.max(0f, Math.min(1f, volume));
		if (mPlayer != null) {
			mPlayer.setVolume(mVolume, mVolume);
		}
	}

	public void end() {
		if (mPlayer != null) {
			mPlayer.release();
		}
		mPlayer = null;
		mPath = null;
		mPaused = false;
	}

	/** A prepared player for path, or null when it can't be loaded. */
	MediaPlayer load(String path) {
		MediaPlayer player = new MediaPlayer();
		try {
			if (path.startsWith("/")) {
				player.setDataSource(path);
			} else {
				AssetFileDescriptor fd = mContext.getAssets().openFd(path);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			}
			player.prepare();
			return player;
		} catch (Exception e) {
			Log.e(TAG, "can't load " + path + ": " + e);
			player.release();
			return null;
		}
	}
}
