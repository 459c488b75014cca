/*
 * Starts the phone, then checks that one DOWN press raises MenuScreen.languageIndex from 0 to 1.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StartTest {
	@Test
	public void splashHandsOverToTheLanguageListWhereDownMovesTheCursor() {
		Phone.start();
		assertEquals(0, MenuScreen.languageIndex);
		Phone.press(Phone.DOWN);
		assertEquals(1, MenuScreen.languageIndex);
	}
}
