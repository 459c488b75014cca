import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/** Starts the MIDlet in this JVM as the phone does, and presses the phone's keys. */
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT1 = -6, SOFT2 = -7, CLEAR = -8;

	private Phone() {
	}

	/** Starts MID with Headless's extra arguments and waits for the language list. */
	static void start(String... args) {
		launch(args);
		waitFor("the language list", () -> menuState() == 0);
	}

	static void launch(String... args) {
		String[] all = new String[args.length + 5];
		System.arraycopy(new String[] { "--rms", "memory", "--appclassloader", "system" }, 0, all, 0, 4);
		System.arraycopy(args, 0, all, 4, args.length);
		all[all.length - 1] = "MID";
		Headless.main(all);
	}

	/** The title menu once it has run a frame, or null. */
	static MenuScreen menu() {
		Engine state = BaseCanvas.activeState;
		return state instanceof MenuScreen && state.timer > 0 ? (MenuScreen) state : null;
	}

	/** The level once it has run a frame, or null. */
	static GameLevel level() {
		Engine state = BaseCanvas.activeState;
		return state instanceof GameLevel && state.timer > 0 ? (GameLevel) state : null;
	}

	/** The state of the title menu on screen, or -1. */
	static int menuState() {
		MenuScreen menu = menu();
		return menu == null ? -1 : ((Number) Fields.get(menu, "screenState")).intValue();
	}

	static void press(int keyCode) {
		hold(keyCode, 200);
	}

	static void hold(int keyCode, long millis) {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(keyCode);
		sleep(millis);
		display.keyReleased(keyCode);
		sleep(200);
	}

	/** Presses the keys until the title menu shows the state. */
	static void to(int state, int... keys) {
		for (int key : keys) {
			press(key);
		}
		waitFor("menu state " + state, () -> menuState() == state);
	}

	/** Chooses the main menu's row. */
	static void choose(int row) {
		for (int i = 0; i < 6; ++i) {
			press(UP);
		}
		for (int i = 0; i < row; ++i) {
			press(DOWN);
		}
		press(SELECT);
	}

	static void key(char digit) {
		press(Canvas.KEY_NUM0 + digit - '0');
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			assertTrue("waited for " + what, System.currentTimeMillis() < end);
			sleep(50);
		}
	}
}
