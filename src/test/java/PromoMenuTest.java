/*
 * With location menu, the main menu gains a sixth row, More games, at index 3; choosing it opens
 * the link prompt, state 2, and SOFT2 returns to the main menu.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PromoMenuTest {
	@Test
	public void theMainMenuGainsTheEntryFromTheSettingsFileAndComesBack() {
		Promo.start("GMG-Mode: on", "GMG-Location: menu", "GMG-URLT: games.example/more");
		Phone.to(1, Phone.SELECT);
		Phone.to(2, Phone.SOFT1);
		StringBuffer[] entries = (StringBuffer[]) Fields.get(Phone.menu(), "menuEntries");
		assertEquals(6, entries.length);
		assertEquals("More games", entries[3].toString());
		Phone.choose(3);
		Phone.waitFor("the promotion", () -> Phone.menuState() == 13);
		assertEquals(2, Promo.state());
		Phone.to(2, Phone.SOFT2);
	}
}
