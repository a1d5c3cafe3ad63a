/*
 * Three tests on one phone check that * and the left of the bottom bar shuffle, that # and its
 * middle show a hint at once, that a level allows two shuffles, and that the soft key and the
 * bar's right change nothing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.Test;

public class HintShuffleTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.start("Game.jad");
	}

	/**
	 * Two seconds separate a hint that was asked for from the one that comes by itself after
	 * idling.
	 */
	private static void hintComesAtOnce() throws Exception {
		final long asked = System.currentTimeMillis();
		Phone.waitFor("the hint", () -> ((Boolean)Phone.get("hintVisible")).booleanValue());
		assertFalse("not the idle hint", System.currentTimeMillis() - asked > 2000L);
	}

	@Test
	public void hintsOnAskingAndTwoShufflesALevel() throws Exception {
		Phone.waitSettled();
		String board = Phone.board();
		Phone.key(42);
		Phone.waitSettled();
		assertFalse("* shuffles", board.equals(Phone.board()));
		Phone.key(35);
		HintShuffleTest.hintComesAtOnce();
		Phone.waitFor("the hint to go", () -> !((Boolean)Phone.get("hintVisible")).booleanValue());
		board = Phone.board();
		Phone.tap(40, 300);
		Phone.waitSettled();
		assertFalse("the bar's left shuffles", board.equals(Phone.board()));
		Phone.tap(120, 300);
		HintShuffleTest.hintComesAtOnce();
		board = Phone.board();
		Phone.key(42);
		// A refused shuffle leaves no state to wait for, so the loop gets half a second.
		Thread.sleep(500L);
		assertEquals("a third shuffle is refused", board, Phone.board());
	}

	@Test
	public void aShuffleComesBackWhereNoCellFits() throws Exception {
		// Set to two so the result does not rest on shuffles the other tests used on the same
		// phone.
		Phone.set("moveLimit", Byte.valueOf((byte)2));
		Phone.board("oowwowo", "wowowow", "owowowo", "wowowow", "owowowo", "wowowow", "owowowo");
		Phone.key(42);
		Phone.waitSettled();
		assertEquals("one of the level's two shuffles is used", 1, ((Byte)Phone.get("moveLimit")).byteValue());
	}

	@Test
	public void theSoftKeyAndTheBarsRightOnlyRedraw() throws Exception {
		Phone.waitSettled();
		final String board = Phone.board();
		final Object shuffles = Phone.get("moveLimit");
		Phone.key(53);
		Phone.key(Game.selectKey);
		Phone.tap(200, 300);
		assertEquals("the pick stands", 2, ((Integer)Phone.get("selectedCount")).intValue());
		assertEquals(board, Phone.board());
		assertEquals(shuffles, Phone.get("moveLimit"));
	}
}
