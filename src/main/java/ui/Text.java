package ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Text in white on the phone's system fonts: 0 medium bold, 1 large bold.
public final class Text {
	/**
	 * The font argument indexes this array, so only 0 and 1 are valid.
	 */
	private static final Font[] fonts = {Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
			Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE)};

	// Anchor 0 centres the text on x with its bottom at y.
	public static void draw(final Graphics graphics, final int font, final String text, final int x, final int y, final int anchor) {
		graphics.setFont(Text.fonts[font]);
		graphics.setColor(0xFFFFFF);
		graphics.drawString(text, x, y, Graphics.HCENTER | Graphics.BOTTOM);
	}

	public static int height(final int font) {
		return Text.fonts[font].getHeight();
	}

	public static int width(final int font, final String text) {
		return Text.fonts[font].stringWidth(text);
	}
}
