/*
 * Base for screens: start and stop call Engine.enterUpdate and exitUpdate once each, guarded by
 * started, and refresh runs the subclass tick between beginUpdate and endUpdate, which keep
 * updateDepth and the Engine calls balanced.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Screen extends Engine {
	protected boolean enabled = true;
	protected boolean started = false;
	public int loadId = -1;
	
	public final void prepare() {
		loadFrame();
	}

	protected abstract void loadFrame();

	public abstract void paint(final Graphics g);

	public final void start() {
		// Further start calls are ignored until stop, so onStart runs once per start.
		if (!started) {
			started = true;
			Engine.enterUpdate();
			onStart();
		}
	}

	protected void onStart() {
	}

	public final void stop() {
		if (started) {
			started = false;
			Engine.exitUpdate();
		}
	}

	public final void refresh() {
		beginUpdate();
		tick();
		endUpdate();
	}

	protected abstract void tick();

	public abstract void releaseImage();

	public static void enter() {
		++screenCount;
		Engine.onScreenEnter();
	}

	protected static void beginUpdate() {
		++updateDepth;
		Engine.enterUpdate();
	}

	protected static void endUpdate() {
		--updateDepth;
		Engine.exitUpdate();
	}

	public void onUpdate() {
	}
}
