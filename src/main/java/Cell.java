// One chip of the playing field: its kind, the cell it rests in, where it is drawn on its way there,
// and its die animation.
public final class Cell {
	static int originX = 0;
	static int originY = 0;
	static int cellWidth = 0;
	static int cellHeight = 0;
	byte kind;
	byte state;
	byte extra;
	byte bonus;
	boolean crystal;
	int col;
	int homeRow;
	int posX;
	int posY;
	short delay;
	byte frame;
	boolean dying;
	boolean destroyed;
	boolean survive;
	boolean kindChanged;
	boolean moved;
	private int dieTimer;

	public Cell() {
		this.bonus = -1;
	}

	final void setup(final byte kind, final int col, final int row, final byte state) {
		this.kind = kind;
		this.state = state;
		this.col = col;
		this.homeRow = row;
		// Columns and rows count from 1, so column 1 sits at originX; with originX 0 and 32-pixel
		// cells, column 3 is drawn at x 64.
		this.posX = Cell.originX + (col - 1) * Cell.cellWidth;
		this.posY = Cell.originY + (row - 1) * Cell.cellHeight;
		this.extra = 0;
		this.delay = 0;
		this.frame = 0;
		this.dieTimer = 0;
		this.dying = false;
		this.destroyed = false;
	}

	// The chip falls by that many rows; the field copies its kind to the cell it lands in.
	final void setFall(final int rows) {
		this.homeRow += rows;
		this.kindChanged = true;
	}

	final void moveTo(final int col, final int row) {
		this.col = col;
		this.homeRow = row;
		this.moved = true;
	}

	// Returns true while the chip waits out its delay, moves to its cell or dies.
	final boolean update(final long delta) {
		if (this.delay > 0) {
			// The delay may drop below zero here; any value up to 0 ends the wait on the next
			// frame.
			this.delay = (short)(this.delay - delta);
			return true;
		}
		final int homeX = Cell.originX + (this.col - 1) * Cell.cellWidth;
		final int homeY = Cell.originY + (this.homeRow - 1) * Cell.cellHeight;
		if (this.posX != homeX || this.posY != homeY) {
			// Half a pixel per millisecond on each axis: a 20 ms frame moves 10 pixels, and min
			// and max stop it exactly on the cell.
			final int step = (int)(delta >> 1);
			this.posX = this.posX < homeX ? Math.min(this.posX + step, homeX) : Math.max(this.posX - step, homeX);
			this.posY = this.posY < homeY ? Math.min(this.posY + step, homeY) : Math.max(this.posY - step, homeY);
			return true;
		}
		if (this.dying && !this.destroyed) {
			this.dieTimer = (int)(this.dieTimer + delta);
			// A new die frame every 50 ms, capped at 5; after 250 ms the chip counts as destroyed.
			this.frame = (byte)Math.min(this.dieTimer / 50, 5);
			this.destroyed = this.frame == 5;
			return true;
		}
		return false;
	}
}
