/*
 * Runs in name order because the tests share one phone session: only the first calls Phone.start,
 * and each later test begins where the one before left off. Music is judged by the
 * AudioClip.playingClips counter and SoundPlayer.isPlaying. Pausing is judged by calling
 * MIDletAccess directly and sampling BaseCanvas.frameCount and the level's cursorX field through
 * Fields. Renaming a test can reorder them and break the chain.
 */
import com.samsung.util.AudioClip;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The music through the AudioClip stand-in, and the phone pausing the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {
	@Test
	public void a_noToTheSoundQuestionKeepsTheMusicOff() {
		Phone.start();
		Phone.to(1, Phone.SELECT);
		Phone.to(2, Phone.SOFT2);
		Phone.sleep(300);
		assertFalse(BaseCanvas.isSoundOn());
		assertEquals(0, AudioClip.playingClips);
	}

	@Test
	public void b_theOptionsSoundRowTurnsTheMusicOnAndOff() {
		Phone.choose(1);
		Phone.waitFor("options", () -> Phone.menuState() == 3);
		Phone.press(Phone.SELECT);
		// Starting the music is awaited by polling, while the stop below is asserted straight
		// after the press.
		Phone.waitFor("the music", () -> AudioClip.playingClips == 1);
		assertTrue(SoundPlayer.isPlaying());
		Phone.press(Phone.SELECT);
		// The count drops only when stop is called on a clip that was playing.
		assertEquals(0, AudioClip.playingClips);
		assertFalse(SoundPlayer.isPlaying());
		Phone.press(Phone.SELECT);
		Phone.waitFor("the music again", () -> AudioClip.playingClips == 1);
		Phone.to(2, Phone.SOFT2);
	}

	@Test
	public void c_pausingStopsTheMusicAndTheFramesAndResumingGoesOnWhereTheGameWas() throws Exception {
		Phone.choose(0);
		Phone.waitFor("level 0", () -> Phone.level() != null);
		GameLevel level = Phone.level();
		Phone.hold(Phone.RIGHT, 300);
		MIDletAccess phone = MIDletBridge.getMIDletAccess();
		phone.pauseApp();
		// Sampling only after this wait, then sleeping 500 ms, shows that no frame was drawn while
		// paused.
		Phone.sleep(200);
		int frames = BaseCanvas.frameCount;
		Object cursorX = Fields.get(level, "cursorX");
		Phone.sleep(500);
		assertEquals(frames, BaseCanvas.frameCount);
		assertEquals(0, AudioClip.playingClips);
		phone.startApp();
		Phone.waitFor("frames", () -> BaseCanvas.frameCount > frames);
		assertSame(level, BaseCanvas.activeState);
		// The same level object and cursorX value show that resuming kept the game rather than
		// rebuilding it.
		assertEquals(cursorX, Fields.get(level, "cursorX"));
		Phone.waitFor("the music", () -> AudioClip.playingClips == 1);
	}

	@Test
	public void d_aClipLongerThanTheReadBufferLoadsWhole() {
		new SoundPlayer(new String[] { "/long.mmf" });
		// All 20480 bytes must reach the first clip's array, not only one buffer's worth.
		assertEquals(20480, ((byte[][]) Fields.get(SoundPlayer.class, "clipData"))[0].length);
	}
}
