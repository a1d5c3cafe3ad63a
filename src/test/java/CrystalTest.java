/*
 * Makes every chip a crystal and checks that two matches count crystals, fill the sand bar and
 * raise the multiplier, and that setting the bar to 115 lets the next match start Super mode.
 */
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class CrystalTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.start("Game.jad");
	}

	@Test
	public void crystalsRaiseTheMultiplierAndAFullSandBarStartsSuperMode() throws Exception {
		Phone.board("wwrwgbr", "ogbwrog", "bwrogbw", "rogbwro", "gbwrogb", "wrogbwr", "ggogbrw");
		for (int row = 1; row < 8; ++row) {
			for (int col = 1; col < 8; ++col) {
				Phone.field.cells[row][col].crystal = true;
			}
		}
		// Three whites line up in row 1.
		Phone.swap(3, 1, 4, 1);
		assertTrue(((Short)Phone.get("crystalCount")).shortValue() >= 3);
		assertTrue("the sand bar fills", ((Integer)Phone.get("sandLevel")).intValue() >= 10);
		Phone.waitFor("the crystals to reach the bar", () -> Phone.pixel(232, 268) == 0x80FFFF);
		// Set by reflection before the second match, which is then expected to start Super mode.
		Phone.set("sandLevel", Integer.valueOf(115));
		Phone.swap(3, 7, 4, 7);
		assertTrue(((Short)Phone.get("crystalCount")).shortValue() >= 6);
		assertTrue("every five crystals raise the multiplier", ((Byte)Phone.get("multiplier")).byteValue() >= 2);
		assertTrue("Super mode", ((Boolean)Phone.get("superActive")).booleanValue());
	}
}
