import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The canvas and the game loop: about 15 frames a second, each reading the keys, updating the
 * active state unless paused, keeping the music going and painting.
 */
public final class GameConfig extends GameCanvas implements Runnable {
	/** Set when the player quits a game from its pause menu. */
	public static boolean exitRequested;
	/** Set by every key event; MenuScreen clears it. */
	public static boolean changed;
	/** Held digit and soft keys, as the bits BaseCanvas.isKeyDown tests. */
	public int keyBits;
	public int lastKeyCode;
	public Graphics graphics;
	private volatile boolean running;

	GameConfig() {
		super(false);
	}

	final void init() {
		setFullScreenMode(true);
		graphics = getGraphics();
		InterstitialScreen.loadSettings();
	}

	final void start() {
		running = true;
		new Thread(this).start();
	}

	final void shutdown() {
		running = false;
	}

	public final void run() {
		BaseCanvas.setScreen(new SplashScreen());
		while (running) {
			BaseCanvas.frameStartTime = System.currentTimeMillis();
			if (!BaseCanvas.paused) {
				BaseCanvas.pollInput();
				BaseCanvas.activeState.prepare();
				BaseCanvas.ensurePlaying();
				BaseCanvas.paintAndFlush();
				++BaseCanvas.frameCount;
				++BaseCanvas.activeState.timer;
			}
			BaseCanvas.frameDelta = System.currentTimeMillis() - BaseCanvas.frameStartTime;
			BaseCanvas.sleep(Math.max(1, 66 - BaseCanvas.frameDelta));
		}
	}

	protected final void keyPressed(int keyCode) {
		lastKeyCode = keyCode;
		keyBits |= keyBit(keyCode);
		changed = true;
	}

	protected final void keyReleased(int keyCode) {
		keyBits &= ~keyBit(keyCode);
		changed = true;
	}

	private static int keyBit(int keyCode) {
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			return 1 << 7 + keyCode - KEY_NUM0;
		}
		if (keyCode == -6) {
			return 2097152;
		}
		if (keyCode == -7) {
			return 4194304;
		}
		if (keyCode == -8) {
			return 8388608;
		}
		return 0;
	}
}
