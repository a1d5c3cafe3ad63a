import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import ui.Text;

// The game's full-screen canvas: it runs the field's loop, paints the loading bar or the field,
// and hands the field the keys and taps.
public final class Screen extends Canvas implements Runnable {
	final GameField field;
	final LevelMenu progress;
	// Keys ({keyCode, gameAction}) and taps ({x, y, 0}) wait here for the loop, so that they are
	// never handled while the field updates.
	private final Vector input;
	// The message over the field (a Lang id, -1 for none), how long it stays and its font.
	short message;
	int messageTime;
	byte messageFont;

	public Screen() {
		this.setFullScreenMode(true);
		this.field = new GameField();
		this.progress = new LevelMenu();
		this.input = new Vector();
		this.message = -1;
	}

	public void run() {
		long last = System.currentTimeMillis();
		while (Game.screen == this) {
			final long now = System.currentTimeMillis();
			// Queued events are handled before the update; while a message shows, the key or tap
			// only closes it.
			while (!this.input.isEmpty()) {
				final int[] event = (int[])this.input.elementAt(0);
				this.input.removeElementAt(0);
				if (this.message != -1) {
					this.clearOverlay();
				}
				else if (event.length == 2) {
					this.field.onKeyPressed(event[0], event[1]);
				}
				else {
					this.field.onPointerPressed(event[0], event[1]);
				}
			}
			// A bonus round is loaded while Game.bonusActive is set; after its chapter the field
			// clears it and releases itself, and the next load is a timed level.
			if (this.field.phase == 3 && !this.field.animating) {
				GameField.bonusLevel = Game.bonusActive;
			}
			// The field gets the real milliseconds elapsed, so its speed does not hang on the 20
			// ms sleep.
			this.field.update(now - last);
			// The message's time counts down by the same elapsed time and closes it at 0 or below.
			if (this.message != -1 && (this.messageTime -= now - last) <= 0) {
				this.clearOverlay();
			}
			last = now;
			this.redraw();
			try {
				Thread.sleep(20L);
			}
			catch (InterruptedException ex) {
				// An interrupt ends the loop for good.
				return;
			}
		}
	}

	protected void paint(final Graphics graphics) {
		if (Game.loadStep <= Game.loadSteps) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			graphics.setColor(0xFFFFFF);
			graphics.drawRect(40, 154, 160, 12);
			// Math.max avoids a division by zero when loadSteps is 0; with 4 steps and step 2, the
			// bar is 80 pixels wide.
			graphics.fillRect(40, 154, 160 * Game.loadStep / Math.max(Game.loadSteps, 1), 12);
		}
		else {
			this.field.paint(graphics);
		}
		if (this.message != -1) {
			graphics.setColor(0x202020);
			graphics.fillRect(10, 96, 220, 128);
			graphics.setColor(0xFFFFFF);
			// drawRect covers one pixel more than its size, so 219 by 127 outlines the 220 by 128
			// fill.
			graphics.drawRect(10, 96, 219, 127);
			// Half a line lower, since Text anchors lines by their bottom.
			LevelMenu.drawPanel(graphics, 120, 160 + (Text.height(this.messageFont) >> 1), this.message, this.messageFont, 0, false, 200, 2);
		}
	}

	protected void keyPressed(final int keyCode) {
		// Runs on the UI thread; the event is only queued, for run to handle.
		this.input.addElement(new int[]{keyCode, this.getGameAction(keyCode)});
	}

	protected void pointerPressed(final int x, final int y) {
		this.input.addElement(new int[]{x, y, 0});
	}

	protected void showNotify() {
		Game.visible = true;
	}

	protected void hideNotify() {
		Game.visible = false;
	}

	final void redraw() {
		this.repaint();
		// serviceRepaints waits until paint has finished.
		this.serviceRepaints();
	}

	final void clearOverlay() {
		this.message = -1;
		Game.showing = false;
	}
}
