/*
 * With the exit location, answering yes to quit shows the promotion, state 13, and leaving it with
 * SOFT2 ends the MIDlet.
 */
import org.junit.Test;

public class PromoExitTest {
	@Test
	public void quittingShowsThePromotionAndThenEndsTheGame() {
		Promo.start("GMG-Mode: on", "GMG-Location: exit", "GMG-URLT: games.example/more");
		Phone.to(1, Phone.SELECT);
		Phone.to(2, Phone.SOFT1);
		Phone.to(6, Phone.SOFT2);
		Phone.press(Phone.DOWN);
		Phone.to(13, Phone.SELECT);
		Phone.press(Phone.SOFT2);
		Promo.assertGameEnded();
	}
}
