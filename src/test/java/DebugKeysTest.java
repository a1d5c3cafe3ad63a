/*
 * With the debug keys on, key 57 ('9') clears each of three bonus rounds, a tap at the top left
 * ends the timed level with its bonus, and key 49 ('1') moves the chapter map on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class DebugKeysTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.start("src/test/resources/debug.jad");
	}

	@Test
	public void nineClearsRoundsATopLeftTapEndsALevelWithItsBonusAndOneMovesTheMapOn() throws Exception {
		for (int round = 0; round < 3; ++round) {
			final int index = round;
			// index is copied because the lambda needs a final value.
			Phone.waitFor("round " + (round + 1), () -> Phone.field.levelIndex == index && Phone.settled());
			Phone.key(57);
		}
		Phone.waitFor("a timed level", () -> !GameField.bonusLevel && Phone.field.timeLimit == 60000 && Phone.settled());
		Phone.tap(20, 20);
		Phone.waitFor("the level's score with its bonus", () -> Game.levelScore >= 1200000);
		Phone.waitSettled();
		Phone.key(49);
		assertEquals("seven slots and seven chapters' bonus rounds on", 14, Game.screen.progress.selection);
		assertTrue(LevelMenu.refresh);
		assertEquals(1 + 7, Game.chapterIndex);
		assertEquals(3, Game.levelTotal);
	}
}
