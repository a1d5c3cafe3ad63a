/*
 * Plays a chapter's three bonus rounds with bonus rounds on from the start. It uses # to undo a
 * move, * to restart a round, and a board with no move left to force a replay, then checks that a
 * timed level follows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class BonusRoundTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.start("src/test/resources/bonus.jad");
	}

	/**
	 * Waits until the round is loaded, flagged as shown and its white text painted, then for the
	 * board to settle.
	 */
	private static void round(final int index) throws Exception {
		Phone.waitFor("round " + (index + 1) + "/3", () -> Phone.field.levelIndex == index && ((Boolean)Phone.get("roundShown")).booleanValue()
				&& Phone.showsText(0, 140, 220, 40));
		Phone.waitSettled();
	}

	private static int moves() throws Exception {
		return ((Byte)Phone.get("bonusMoves")).byteValue();
	}

	@Test
	public void threeRoundsWithRestartUndoAndReplayThenTimedLevelsAgain() throws Exception {
		assertTrue(GameField.bonusLevel);
		BonusRoundTest.round(0);
		assertEquals("wwrwrr.", Phone.row(7));
		assertEquals((byte)2, Phone.get("levelGoal"));
		// pick, not swap, because round() does the waiting while the next round loads.
		Phone.pick(3, 7, 4, 7);
		BonusRoundTest.round(1);
		final String layout = Phone.board();
		Phone.swap(1, 4, 1, 5);
		assertEquals(1, BonusRoundTest.moves());
		assertEquals("..g....", Phone.row(2));
		// 35 is the '#' key code and 42 is '*'.
		Phone.key(35);
		Phone.waitSettled();
		assertEquals("# takes the move back", layout, Phone.board());
		assertEquals(0, BonusRoundTest.moves());
		Phone.swap(1, 4, 1, 5);
		Phone.key(42);
		Phone.waitSettled();
		assertEquals("* starts the round again", layout, Phone.board());
		assertEquals(0, BonusRoundTest.moves());
		// Three reds in row 5 go, so columns 3 and 5 fall onto a green and a blue pair; those lines go
		// and the whites above them fill the bottom row: 200 + 1200 + 2000 points for the three steps.
		final int points = GameField.totalPoints;
		Phone.board("bgbggwg", "brgwgww", "obwgwro", "wbgobbr", "bgrroro", "wbgwbrr", "wwgwbww");
		Phone.swap(5, 5, 6, 5);
		assertEquals("a line of seven scores as seven", points + 3400, GameField.totalPoints);
		assertEquals("wbgwgrr", Phone.row(7));
		// Swapping columns 3 and 4 leaves wwwrb; the whites go, and the lone r and b can form no
		// line.
		Phone.board(".......", ".......", ".......", ".......", ".......", ".......", "wwrwb..");
		Phone.pick(3, 7, 4, 7);
		BonusRoundTest.round(1);
		assertEquals("with no move left the round is played again", layout, Phone.board());
		Phone.swap(1, 4, 1, 5);
		Phone.pick(3, 4, 3, 5);
		BonusRoundTest.round(2);
		Phone.swap(3, 5, 4, 5);
		Phone.swap(3, 6, 4, 6);
		Phone.swap(3, 7, 4, 7);
		// After the third round, the next load is a timed level of 60000 ms.
		Phone.waitFor("a timed level", () -> !GameField.bonusLevel && Phone.field.timeLimit == 60000 && Phone.field.phase == 4);
		assertEquals(1, Game.chapterIndex);
		assertEquals(0, Game.bonusRound);
	}
}
