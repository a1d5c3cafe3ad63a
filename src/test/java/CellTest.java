/*
 * Tests Cell by itself, without the phone, on 32-pixel cells whose row 1 starts at y 47; run steps
 * 20 ms frames until update returns false and counts them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class CellTest {
	@BeforeClass
	public static void place() {
		Cell.originX = 0;
		Cell.originY = 47;
		Cell.cellWidth = 32;
		Cell.cellHeight = 32;
	}

	private static int run(final Cell cell) {
		int frames = 0;
		while (cell.update(20L)) {
			++frames;
		}
		return frames;
	}

	@Test
	public void aChipWaitsThenFallsIntoItsCellAndHandsOnItsKind() {
		final Cell cell = new Cell();
		cell.setup((byte)12, 3, -6, (byte)0);
		// Row -6 puts it 7 rows up: 47 - 224 = -177.
		assertEquals(47 - 7 * 32, cell.posY);
		cell.setFall(7);
		cell.delay = 200;
		assertTrue(cell.kindChanged);
		assertTrue(cell.update(100L));
		assertEquals("it waits", 47 - 7 * 32, cell.posY);
		// The 100 ms of delay left take 5 frames; then 10 pixels a frame cover the 224 to row 1 in
		// 23 frames.
		assertTrue(CellTest.run(cell) > 0);
		assertEquals(64, cell.posX);
		assertEquals(47, cell.posY);
		assertEquals(1, cell.homeRow);
	}

	@Test
	public void aSwappedChipMovesToItsNewCell() {
		final Cell cell = new Cell();
		cell.setup((byte)10, 2, 2, (byte)0);
		assertFalse(cell.update(20L));
		cell.moveTo(3, 2);
		assertTrue(cell.moved);
		assertTrue(CellTest.run(cell) > 0);
		assertEquals(64, cell.posX);
		assertEquals(79, cell.posY);
	}

	@Test
	public void aMarkedChipPlaysItsDieFramesThenIsDestroyed() {
		final Cell cell = new Cell();
		cell.setup((byte)10, 2, 2, (byte)0);
		cell.dying = true;
		// 50 ms gives die frame 50 / 50 = 1; ten more 20 ms frames reach 250 and frame 5.
		assertTrue(cell.update(50L));
		assertEquals(1, cell.frame);
		assertFalse(cell.destroyed);
		CellTest.run(cell);
		assertEquals(5, cell.frame);
		assertTrue(cell.destroyed);
	}
}
