/*
 * Loads sound clips from resource paths into byte arrays kept in static fields, and plays the
 * first clip through the com.samsung.util AudioClip class, so every instance shares one clip list
 * and one playing clip. init builds the list from MusicTrack's tracks. setSoundState gates play,
 * and setting it to 0 stops playback. playData and stopAll are synchronized on the class and keep
 * lastData and currentClip in step, and isPlaying reports whether a clip has started since the
 * last stop.
 */
import com.samsung.util.AudioClip;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class SoundPlayer {
	/**
	 * Bytes last handed to playData. It is null before any clip has started or after stopAll, and
	 * isPlaying reads null as not playing.
	 */
	private static byte[] lastData = null;
	private static byte[][] clipData;
	private static String[] clipPaths;
	private static AudioClip currentClip = null;
	private static int soundState = 0;
	
	SoundPlayer() {
		clipPaths = null;
		clipData = null;
	}
	
	SoundPlayer(String[] strings) {
		try {
			clipPaths = strings;
			clipData = new byte[strings.length][];
			for (byte i = 0; i < clipData.length; i++)
				clipData[i] = readResource(clipPaths[i]);
		} catch (Exception exception) {
			// loading stops at the first clip that fails
		}
	}
	
	/** Loads the clips of MusicTrack's track list. */
	public final void init() {
		new SoundPlayer(new MusicTrack().tracks);
	}

	/** 1 turns sound on, 0 turns it off and stops what plays. */
	public final void setSoundState(int state) {
		soundState = state;
		if (state == 0)
			stopAll();
	}

	public final int getSoundState() {
		return soundState;
	}

	/** Plays the first clip when sound is on. */
	public final void play(int loop) {
		if (soundState == 1)
			playFirst();
	}

	public static final boolean isPlaying() {
		return lastData != null;
	}

	public static final void playFirst() {
		if (0 >= clipData.length)
			return;
		playData(clipData[0], true);
	}
	
	private static synchronized void playData(byte[] data, boolean bool) {
		try {
			// A different byte array stops the previous clip and wraps the new data in a fresh
			// AudioClip. The same array reuses the existing clip and restarts it after a stop.
			if (data != lastData) {
				if (null != currentClip) {
					currentClip.stop();
					currentClip = null;
				}
				AudioClip audioclip = new AudioClip(1, data, 0, data.length);
				audioclip.play(255, 5);
				// Both fields are set only after play returns, so if construction or play throws,
				// they still describe the previous clip.
				lastData = data;
				currentClip = audioclip;
			} else {
				currentClip.stop();
				currentClip.play(1, 5);
			}
		} catch (Exception exception) {
			System.out.println("!!!!!!!!!!!!!!!!!!! " + exception);
		}
	}
	
	public static final synchronized void stopAll() {
		if (null != currentClip) {
			currentClip.stop();
			System.gc();
		}
		// Clearing lastData makes isPlaying false and makes the next playData build a new
		// AudioClip, even for the same bytes.
		lastData = null;
	}
	
	private byte[] readResource(String name) throws IOException {
		// Reads in 20000-byte pieces until the stream ends.
		byte[] chunk = new byte[20000];
		InputStream inputStream = getClass().getResourceAsStream(name);
		byte[] data;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int i;
			while ((i = inputStream.read(chunk)) != -1)
				out.write(chunk, 0, i);
			data = out.toByteArray();
		} finally {
			inputStream.close();
		}
		return data;
	}
}
