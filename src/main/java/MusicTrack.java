/**
 * Holds the music file list; stopMusic stops every sound through SoundManager.
 */
final class MusicTrack extends Engine {

	public int volume = 0;

	String tracks[] = { "/0.mmf" }; //music array

	public static void stopMusic() {
		System.out.println("Stop the Music");
		SoundManager.stopAll();
	}
}
