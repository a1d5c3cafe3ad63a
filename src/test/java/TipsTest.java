/*
 * Checks that tips show as modal messages: while one is up, a key or tap only closes it, the three
 * tips each appear once, and a plain message clears itself once its time is up.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class TipsTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.start("Game.jad");
		// Fresh flags make every tip due again in this run.
		Game.tipsShown = new boolean[16];
	}

	private static int tip() throws Exception {
		Phone.waitFor("a tip", () -> Game.screen.message != -1 && Game.showing);
		assertTrue(Phone.showsText(10, 96, 200, 128));
		return Game.screen.message;
	}

	@Test
	public void eachTipShowsOnceAndAKeyOrTapOnlyClosesIt() throws Exception {
		final int[] tips = new int[3];
		tips[0] = TipsTest.tip();
		Phone.key(54);
		// Key 54 only closed the tip, so the cursor stays at column 4.
		assertEquals("the key moved nothing", (byte)4, Phone.get("cursorX"));
		tips[1] = TipsTest.tip();
		Phone.tap(16, 63);
		assertEquals("the tap picked nothing", 0, ((Integer)Phone.get("selectedCount")).intValue());
		if (GameField.totalPoints == 0) {
			// The tip on lining chips up waits for the first points.
			Phone.board("wwrwgbr", "ogbwrog", "bwrogbw", "rogbwro", "gbwrogb", "wrogbwr", "ggogbrw");
			Phone.swap(3, 7, 4, 7);
		}
		tips[2] = TipsTest.tip();
		Phone.key(53);
		Thread.sleep(500L);
		assertEquals("each shows once", -1, Game.screen.message);
		Arrays.sort(tips);
		// Sorting lets the tips come in any order.
		assertArrayEquals(new int[]{44, 45, 46}, tips);
		// No key follows, so only its time can close it.
		Game.showMessage((short)22, 200, (byte)0);
		Phone.waitFor("a message to go when its time is up", () -> Game.screen.message == -1 && !Game.showing);
	}
}
