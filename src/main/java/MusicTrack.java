/**
 * Holds the music file list; stopMusic stops every sound through SoundPlayer.
 */
final class MusicTrack extends BaseCanvas {

	public int volume = 0;

	String tracks[] = { "/0.mmf" }; //music array

	public static void stopMusic() {
		System.out.println("Stop the Music");
		SoundPlayer.stopAll();
	}
}
