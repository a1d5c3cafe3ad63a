/*
 * Makes a match, marks a chip as a bonus, runs the clock down to 100 ms and follows the level's
 * close: the banner, its text, message 22, the bonus chip's blast, then the next level, whose
 * totals must have been added.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class TimeUpTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.start("Game.jad");
	}

	@Test
	public void theLevelClosesWithItsBannerMessageAndBlastAddsItsScoresAndTheNextBegins() throws Exception {
		Phone.board("wwrwgbr", "ogbwrog", "bwrogbw", "rogbwro", "gbwrogb", "wrogbwr", "ggogbrw");
		Phone.swap(3, 7, 4, 7);
		final int points = GameField.totalPoints;
		final Cell bonusChip = Phone.field.cells[5][5];
		bonusChip.bonus = 0;
		// Set on every poll, not once, and polled until Game.timeLeft has followed it.
		Phone.waitFor("the clock to be set", () -> {
			Phone.field.timeLeft = 100;
			return Game.timeLeft <= 100;
		});
		Phone.waitFor("the closing banner", () -> Phone.pixel(2, 160) == 0x402060);
		Phone.waitFor("its text", () -> Phone.showsText(0, 140, 220, 40));
		Phone.waitFor("the level-over message", () -> Game.screen.message == 22);
		Phone.waitFor("the last blast", () -> bonusChip.dying);
		Phone.waitFor("the next level", () -> GameField.totalPoints == 0 && Phone.field.timeLeft == 60000);
		assertTrue(Game.levelScore >= points);
		assertEquals(Game.levelScore + Game.crystalScore, Game.totalScore);
		assertEquals(Game.totalScore, Game.bestScore);
	}
}
