import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

// Starts the real MIDlet in MicroEmulator's headless phone, in the test's own JVM (so the game's
// statics are the test's) and with its record store in memory, and plays it as a player would: keys
// and taps on its Screen.
final class Phone {
	interface Condition {
		boolean holds() throws Exception;
	}

	static GameField field;

	// Starts the phone with the tips already seen, so that no message takes the first key or tap.
	static void start(final String jad) throws Exception {
		// The system class loader gives the MIDlet and the test the same statics; the memory store
		// keeps nothing between runs; 240 by 320 is the size that Screen paints.
		Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320", "--propertiesjad", jad, "Game"});
		// Filled after start, so that no tip message takes the first key or tap.
		java.util.Arrays.fill(Game.tipsShown, true);
		Phone.waitFor("the field to load", () -> Game.screen != null && Game.screen.field.phase == 4);
		Phone.field = Game.screen.field;
	}

	static void waitFor(final String what, final Condition condition) throws Exception {
		// Polls every 10 ms and gives up after 15 s.
		for (long end = System.currentTimeMillis() + 15000L; !condition.holds(); Thread.sleep(10L)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
		}
	}

	static Object get(final String name) throws Exception {
		return Phone.get(Phone.field, name);
	}

	static Object get(final Object owner, final String name) throws Exception {
		// getDeclaredField finds only fields declared on the owner's own class.
		final Field member = owner.getClass().getDeclaredField(name);
		member.setAccessible(true);
		return member.get(owner);
	}

	static void set(final String name, final Object value) throws Exception {
		final Field member = GameField.class.getDeclaredField(name);
		member.setAccessible(true);
		member.set(Phone.field, value);
	}

	// Nothing moves, dies or waits to be matched.
	static boolean settled() throws Exception {
		return Phone.field.phase == 4 && !((Boolean)Phone.get("busy")).booleanValue() && !((Boolean)Phone.get("boardDirty")).booleanValue()
				&& ((Byte)Phone.get("swapState")).byteValue() == 0 && !((Boolean)Phone.get("introShowing")).booleanValue()
				&& !((Boolean)Phone.get("outroShowing")).booleanValue();
	}

	static void waitSettled() throws Exception {
		Phone.waitFor("the board to settle", Phone::settled);
		// Checks twice, 100 ms apart, so that a pause between two steps of a cascade does not
		// count as settled.
		Thread.sleep(100L);
		Phone.waitFor("the board to settle", Phone::settled);
	}

	// Lays the board out once it has settled: a string a row, a letter a chip (w r o g b are kinds 10
	// to 14, . a hole), with no crystals and no bonuses.
	static void board(final String... rows) throws Exception {
		Phone.waitSettled();
		for (int row = 1; row < 8; ++row) {
			for (int col = 1; col < 8; ++col) {
				final Cell cell = Phone.field.cells[row][col];
				// '.' is kind 0 and w to b are 10 to 14; any other letter gives indexOf -1, which
				// is kind 9.
				cell.kind = (byte)(rows[row - 1].charAt(col - 1) == '.' ? 0 : 10 + "wrogb".indexOf(rows[row - 1].charAt(col - 1)));
				cell.crystal = false;
				cell.bonus = -1;
				// The field takes the new kinds and clears kindChanged; the wait below lasts until
				// every cell is taken.
				cell.kindChanged = true;
			}
		}
		Phone.waitFor("the field to take the board", () -> {
			for (int row = 1; row < 8; ++row) {
				for (int col = 1; col < 8; ++col) {
					if (Phone.field.cells[row][col].kindChanged) {
						return false;
					}
				}
			}
			return true;
		});
	}

	static String row(final int row) {
		final StringBuffer kinds = new StringBuffer();
		for (int col = 1; col < 8; ++col) {
			// Indexed by kind: 0 to 9 print '.', 10 to 17 print w r o g b p y s.
			kinds.append("..........wrogbpys".charAt(Phone.field.cells[row][col].kind));
		}
		return kinds.toString();
	}

	static String board() {
		final StringBuffer rows = new StringBuffer();
		for (int row = 1; row < 8; ++row) {
			rows.append(Phone.row(row)).append('/');
		}
		return rows.toString();
	}

	// The loop has handled the key or tap, and the cursor it moved has come to rest (the field takes
	// no input while it moves).
	private static void taken() throws Exception {
		Phone.waitFor("the input to be taken", () -> ((java.util.Vector)Phone.get(Game.screen, "input")).isEmpty()
				&& !((Boolean)Phone.get("cursorMoving")).booleanValue());
	}

	static void key(final int keyCode) throws Exception {
		Game.screen.keyPressed(keyCode);
		Phone.taken();
	}

	static void tap(final int x, final int y) throws Exception {
		Game.screen.pointerPressed(x, y);
		Phone.taken();
	}

	static void pick(final int col, final int row, final int otherCol, final int otherRow) throws Exception {
		// Taps a cell's centre: 32-pixel cells, with column 1's centre at x 16 and row 1's at y 63
		// (47 + 16).
		Phone.tap(16 + (col - 1) * 32, 63 + (row - 1) * 32);
		Phone.tap(16 + (otherCol - 1) * 32, 63 + (otherRow - 1) * 32);
	}

	static void swap(final int col, final int row, final int otherCol, final int otherRow) throws Exception {
		Phone.pick(col, row, otherCol, otherRow);
		Phone.waitSettled();
	}

	// The colour the screen shows at that pixel.
	static int pixel(final int x, final int y) {
		final int[] rgb = Phone.pixels(x, y, 1, 1);
		return rgb[0];
	}

	static int[] pixels(final int x, final int y, final int width, final int height) {
		// Paints into a fresh image of the screen's size instead of reading the display.
		final Image image = Image.createImage(240, 320);
		Game.screen.paint(image.getGraphics());
		final int[] rgb = new int[width * height];
		image.getRGB(rgb, 0, width, x, y, width, height);
		for (int i = 0; i < rgb.length; ++i) {
			// Drops the alpha byte so that colours compare as 0xRRGGBB.
			rgb[i] &= 0xFFFFFF;
		}
		return rgb;
	}

	// White text is drawn somewhere in that box (which must leave out the crystal bar's white marks).
	static boolean showsText(final int x, final int y, final int width, final int height) {
		final int[] rgb = Phone.pixels(x, y, width, height);
		for (int i = 0; i < rgb.length; ++i) {
			if (rgb[i] == 0xFFFFFF) {
				return true;
			}
		}
		return false;
	}
}
