import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import ui.Text;

// The chapter map's data: eight slots of levels on page 0, the slot being played, and how far the
// player has come.
public final class LevelMenu {
	static Vector[] levelGroups = new Vector[8];
	static int page = 0;
	static int slot = 0;
	static boolean refresh = false;
	static byte levelCount = 0;
	static byte levelStarCount = 0;
	int selection;
	// The slots after which a chapter's bonus rounds come.
	byte[] starThresholds;

	static {
		int level = 0;
		for (int i = 0; i < LevelMenu.levelGroups.length; ++i) {
			LevelMenu.levelGroups[i] = new Vector();
			// Groups alternate between 2 and 3 levels, numbered 0 to 19 across the eight slots.
			for (int j = 0; j < 2 + i % 2; ++j) {
				LevelMenu.levelGroups[i].addElement(new Integer(level++));
			}
		}
	}

	public LevelMenu() {
		this.selection = 0;
		this.starThresholds = new byte[]{0, 1, 2, 3, 4, 5, 6, 7};
	}

	// The map's progress moves on to that level.
	static void updateProgress(final int level) {
		Game.screen.progress.selection = level;
		LevelMenu.refresh = true;
	}

	// The text broken into lines no wider than width, gap between them, the block centred on y.
	static void drawPanel(final Graphics graphics, final int x, final int y, final int textId, final int font, final int anchor, final boolean flag,
			final int width, final int gap) {
		final String text = Lang.get(textId, Game.language);
		final Vector lines = new Vector();
		final StringBuffer line = new StringBuffer();
		int start = 0;
		// <= lets the word after the last space through; an empty text still yields one empty
		// line.
		while (start <= text.length()) {
			final int space = text.indexOf(' ', start);
			final int end = space < 0 ? text.length() : space;
			final String word = text.substring(start, end);
			// A word wider than width on its own is not broken; it takes a line by itself.
			if (line.length() > 0 && Text.width(font, new StringBuffer(line.toString()).append(' ').append(word).toString()) > width) {
				lines.addElement(line.toString());
				line.setLength(0);
			}
			line.append(line.length() > 0 ? " " : "").append(word);
			start = end + 1;
		}
		lines.addElement(line.toString());
		final int step = Text.height(font) + gap;
		for (int i = 0; i < lines.size(); ++i) {
			// Centres the block on y: for three lines with step 20, the offsets are -20, 0 and 20.
			Text.draw(graphics, font, (String)lines.elementAt(i), x, y + i * step - (lines.size() - 1) * step / 2, anchor);
		}
	}
}
