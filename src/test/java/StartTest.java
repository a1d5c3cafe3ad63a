/*
 * Checks the loading bar's steps, the intro band, the countdown and, after a fresh start, a full
 * board of the five plain kinds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void loadingBarThenTheBoardWithItsCountdown() throws Exception {
		Phone.start("Game.jad");
		// One past loadSteps is the first value at which paint draws the field.
		assertEquals("every step of the load moved the bar on", Game.loadSteps + 1, Game.loadStep);
		Phone.waitFor("the intro's band", () -> Phone.pixel(2, 160) == 0x402060);
		Phone.waitFor("the countdown's numbers", () -> Phone.pixel(120, 160) == 0xFFFFFF);
		Phone.waitFor("the clock to run", () -> Game.timeLeft < 59000);
		Phone.waitSettled();
		assertTrue(Phone.board(), Phone.board().matches("([wrogb]{7}/){7}"));
	}
}
