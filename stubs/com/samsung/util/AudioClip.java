/* Stand-in for the Samsung phone's audio API (a device API): it keeps whether a clip plays and plays nothing. */
package com.samsung.util;

public class AudioClip {
	/** Clips that play now. */
	public static int playingClips;
	private boolean playing;

	public AudioClip(int type, byte[] data, int offset, int length) {
	}

	public void play(int loop, int volume) {
		if (!playing)
			playingClips++;
		playing = true;
	}

	public void stop() {
		if (playing)
			playingClips--;
		playing = false;
	}
}
