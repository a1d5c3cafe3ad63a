/*
 * Plays two swaps on a laid-out board to check that a line of four leaves one bonus chip, and that
 * orange lines light the orange totem and then use it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class BonusChipTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.start("Game.jad");
	}

	@Test
	public void aLineOfFourLeavesABonusChipAndTwoOrangeLinesWakeTheOrangeTotem() throws Exception {
		Phone.board("oorogwr", "ogowrbg", "bwrogbw", "rogbwro", "gbwrogb", "wrogobr", "ggoorbw");
		// Row 1 becomes oooogwr, four oranges.
		Phone.swap(3, 1, 3, 2);
		int bonuses = 0;
		for (int row = 1; row < 8; ++row) {
			for (int col = 1; col < 8; ++col) {
				bonuses += Phone.field.cells[row][col].bonus != -1 ? 1 : 0;
			}
		}
		assertEquals(1, bonuses);
		assertEquals("the orange totem is lit", (byte)1, Phone.get("selectedTotem"));
		final int before = Phone.field.timeLeft;
		// Row 7 becomes ggooobw, a second orange line.
		Phone.swap(5, 7, 5, 6);
		Phone.waitFor("the orange totem's time", () -> Phone.field.timeLeft > before);
	}
}
