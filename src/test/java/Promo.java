import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

import static org.junit.Assert.assertFalse;

/** Starts the MIDlet with a JAD of GMG lines, and hears the URLs it hands to the phone. */
final class Promo {
	/** What MicroEmulator was asked to open, through MIDlet.platformRequest. */
	static final List<String> requests = new Vector<>();

	private Promo() {
	}

	static void launch(String... jadLines) {
		try {
			File jad = File.createTempFile("promo", ".jad");
			jad.deleteOnExit();
			Files.write(jad.toPath(), Arrays.asList(jadLines));
			Message.addListener((level, title, text, throwable) -> requests.add(text));
			Phone.launch("--propertiesjad", jad.getPath());
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	static void start(String... jadLines) {
		launch(jadLines);
		Phone.waitFor("the language list", () -> Phone.menuState() == 0);
	}

	static void waitForRequest(String url) {
		Phone.waitFor(url, () -> {
			for (String text : requests) {
				if (text.endsWith(url)) {
					return true;
				}
			}
			return false;
		});
	}

	/** InterstitialScreen's state: 1 the slides, 2 the link prompt, 3 the close question. */
	static int state() {
		return ((Number) Fields.get(InterstitialScreen.class, "state")).intValue();
	}

	static void assertGameEnded() {
		Phone.waitFor("the game to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof MID));
		assertFalse((Boolean) Fields.get(BaseCanvas.gameDisplay, "running"));
	}
}
