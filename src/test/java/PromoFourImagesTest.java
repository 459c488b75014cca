/*
 * In slideshow mode four images still give four slides, and the fourth message holds the link text
 * followed by the link, so the last image slot goes to the link slide.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PromoFourImagesTest {
	@Test
	public void fourImagesLeaveTheFourthSlotToTheLinkSlide() {
		Promo.start("GMG-Mode: slideshow", "GMG-Location: menu", "GMG-Images: s1.png, s2.png, s1.png, s2.png",
				"GMG-URLT: games.example/all", "GMG-Message-en: All games:");
		Phone.to(1, Phone.SELECT);
		Phone.to(2, Phone.SOFT1);
		Phone.choose(3);
		Phone.waitFor("the slides", () -> Phone.menuState() == 13);
		assertEquals(1, Promo.state());
		assertEquals(4, ((Number) Fields.get(InterstitialScreen.class, "slideCount")).intValue());
		assertEquals("All games:games.example/all", ((String[]) Fields.get(InterstitialScreen.class, "messages"))[3]);
	}
}
