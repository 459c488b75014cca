/*
 * The first startApp starts the game through BaseCanvas; later startApp and pauseApp calls clear
 * or set the pause, and destroyApp saves before stopping the game loop.
 */
import javax.microedition.midlet.MIDlet;

/** The MIDlet the phone starts (MIDlet-1). */
public final class MID extends MIDlet {
	private boolean started;

	protected final void startApp() {
		if (!started) {
			started = true;
			BaseCanvas.startGame(this);
		} else {
			BaseCanvas.setPaused(false);
		}
	}

	protected final void pauseApp() {
		BaseCanvas.setPaused(true);
	}

	protected final void destroyApp(boolean unconditional) {
		BaseCanvas.saveGame();
		BaseCanvas.gameDisplay.shutdown();
	}
}
