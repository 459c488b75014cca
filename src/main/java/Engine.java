import javax.microedition.lcdui.Graphics;

/**
 * The state that BaseCanvas.activeState runs: the splash, the title menu or a level. start and
 * stop run when BaseCanvas.setScreen switches to and from it, prepare once a frame and paint after.
 */
public abstract class Engine {
	public int timer;
	public boolean restartOnResume;
	public boolean softKeysHidden;
	static int screenCount;
	static int updateDepth;

	public abstract void start();

	public abstract void stop();

	public abstract void prepare();

	public abstract void paint(Graphics g);

	public void onPause() {
	}

	public void onResume() {
	}

	public void restart() {
		stop();
		start();
	}

	/** Steps BaseCanvas.loadStep and shows the loading frame at once. */
	static void advanceLoading() {
		Graphics g = BaseCanvas.gameDisplay.graphics;
		++BaseCanvas.loadStep;
		g.setClip(0, 0, 128, 160);
		g.setColor(0);
		g.fillRect(0, 0, 128, 160);
		BaseCanvas.defaultFont.drawString(g, BaseCanvas.loadingMessages[BaseCanvas.languageIndex], 64, 70, 1);
		g.setColor(0xFFFFFF);
		g.drawRect(13, 90, 101, 6);
		g.fillRect(14, 91, 100 * BaseCanvas.loadStep / BaseCanvas.loadStepCount, 5);
		BaseCanvas.gameDisplay.flushGraphics();
	}

	/** One frame of the transition: the state closes in from both sides as the frames count down. */
	static void paintTransition(Graphics g) {
		--BaseCanvas.transitionFrames;
		BaseCanvas.activeState.paint(g);
		g.setClip(0, 0, 128, 160);
		g.setColor(0);
		int width = BaseCanvas.transitionFrames * 8;
		g.fillRect(0, 0, width, 160);
		g.fillRect(128 - width, 0, width, 160);
	}

	static void enterUpdate() {
	}

	static void exitUpdate() {
	}

	static void onScreenEnter() {
	}
}
