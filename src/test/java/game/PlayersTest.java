/*
 * Tests the background music player and the effect player built over it, with Robolectric's
 * MediaPlayer shadow standing in for playback. Every source that reaches a MediaPlayer is given a
 * length of 1000 ms and is recorded in `loaded`, so a test can count loads. Time is moved on by
 * advancing the main looper's clock, which runs the completions due in that span.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import awem.leon.artpizding.lib.Cocos2dxMusic;
import awem.leon.artpizding.lib.Cocos2dxSound;

/** The rules of the music and effect players; every sound here lasts one second. */
@RunWith(RobolectricTestRunner.class)
public class PlayersTest {
	private final List<String> loaded = new ArrayList<String>();
	private Cocos2dxMusic music;
	private Cocos2dxSound sound;

	@Before
	public void players() {
		// MediaInfo(1000, 0): each source lasts 1000 ms and is prepared with no delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			loaded.add(source.toString());
			return new ShadowMediaPlayer.MediaInfo(1000, 0);
		});
		Context context = RuntimeEnvironment.getApplication();
		music = new Cocos2dxMusic(context);
		sound = new Cocos2dxSound(context, music);
	}

	private static void play(Duration duration) {
		// Advances the paused main looper's clock, running every task due before the new time.
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}

	@Test
	public void aPathThatCantLoadIsRefusedAndKeepsTheCurrentTrack() {
		music.playBackgroundMusic("/music/theme.ogg", true);
		// A failed preload leaves the track playing before it untouched.
		assertFalse(music.preloadBackgoundMusic("music/missing.ogg"));
		assertTrue(music.isBackgroundMusicPlaying());
		// 0 is the effect id for a path that can't be loaded, both on preload and on play.
		assertEquals(0, sound.preloadEffect("sfx/missing.wav"));
		assertEquals(0, sound.playEffect("sfx/missing.wav", false));
	}

	@Test
	public void volumesAreKeptBetweenZeroAndOne() {
		music.setBackgroundVolume(1.5f);
		assertEquals(1f, music.getBackgroundVolume(), 0f);
		music.setBackgroundVolume(-0.5f);
		assertEquals(0f, music.getBackgroundVolume(), 0f);
		sound.setEffectsVolume(2f);
		assertEquals(1f, sound.getEffectsVolume(), 0f);
		sound.setEffectsVolume(-1f);
		assertEquals(0f, sound.getEffectsVolume(), 0f);
	}

	@Test
	public void aPreloadedTrackPlaysWithoutLoadingAgainAndLoopsOnlyWhenAsked() {
		assertTrue(music.preloadBackgoundMusic("/music/theme.ogg"));
		music.playBackgroundMusic("/music/theme.ogg", false);
		// Playing the preloaded path made no second load.
		assertEquals(1, loaded.size());
		// 1500 ms passes the 1000 ms length, so a track that doesn't loop has ended.
		play(Duration.ofMillis(1500));
		assertFalse(music.isBackgroundMusicPlaying());

		music.playBackgroundMusic("/music/menu.ogg", true);
		// A new path is loaded on play; looping keeps it playing past its length.
		assertEquals(2, loaded.size());
		play(Duration.ofMillis(1500));
		assertTrue(music.isBackgroundMusicPlaying());
	}

	@Test
	public void anEffectIsActiveForItsLengthOrUntilStoppedWhenItLoops() {
		int click = sound.preloadEffect("/sfx/click.wav");
		// Preloading the same path again gives back the same id.
		assertEquals(click, sound.preloadEffect("/sfx/click.wav"));
		assertNotEquals(0, sound.play(click, false));
		assertTrue(sound.isActive(click));
		// 1001 ms is just past the effect's length.
		play(Duration.ofMillis(1001));
		assertFalse(sound.isActive(click));
		// Stopping an effect that has already ended returns false.
		assertFalse(sound.stopEffect(click));

		int bell = sound.preloadEffect("/sfx/bell.wav");
		sound.play(bell, true);
		// Ten lengths later a looping effect is still active until stopped.
		play(Duration.ofSeconds(10));
		assertTrue(sound.isActive(bell));
		assertTrue(sound.stopEffect(bell));
		assertFalse(sound.isActive(bell));
	}
}
