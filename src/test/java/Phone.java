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

	/** Starts MID, with the JAD properties file when one is given, and waits for the language list. */
	static void start(String jad) {
		Headless.main(jad == null ? new String[] { "--rms", "memory", "--appclassloader", "system", "MID" }
				: new String[] { "--rms", "memory", "--appclassloader", "system", "--propertiesjad", jad, "MID" });
		waitFor("the language list", () -> menuState() == 0);
	}

	static MenuScreen menu() {
		return BaseCanvas.activeState instanceof MenuScreen ? (MenuScreen) BaseCanvas.activeState : null;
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
