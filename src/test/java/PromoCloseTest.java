/*
 * With GMG-AppState close, selecting the promotion's link first asks whether to close the game;
 * SOFT2 goes back to the link prompt, and selecting twice more opens the link and ends the MIDlet.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PromoCloseTest {
	@Test
	public void appStateCloseAsksToCloseTheGameBeforeTheLink() {
		Promo.start("GMG-Mode: on", "GMG-Location: menu", "GMG-AppState: close", "GMG-URLT: games.example/more");
		Phone.to(1, Phone.SELECT);
		Phone.to(2, Phone.SOFT1);
		Phone.choose(3);
		Phone.waitFor("the promotion", () -> Phone.menuState() == 13);
		Phone.press(Phone.SELECT);
		assertEquals("the close question", 3, Promo.state());
		Phone.press(Phone.SOFT2);
		assertEquals(2, Promo.state());
		Phone.press(Phone.SELECT);
		Phone.press(Phone.SELECT);
		Promo.waitForRequest("http://games.example/more");
		Promo.assertGameEnded();
	}
}
