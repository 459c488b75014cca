/*
 * With a boot wap promotion, the link prompt, state 13, follows the sound question, and SELECT
 * hands the link to the phone.
 */
import org.junit.Test;

public class PromoBootWapTest {
	@Test
	public void thePromotionShowsAfterTheSoundQuestionAndOpensTheLink() {
		Promo.start("GMG-Mode: on", "GMG-Location: boot", "GMG-Type: wap", "GMG-URLT: games.example/more");
		Phone.to(1, Phone.SELECT);
		Phone.to(13, Phone.SOFT1);
		Phone.to(2, Phone.SELECT);
		Promo.waitForRequest("http://games.example/more");
	}
}
