/*
 * Runs a slideshow of two images, each with its own link, plus a final link slide. LEFT and RIGHT
 * move the slide index; SELECT on an image slide opens that slide's link and stays on the slides,
 * while SELECT on the link slide opens the prompt first.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class PromoSlideshowTest {
	private static int slide() {
		return ((Number) Fields.get(InterstitialScreen.class, "index")).intValue();
	}

	@Test
	public void leftAndRightMoveAmongTheSlidesAndSelectOpensTheirLinks() {
		Promo.start("GMG-Mode: slideshow", "GMG-Location: menu", "GMG-Images: s1.png, s2.png",
				"GMG-URL1: games.example/one", "GMG-URL2: games.example/two", "GMG-URLT: games.example/all",
				"GMG-Message-1-en: First game", "GMG-Message-2-en: Second game", "GMG-Message-en: All games:");
		Phone.to(1, Phone.SELECT);
		Phone.to(2, Phone.SOFT1);
		Phone.choose(3);
		Phone.waitFor("the slides", () -> Phone.menuState() == 13);
		assertEquals(1, Promo.state());
		// The pause gives the screen time to load the first slide's image before it is checked.
		Phone.sleep(300);
		assertNotNull("slide 1's image", Fields.get(InterstitialScreen.class, "image"));
		Phone.press(Phone.RIGHT);
		assertEquals(1, slide());
		Phone.press(Phone.SELECT);
		Promo.waitForRequest("http://games.example/two");
		assertEquals("the slides stay", 1, Promo.state());
		Phone.press(Phone.LEFT);
		assertEquals(0, slide());
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		// Three RIGHTs from slide 0 stop at index 2, the link slide after the two images, so
		// moving right does not wrap.
		assertEquals("the last slide is the link", 2, slide());
		assertEquals("All games:games.example/all", ((String[]) Fields.get(InterstitialScreen.class, "messages"))[2]);
		Phone.press(Phone.SELECT);
		assertEquals("its prompt", 2, Promo.state());
		Phone.press(Phone.SELECT);
		Promo.waitForRequest("http://games.example/all");
		Phone.to(2, Phone.SOFT2);
	}
}
