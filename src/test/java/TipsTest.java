import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class TipsTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.start("Game.jad");
		Game.tipsShown = new boolean[16];
	}

	private static void tip(final int id) throws Exception {
		Phone.waitFor("tip " + id, () -> Game.screen.message == id && Game.showing);
		assertTrue(Phone.showsText(10, 96, 220, 128));
	}

	@Test
	public void eachTipShowsOnceAndAKeyOrTapOnlyClosesIt() throws Exception {
		TipsTest.tip(45);
		Phone.key(54);
		assertEquals("the key moved nothing", (byte)4, Phone.get("cursorX"));
		TipsTest.tip(46);
		Phone.tap(16, 63);
		assertEquals("the tap picked nothing", 0, ((Integer)Phone.get("selectedCount")).intValue());
		Phone.board("wwrwgbr", "ogbwrog", "bwrogbw", "rogbwro", "gbwrogb", "wrogbwr", "ggogbrw");
		Phone.swap(3, 7, 4, 7);
		TipsTest.tip(44);
		Phone.key(53);
		Thread.sleep(500L);
		assertEquals(-1, Game.screen.message);
		assertTrue(Game.tipsShown[3] && Game.tipsShown[4] && Game.tipsShown[5]);
		Game.showMessage((short)22, 200, (byte)0);
		Phone.waitFor("a message to go when its time is up", () -> Game.screen.message == -1 && !Game.showing);
	}
}
