import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class TimedLevelTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.start("Game.jad");
	}

	@Test
	public void swapsClearLinesAndChipsFallWhileOtherSwapsGoBack() throws Exception {
		Phone.board("wwrwgbr", "ogbwrog", "bwrogbw", "rogbwro", "gbwrogb", "wrogbwr", "ggogbrw");
		final int points = GameField.totalPoints;
		// The cursor starts on (4, 4): 5 picks it, 6 its right neighbour, and the swap makes no line.
		Phone.key(53);
		Phone.key(54);
		Phone.waitSettled();
		// A swap that makes no line goes back and scores nothing.
		assertEquals("rogbwro", Phone.row(4));
		assertEquals(points, GameField.totalPoints);
		// Tapping (3, 7) and (4, 7) lines up three greens at the bottom: the chips above fall one row.
		Phone.swap(3, 7, 4, 7);
		assertTrue(GameField.totalPoints >= points + 200);
		// Row 7 becomes gggobrw, the three greens clear and wro drops from row 6, giving wroobrw.
		assertEquals("wroobrw", Phone.row(7));
		assertTrue(Phone.board(), Phone.board().matches("([wrogb]{7}/){7}"));
	}
}
