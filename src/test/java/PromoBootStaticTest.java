/*
 * With GMG-Mode on, location boot and type static, the splash shows the title image and waits for
 * OK instead of moving on by itself; after the language and sound choices the main menu follows,
 * so the boot image shows only once.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PromoBootStaticTest {
	@Test
	public void theSplashShowsTheTitleImageUntilOk() {
		Promo.launch("GMG-Mode: on", "GMG-Location: boot", "GMG-Type: static");
		Phone.waitFor("the title image", () -> BaseCanvas.activeState instanceof SplashScreen
				&& (Boolean) Fields.get(BaseCanvas.activeState, "okVisible"));
		assertTrue(Fields.get(BaseCanvas.activeState, "image") != null);
		Phone.sleep(1000);
		assertTrue("it waits for OK", BaseCanvas.activeState instanceof SplashScreen);
		Phone.to(0, Phone.SOFT1);
		Phone.to(1, Phone.SELECT);
		Phone.to(2, Phone.SOFT1);
		assertEquals("the boot image is shown once", 2, Phone.menuState());
	}
}
