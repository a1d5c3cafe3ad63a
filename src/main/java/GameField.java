/*
 * Runs one match-three board session. It loads images and level data, builds a 9x9 grid whose
 * outer ring is a -1 border around a 7x7 play area, advances play through update(delta) and draws
 * it in paint. Input from onPointerPressed and onKeyPressed records picks in selectedPos. update
 * then animates the swap, calls findMatches to flag lines in markedCells, removes flagged cells,
 * collapses columns with dropChips and repeats until no line remains. phase sequences the screens:
 * 0 to 3 switch screens and load, 4 is play and 5 tallies results. Bonus levels use the same loop,
 * with layouts read from a resource and a stack of board snapshots for undo.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import ui.Text;

public final class GameField {
	private boolean released;
	private boolean saveRequested;
	/**
	 * Progress marker written between load steps. When loadField catches an exception it appends
	 * the exception text here, so the value shows how far loading got.
	 */
	private static String loadStage = "";
	private boolean loading;
	boolean levelDone;
	boolean hintShown;
	boolean bonusPending;
	boolean fieldReady;
	boolean swapAllowed;
	boolean chainActive;
	boolean comboFlag;
	boolean bonusWon;
	boolean stuck;
	boolean tutorialDone;
	boolean pausePending;
	boolean resumePending;
	boolean exitPending;
	boolean restartPending;
	boolean menuPending;
	boolean savePending;
	private boolean needsRefill;
	private short sandWidth;
	private short sandHeight;
	private int sandLevel;
	private int sandShown;
	private int sandTimer;
	private boolean superActive;
	private short superTimer;
	private byte[] superThresholds;
	private boolean sandRising;
	boolean animating;
	/**
	 * Screen state stepped by update. Phases 0 to 2 switch screens through Game.showScreen. Phase
	 * 3 loads the field when animating is false and otherwise resets it, then moves to 4. Phase 4
	 * is play. Phase 5 tallies the level and returns to 3.
	 */
	byte phase;
	private boolean paintable;
	/**
	 * Kind code per cell, indexed [row][col]. Rows and columns 0 and 8 hold -1. Interior kinds of
	 * 10 and up are chips, and 1 marks a cell emptied by removal that dropChips later refills.
	 * findMatches and dropChips read this array rather than the Cell objects, so it has to be
	 * updated whenever a Cell's kind changes.
	 */
	private byte[][] boardColors;
	/**
	 * For each column, the row above the first 0 or -1 cell that follows an open cell. With the
	 * layout resetGame builds on normal levels, this is 7 for columns 1 to 7 and -1 for columns 0
	 * and 8. update flags the cell at that row when it holds kind 2 to 7 or 9.
	 */
	private byte[] columnLimits;
	Cell[][] cells;
	/**
	 * Cells queued for removal. findMatches, bonus chips and totems set these flags. update
	 * consumes them from the bottom row upward, clearing each flag once its Cell reports
	 * destroyed.
	 */
	private boolean[][] markedCells;
	/**
	 * Milliseconds since the last input. Both input handlers and resetGame reset it, and once it
	 * reaches 20000 update asks Game.screen to redraw.
	 */
	private static int idleTimer = 0;
	private byte swapCount;
	private byte maxSwaps;
	private byte maxCrystals;
	private byte specialLimit;
	private byte specialSpawned;
	private boolean boardDirty;
	/**
	 * Picked board cells stored as col, row pairs: [0] and [1] hold the first pick, [2] and [3]
	 * the second. selectedCount says how many bytes are in use (0, 2 or 4), and -1 marks an empty
	 * slot.
	 */
	private byte[] selectedPos;
	/**
	 * Swap progress. 1 asks update to start both cells moving, 2 means they are moving, 3 means
	 * the Cell objects have been exchanged and the match result is pending, and 0 means idle.
	 */
	private byte swapState;
	private boolean swapBack;
	private int selectedCount;
	private Cell tempCell;
	private boolean busy;
	static boolean debugMode = false;
	private boolean refreshing;
	private int[] tileOffsets;
	private int randomSeed;
	private int animTimer;
	private int frameTimer;
	private byte frameIndex;
	private int scrollOffset;
	private short bannerX;
	private boolean bannerOut;
	private boolean introShowing;
	private int bannerTimer;
	private short bannerDelay;
	private boolean bannerFinished;
	private Image[] splashImages;
	private byte bannerStep;
	private short bannerFrame;
	private boolean roundShown;
	private boolean bannerSound;
	private boolean outroShowing;
	private byte refillState;
	private byte highlightFrame;
	private short selectTimer;
	private boolean hintRequested;
	private boolean hintVisible;
	private boolean hintBlink;
	private short hintTimer;
	private short idleHintTimer;
	private short[] hintPath;
	private short[] hintRect;
	private short hintFraction;
	private Image hintImage;
	private Image scoreFont;
	private short digitWidth;
	private short digitHeight;
	private Image[] images;
	private Image sandBar;
	private Image sandLight;
	private Image[] crystalImages;
	/**
	 * Kinds of collected crystal chips in the order they were collected. paint draws them as a
	 * column inside the crystal bar, and the array length is stackLimit.
	 */
	private byte[] crystalStack;
	private int stackStep;
	private int stackTarget;
	/**
	 * Crystal column position in 16.16 fixed point. It glides toward stackTarget whenever
	 * stackRising is set.
	 */
	private int stackY;
	private short stackSpeed;
	private boolean stackPending;
	private boolean stackRising;
	private byte[] startCrystalCounts;
	private byte[] chipKinds;
	private boolean playing;
	/**
	 * Static counters persist across GameField instances and levels. resetGame zeroes totalPoints,
	 * crystalCount and superCount. phase 5 reads them to fill Game's totals.
	 */
	static int totalPoints = 0;
	private static short crystalCount = 0;
	/**
	 * Crystal multiplier, equal to crystalCount / 5 + 1 and only ever raised during a level. For
	 * example, the tenth crystal makes it 3.
	 */
	private static byte multiplier = 1;
	/**
	 * Adds 3 for every line centre findMatches finds. phase 5 adds it to Game.totalMatches.
	 */
	private static int matchScore = 0;
	private static byte superCount = 0;
	/**
	 * Number of multiplier marks plus one. resetGame sets it to 6 + bonusLevels[8], and the
	 * crystal capacity is derived from it.
	 */
	private static byte maxStack = 5;
	/**
	 * Flying crystal effects, stored as five consecutive entries each: x and y in 16.16, the speed
	 * pair in whole pixels, and the crystal kind index.
	 */
	private Vector effectList;
	private byte moveLimit;
	private byte chainIndex;
	private byte pendingCrystals;
	private Vector matchRegions;
	int timeLeft;
	int timeLimit;
	private byte hintIndex;
	/**
	 * Swap hints found by findMatches, each packed as four coordinate bytes with the smaller
	 * coordinate first, so the same swap is stored only once.
	 */
	private Vector hintCells;
	private boolean hintHorizontal;
	/**
	 * scoreValues, scorePositions and scoreLifetimes are read by a shared index. Positions pack x
	 * << 16 plus y, and lifetimes count down from 2000 ms.
	 */
	private Vector scoreValues;
	private Vector scorePositions;
	private Vector scoreLifetimes;
	private int scoreRise;
	private int labelRise;
	private Vector chainLabels;
	private byte chainLevel;
	private int chainScore;
	private byte[][] levelData;
	private byte[] levelGoals;
	static boolean bonusLevel = false;
	boolean levelRestarted;
	private byte levelGoal;
	byte levelIndex;
	private byte backIndex;
	/**
	 * Undo snapshots for bonus levels, up to 20 entries. Entry [0] copies boardColors and entry
	 * [1] copies the per-cell bonus values. backIndex points at the newest entry and is -1 when
	 * the stack is empty.
	 */
	private byte[][][][] backStates;
	private boolean saveBackMove;
	private byte bonusMoves;
	private byte inputMode;
	private byte cursorX;
	private byte cursorY;
	/**
	 * Cursor target in 16.16 fixed point. The formula -16 + 32 * col, 31 + 32 * row gives the
	 * centre of cell (col, row), because column col starts at x (col - 1) * 32 and rows start at y
	 * 47. For cell 4,4 this is x 112 and y 159.
	 */
	private int cursorTargetX;
	private int cursorTargetY;
	/**
	 * Current cursor position in 16.16 fixed point. The update step glides it toward
	 * cursorTargetX/Y.
	 */
	private int cursorX16;
	private int cursorY16;
	private int cursorStepX;
	private int cursorStepY;
	private boolean cursorStepReady;
	private boolean cursorMoving;
	private byte lastChip;
	private short crystalTimer;
	private byte crystalsBroken;
	private boolean crystalFlag;
	private short idleCounter;
	static byte lastSavedByte = 0;
	private boolean finalBlast;
	private static boolean verticalMatch = false;
	private boolean bonusTriggered;
	private boolean cheatClear;
	private boolean cheatScore;
	private boolean allHintsShown;
	private short allHintsTimer;
	private Image[] bonusImages;
	private Image[] bonusWorkImages;
	/**
	 * Frames per bonus image, indexed by bonus type. bonusFrameIndex cycles each type through its
	 * frames every 80 ms.
	 */
	private byte[] bonusFrameCounts;
	private byte[] bonusFrameIndex;
	private short bonusFrameTimer;
	private boolean bonusChipShown;
	private boolean bonusChipDue;
	private boolean bigBonusChipDue;
	private boolean brokeChain;
	private byte lastBonusType;
	private byte chainStreak;
	private int glowOffset;
	private boolean timeFromBonusChip;
	/**
	 * Removal masks for bonus 0 chips, flattened row by row: a 3x3 plus shape, a 5x5 diamond and a
	 * larger 5x5 shape. update walks each mask centred on the exploding cell.
	 */
	private boolean[][] explosionPatterns;
	private byte[] bonusLevels;
	private byte[] bonusStats;
	/**
	 * Values that serve both as score factors and as seconds added to the clock. Each is picked by
	 * a level from bonusLevels or bonusStats.
	 */
	private byte[] bonusMultipliers;
	private Image blastImage;
	private Image[] totemImages;
	private Image totemEffectImage;
	/**
	 * Maps (chip kind - 10) to a totem slot through indexOfByte. For example, kind 12 gives value
	 * 2, which sits at slot 1.
	 */
	private byte[] totemOrder;
	private short totemEffectWidth;
	private byte selectedTotem;
	private byte totemFrame;
	private int totemTimer;
	private boolean totemPicked;
	private boolean totemShaking;
	private short totemShakeTimer;
	private boolean totemBusy;
	private Image workTotemImage;
	private Image fieldCellImage;
	private Image orangeTotemImage;
	private byte orangeFrame;
	private short orangeTimer;
	private boolean orangeActive;
	private int orangeOffset;
	/**
	 * Cells recoloured by totem 2, each packed as row | col << 8. paint decodes them the same way
	 * to draw the warp animation.
	 */
	private short[] warpCells;
	private short warpTimer;
	private byte warpFrame;
	private boolean warpActive;
	private Image whiteTotemImage;
	private Image multiplierImage;
	private boolean pendingDrop;
	/**
	 * Crystal cells targeted by totem 4. When one of them is removed, pendingDrop schedules new
	 * crystals and the list is emptied.
	 */
	private Vector dropCells;
	private Vector dropQueue;
	private byte dropFrame;
	private boolean dropActive;
	private short dropTimer;
	static Image chestImage = null;
	static Image chestCoverImage = null;
	static Image backDecorImage = null;
	static Image starImage = null;
	static Image resultImage = null;
	static Image scoreBarImage = null;
	static Image scoreMarkImage = null;
	static Image medalAnimImage = null;
	static Image medalImage = null;
	static Image arrowImage = null;
	/**
	 * Six blast offsets in 16.16 fixed point. resetBlast spreads x around zero, and updateBlast
	 * makes y fall during the last blast frame.
	 */
	private int[][] blastOffsets;
	private int blastSpeed;
	private int blastSpread;
	private int blastTicks;
	private int blastCounter;
	private long blastTime;
	private byte lastKind;
	private Vector removedChips;
	private byte blastFrame;
	private short stackLimit;

	/**
	 * Sets defaults only. The images and the Cell grid are created later, when update runs phase 3
	 * and calls loadField, so cells holds nulls until then. phase starts at 3 for that reason.
	 */
	public GameField() {
		this.released = false;
		this.saveRequested = false;
		this.loading = false;
		this.needsRefill = false;
		this.sandLevel = 0;
		this.sandShown = 0;
		this.sandTimer = 0;
		this.superActive = false;
		this.superTimer = 0;
		this.superThresholds = new byte[]{12, 15, 17, 20};
		this.sandRising = false;
		this.animating = false;
		this.phase = 3;
		this.paintable = false;
		this.boardColors = new byte[9][9];
		this.columnLimits = new byte[9];
		this.cells = new Cell[9][9];
		this.markedCells = new boolean[9][9];
		this.swapCount = 3;
		this.maxSwaps = 2;
		this.maxCrystals = 12;
		this.boardDirty = false;
		this.selectedPos = new byte[4];
		this.swapState = 0;
		this.swapBack = false;
		this.selectedCount = 0;
		this.busy = false;
		this.refreshing = false;
		this.tileOffsets = new int[9];
		this.randomSeed = 19573;
		this.animTimer = 0;
		this.frameTimer = 0;
		this.frameIndex = 0;
		this.scrollOffset = -4194304;
		this.bannerX = 0;
		this.bannerOut = false;
		this.introShowing = false;
		this.bannerTimer = 0;
		this.bannerDelay = -10;
		this.bannerFinished = false;
		this.splashImages = null;
		this.bannerStep = 0;
		this.bannerFrame = 0;
		this.roundShown = false;
		this.bannerSound = false;
		this.outroShowing = false;
		this.refillState = 0;
		this.highlightFrame = 0;
		this.selectTimer = 0;
		this.hintRequested = false;
		this.hintVisible = false;
		this.hintBlink = false;
		this.hintTimer = 0;
		this.idleHintTimer = 0;
		this.hintPath = new short[40];
		this.hintRect = new short[4];
		this.hintFraction = 0;
		this.hintImage = null;
		this.images = new Image[18];
		this.sandBar = null;
		this.sandLight = null;
		this.crystalImages = null;
		this.stackStep = 0;
		this.stackTarget = 0;
		this.stackY = 0;
		this.stackSpeed = 1000;
		this.stackPending = false;
		this.stackRising = false;
		this.startCrystalCounts = new byte[]{5, 6, 7, 8};
		this.chipKinds = new byte[]{10, 11, 12, 13, 14, 15, 16, 17};
		this.playing = false;
		this.effectList = new Vector();
		this.moveLimit = 2;
		this.chainIndex = 1;
		this.pendingCrystals = 0;
		this.matchRegions = new Vector();
		this.timeLeft = 0;
		this.timeLimit = 0;
		this.hintIndex = 0;
		this.hintCells = new Vector();
		this.hintHorizontal = false;
		this.scoreValues = new Vector();
		this.scorePositions = new Vector();
		this.scoreLifetimes = new Vector();
		this.chainLabels = new Vector();
		this.chainLevel = 1;
		this.chainScore = 0;
		this.levelRestarted = false;
		this.levelGoal = 0;
		this.levelIndex = 0;
		this.backIndex = -1;
		this.backStates = new byte[20][2][][];
		this.saveBackMove = false;
		this.bonusMoves = 0;
		this.inputMode = 1;
		this.cursorX = 4;
		this.cursorY = 4;
		this.cursorTargetX = -16 + 32 * this.cursorX << 16;
		this.cursorTargetY = 31 + 32 * this.cursorY << 16;
		this.cursorX16 = this.cursorTargetX;
		this.cursorY16 = this.cursorTargetY;
		this.cursorStepReady = false;
		this.cursorMoving = false;
		this.lastChip = 0;
		this.crystalTimer = 0;
		this.crystalsBroken = 0;
		this.crystalFlag = false;
		this.idleCounter = 0;
		this.finalBlast = false;
		this.bonusTriggered = false;
		this.cheatClear = false;
		this.cheatScore = false;
		this.allHintsShown = false;
		this.allHintsTimer = 0;
		this.bonusImages = null;
		this.bonusWorkImages = null;
		this.bonusFrameCounts = new byte[]{2, 8, 1, 6, 8, 8};
		this.bonusFrameIndex = new byte[]{0, 0, 0, 0, 0, 0};
		this.bonusFrameTimer = 0;
		this.bonusChipShown = false;
		this.bonusChipDue = false;
		this.bigBonusChipDue = false;
		this.brokeChain = false;
		this.lastBonusType = -1;
		this.chainStreak = 0;
		this.glowOffset = 0;
		this.timeFromBonusChip = false;
		this.explosionPatterns = new boolean[][]{{false, true, false, true, true, true, false, true, false},
				{false, false, true, false, false, false, true, true, true, false, true, true, true, true, true, false,
				true, true, true, false, false, false, true, false, false},
				{false, true, true, true, false, true, true, true, true, true, true, true, true, true, true, true, true,
				true, true, true, false, true, true, true, false}};
		this.bonusLevels = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
		this.bonusStats = new byte[]{0, 0, 0, 0, 0};
		this.bonusMultipliers = new byte[]{3, 5, 7, 10};
		this.blastImage = null;
		this.totemImages = null;
		this.totemEffectImage = null;
		this.totemOrder = new byte[]{4, 2, 0, 1, 3};
		this.totemEffectWidth = 0;
		this.selectedTotem = -1;
		this.totemFrame = 0;
		this.totemTimer = 0;
		this.totemPicked = false;
		this.totemShaking = false;
		this.totemShakeTimer = 0;
		this.totemBusy = false;
		this.workTotemImage = null;
		this.fieldCellImage = null;
		this.orangeTotemImage = null;
		this.orangeFrame = 0;
		this.orangeTimer = 0;
		this.orangeActive = false;
		this.orangeOffset = 0;
		this.warpCells = null;
		this.warpTimer = 0;
		this.warpFrame = 0;
		this.warpActive = false;
		this.whiteTotemImage = null;
		this.multiplierImage = null;
		this.pendingDrop = false;
		this.dropCells = new Vector();
		this.dropQueue = new Vector();
		this.dropFrame = 0;
		this.dropActive = false;
		this.dropTimer = 0;
		this.blastOffsets = new int[6][2];
		this.blastSpeed = 349525;
		this.blastSpread = 349525;
		this.blastTicks = 1;
		this.blastCounter = 1;
		this.blastTime = 0L;
		this.lastKind = 0;
		this.removedChips = new Vector();
		this.blastFrame = 0;
		this.stackLimit = 0;
	}

	/**
	 * Linear search that returns the first index of value, or array.length when value is absent.
	 * The continue skips the increment so i stays on the hit, and the loop test then stops. For
	 * example, indexOfByte({4, 2, 0, 1, 3}, 0) returns 2.
	 */
	private static int indexOfByte(final byte[] array, final byte value) {
		int i = 0;
		final int length = array.length;
		boolean found = false;
		while (i < length && !found) {
			if (array[i] == value) {
				found = true;
				continue;
			}
			++i;
		}
		return i;
	}

	/**
	 * Drops every image reference, saves through Game.saveData with the flag a successful
	 * loadField set, empties the Cell grid and sets phase back to 3, so the next update reloads.
	 * released is true only while this runs, and update returns at once while it is set. The array
	 * loops need the arrays loadField creates.
	 */
	final void releaseField() {
		System.out.println("release game field");
		this.released = true;
		this.paintable = false;
		this.animating = false;
		this.refreshing = false;
		this.scoreFont = null;
		this.images[0] = null;
		this.images[1] = null;
		this.images[2] = null;
		this.images[3] = null;
		this.images[4] = null;
		this.images[5] = null;
		this.images[6] = null;
		this.images[7] = null;
		this.images[8] = null;
		this.images[9] = null;
		this.images[10] = null;
		this.images[11] = null;
		this.images[12] = null;
		this.images[13] = null;
		this.images[14] = null;
		this.images[15] = null;
		this.images[16] = null;
		this.images[17] = null;
		this.blastImage = null;
		for (int i = 0; i < this.totemImages.length; ++i) {
			this.totemImages[i] = null;
		}
		this.totemImages = null;
		this.totemEffectImage = null;
		this.workTotemImage = null;
		this.fieldCellImage = null;
		this.whiteTotemImage = null;
		this.orangeTotemImage = null;
		for (int i = 0; i < this.bonusImages.length; ++i) {
			this.bonusImages[i] = null;
		}
		this.bonusImages = null;
		for (int i = 0; i < this.bonusWorkImages.length; ++i) {
			this.bonusWorkImages[i] = null;
		}
		this.bonusWorkImages = null;
		for (int i = 0; i < this.crystalImages.length; ++i) {
			this.crystalImages[i] = null;
		}
		this.crystalImages = null;
		GameField.chestImage = null;
		GameField.chestCoverImage = null;
		GameField.backDecorImage = null;
		GameField.starImage = null;
		GameField.resultImage = null;
		GameField.scoreBarImage = null;
		GameField.scoreMarkImage = null;
		GameField.medalAnimImage = null;
		GameField.medalImage = null;
		this.sandBar = null;
		this.hintImage = null;
		this.splashImages[0] = null;
		this.splashImages[1] = null;
		this.splashImages = null;
		this.multiplierImage = null;
		this.matchRegions.removeAllElements();
		this.hintCells.removeAllElements();
		Game.visible = false;
		System.out.println("update data");
		Game.saveData(this.saveRequested);
		this.saveRequested = false;
		for (int i = 0; i < 9; ++i) {
			for (int j = 0; j < 9; ++j) {
				this.cells[j][i] = null;
			}
		}
		// Requests a garbage collection after the references are dropped, then pauses for half a
		// second. Any exception from either call, such as an interruption, is ignored.
		try {
			System.gc();
			Thread.sleep(500L);
		}
		catch (Exception ex) {}
		this.phase = 3;
		this.released = false;
	}

	/**
	 * Sets the cell geometry, loads every image, copies the bonus defaults from Game and, on bonus
	 * levels, reads the round layouts. It then builds the board through resetGame.
	 * Game.nextLoadStep between steps advances the loading display. Any exception stops loading
	 * where it happened and is only printed and appended to loadStage; in that case loading stays
	 * true.
	 */
	private void loadField() {
		try {
			System.out.println("load game field");
			GameField.loadStage = "1";
			this.loading = true;
			Game.loadCancelled = false;
			GameField.loadStage = "2";
			// These constants are the same ones paint and onPointerPressed use literally (x 0, y
			// 47, 32-pixel cells), so changing them here alone would misplace the chips.
			Cell.originX = 0;
			Cell.originY = 47;
			Cell.cellWidth = 32;
			Cell.cellHeight = 32;
			Game.nextLoadStep();
			GameField.loadStage = "3";
			this.images[0] = Image.createImage("/chips.png");
			Game.nextLoadStep();
			GameField.loadStage = "4";
			Game.nextLoadStep();
			GameField.loadStage = "5";
			Game.nextLoadStep();
			GameField.loadStage = "6";
			Game.nextLoadStep();
			GameField.loadStage = "7";
			this.images[11] = Image.createImage("/chips_die.png");
			Game.nextLoadStep();
			GameField.loadStage = "8";
			this.images[4] = Image.createImage("/chips_back.png");
			Game.nextLoadStep();
			this.images[5] = Image.createImage("/field_cell_for_light.png");
			Game.nextLoadStep();
			this.images[6] = Image.createImage("/plate_top.png");
			Game.nextLoadStep();
			this.images[7] = Image.createImage(GameField.bonusLevel ? "/hud_down_bonus.png" : "/hud_down.png");
			Game.nextLoadStep();
			this.images[8] = Image.createImage("/cursor.png");
			Game.nextLoadStep();
			Game.nextLoadStep();
			this.scoreFont = Image.createImage("/score_font.png");
			// The score font strip holds 13 equal glyphs side by side. drawScore uses glyphs 0 to
			// 9 and glyph 12.
			this.digitWidth = (short)(this.scoreFont.getWidth() / 13);
			this.digitHeight = (short)this.scoreFont.getHeight();
			Game.nextLoadStep();
			this.images[16] = Image.createImage("/crystal_mult_mark.png");
			this.images[17] = Image.createImage("/crystall_bar.png");
			this.blastImage = Image.createImage("/broken_chips/blast_white.png");
			this.totemImages = new Image[5];
			this.totemImages[0] = Image.createImage("/totems/totem_head_blue_small.png");
			this.totemImages[1] = Image.createImage("/totems/totem_head_orange_small.png");
			this.totemImages[2] = Image.createImage("/totems/totem_head_white_small.png");
			this.totemImages[3] = Image.createImage("/totems/totem_head_red_small.png");
			this.totemImages[4] = Image.createImage("/totems/totem_head_green_small.png");
			this.totemEffectImage = Image.createImage("/totems/effect_totems.png");
			// The totem glow strip has four frames. paint steps through them with totemFrame.
			this.totemEffectWidth = (short)(this.totemEffectImage.getWidth() / 4);
			this.workTotemImage = Image.createImage("/totems/work_totem_effect.png");
			this.fieldCellImage = Image.createImage("/totems/field_cell.png");
			this.whiteTotemImage = Image.createImage("/totems/white_totem_vol_1.png");
			this.orangeTotemImage = Image.createImage("/totems/orange_totem.png");
			this.sandBar = Image.createImage("/sand_bar.png");
			this.sandLight = Image.createImage("/sand_light.png");
			this.sandWidth = (short)this.sandBar.getWidth();
			// The sand bar image stacks two bars vertically. paint draws the lower half as the
			// clipped fill and the upper half as the frame.
			this.sandHeight = (short)(this.sandBar.getHeight() >> 1);
			this.hintImage = Image.createImage("/arrow_help.png");
			// The chest image is picked by the current level group's size minus 2. A size of 2
			// gives 0 and the small cover; any other size gives the big cover.
			final byte chestSize = (byte)(LevelMenu.levelGroups[(LevelMenu.page << 3) + LevelMenu.slot].size() - 2);
			GameField.chestImage = Image.createImage(new StringBuffer("/chests/").append(chestSize).append(".png").toString());
			GameField.chestCoverImage = Image.createImage(new StringBuffer("/chests/")
					.append(chestSize == 0 ? "chest_small_cover.png" : "chest_big_cover.png").toString());
			GameField.backDecorImage = Image.createImage("/back_decoration.png");
			GameField.starImage = Image.createImage("/star_animation.png");
			GameField.resultImage = Image.createImage("/result_elements.png");
			GameField.scoreBarImage = Image.createImage("/score_bar.png");
			GameField.scoreMarkImage = Image.createImage("/score_mark.png");
			GameField.medalAnimImage = Image.createImage("/medal_animation.png");
			GameField.medalImage = Image.createImage("/chests/medal.png");
			this.crystalImages = new Image[5];
			for (int i = 0; i < 5; ++i) {
				this.crystalImages[i] = Image.createImage(new StringBuffer("/crystals/").append(i).append(".png").toString());
			}
			this.bonusImages = new Image[6];
			for (int i = 0; i < this.bonusImages.length; ++i) {
				this.bonusImages[i] = Image.createImage(new StringBuffer("/bonuses/").append(i).append(".png").toString());
			}
			this.bonusWorkImages = new Image[6];
			this.bonusWorkImages[0] = Image.createImage("/bonuses/work_0.png");
			this.bonusWorkImages[3] = Image.createImage("/bonuses/work_3.png");
			// The defaults are copied element by element, so resetGame's writes to bonusLevels do
			// not change Game.defaultBonusLevels.
			for (int i = 0; i < this.bonusLevels.length; ++i) {
				this.bonusLevels[i] = Game.defaultBonusLevels[i];
			}
			for (int i = 0; i < this.bonusStats.length; ++i) {
				this.bonusStats[i] = Game.defaultBonusStats[i];
			}
			this.splashImages = new Image[2];
			this.splashImages[0] = Image.createImage("/splash_tail.png");
			this.splashImages[1] = Image.createImage("/numbers.png");
			this.multiplierImage = Image.createImage("/multipler.png");
			Game.nextLoadStep();
			Game.nextLoadStep();
			Game.nextLoadStep();
			Game.nextLoadStep();
			Game.nextLoadStep();
			this.images[2] = null;
			Game.nextLoadStep();
			if (GameField.bonusLevel) {
				this.levelIndex = Game.bonusRound;
				// Resource layout: one count byte, then for each round 49 layout bytes (the 7x7
				// interior, row by row) followed by one goal byte. Goals are indexed as 3 *
				// chapterIndex + levelIndex, so each chapter owns three rounds.
				final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/bonus_levels_new.bin"));
				final byte levelTotal = dataInputStream.readByte();
				this.levelData = new byte[levelTotal][49];
				this.levelGoals = new byte[levelTotal];
				for (int i = 0; i < levelTotal; ++i) {
					dataInputStream.read(this.levelData[i]);
					this.levelGoals[i] = dataInputStream.readByte();
				}
				this.levelGoal = this.levelGoals[3 * Game.chapterIndex + this.levelIndex];
				dataInputStream.close();
			}
			this.resetGame();
			Game.nextLoadStep();
			// For columns 1 to 7 the offset is -(column * 32) pixels plus -16 + Game.random(32),
			// stored in 16.16 fixed point. update re-rolls these every 10 seconds.
			for (int i = 1; i < 8; ++i) {
				this.tileOffsets[i] = -(i << 5 << 16) + (-16 + Game.random(32) << 16);
			}
			Game.visible = false;
			this.loading = false;
			// This flag makes releaseField pass true to Game.saveData. It is only set when loading
			// reached this line.
			this.saveRequested = true;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			GameField.loadStage = new StringBuffer().append(GameField.loadStage).append(ex.toString()).toString();
		}
	}

	// Recolours cells that already form a line so the board starts without matches.
	private void convertLines() {
		// findMatches(false) fills markedCells without scoring. It also clears and rebuilds
		// hintCells and drops any floating scores.
		if (this.findMatches(false)) {
			byte centerKind = 0;
			byte sideKind = 0;
			byte otherSideKind = 0;
			byte newKind = 14;
			// Only middle cells are recoloured. A cell flagged together with both vertical
			// neighbours, or failing that both horizontal ones, gets the lowest kind from 10 up
			// that differs from itself and its two neighbours across the line. For example, centre
			// 11 with sides 10 and 12 gives 13. With at most three kinds to avoid, the result
			// never passes 13.
			for (int i = 1; i < 8; ++i) {
				for (int j = 1; j < 8; ++j) {
					if (this.markedCells[i][j]) {
						if (this.markedCells[i - 1][j] && this.markedCells[i + 1][j]) {
							centerKind = this.cells[i][j].kind;
							sideKind = this.cells[i][j - 1].kind;
							otherSideKind = this.cells[i][j + 1].kind;
							newKind = 10;
						}
						else if (this.markedCells[i][j - 1] && this.markedCells[i][j + 1]) {
							centerKind = this.cells[i][j].kind;
							sideKind = this.cells[i - 1][j].kind;
							otherSideKind = this.cells[i + 1][j].kind;
							newKind = 10;
						}
						// newKind stays at 14 unless a branch above found a line, so the value 10
						// is the signal to recolour. Clearing the flag right away means that in a
						// run of five only the second and fourth cells change.
						if (newKind == 10) {
							while (centerKind == newKind || sideKind == newKind || otherSideKind == newKind) {
								++newKind;
							}
							this.cells[i][j].kind = newKind;
							this.boardColors[i][j] = newKind;
							this.markedCells[i][j] = false;
							newKind = 14;
						}
					}
				}
			}
			// The flags are cleared so that update does not remove cells that were only flagged by
			// this check.
			for (int k = 1; k < 8; ++k) {
				for (int l = 1; l < 8; ++l) {
					this.markedCells[k][l] = false;
				}
			}
		}
	}

	/**
	 * Restarts every cell falling, with one random delay per column (200 + Game.random(50)) so
	 * each column moves as a block. update uses this in refill state 1, before refillCells
	 * replaces the kinds in state 2.
	 */
	private void dropAll() {
		for (int i = 0; i < 9; ++i) {
			final int columnDelay = 200 + Game.random(50);
			for (int j = 0; j < 9; ++j) {
				this.cells[j][i].setFall(7);
				this.cells[j][i].delay = (short)columnDelay;
			}
		}
	}

	/**
	 * Re-rolls each plain chip (kinds 10 to 14) to a random plain kind and rebuilds its Cell in
	 * place, starting seven rows above its slot (j - 7). Each cell keeps its state and extra
	 * values; extra is read first and written back after setup. Other kinds keep their codes.
	 * Delays grow by 250 per column, and convertLines then breaks up any lines that formed by
	 * chance.
	 */
	private void refillCells() {
		for (int i = 0; i < 9; ++i) {
			for (int j = 0; j < 9; ++j) {
				final byte extra = this.cells[j][i].extra;
				final byte state = this.cells[j][i].state;
				if (this.boardColors[j][i] >= 10 && this.boardColors[j][i] <= 14) {
					this.boardColors[j][i] = (byte)(10 + Game.random(5));
				}
				this.cells[j][i].setup(this.boardColors[j][i], i, j - 7, state);
				this.cells[j][i].setFall(7);
				this.cells[j][i].delay = (short)(i * 250);
				this.cells[j][i].extra = extra;
			}
		}
		this.convertLines();
	}

	/**
	 * Exchanges each interior plain chip with a random interior cell. The partner's kind must
	 * differ from the chip's four neighbours, and the chip's kind from the partner's four
	 * neighbours. Crystal flags travel with the kinds. Draws stay within 1 to 7, so every
	 * neighbour index stays inside the grid.
	 */
	private void shuffleCells() {
		for (int i = 1; i < 8; ++i) {
			for (int j = 1; j < 8; ++j) {
				final byte state = this.cells[j][i].state;
				if (this.boardColors[j][i] >= 10 && this.boardColors[j][i] <= 14) {
					int otherCol;
					int otherRow;
					// 4900 draws take each cell 100 times on average; where no cell fits, the last one drawn is taken.
					int draws = 0;
					do {
						otherCol = Game.random(7) + 1;
						otherRow = Game.random(7) + 1;
					} while (++draws < 4900 && (this.boardColors[j][i] == this.boardColors[otherRow - 1][otherCol] || this.boardColors[j][i] == this.boardColors[otherRow + 1][otherCol]
							|| this.boardColors[j][i] == this.boardColors[otherRow][otherCol - 1] || this.boardColors[j][i] == this.boardColors[otherRow][otherCol + 1]
							|| this.boardColors[otherRow][otherCol] == this.boardColors[j - 1][i] || this.boardColors[otherRow][otherCol] == this.boardColors[j + 1][i]
							|| this.boardColors[otherRow][otherCol] == this.boardColors[j][i - 1] || this.boardColors[otherRow][otherCol] == this.boardColors[j][i + 1]));
					final byte kind = this.boardColors[j][i];
					this.boardColors[j][i] = this.boardColors[otherRow][otherCol];
					this.boardColors[otherRow][otherCol] = kind;
					final boolean crystal = this.cells[j][i].crystal;
					this.cells[j][i].setup(this.boardColors[j][i], i, j - 7, state);
					this.cells[j][i].crystal = this.cells[otherRow][otherCol].crystal;
					this.cells[otherRow][otherCol].crystal = crystal;
					this.cells[j][i].setFall(7);
					this.cells[j][i].delay = (short)(i * 250);
				}
			}
		}
		// Marking the board dirty makes update run findMatches again once the moved cells have
		// landed.
		this.boardDirty = true;
		Game.playSound(7);
	}

	/**
	 * Rebuilds all 81 Cells from the bonus layout for round 3 * chapterIndex + levelIndex, with
	 * the border set to -1. Codes 0 to 6 become kinds 10 to 16, 15 becomes 1 and 20 becomes 17.
	 * Codes 24 to 30 give kinds 10 to 16 with bonus 0, and 31 to 37 give 10 to 16 with bonus 2.
	 * Other codes, and every cell when levelIndex is 3, keep the value boardColors already held.
	 */
	private void fillBoard() {
		for (int i = 0; i < 9; ++i) {
			for (int j = 0; j < 9; ++j) {
				int bonus = -1;
				if (this.cells[j][i] != null) {
					this.cells[j][i] = null;
				}
				if (j != 0 && i != 0 && j != 8 && i != 8) {
					if (this.levelIndex != 3) {
						final byte code = this.levelData[3 * Game.chapterIndex + this.levelIndex][i - 1 + (j - 1) * 7];
						switch (code) {
						case 0:
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
						case 6:
							this.boardColors[j][i] = (byte)(code + 10);
							break;
						case 15:
							this.boardColors[j][i] = 1;
							break;
						case 20:
							this.boardColors[j][i] = 17;
							break;
						case 24:
						case 25:
						case 26:
						case 27:
						case 28:
						case 29:
						case 30:
							this.boardColors[j][i] = (byte)(code + 10 - 24);
							bonus = 0;
							break;
						case 31:
						case 32:
						case 33:
						case 34:
						case 35:
						case 36:
						case 37:
							bonus = 2;
							this.boardColors[j][i] = (byte)(code + 10 - 31);
							break;
						default:
							break;
						}
					}
				}
				else {
					this.boardColors[j][i] = -1;
				}
				this.cells[j][i] = new Cell();
				this.cells[j][i].setup(this.boardColors[j][i], i, j - 7, (byte)0);
				if (bonus >= 0) {
					this.cells[j][i].bonus = (byte)bonus;
					this.bonusChipShown = true;
				}
				this.cells[j][i].setFall(7);
				this.cells[j][i].delay = (short)(i * 250);
			}
		}
		this.boardDirty = true;
	}

	/**
	 * Copies the snapshot at backIndex into boardColors and recreates each Cell at its own row
	 * rather than above it, so nothing falls. Bonus values are restored as well. Callers decrement
	 * backIndex first, so the previous snapshot becomes the current board.
	 */
	private void restoreBackMove() {
		for (int i = 0; i < 9; ++i) {
			for (int j = 0; j < 9; ++j) {
				this.boardColors[j][i] = this.backStates[this.backIndex][0][j][i];
				this.cells[j][i].setup(this.boardColors[j][i], i, j, (byte)0);
				this.cells[j][i].bonus = this.backStates[this.backIndex][1][j][i];
			}
		}
	}

	/**
	 * Clears scores, picks, sand, the crystal stack and all effect lists, then builds the board.
	 * Bonus levels use the layout, as fillBoard does. Normal levels get random chips followed by
	 * convertLines and crystal placement. It then starts the intro banner and saves through
	 * Game.saveData. It reads images[17] and crystalImages[0], so loadField must have loaded them
	 * first.
	 */
	final void resetGame() {
		this.playing = false;
		GameField.totalPoints = 0;
		System.out.println("gamePoints == 0");
		GameField.crystalCount = 0;
		GameField.superCount = 0;
		this.needsRefill = false;
		this.selectedCount = 0;
		this.selectedPos[0] = -1;
		this.selectedPos[1] = -1;
		this.swapState = 0;
		this.allHintsShown = false;
		this.sandLevel = 0;
		this.sandShown = 0;
		this.sandTimer = 0;
		this.superActive = false;
		this.superTimer = 0;
		this.sandRising = false;
		GameField.crystalCount = 0;
		// For example, with bonusLevels[8] at 0, maxStack is 6 and stackLimit is 25. The 25th
		// crystal lifts the multiplier to 25 / 5 + 1 = 6, and paint draws five marks.
		GameField.maxStack = (byte)(5 + this.bonusLevels[8] + 1);
		this.stackLimit = (short)(5 * (GameField.maxStack - 1));
		this.moveLimit = 2;
		this.crystalStack = new byte[this.stackLimit];
		// The bar height in 16.16 fixed point divided by the capacity, so a full stack fills the
		// bar exactly.
		this.stackStep = Math.abs((this.images[17].getHeight() << 16) / this.stackLimit);
		// 17694720 is 270 << 16, the bottom edge of the crystal bar, which paint anchors at y 270.
		this.stackTarget = 17694720;
		// The column starts one crystal height below the bar, so the first collected crystal rises
		// into view. The shift applies to the whole sum.
		this.stackY = 270 + this.crystalImages[0].getHeight() << 16;
		this.selectedTotem = -1;
		this.stackRising = false;
		for (int i = 0; i < this.bonusFrameIndex.length; ++i) {
			this.bonusFrameIndex[i] = 0;
		}
		this.bonusChipShown = false;
		this.bonusChipDue = false;
		this.bonusFrameTimer = 0;
		this.chainStreak = 0;
		this.lastBonusType = -1;
		GameField.multiplier = 1;
		this.scoreValues.removeAllElements();
		this.scorePositions.removeAllElements();
		this.scoreLifetimes.removeAllElements();
		this.chainLabels.removeAllElements();
		this.removedChips.removeAllElements();
		this.effectList.removeAllElements();
		this.chainScore = 0;
		this.specialSpawned = 0;
		this.specialLimit = 0;
		if (GameField.bonusLevel) {
			for (int i = 0; i < 9; ++i) {
				for (int j = 0; j < 9; ++j) {
					int bonus = -1;
					if (this.cells[j][i] != null) {
						this.cells[j][i] = null;
					}
					if (j != 0 && i != 0 && j != 8 && i != 8) {
						final byte code = this.levelData[3 * Game.chapterIndex + this.levelIndex][i - 1 + (j - 1) * 7];
						switch (code) {
						case 0:
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
						case 6:
							this.boardColors[j][i] = (byte)(code + 10);
							break;
						case 15:
							this.boardColors[j][i] = 1;
							break;
						case 20:
							this.boardColors[j][i] = 17;
							break;
						case 24:
						case 25:
						case 26:
						case 27:
						case 28:
						case 29:
						case 30:
							this.boardColors[j][i] = (byte)(code + 10 - 24);
							bonus = 0;
							break;
						case 31:
						case 32:
						case 33:
						case 34:
						case 35:
						case 36:
						case 37:
							bonus = 2;
							this.boardColors[j][i] = (byte)(code + 10 - 31);
							break;
						default:
							break;
						}
					}
					else {
						this.boardColors[j][i] = -1;
					}
					this.cells[j][i] = new Cell();
					this.cells[j][i].setup(this.boardColors[j][i], i, j - 7, (byte)0);
					if (bonus >= 0) {
						this.cells[j][i].bonus = (byte)bonus;
						this.bonusChipShown = true;
					}
					this.cells[j][i].setFall(7);
					this.cells[j][i].delay = (short)(i * 250);
				}
			}
			this.levelRestarted = false;
			this.backIndex = -1;
			// bonusLevels[2] at 1 makes bonus 2 chips clear every chip of their kind.
			// bonusLevels[0] at 0 selects the plus-shaped blast, and the two listed rounds get the
			// widest blast (3).
			this.bonusLevels[2] = 1;
			this.saveBackMove = true;
			this.bonusLevels[0] = 0;
			this.bonusLevels[2] = 1;
			if (Game.chapterIndex == 4 && this.levelIndex == 0 || Game.chapterIndex == 6 && this.levelIndex == 1) {
				this.bonusLevels[0] = 3;
			}
			this.bonusMoves = 0;
		}
		else {
			// Every interior cell is first set to 1. Unless a saved game is being loaded (loading
			// true while Game.visible is false), it then gets a random plain kind. When loading,
			// the interior stays empty, so the first dropChips pass fills it.
			for (int i = 0; i < 9; ++i) {
				boolean columnOpen = true;
				for (int j = 0; j < 9; ++j) {
					if (this.cells[j][i] != null) {
						this.cells[j][i] = null;
					}
					if (j != 0 && i != 0 && j != 8 && i != 8) {
						this.boardColors[j][i] = 1;
					}
					else {
						this.boardColors[j][i] = -1;
					}
					this.cells[j][i] = new Cell();
					if (this.boardColors[j][i] == 1) {
						columnOpen = true;
						if (!Game.visible && this.loading) {
							this.cells[j][i].setup(this.boardColors[j][i], i, j - 7, (byte)0);
						}
						else {
							this.boardColors[j][i] = (byte)(10 + Game.random(5));
							this.cells[j][i].setup(this.boardColors[j][i], i, j - 7, (byte)0);
						}
					}
					else if (this.boardColors[j][i] >= 18) {
						columnOpen = true;
						final byte state = this.boardColors[j][i];
						this.boardColors[j][i] = (byte)(10 + Game.random(5));
						this.cells[j][i].setup(this.boardColors[j][i], i, j - 7, state);
					}
					else {
						if (this.boardColors[j][i] == 0 && columnOpen) {
							columnOpen = false;
							this.columnLimits[i] = (byte)(j - 1);
						}
						if (this.boardColors[j][i] == -1 && columnOpen) {
							columnOpen = false;
							this.columnLimits[i] = (byte)(j - 1);
						}
						if (!Game.visible && this.loading) {
							this.cells[j][i].setup(this.boardColors[j][i], i, j - 7, (byte)0);
							if (this.boardColors[j][i] == 2) {
								this.cells[j][i].extra = Game.savedStates[j * 9 + i];
							}
							else {
								this.cells[j][i].state = Game.savedStates[j * 9 + i];
							}
						}
						else {
							this.cells[j][i].setup(this.boardColors[j][i], i, j - 7, (byte)0);
						}
					}
					this.cells[j][i].setFall(7);
					this.cells[j][i].delay = (short)(i * 250);
				}
			}
			this.convertLines();
			final byte[] position = new byte[2];
			// Places crystals on distinct interior cells, drawing again while the drawn cell
			// already has one. The count is 4 when bonusLevels[6] is -1, otherwise 5 to 8 from
			// startCrystalCounts. position[0] is the row.
			if (this.bonusLevels[6] == -1) {
				for (int i = 0; i < 4; ++i) {
					do {
						position[0] = (byte)(Game.random(7) + 1);
						position[1] = (byte)(Game.random(7) + 1);
					} while (this.cells[position[0]][position[1]].crystal);
					this.cells[position[0]][position[1]].crystal = true;
				}
			}
			else {
				for (int i = 0; i < this.startCrystalCounts[this.bonusLevels[6]]; ++i) {
					do {
						position[0] = (byte)(Game.random(7) + 1);
						position[1] = (byte)(Game.random(7) + 1);
					} while (this.cells[position[0]][position[1]].crystal);
					this.cells[position[0]][position[1]].crystal = true;
				}
			}
		}
		this.cursorX = 4;
		this.cursorY = 4;
		this.cursorTargetX = -16 + 32 * this.cursorX << 16;
		this.cursorTargetY = 31 + 32 * this.cursorY << 16;
		this.cursorX16 = this.cursorTargetX;
		this.cursorY16 = this.cursorTargetY;
		this.inputMode = 1;
		// On normal levels the clock counts down from 60000 ms. On bonus levels update counts it
		// up from 0.
		this.timeLeft = GameField.bonusLevel ? 0 : 60000;
		this.timeLimit = GameField.bonusLevel ? 0 : 60000;
		this.boardDirty = true;
		this.busy = true;
		System.out.println(this.timeLimit);
		this.hintTimer = 0;
		this.hintVisible = false;
		this.hintBlink = false;
		this.introShowing = true;
		this.outroShowing = false;
		this.bannerTimer = 0;
		this.bannerDelay = -10;
		this.bannerFinished = false;
		this.bannerStep = 0;
		this.bannerFrame = 0;
		this.bannerX = 0;
		this.bannerOut = false;
		GameField.idleTimer = 0;
		this.paintable = true;
		Game.visible = false;
		Game.saveData(true);
	}

	// Hint entries pack (fromCol << 24) + (fromRow << 16) + (toCol << 8) + toRow.
	private boolean findMatches(final boolean scoring) {
		// Scans the interior once. It flags every cell in a vertical or horizontal line of three
		// equal kinds (kind 17 never matches) and collects one-move swaps into hintCells in the
		// same pass. With scoring set, a found line also picks a totem, queues bonus chips, adds
		// points, fills the sand and adds a floating score. It returns whether any line was found
		// and always leaves boardDirty false.
		GameField.verticalMatch = false;
		byte maxVertical = 0;
		byte maxHorizontal = 0;
		// Holds up to two different totem slots hit by this pass; -2 means no slot yet.
		final byte[] totemHits = { -2, -2 };
		this.hintIndex = 0;
		this.hintCells.removeAllElements();
		boolean found = false;
		for (int i = 1; i < 8; ++i) {
			for (int j = 1; j < 8; ++j) {
				this.markedCells[i][j] = false;
			}
		}
		// verticalRuns counts consecutive line centres per column. A run with n centres is a line
		// of n + 2, so when it ends it is added to lineCounts[n + 2]. Cells outside any line land
		// in lineCounts[2], which scoring ignores. For example, five in a column give three
		// centres and lineCounts[5].
		final byte[] lineCounts = new byte[8];
		final byte[] verticalRuns = new byte[7];
		int scoreY = 0;
		int scoreX = 0;
		for (int row = 1; row < 8; ++row) {
			int horizontalRun = 0;
			for (int col = 1; col < 8; ++col) {
				final byte kind = this.boardColors[row][col];
				if (kind >= 10) {
					if (this.boardColors[row - 1][col] == kind && this.boardColors[row + 1][col] == kind && kind != 17) {
						this.markedCells[row][col] = true;
						this.markedCells[row - 1][col] = true;
						this.markedCells[row + 1][col] = true;
						found = true;
						++verticalRuns[col - 1];
						GameField.verticalMatch = true;
						if (maxVertical < verticalRuns[col - 1]) {
							maxVertical = verticalRuns[col - 1];
						}
						GameField.matchScore += 3;
						// Totems are recorded only on normal levels and only for matches that
						// follow a swap (swapState above 0).
						if (!GameField.bonusLevel && this.swapState > 0 && (totemHits[0] != this.selectedTotem || totemHits[1] != this.selectedTotem)) {
							final byte totem = (byte)indexOfByte(this.totemOrder, (byte)(kind - 10));
							if (totemHits[0] == -2 && totemHits[0] != totem) {
								totemHits[0] = totem;
							}
							else if (totemHits[1] == -2 && totemHits[0] != totem && totemHits[1] != totem) {
								totemHits[1] = totem;
							}
						}
						// A bonus 1 chip anywhere in the line sets bonusTriggered, which
						// multiplies this pass's points.
						if (this.cells[row][col].bonus == 1 || this.cells[row - 1][col].bonus == 1 || this.cells[row + 1][col].bonus == 1) {
							this.bonusTriggered = true;
						}
					}
					else {
						// Pair of cells (row - 1, row) with the gap at row + 1: addNeighbourMatch
						// looks around the gap for a same-kind chip that could be swapped in to
						// complete a three.
						if (row < 7 && this.boardColors[row - 1][col] == kind) {
							this.addNeighbourMatch(kind, (byte)col, (byte)row, (byte)col, (byte)(row + 1));
						}
						if (row > 0 && this.boardColors[row + 1][col] == kind) {
							this.addNeighbourMatch(kind, (byte)col, (byte)row, (byte)col, (byte)(row - 1));
						}
						// Split pattern: the cells above and below are equal and the middle
						// differs, so a same-kind chip left or right of the middle, swapped into
						// it, completes a vertical three.
						if (row > 0 && row < 7 && this.boardColors[row - 1][col] == this.boardColors[row + 1][col] && this.boardColors[row + 1][col] >= 10
								&& this.cells[row][col].state == 0 && this.boardColors[row + 1][col] != 17) {
							final byte pairKind = this.boardColors[row + 1][col];
							if (col > 0 && this.boardColors[row][col - 1] == pairKind && this.cells[row][col - 1].state == 0
									&& !this.hintCells.contains(new Integer((col - 1 << 24) + (row << 16) + (col << 8) + row))) {
								this.hintCells.addElement(new Integer((col - 1 << 24) + (row << 16) + (col << 8) + row));
							}
							if (col < 7 && this.boardColors[row][col + 1] == pairKind && this.cells[row][col + 1].state == 0
									&& !this.hintCells.contains(new Integer((col << 24) + (row << 16) + (col + 1 << 8) + row))) {
								this.hintCells.addElement(new Integer((col << 24) + (row << 16) + (col + 1 << 8) + row));
							}
						}
						// A vertical run ends here. The floating score goes to the run's left edge
						// and vertical middle. For example, a three ending at row 5 spans y 111 to
						// 207, and 47 + 160 - 48 gives 159.
						if (verticalRuns[col - 1] > 0) {
							scoreY = 47 + row * 32 - 32 * (verticalRuns[col - 1] + 2) / 2;
							scoreX = 0 + col * 32 - 32;
							if (!GameField.bonusLevel) {
								this.chainLabels.addElement(new Byte(this.chainLevel));
							}
						}
						++lineCounts[verticalRuns[col - 1] + 2];
						verticalRuns[col - 1] = 0;
					}
					// Same test along the row. horizontalRun counts consecutive centres in this
					// row, and the per-column vertical counters carry over from the rows above.
					if (this.boardColors[row][col - 1] == kind && this.boardColors[row][col + 1] == kind && kind != 17) {
						this.markedCells[row][col] = true;
						this.markedCells[row][col - 1] = true;
						this.markedCells[row][col + 1] = true;
						found = true;
						++horizontalRun;
						GameField.matchScore += 3;
						if (maxHorizontal < horizontalRun) {
							maxHorizontal = (byte)horizontalRun;
						}
						if (!GameField.bonusLevel && this.swapState > 0 && (totemHits[0] != this.selectedTotem || totemHits[1] != this.selectedTotem)) {
							final byte totem = (byte)indexOfByte(this.totemOrder, (byte)(kind - 10));
							if (totemHits[0] == -2 && totemHits[0] != totem) {
								totemHits[0] = totem;
							}
							else if (totemHits[1] == -2 && totemHits[0] != totem && totemHits[1] != totem) {
								totemHits[1] = totem;
							}
						}
						if (this.cells[row][col].bonus == 1 || this.cells[row][col - 1].bonus == 1 || this.cells[row][col + 1].bonus == 1) {
							this.bonusTriggered = true;
						}
					}
					else {
						if (col < 7 && this.boardColors[row][col - 1] == kind) {
							this.addNeighbourMatch(kind, (byte)col, (byte)row, (byte)(col + 1), (byte)row);
						}
						if (col > 0 && this.boardColors[row][col + 1] == kind) {
							this.addNeighbourMatch(kind, (byte)col, (byte)row, (byte)(col - 1), (byte)row);
						}
						if (col > 0 && col < 7 && this.boardColors[row][col - 1] == this.boardColors[row][col + 1] && this.boardColors[row][col + 1] >= 10
								&& this.cells[row][col].state == 0 && this.boardColors[row][col + 1] != 17) {
							final byte pairKind = this.boardColors[row][col + 1];
							if (row > 0 && this.boardColors[row - 1][col] == pairKind && this.cells[row - 1][col].state == 0
									&& !this.hintCells.contains(new Integer((col << 24) + (row - 1 << 16) + (col << 8) + row))) {
								this.hintCells.addElement(new Integer((col << 24) + (row - 1 << 16) + (col << 8) + row));
							}
							if (row < 7 && this.boardColors[row + 1][col] == pairKind && this.cells[row + 1][col].state == 0
									&& !this.hintCells.contains(new Integer((col << 24) + (row << 16) + (col << 8) + (row + 1)))) {
								this.hintCells.addElement(new Integer((col << 24) + (row << 16) + (col << 8) + (row + 1)));
							}
						}
						if (horizontalRun > 0) {
							// A horizontal run ends here: y is the row's middle and x is the run's
							// centre. For example, a three ending at column 5 spans x 64 to 160,
							// and 160 - 48 gives 112.
							scoreY = 47 + row * 32 - 16;
							scoreX = 0 + col * 32 - 32 * (horizontalRun + 2) / 2;
							if (!GameField.bonusLevel) {
								this.chainLabels.addElement(new Byte(this.chainLevel));
							}
						}
						++lineCounts[horizontalRun + 2];
						horizontalRun = 0;
					}
				}
			}
		}
		if (found && scoring) {
			Game.stopSounds();
			Game.playSound(0);
			// selectedCount 4 means the lines came from a player swap, so on bonus levels the move
			// is counted and a snapshot is requested.
			if (GameField.bonusLevel && this.selectedCount == 4) {
				this.saveBackMove = true;
				++this.bonusMoves;
			}
			if (totemHits[0] != -2 && !GameField.bonusLevel) {
				// The maximum counts are line centres, so 2 means a line of four (small bonus
				// chip) and 3 means a line of five or more (big bonus chip).
				if (maxVertical > 1 || maxHorizontal > 1) {
					this.bonusChipDue = true;
				}
				if (maxVertical > 2 || maxHorizontal > 2) {
					this.bigBonusChipDue = true;
				}
				// When neither hit is the totem already lit, a new one is lit. With two available
				// hits, the one matching the kind of lastChip (the player's last pick) wins. A
				// slot whose bonusStats entry is -1 is unavailable, and two unavailable hits clear
				// the selection. Hitting the lit totem again arms it instead and adds a free swap.
				if (totemHits[0] != this.selectedTotem && totemHits[1] != this.selectedTotem) {
					final byte newTotem;
					if (totemHits[1] != -2) {
						if (this.bonusStats[totemHits[0]] != -1 && this.bonusStats[totemHits[1]] != -1) {
							newTotem = (byte)indexOfByte(this.totemOrder, (byte)(this.lastChip - 10));
						}
						else if (this.bonusStats[totemHits[0]] == -1) {
							if (this.bonusStats[totemHits[1]] != -1) {
								newTotem = totemHits[1];
							}
							else {
								newTotem = -1;
							}
						}
						else {
							newTotem = totemHits[0];
						}
					}
					else if (this.bonusStats[totemHits[0]] == -1) {
						newTotem = -1;
					}
					else {
						newTotem = totemHits[0];
					}
					this.selectedTotem = newTotem;
					this.totemPicked = false;
					this.totemFrame = 0;
					if (this.orangeActive) {
						this.totemShakeTimer = 0;
						this.totemShaking = false;
					}
				}
				else {
					this.totemPicked = true;
					++Game.freeSwaps;
				}
			}
			// Points: the sum of length times count over runs of 3 to 7, minus 2 (at least 1),
			// times 100, plus 700 per chain streak, times chainIndex. For example, one three on
			// the first pass of a chain gives 100 * 2 = 200. Super mode doubles the total.
			int lineScore = 0;
			for (int length = 3; length < 8; ++length) {
				lineScore += length * lineCounts[length];
			}
			++this.chainIndex;
			final int baseScore = Math.max(lineScore - 2, 1) * 100 + this.chainStreak * 700;
			int points = baseScore * this.chainIndex;
			if (this.bonusTriggered) {
				points *= this.bonusMultipliers[this.bonusLevels[1]];
			}
			if (this.superActive) {
				points <<= 1;
				System.out.println("Super game!");
			}
			GameField.totalPoints += points;
			++this.chainLevel;
			if (!GameField.bonusLevel) {
				this.scoreValues.addElement(new Integer(points));
				this.scorePositions.addElement(new Integer((scoreX << 16) + scoreY));
				this.scoreLifetimes.addElement(new Integer(2000));
				this.chainScore += points;
				if (this.chainScore >= 100000) {
					Game.achievements[7] = true;
				}
				// Each scoring pass adds 10 sand; at 120 super mode starts. update drains one unit
				// per second, so roughly twelve quick passes are needed.
				this.sandLevel += 10;
				if (this.sandLevel >= 120 && !this.superActive) {
					this.superActive = true;
					Game.stopSounds();
					Game.playSound(8);
					++Game.superTotal;
					++GameField.superCount;
					if (Game.superTotal >= 100 && !Game.achievements[2]) {
						Game.achievements[2] = true;
					}
					if (GameField.superCount > 1 && !Game.achievements[6]) {
						Game.achievements[6] = true;
					}
				}
				this.sandTimer = 0;
				this.sandRising = true;
			}
			// chainLevel starts at 1 and rises once per scoring pass, so 6 means five passes in
			// one cascade.
			if (this.chainLevel == 6) {
				Game.achievements[15] = true;
			}
			if (!GameField.bonusLevel) {
				Game.bestMatch = points > Game.bestMatch ? points : Game.bestMatch;
			}
		}
		else {
			// No line was found, or this was a check without scoring: the chain counters restart.
			if (!scoring) {
				this.scoreValues.removeAllElements();
				this.scorePositions.removeAllElements();
				this.scoreLifetimes.removeAllElements();
				this.chainLabels.removeAllElements();
			}
			this.chainScore = 0;
			this.chainIndex = 1;
		}
		this.boardDirty = false;
		return found;
	}

	/**
	 * Draws value with the score font, left-aligned at x and vertically centred on y. Values under
	 * 10000 are drawn whole, for example 250 as "250". Larger values keep only their leading
	 * digits down to the thousands and append glyph 12; for example, 45678 is drawn as "45"
	 * followed by glyph 12.
	 */
	private void drawScore(final Graphics graphics, final int x, final int y, int value, final boolean unusedFlag, final boolean unusedFlag2) {
		int drawX = x;
		boolean shortened = false;
		if (value >= 100000) {
			graphics.drawRegion(this.scoreFont, this.digitWidth * (value / 100000), 0, this.digitWidth, this.digitHeight, Sprite.TRANS_NONE, x, y, Graphics.VCENTER | Graphics.LEFT);
			drawX = x + this.digitWidth;
			value %= 100000;
			shortened = true;
		}
		if (value >= 10000) {
			graphics.drawRegion(this.scoreFont, this.digitWidth * (value / 10000), 0, this.digitWidth, this.digitHeight, Sprite.TRANS_NONE, drawX, y, Graphics.VCENTER | Graphics.LEFT);
			drawX += this.digitWidth;
			value %= 10000;
			shortened = true;
		}
		if (value >= 1000 || value == 0) {
			graphics.drawRegion(this.scoreFont, this.digitWidth * (value / 1000), 0, this.digitWidth, this.digitHeight, Sprite.TRANS_NONE, drawX, y, Graphics.VCENTER | Graphics.LEFT);
			drawX += this.digitWidth;
			value %= 1000;
		}
		if ((value >= 100 || value == 0) && !shortened) {
			graphics.drawRegion(this.scoreFont, this.digitWidth * (value / 100), 0, this.digitWidth, this.digitHeight, Sprite.TRANS_NONE, drawX, y, Graphics.VCENTER | Graphics.LEFT);
			drawX += this.digitWidth;
			value %= 100;
		}
		if ((value >= 10 || value == 0) && !shortened) {
			graphics.drawRegion(this.scoreFont, this.digitWidth * (value / 10), 0, this.digitWidth, this.digitHeight, Sprite.TRANS_NONE, drawX, y, Graphics.VCENTER | Graphics.LEFT);
			drawX += this.digitWidth;
		}
		if (!shortened) {
			graphics.drawRegion(this.scoreFont, this.digitWidth * (value % 10), 0, this.digitWidth, this.digitHeight, Sprite.TRANS_NONE, drawX, y, Graphics.VCENTER | Graphics.LEFT);
			return;
		}
		graphics.drawRegion(this.scoreFont, this.digitWidth * 12, 0, this.digitWidth, this.digitHeight, Sprite.TRANS_NONE, drawX, y, Graphics.VCENTER | Graphics.LEFT);
	}

	/**
	 * (col, row) is the gap next to a pair, and fromCol/fromRow is the pair cell beside it. If the
	 * gap holds a movable kind (2 or more, not 8 or 9, state at most 0), each of its other three
	 * neighbours with the same kind and state 0 yields a hint. For example, 11s at column 4, rows
	 * 2 and 3, with another 11 at (5, 4) give the hint 4, 4, 5, 4.
	 */
	private void addNeighbourMatch(final byte kind, final byte fromCol, final byte fromRow, final byte col, final byte row) {
		if (this.boardColors[row][col] >= 2 && this.cells[row][col].state <= 0 && this.boardColors[row][col] != 9 && this.boardColors[row][col] != 8) {
			if (col > 0 && col - 1 != fromCol && this.boardColors[row][col - 1] == kind && this.cells[row][col - 1].state == 0 && this.boardColors[row][col - 1] != 9
					&& this.boardColors[row][col - 1] != 8 && this.boardColors[row][col - 1] != 17
					&& !this.hintCells.contains(new Integer((col - 1 << 24) + (row << 16) + (col << 8) + row))) {
				this.hintCells.addElement(new Integer((col - 1 << 24) + (row << 16) + (col << 8) + row));
			}
			if (col < 7 && col + 1 != fromCol && this.boardColors[row][col + 1] == kind && this.cells[row][col + 1].state == 0 && this.boardColors[row][col + 1] != 9
					&& this.boardColors[row][col + 1] != 8 && this.boardColors[row][col + 1] != 17
					&& !this.hintCells.contains(new Integer((col << 24) + (row << 16) + (col + 1 << 8) + row))) {
				this.hintCells.addElement(new Integer((col << 24) + (row << 16) + (col + 1 << 8) + row));
			}
			if (row > 0 && row - 1 != fromRow && this.boardColors[row - 1][col] == kind && this.cells[row - 1][col].state == 0 && this.boardColors[row - 1][col] != 9
					&& this.boardColors[row - 1][col] != 8 && this.boardColors[row - 1][col] != 17
					&& !this.hintCells.contains(new Integer((col << 24) + (row - 1 << 16) + (col << 8) + row))) {
				this.hintCells.addElement(new Integer((col << 24) + (row - 1 << 16) + (col << 8) + row));
			}
			if (row < 7 && row + 1 != fromRow && this.boardColors[row + 1][col] == kind && this.cells[row + 1][col].state == 0 && this.boardColors[row + 1][col] != 9
					&& this.boardColors[row + 1][col] != 8 && this.boardColors[row + 1][col] != 17
					&& !this.hintCells.contains(new Integer((col << 24) + (row << 16) + (col << 8) + (row + 1)))) {
				this.hintCells.addElement(new Integer((col << 24) + (row << 16) + (col << 8) + (row + 1)));
			}
		}
	}

	/**
	 * Collapses each interior column from the bottom up. Empty rows (kind 1) are pushed on
	 * freeStack, and each chip above moves into the lowest free row, freeing its own row. Moves
	 * get delays of 0, 45, 90 and so on. The rows still free are refilled with new Cells that
	 * start refillCount rows above their slots. The return value becomes boardDirty, so matches
	 * are rechecked after the fall.
	 */
	private boolean dropChips() {
		boolean movedAny = false;
		for (int column = 1; column < 8; column++) {
			short shiftDelay = 0;
			// Each of rows 1 to 7 is pushed at most once, so seven slots are enough.
			final byte[] freeStack = new byte[7];
			byte freeBase = 0;
			byte freeTop = 0;
			for (int row = 8; row > 0; row--) {
				if (this.boardColors[row][column] == 1) {
					freeStack[freeTop++] = (byte)row;
				}
				if (this.boardColors[row][column] > 1 && freeTop - freeBase > 0) {
					// A chip with state 45 or more does not fall. The free rows below it are reset
					// to empty cells and dropped from the stack, so nothing above can pass it and
					// those rows stay empty in this pass.
					if (this.cells[row][column].state >= 45) {
						System.out.println("element state freeze");
						for (int rowInStack = freeBase; rowInStack < freeTop; rowInStack++) {
							final byte targetRow = freeStack[rowInStack];
							this.cells[targetRow][column] = null;
							this.cells[targetRow][column] = new Cell();
							this.boardColors[targetRow][column] = 1;
							this.cells[targetRow][column].setup(this.boardColors[targetRow][column], column, targetRow, (byte)0);
						}
						freeTop = 0;
						freeBase = 0;
					}
					else {
						final byte targetRow = freeStack[freeBase];
						final int homeCol = this.cells[row][column].col;
						this.cells[targetRow][homeCol] = null;
						this.cells[targetRow][homeCol] = this.cells[row][column];
						this.cells[targetRow][homeCol].setFall(freeStack[freeBase++] - this.cells[row][column].homeRow);
						this.cells[targetRow][homeCol].delay = shiftDelay;
						shiftDelay += 45;
						movedAny = true;
						freeStack[freeTop++] = (byte)row;
					}
				}
			}
			if (freeTop - freeBase > 0) {
				final int refillCount = freeTop - freeBase;
				// The top refill gets the largest delay and each lower one 45 less, so the
				// refilled chips land after the shifted chips above them.
				short refillDelay = (short)(shiftDelay + refillCount * 45);
				for (int rowInStack = freeBase; rowInStack < freeTop; rowInStack++) {
					final byte targetRow = freeStack[rowInStack];
					this.cells[targetRow][column] = null;
					this.cells[targetRow][column] = new Cell();
					if (this.specialLimit > this.specialSpawned && Game.random(50) == 0) {
						this.cells[targetRow][column].setup((byte)9, column, targetRow - refillCount, (byte)0);
						this.specialSpawned++;
					}
					else if (GameField.bonusLevel) {
						this.cells[targetRow][column].setup((byte)0, column, targetRow - refillCount, (byte)0);
					}
					else {
						this.cells[targetRow][column].setup((byte)(10 + Game.random(5)), column, targetRow - refillCount, (byte)0);
						// Each crystal collected earlier (pendingCrystals) comes back on one
						// refilled chip, so the crystal count on the board stays level.
						if (this.pendingCrystals > 0) {
							this.cells[targetRow][column].crystal = true;
							this.pendingCrystals--;
						}
					}
					this.cells[targetRow][column].setFall(refillCount);
					this.cells[targetRow][column].delay = refillDelay;
					refillDelay -= 45;
				}
				movedAny = true;
			}
		}
		return movedAny;
	}

	/**
	 * Records a pick at (col, row). It is ignored while busy, during the final blast or a totem,
	 * warp or drop effect, and just after a bonus 0 or 3 blast. Kinds 0, 1, 8 and 9 are never
	 * taken, nor are cells with a positive state; kinds 2 to 7 are taken only with Game.debugKeys.
	 * Picking the first cell again cancels. A second pick at distance 1 starts the swap. A more
	 * distant pick is discarded and the first pick stays.
	 */
	private void selectCell(final byte col, final byte row, final boolean unusedFlag) {
		if (!this.busy && this.cells[row][col].kind != 9 && this.cells[row][col].kind != 8 && this.cells[row][col].kind != 0) {
			if (!this.finalBlast && !this.totemBusy && !this.warpActive && !this.dropActive
					&& (!this.brokeChain || this.lastBonusType != 0 && this.lastBonusType != 3)) {
				if (this.cells[row][col].state <= 0 && this.cells[row][col].kind != 1) {
					if (!Game.debugKeys && this.cells[row][col].kind >= 2 && this.cells[row][col].kind <= 7) {
						return;
					}
					if (this.selectedCount > 3) {
						return;
					}
					if (this.selectedPos[0] == col && this.selectedPos[1] == row) {
						this.swapState = 0;
						this.selectedCount = 0;
						this.highlightFrame = 0;
						this.selectTimer = 0;
						this.selectedPos[0] = -1;
						this.selectedPos[1] = -1;
						return;
					}
					this.selectedPos[this.selectedCount++] = col;
					this.selectedPos[this.selectedCount++] = row;
					this.cursorX = col;
					this.cursorY = row;
					this.cursorTargetX = 32 * this.cursorX << 16;
					this.cursorTargetY = 32 * this.cursorY << 16;
					if (this.selectedCount == 4) {
						this.idleHintTimer = 0;
						if (Math.abs(this.selectedPos[0] - this.selectedPos[2]) + Math.abs(this.selectedPos[1] - this.selectedPos[3]) == 1) {
							this.swapState = 1;
							this.highlightFrame = 0;
							this.selectTimer = 0;
							return;
						}
						this.selectedCount = 2;
					}
				}
			}
			return;
		}
		System.out.println("element warp");
	}

	/**
	 * Advances the field by delta milliseconds. In phase 4 each call runs a fixed order of steps:
	 * cursor glide, floating scores, hints, refill requests, intro and outro (both return early),
	 * cell removal, the swap, match search, falls, effects, totems, timers and tips. busy is
	 * rebuilt from the cells on every call, and most board steps wait for it to be false, so each
	 * stage starts only after the previous animation has settled.
	 */
	final void update(final long delta) {
		if (this.released) {
			return;
		}
		if (this.phase == 0) {
			if (!Game.menuOpen && Game.visible) {
				this.paintable = false;
				Game.showScreen((byte)1, (byte)0);
				this.phase = 2;
			}
			else {
				this.phase = 3;
			}
		}
		else if (this.phase == 1) {
			if (Game.menuOpen) {
				this.phase = 3;
			}
			else {
				this.paintable = false;
				Game.showScreen((byte)2, (byte)0);
				this.phase = 2;
			}
		}
		else if (this.phase == 2) {
			if (Game.menuOpen) {
				this.phase = 3;
			}
			else {
				this.paintable = false;
				Game.showScreen((byte)5, (byte)0);
				this.phase = 3;
			}
		}
		else if (this.phase == 3) {
			if (!this.animating) {
				Game.showLoading((byte)20);
				this.loadField();
				Game.nextLoadStep();
				this.animating = true;
				this.phase = 4;
			}
			else {
				this.phase = 4;
				this.resetGame();
			}
		}
		else if (this.phase == 4) {
			// The step is computed once as a hundredth of the remaining distance per millisecond,
			// so a glide takes about 100 ms. For example, 32 pixels gives (32 << 16) / 100 = 20971
			// per ms. The clamps stop the cursor exactly on the target.
			if (this.cursorMoving) {
				if (!this.cursorStepReady) {
					this.cursorStepY = (this.cursorTargetY - this.cursorY16) / 100;
					this.cursorStepX = (this.cursorTargetX - this.cursorX16) / 100;
					this.cursorStepReady = true;
				}
				else {
					this.cursorY16 = (int)(this.cursorY16 + this.cursorStepY * delta);
					this.cursorX16 = (int)(this.cursorX16 + this.cursorStepX * delta);
					if (this.cursorStepX < 0) {
						this.cursorX16 = this.cursorX16 < this.cursorTargetX ? this.cursorTargetX : this.cursorX16;
					}
					else if (this.cursorStepX > 0) {
						this.cursorX16 = this.cursorX16 > this.cursorTargetX ? this.cursorTargetX : this.cursorX16;
					}
					if (this.cursorStepY < 0) {
						this.cursorY16 = this.cursorY16 < this.cursorTargetY ? this.cursorTargetY : this.cursorY16;
					}
					else if (this.cursorStepY > 0) {
						this.cursorY16 = this.cursorY16 > this.cursorTargetY ? this.cursorTargetY : this.cursorY16;
					}
					if (this.cursorTargetX == this.cursorX16 && this.cursorTargetY == this.cursorY16) {
						this.cursorStepReady = false;
						this.cursorMoving = false;
					}
				}
			}
			if (this.scoreValues.size() > 0) {
				for (int i = 0; i < this.scoreValues.size(); ++i) {
					// Each floating score lives 2000 ms. When one expires, all chain labels are
					// dropped with it.
					final int lifetime = (int)(((Integer)this.scoreLifetimes.elementAt(i)).intValue() - delta);
					if (lifetime < 0) {
						this.scoreValues.removeElementAt(i);
						this.scorePositions.removeElementAt(i);
						this.scoreLifetimes.removeElementAt(i);
						this.chainLabels.removeAllElements();
					}
					else {
						this.scoreLifetimes.setElementAt(new Integer(lifetime), i);
					}
				}
			}
			// A hint appears on request or after 4000 ms of idle play, stepping through hintCells
			// in turn. hintRect covers both cells. For example, hint 4, 4, 5, 4 gives x 96 to 160
			// and y 143 to 175.
			if (this.hintCells.size() > 0 && !this.hintVisible && !this.busy && (this.hintRequested || this.idleHintTimer >= 4000) && !GameField.bonusLevel) {
				final int hint = ((Integer)this.hintCells.elementAt(this.hintIndex)).intValue();
				if (this.hintIndex + 1 < this.hintCells.size()) {
					++this.hintIndex;
				}
				else {
					this.hintIndex = 0;
				}
				this.hintRect[0] = (short)(0 + 32 * ((hint >> 24) - 1));
				this.hintRect[1] = (short)(47 + 32 * ((hint >> 16 & 0xFF) - 1));
				this.hintRect[2] = (short)(32 + 32 * ((hint >> 8 & 0xFF) - 1));
				this.hintRect[3] = (short)(79 + 32 * ((hint & 0xFF) - 1));
				// When both halves share a column, the swap is vertical and the arrow is drawn
				// rotated.
				if (hint >> 24 == (hint >> 8 & 0xFF)) {
					this.hintHorizontal = false;
				}
				else {
					this.hintHorizontal = true;
				}
				// All 20 trail points start on the rectangle's top-left corner.
				for (int j = 0; j < 20; ++j) {
					this.hintPath[2 * j] = this.hintRect[0];
					this.hintPath[2 * j + 1] = this.hintRect[1];
				}
				this.hintTimer = 0;
				this.hintVisible = true;
				this.hintBlink = false;
			}
			else if (this.hintVisible) {
				// A hint hides as soon as cells start moving, or after it has been shown for 4000
				// ms.
				if (this.busy) {
					this.hintVisible = false;
					this.hintRequested = false;
				}
				if (this.hintTimer > 4000) {
					this.idleHintTimer = 0;
					this.hintRequested = false;
					this.hintVisible = false;
				}
				else {
					this.hintTimer = (short)(this.hintTimer + delta);
				}
			}
			// playing turns on at the first settled frame. It enables the idle hint timer and the
			// clock.
			if (!this.playing && !this.busy) {
				this.playing = true;
			}
			if (this.playing && !this.busy) {
				this.idleHintTimer = (short)(this.idleHintTimer + delta);
			}
			else {
				this.idleHintTimer = 0;
			}
			if (this.hintVisible) {
				// The trail gains 192 units per second. For example, a 50 ms frame adds 9. Each 4
				// units shift the 20-point trail by one point and move its head 4 pixels clockwise
				// along the top, right, bottom and left edges, carrying any leftover step past a
				// corner.
				final int advance = (int)(delta * 192L) / 1000;
				this.hintFraction += advance;
				int step = 4;
				// The hint outline runs clockwise around the two cells of the suggested swap.
				while (this.hintFraction > 4) {
					this.hintFraction -= 4;
					for (int k = 19; k > 0; --k) {
						this.hintPath[2 * k] = this.hintPath[2 * (k - 1)];
						this.hintPath[2 * k + 1] = this.hintPath[2 * (k - 1) + 1];
					}
					if (this.hintPath[1] == this.hintRect[1]) {
						if (this.hintPath[0] + step < this.hintRect[2]) {
							this.hintPath[0] += step;
						}
						else {
							step -= this.hintRect[2] - this.hintPath[0];
							this.hintPath[0] = this.hintRect[2];
						}
					}
					if (this.hintPath[0] == this.hintRect[2]) {
						if (this.hintPath[1] + step < this.hintRect[3]) {
							this.hintPath[1] += step;
						}
						else {
							step -= this.hintRect[3] - this.hintPath[1];
							this.hintPath[1] = this.hintRect[3];
						}
					}
					if (this.hintPath[1] == this.hintRect[3]) {
						if (this.hintPath[0] - step > this.hintRect[0]) {
							this.hintPath[0] -= step;
						}
						else {
							step -= this.hintPath[0] - this.hintRect[0];
							this.hintPath[0] = this.hintRect[0];
						}
					}
					if (this.hintPath[0] == this.hintRect[0]) {
						if (this.hintPath[1] - step > this.hintRect[1]) {
							this.hintPath[1] -= step;
						}
						else {
							step -= this.hintPath[1] - this.hintRect[1];
							this.hintPath[1] = this.hintRect[1];
						}
					}
				}
			}
			// State 1 is set further down when no swap can make a line. Bonus levels rebuild the
			// round and empty the undo stack. Normal levels clear the pick, start every column
			// falling and move to state 2, which waits for the cells to settle.
			if (this.refillState == 1) {
				if (GameField.bonusLevel) {
					this.outroShowing = true;
					this.fillBoard();
					this.backIndex = -1;
					this.saveBackMove = true;
					this.refillState = 0;
					System.out.println("refill");
				}
				else {
					this.selectedCount = 0;
					this.selectedPos[0] = -1;
					this.selectedPos[1] = -1;
					this.selectTimer = 0;
					this.refreshing = false;
					this.refillState = 2;
					this.dropAll();
				}
			}
			// Every 10 seconds the column offsets are re-rolled, with a spread of -20 plus
			// Game.random(40).
			if (this.animTimer < 10000) {
				this.animTimer = (int)(this.animTimer + delta);
			}
			else {
				for (int l = 1; l < 8; ++l) {
					this.tileOffsets[l] = -(l << 5 << 16) + (-20 + Game.random(40) << 16);
				}
				this.refreshing = false;
				this.animTimer = 0;
			}
			// With one cell picked, the highlight advances one frame per 50 ms and wraps at 12.
			// For example, 120 ms of timer adds 2 frames and leaves 20.
			if (this.selectTimer > 50) {
				this.highlightFrame += this.selectTimer / 50;
				this.selectTimer %= 50;
				this.highlightFrame = this.highlightFrame < 12 ? this.highlightFrame : (byte)(this.highlightFrame % 12);
			}
			else if (this.selectedCount == 2) {
				this.selectTimer = (short)(this.selectTimer + delta);
			}
			if (this.frameTimer > 150) {
				if (this.frameIndex == 5) {
					this.frameIndex = 0;
				}
				else {
					++this.frameIndex;
				}
				this.frameTimer = 0;
			}
			else {
				this.frameTimer = (int)(this.frameTimer + delta);
			}
			if (this.selectedCount == 2 || this.selectedCount == 4) {
				this.scrollOffset = (int)(this.scrollOffset + delta * 10000L);
				if (this.scrollOffset > 4194304) {
					this.scrollOffset = -4194304;
				}
			}
			// The banner band opens 10 pixels per frame up to 106. bannerDelay counts up from -10,
			// and at 120 the contents show. A normal level shows three countdown frames of 500 ms
			// each; a bonus round shows a panel, then the round text after 1000 ms. The intro ends
			// after 2000 ms (3000 on bonus levels), and no play logic runs meanwhile.
			if (this.introShowing) {
				if (this.bannerX < 106 && !this.bannerOut) {
					this.bannerX += 10;
				}
				else if (this.bannerDelay > 0 && this.bannerOut) {
					this.bannerX = (short)(this.bannerX - delta);
				}
				if (!this.bannerFinished) {
					this.bannerDelay = (short)(this.bannerDelay + delta);
				}
				if (this.bannerDelay >= 120 && this.bannerTimer < 1000) {
					this.bannerFinished = true;
					this.bannerDelay = 120;
				}
				if (this.bannerFinished) {
					if (GameField.bonusLevel) {
						if (this.bannerFrame > 1000) {
							this.roundShown = true;
						}
						if (this.bannerFrame > 2000) {
							this.bannerFrame = 0;
							this.bannerFinished = false;
							this.bannerOut = true;
						}
						this.bannerFrame = (short)(this.bannerFrame + delta);
					}
					else {
						if (!this.bannerSound) {
							Game.playSound(14);
							this.bannerSound = true;
						}
						if (this.bannerFrame > 500) {
							++this.bannerStep;
							this.bannerFrame = 0;
						}
						else {
							this.bannerFrame = (short)(this.bannerFrame + delta);
						}
						if (this.bannerStep == 3) {
							this.bannerStep = 0;
							this.bannerFrame = 0;
							this.bannerFinished = false;
							this.bannerOut = true;
						}
					}
				}
				this.bannerTimer = (int)(this.bannerTimer + delta);
				if (this.bannerTimer > (GameField.bonusLevel ? 3000 : 2000)) {
					this.introShowing = false;
					this.bannerOut = false;
					this.bannerX = 0;
					this.roundShown = false;
					this.bannerTimer = 0;
					this.bannerSound = false;
				}
				return;
			}
			// The outro band opens by delta pixels per frame and closes after 1500 ms. At 2000 ms
			// a normal level starts the final blast and message 22, while a bonus round replays
			// the intro and moves to phase 5.
			if (!this.busy && this.outroShowing) {
				if (this.bannerX < 106 && !this.bannerOut) {
					this.bannerX = (short)(this.bannerX + delta);
				}
				else if (this.bannerDelay > 0 && this.bannerOut) {
					this.bannerX = (short)(this.bannerX - delta);
				}
				if (!this.bannerFinished) {
					this.bannerDelay = (short)(this.bannerDelay + delta);
				}
				if (this.bannerDelay >= 120 && this.bannerTimer < 1000) {
					this.bannerFinished = true;
					this.bannerDelay = 120;
				}
				if (this.bannerTimer >= 1500) {
					this.bannerFinished = false;
					this.bannerOut = true;
				}
				if (this.bannerTimer > 2000) {
					this.outroShowing = false;
					this.bannerOut = false;
					this.bannerTimer = 0;
					this.bannerDelay = -10;
					if (!GameField.bonusLevel) {
						this.finalBlast = true;
						this.bannerX = 0;
						Game.showMessage((short)22, 10000, (byte)0);
						Game.transitionData = null;
						Game.showing = false;
					}
					else {
						this.introShowing = true;
						this.phase = 5;
					}
				}
				this.bannerTimer = (int)(this.bannerTimer + delta);
				return;
			}
			// During the final blast every remaining bonus chip is flagged, so they all fire
			// before the results are shown.
			if (this.finalBlast && !GameField.bonusLevel) {
				for (int row = 8; row > 0; --row) {
					for (int col = 0; col < 9; ++col) {
						if (this.cells[row][col].bonus != -1 && this.boardColors[row][col] != 1) {
							this.markedCells[row][col] = true;
						}
					}
				}
			}
			// busy is rebuilt from each cell's update below.
			this.busy = false;
			// The two cells only start moving here. The grid exchange happens when they settle and
			// swapState is 2.
			if (this.swapState == 1) {
				this.cells[this.selectedPos[1]][this.selectedPos[0]].moveTo(this.selectedPos[2], this.selectedPos[3]);
				this.cells[this.selectedPos[3]][this.selectedPos[2]].moveTo(this.selectedPos[0], this.selectedPos[1]);
				this.swapState = 2;
			}
			// Removal runs from the bottom row up. A flagged cell with survive loses its flag
			// once. A flagged cell that is not yet destroyed starts dying. A destroyed cell
			// records a blast, collects its crystal, fires its bonus and becomes empty (kind 1).
			for (int row = 8; row > 0; --row) {
				for (int col = 0; col < 9; ++col) {
					if (this.markedCells[row][col]) {
						if (this.cells[row][col].survive) {
							System.out.println("survive");
							this.markedCells[row][col] = false;
							this.cells[row][col].survive = false;
						}
						else if (this.cells[row][col].destroyed) {
							this.lastKind = (byte)(this.cells[row][col].kind - 10);
							// -9 and -10 are kinds 1 and 0, which are not chips and get no blast.
							if (this.lastKind != -9 && this.lastKind != -10) {
								this.removedChips.addElement(new Integer(this.cells[row][col].posX));
								this.removedChips.addElement(new Integer(this.cells[row][col].posY));
								this.removedChips.addElement(new Byte(this.lastKind));
							}
							if (this.cells[row][col].crystal) {
								++GameField.crystalCount;
								this.idleCounter = 0;
								// Crystals past stackLimit still count toward the score, but they
								// no longer enter the stack or fly.
								if (GameField.crystalCount <= this.stackLimit) {
									this.crystalStack[GameField.crystalCount - 1] = this.lastKind;
									final byte newMultiplier = (byte)(GameField.crystalCount / 5 + 1);
									if (newMultiplier > GameField.multiplier) {
										GameField.multiplier = newMultiplier;
										Game.playSound(6);
									}
									if (this.lastKind != -9 && this.lastKind != -10) {
										// The flight starts from the cell centre with the distance
										// to x 224, y 262 as its speed. Because update scales that
										// speed by delta * 70 in 16.16 fixed point, every flight
										// takes about 65536 / 70 = 936 ms, whatever its length.
										final int startX = this.cells[row][col].posX + 16;
										final int startY = this.cells[row][col].posY + 16;
										this.effectList.addElement(new Integer(startX << 16));
										this.effectList.addElement(new Integer(startY << 16));
										this.effectList.addElement(new Integer(224 - startX));
										this.effectList.addElement(new Integer(262 - startY));
										this.effectList.addElement(new Integer(this.lastKind));
										// From the second crystal on, the column target rises one
										// step per crystal.
										if (GameField.crystalCount > 1) {
											this.stackTarget -= this.stackStep;
										}
									}
									++this.crystalsBroken;
									this.crystalFlag = true;
									this.stackPending = true;
								}
								this.cells[row][col].crystal = false;
								++this.pendingCrystals;
							}
							if (this.cells[row][col].bonus != -1 && this.boardColors[row][col] != 1) {
								switch (this.cells[row][col].bonus) {
								case 0: {
									// patternIndex walks the whole mask, including cells outside
									// the board, so the mask stays aligned with the cells it
									// covers.
									int patternIndex = 0;
									switch (this.bonusLevels[0]) {
									case 0:
										for (int r = row - 1; r < row + 2; ++r) {
											for (int c = col - 1; c < col + 2; ++c) {
												if (c > 0 && c < 8 && r > 0 && r < 8) {
													this.markedCells[r][c] |= this.explosionPatterns[0][patternIndex];
												}
												++patternIndex;
											}
										}
										break;
									case 1:
										for (int r = row - 1; r < row + 2; ++r) {
											for (int c = col - 1; c < col + 2; ++c) {
												if (c > 0 && c < 8 && r > 0 && r < 8) {
													this.markedCells[r][c] = true;
												}
											}
										}
										break;
									case 2:
										for (int r = row - 2; r < row + 3; ++r) {
											for (int c = col - 2; c < col + 3; ++c) {
												if (c > 0 && c < 8 && r > 0 && r < 8) {
													this.markedCells[r][c] |= this.explosionPatterns[1][patternIndex];
												}
												++patternIndex;
											}
										}
										break;
									case 3:
										for (int r = row - 2; r < row + 3; ++r) {
											for (int c = col - 2; c < col + 3; ++c) {
												if (c > 0 && c < 8 && r > 0 && r < 8) {
													this.markedCells[r][c] |= this.explosionPatterns[2][patternIndex];
												}
												++patternIndex;
											}
										}
										break;
									default:
										break;
									}
									break;
								}
								case 2: {
									// Collects every chip of the exploding kind, scanning from the
									// bottom row up; kind 17 is included from level 2. At level 0
									// only the first two thirds are removed (9 matches give 6), so
									// the lower cells go first. At level 3 the last removed cell
									// also gets bonus 0.
									final Vector sameKind = new Vector();
									final byte kind = this.cells[row][col].kind;
									for (int r = 8; r > 0; --r) {
										for (int c = 0; c < 9; ++c) {
											if (this.cells[r][c].kind == kind || this.bonusLevels[2] > 1 && this.cells[r][c].kind == 17) {
												sameKind.addElement(new Integer(r << 8 | c & 0xFF));
											}
										}
									}
									final byte count = (byte)(this.bonusLevels[2] > 0 ? sameKind.size() : 2 * sameKind.size() / 3);
									for (int k = 0; k < count; ++k) {
										final int packed = ((Integer)sameKind.elementAt(k)).intValue();
										this.markedCells[packed >> 8][packed & 0xFF] = true;
										if (this.bonusLevels[2] == 3 && k == count - 1) {
											this.cells[packed >> 8][packed & 0xFF].bonus = 0;
										}
									}
									break;
								}
								case 3:
									// Level 0 clears the column above the chip, 1 the whole row, 2
									// both, and 3 the whole column and row.
									switch (this.bonusLevels[3]) {
									case 0:
										for (int r = row - 1; r > 0; --r) {
											this.markedCells[r][col] = true;
										}
										break;
									case 1:
										for (int c = 1; c < 8; ++c) {
											this.markedCells[row][c] = true;
										}
										break;
									case 2:
										for (int r = row - 1; r > 0; --r) {
											this.markedCells[r][col] = true;
										}
										for (int c = 1; c < 8; ++c) {
											this.markedCells[row][c] = true;
										}
										break;
									case 3:
										for (int r = 7; r > 0; --r) {
											this.markedCells[r][col] = true;
										}
										for (int c = 1; c < 8; ++c) {
											this.markedCells[row][c] = true;
										}
										break;
									default:
										break;
									}
									break;
								case 4:
									if (!this.finalBlast) {
										this.allHintsShown = true;
									}
									break;
								case 5:
									if (!this.finalBlast) {
										this.orangeActive = true;
										this.timeFromBonusChip = true;
										// For example, a factor of 5 adds 5000 ms to the clock.
										this.timeLeft += this.bonusMultipliers[this.bonusLevels[5]] * 1000;
									}
									break;
								default:
									break;
								}
								// Once a bonus 0 or 3 has been recorded, it stays until the board
								// settles. selectCell refuses picks meanwhile, and paint draws the
								// matching blast.
								if (this.lastBonusType != 0 && this.lastBonusType != 3) {
									this.lastBonusType = this.cells[row][col].bonus;
								}
								this.brokeChain = true;
								++this.chainStreak;
								++Game.chainTotal;
								this.totemBusy = false;
							}
							// Removing any totem 4 target schedules new crystals once. The list is
							// then emptied.
							if (!this.dropCells.isEmpty()) {
								for (int k = 0; k < this.dropCells.size(); ++k) {
									final short packed = ((Short)this.dropCells.elementAt(k)).shortValue();
									if (packed >> 8 == row && (packed & 0xFF) == col) {
										this.pendingDrop = true;
										break;
									}
								}
								this.dropCells.removeAllElements();
							}
							// The emptied cell keeps its Cell object with kind 1. dropChips fills
							// it later.
							this.boardColors[row][col] = 1;
							this.cells[row][col].kind = 1;
							this.cells[row][col].destroyed = false;
							this.markedCells[row][col] = false;
							this.cells[row][col].bonus = -1;
						}
						else {
							this.cells[row][col].dying = true;
						}
					}
					// The Cell changed its own kind, so boardColors is brought back in line for
					// findMatches.
					if (this.cells[row][col].kindChanged) {
						this.cells[row][col].kindChanged = false;
						this.boardColors[row][col] = this.cells[row][col].kind;
					}
					// The call comes first so every cell is updated even after one has already
					// reported busy.
					this.busy = this.cells[row][col].update(delta) || this.busy;
				}
			}
			// Refill state 2 waits until no message is showing and every cell has settled, then
			// assigns the new kinds.
			if (!Game.showing && !this.busy && this.refillState == 2) {
				this.refillCells();
				this.busy = true;
				this.refillState = 0;
			}
			// The drop marker plays five frames of about 40 ms each. Then the queued cells get
			// their crystals.
			if (this.dropActive) {
				this.dropTimer = (short)(this.dropTimer + delta);
				if (this.dropTimer > 40) {
					++this.dropFrame;
					this.dropTimer = 0;
				}
				if (this.dropFrame == 5) {
					this.dropFrame = 0;
					this.dropTimer = 0;
					for (int i = 0; i < this.dropQueue.size(); ++i) {
						final short packed = ((Short)this.dropQueue.elementAt(i)).shortValue();
						this.cells[packed >> 8][packed & 0xFF].crystal = true;
					}
					this.dropQueue.removeAllElements();
					this.dropActive = false;
				}
			}
			// Queues bonusStats[4] random cells from rows and columns 1 to 6 that are neither
			// destroyed nor dying. The animation above gives them crystals afterwards.
			if (this.pendingDrop) {
				final byte[] position = new byte[2];
				boolean alreadyChosen = false;
				final short[] chosen = new short[this.bonusStats[4]];
				int placed = 1;
				while (placed <= this.bonusStats[4]) {
					while (true) {
						position[0] = (byte)(Game.random(6) + 1);
						position[1] = (byte)(Game.random(6) + 1);
						for (int k = 0; k < chosen.length; ++k) {
							if (position[0] == chosen[k] >> 8 && position[1] == (chosen[k] & 0xFF)) {
								alreadyChosen = true;
								break;
							}
						}
						if (!this.cells[position[0]][position[1]].destroyed && !this.cells[position[0]][position[1]].dying
								&& (!this.cells[position[0]][position[1]].crystal || alreadyChosen)) {
							this.dropQueue.addElement(new Short((short)(position[0] << 8 | position[1])));
							chosen[this.dropQueue.size() - 1] = (short)(position[0] << 8 | position[1]);
							alreadyChosen = false;
							placed++;
							break;
						}
					}
				}
				this.pendingDrop = false;
				this.dropActive = true;
			}
			// Once both moving cells have settled, their Cell objects change places in the grid,
			// boardColors follows and the board is marked dirty, so the next check decides whether
			// the swap made a line.
			if (!this.busy && this.swapState == 2) {
				this.tempCell = this.cells[this.selectedPos[1]][this.selectedPos[0]];
				this.cells[this.selectedPos[1]][this.selectedPos[0]] = this.cells[this.selectedPos[3]][this.selectedPos[2]];
				this.cells[this.selectedPos[3]][this.selectedPos[2]] = this.tempCell;
				this.cells[this.selectedPos[1]][this.selectedPos[0]].moved = false;
				this.cells[this.selectedPos[3]][this.selectedPos[2]].moved = false;
				this.boardColors[this.selectedPos[1]][this.selectedPos[0]] = this.cells[this.selectedPos[1]][this.selectedPos[0]].kind;
				this.boardColors[this.selectedPos[3]][this.selectedPos[2]] = this.cells[this.selectedPos[3]][this.selectedPos[2]].kind;
				this.boardDirty = true;
				this.swapState = 3;
			}
			// The check runs only on a settled, dirty board. A found line keeps busy true so
			// removal starts; resetBlast restarts the blast timing and drops the previous blast
			// list. No line ends the chain.
			if (!this.busy && this.boardDirty) {
				this.busy = this.findMatches(true);
				if (!this.busy) {
					this.chainLevel = 1;
				}
				else {
					this.resetBlast();
				}
			}
			// With no line and no swap-back yet, the picks are exchanged and the swap replays from
			// state 1 to move the chips home. After the swap-back, or when a line was found, the
			// pick is cleared.
			if (this.swapState == 3) {
				if (!this.busy && !this.swapBack) {
					// No match: swap the two chips back.
					this.cursorX = this.selectedPos[0];
					this.cursorY = this.selectedPos[1];
					this.cursorStepReady = false;
					this.cursorMoving = false;
					this.cursorTargetX = -16 + 32 * this.cursorX << 16;
					this.cursorTargetY = 31 + 32 * this.cursorY << 16;
					this.cursorMoving = true;
					this.swapState = 1;
					final byte firstCol = this.selectedPos[0];
					this.selectedPos[0] = this.selectedPos[2];
					this.selectedPos[2] = firstCol;
					final byte firstRow = this.selectedPos[1];
					this.selectedPos[1] = this.selectedPos[3];
					this.selectedPos[3] = firstRow;
					this.swapBack = true;
				}
				else {
					this.swapState = 0;
					this.selectedCount = 0;
					this.selectedPos[3] = -1;
					this.selectedPos[2] = -1;
					this.selectedPos[1] = -1;
					this.selectedPos[0] = -1;
					this.swapBack = false;
				}
			}
			// For each column, the cell at its limit row is flagged when it holds kind 2 to 7 or
			// 9.
			if (!this.busy && !this.swapBack) {
				for (int col = 1; col < 8; ++col) {
					final byte kind;
					if (this.columnLimits[col] != -1 && ((kind = this.boardColors[this.columnLimits[col]][col]) >= 2 && kind <= 7 || kind == 9)) {
						this.markedCells[this.columnLimits[col]][col] = true;
					}
				}
			}
			if (!this.removedChips.isEmpty()) {
				this.updateBlast(delta);
			}
			if (!this.effectList.isEmpty()) {
				// The list is copied and refilled with only the flights still in progress. A
				// flight that reaches x 224 or y 262 (14680064 and 17170432 are those values
				// shifted by 16) ends and makes the stack rise.
				final Integer[] effects = new Integer[this.effectList.size()];
				this.effectList.copyInto(effects);
				this.effectList.removeAllElements();
				for (int i = 0; i < effects.length; i += 5) {
					final int x16 = effects[i].intValue();
					final int y16 = effects[i + 1].intValue();
					final int speedX = effects[i + 2].intValue();
					final int speedY = effects[i + 3].intValue();
					final int newX16 = (int)(x16 + speedX * delta * 70L);
					final int newY16 = (int)(y16 + speedY * delta * 70L);
					if (newX16 < 14680064 && newY16 < 17170432) {
						this.effectList.addElement(new Integer(newX16));
						this.effectList.addElement(new Integer(newY16));
						this.effectList.addElement(new Integer(speedX));
						this.effectList.addElement(new Integer(speedY));
						this.effectList.addElement(effects[i + 4]);
					}
					else {
						this.stackRising = true;
					}
				}
			}
			if (this.stackRising) {
				// The stack rises 1000 units per ms in 16.16 fixed point, about 15 pixels per
				// second. A sound plays once it reaches the target.
				if (this.stackY - delta * this.stackSpeed > this.stackTarget) {
					this.stackY = (int)(this.stackY - delta * this.stackSpeed);
				}
				else {
					this.stackY = this.stackTarget;
					this.stackRising = false;
					if (this.stackPending) {
						this.stackPending = false;
						Game.playSound(2);
					}
				}
			}
			// The lit totem's glow advances one frame per 100 ms, up to frame 3.
			if (this.selectedTotem != -1 && this.totemFrame < 3) {
				if (this.totemTimer < 100) {
					this.totemTimer = (int)(this.totemTimer + delta);
				}
				else {
					this.totemTimer = 0;
					++this.totemFrame;
				}
			}
			if (!this.busy && this.totemBusy) {
				this.totemBusy = false;
			}
			// The shake lasts 1000 ms, after which no totem is lit.
			if (this.totemShaking) {
				if (this.totemShakeTimer < 1000) {
					this.totemShakeTimer = (short)(this.totemShakeTimer + delta);
				}
				else {
					this.totemShakeTimer = 0;
					this.totemShaking = false;
					this.selectedTotem = -1;
				}
			}
			if (!this.busy && this.brokeChain) {
				this.brokeChain = false;
				this.lastBonusType = -1;
			}
			// Columns collapse only after everything has settled and no drop effect is running.
			if (!this.busy && !this.dropActive) {
				this.boardDirty = this.dropChips();
			}
			if (!this.busy && !this.boardDirty && this.bonusTriggered) {
				this.bonusTriggered = false;
			}
			// An armed totem fires only on a settled, unchanging board. usedCells holds five
			// entries, so bonusStats[0] + 1 and bonusStats[3] + 2 must stay at or below 5.
			if (this.totemPicked && !this.busy && !this.boardDirty && !this.brokeChain) {
				this.totemPicked = false;
				this.totemBusy = true;
				this.totemShaking = true;
				final short[][] usedCells = new short[5][2];
				switch (this.selectedTotem) {
				case 0:
					// Plus shapes are centred on distinct cells in rows and columns 2 to 6, so
					// their arms stay inside the interior.
					for (int i = 0; i < this.bonusStats[0] + 1; ++i) {
						boolean duplicate;
						byte row;
						byte col;
						do {
							duplicate = false;
							row = (byte)(Game.random(5) + 2);
							col = (byte)(Game.random(5) + 2);
							for (int k = 0; k < i; ++k) {
								if (usedCells[k][0] == row && usedCells[k][1] == col) {
									duplicate = true;
								}
							}
						} while (duplicate);
						usedCells[i][0] = row;
						usedCells[i][1] = col;
						this.markedCells[row][col] = true;
						this.markedCells[row][col - 1] = true;
						this.markedCells[row][col + 1] = true;
						this.markedCells[row - 1][col] = true;
						this.markedCells[row + 1][col] = true;
					}
					Game.playSound(9);
					break;
				case 1:
					this.orangeActive = true;
					this.timeLeft += this.bonusMultipliers[this.bonusStats[1]] * 1000;
					Game.playSound(11);
					break;
				case 2: {
					// Recolours 2 * bonusStats[2] + 4 interior cells to one new random plain kind.
					// Recoloured cells already hold that kind, so none is drawn twice. The board
					// is marked dirty when the warp animation ends.
					final byte newKind = (byte)(10 + Game.random(5));
					this.warpCells = new short[2 * this.bonusStats[2] + 4];
					this.warpActive = true;
					for (int i = 0; i < 2 * this.bonusStats[2] + 4; ++i) {
						byte row;
						byte col;
						do {
							row = (byte)(Game.random(7) + 1);
							col = (byte)(Game.random(7) + 1);
						} while (this.boardColors[row][col] == newKind);
						this.warpCells[i] = (short)(row | col << 8);
						this.boardColors[row][col] = newKind;
						this.cells[row][col].kind = newKind;
					}
					Game.playSound(13);
					break;
				}
				case 3:
					// 2x2 blocks are anchored at rows and columns 1 to 6, so the block stays
					// inside the interior.
					for (int i = 0; i < this.bonusStats[3] + 2; ++i) {
						boolean duplicate;
						byte row;
						byte col;
						do {
							duplicate = false;
							row = (byte)(Game.random(6) + 1);
							col = (byte)(Game.random(6) + 1);
							for (int k = 0; k < i; ++k) {
								if (usedCells[k][0] == row && usedCells[k][1] == col) {
									duplicate = true;
								}
							}
						} while (duplicate);
						usedCells[i][0] = row;
						usedCells[i][1] = col;
						this.markedCells[row][col] = true;
						this.markedCells[row + 1][col] = true;
						this.markedCells[row][col + 1] = true;
						this.markedCells[row + 1][col + 1] = true;
					}
					Game.playSound(12);
					break;
				case 4:
					// Flags every crystal cell and remembers it, so removing one of them triggers
					// new crystal drops.
					for (int row = 7; row > 0; --row) {
						for (int col = 1; col < 8; ++col) {
							if (this.cells[row][col].crystal) {
								this.dropCells.addElement(new Short((short)(row << 8 | col)));
								this.markedCells[row][col] = true;
							}
						}
					}
					Game.playSound(10);
					break;
				default:
					break;
				}
			}
			// Frames change every 100 ms. From frame 4 the added seconds rise at 3000 units per ms
			// and finish at 64 << 16, about 1400 ms later. The clock waits during frames 0 to 3.
			if (this.orangeActive) {
				if (this.orangeTimer > 100) {
					++this.orangeFrame;
					this.orangeTimer = 0;
				}
				else {
					this.orangeTimer = (short)(this.orangeTimer + delta);
				}
				if (this.orangeFrame > 3) {
					this.orangeOffset = (int)(this.orangeOffset + delta * 3000L);
				}
				if (this.orangeOffset > 4194304) {
					this.orangeActive = false;
					this.timeFromBonusChip = false;
					this.orangeFrame = 0;
					this.orangeOffset = 0;
					this.orangeTimer = 0;
				}
			}
			if (this.warpActive) {
				if (this.warpTimer > 40) {
					// More than one frame can be skipped when delta is large.
					this.warpFrame = (byte)(this.warpFrame + 1L + delta / 40L);
					this.warpTimer = 0;
				}
				else {
					this.warpTimer = (short)(this.warpTimer + delta);
				}
				if (this.warpFrame > 8) {
					this.warpActive = false;
					this.warpFrame = 0;
					this.warpCells = null;
					this.warpTimer = 0;
					this.boardDirty = true;
				}
			}
			// The bonus chip goes on a random interior cell without a bonus. Type 0 or 3 is drawn
			// from the unlocked ones (bonusLevels not -1). For a line of five or more, an unlocked
			// type among 1, 2, 4 and 5 replaces it.
			if (this.bonusChipDue && !this.busy && !this.boardDirty && !GameField.bonusLevel) {
				final byte[] position = new byte[2];
				do {
					position[0] = (byte)Game.random(7);
					position[1] = (byte)Game.random(7);
				} while (this.cells[position[0] + 1][position[1] + 1].bonus != -1);
				byte bonusType = -1;
				boolean chosen = false;
				final Vector candidates = new Vector();
				if (this.bonusLevels[0] != -1) {
					candidates.addElement(new Byte((byte)0));
				}
				if (this.bonusLevels[3] != -1) {
					candidates.addElement(new Byte((byte)3));
				}
				if (candidates.size() != 0) {
					bonusType = ((Byte)candidates.elementAt(Game.random(candidates.size()))).byteValue();
					chosen = true;
					candidates.removeAllElements();
				}
				if (this.bigBonusChipDue) {
					if (this.bonusLevels[1] != -1) {
						candidates.addElement(new Byte((byte)1));
					}
					if (this.bonusLevels[2] != -1) {
						candidates.addElement(new Byte((byte)2));
					}
					if (this.bonusLevels[4] != -1) {
						candidates.addElement(new Byte((byte)4));
					}
					if (this.bonusLevels[5] != -1) {
						candidates.addElement(new Byte((byte)5));
					}
					if (candidates.size() != 0) {
						bonusType = ((Byte)candidates.elementAt(Game.random(candidates.size()))).byteValue();
						chosen = true;
					}
				}
				if (chosen) {
					this.cells[position[0] + 1][position[1] + 1].bonus = bonusType;
					this.bonusChipShown = true;
				}
				this.bonusChipDue = false;
				this.bigBonusChipDue = false;
			}
			if (this.bonusChipShown) {
				if (this.bonusFrameTimer < 80) {
					this.bonusFrameTimer = (short)(this.bonusFrameTimer + delta);
				}
				else {
					for (int i = 0; i < this.bonusFrameIndex.length; ++i) {
						++this.bonusFrameIndex[i];
						if (this.bonusFrameIndex[i] >= this.bonusFrameCounts[i]) {
							this.bonusFrameIndex[i] = 0;
						}
					}
					this.bonusFrameTimer = 0;
				}
			}
			if (this.allHintsShown) {
				// Show-all-hints lasts the chosen factor in seconds; for example, 5 gives 5000 ms.
				if (this.allHintsTimer > this.bonusMultipliers[this.bonusLevels[4]] * 1000) {
					this.allHintsShown = false;
					this.allHintsTimer = 0;
				}
				else {
					this.allHintsTimer = (short)(this.allHintsTimer + delta);
				}
			}
			// The glow across bonus 2 chips sweeps about 0.1 pixel per ms and restarts after three
			// image widths.
			this.glowOffset = (int)(this.glowOffset + delta * 7000L);
			if (this.glowOffset >> 16 > 3 * this.bonusImages[2].getWidth()) {
				this.glowOffset = 0;
			}
			// sandShown is the sand level in 16.16 fixed point and moves toward sandLevel at 1000
			// units per ms. paint uses sandShown * sandWidth / 120, so a level of 60 fills half
			// the bar.
			if (this.sandRising) {
				this.sandShown = (int)(this.sandShown + delta * 1000L);
				if (this.sandShown > this.sandLevel << 16) {
					this.sandShown = this.sandLevel << 16;
					this.sandRising = false;
				}
			}
			else if (this.sandShown > this.sandLevel << 16) {
				this.sandShown = (int)(this.sandShown - delta * 1000L);
				if (this.sandShown < this.sandLevel << 16) {
					this.sandShown = this.sandLevel << 16;
				}
			}
			// Sand drains one unit per second while it is not rising.
			if (this.sandTimer > 1000 && !this.sandRising) {
				this.sandTimer = 0;
				if (this.sandLevel > 0) {
					--this.sandLevel;
				}
			}
			else {
				this.sandTimer = (int)(this.sandTimer + delta);
			}
			if (this.superActive) {
				// Super mode lasts superThresholds[bonusLevels[7]] seconds, or 10 when that level
				// is -1. Then the sand empties.
				final byte superSeconds = this.bonusLevels[7] == -1 ? (byte)10 : this.superThresholds[this.bonusLevels[7]];
				if (this.superTimer > superSeconds * 1000) {
					this.superTimer = 0;
					this.sandLevel = 0;
					this.sandShown = 0;
					this.superActive = false;
				}
				else {
					this.superTimer = (short)(this.superTimer + delta);
				}
			}
			// A round is cleared when no chip of kind 10 to 16 remains. Game.bonusRound wraps to 0
			// after the third round. A requested snapshot is pushed onto backStates, which holds
			// 20 entries.
			if (GameField.bonusLevel && !this.boardDirty && !this.busy) {
				this.removedChips.removeAllElements();
				boolean cleared = true;
				for (int row = 8; row > 0; --row) {
					for (int col = 0; col < 9; ++col) {
						if (this.cells[row][col].kind >= 10 && this.cells[row][col].kind <= 16) {
							cleared = false;
						}
					}
				}
				if (cleared || this.cheatClear) {
					++this.levelIndex;
					Game.bonusRound = this.levelIndex;
					if (this.levelIndex == 3) {
						Game.bonusRound = 0;
					}
					this.backIndex = -1;
					this.outroShowing = true;
					this.levelRestarted = true;
					this.cheatClear = false;
				}
				if (this.saveBackMove) {
					++this.backIndex;
					this.backStates[this.backIndex][0] = new byte[9][9];
					this.backStates[this.backIndex][1] = new byte[9][9];
					for (int row = 0; row < 9; ++row) {
						for (int col = 0; col < 9; ++col) {
							this.backStates[this.backIndex][0][row][col] = this.boardColors[row][col];
							this.backStates[this.backIndex][1][row][col] = this.cells[row][col].bonus;
						}
					}
					this.saveBackMove = false;
					System.out.println("add back move");
				}
			}
			// When no swap can make a line, a full refill is requested for the next update.
			if (!this.boardDirty && !this.busy && this.hintCells.size() == 0 && !this.swapBack) {
				this.refillState = 1;
			}
			// The clock runs only while playing and while the chain is shorter than three passes.
			// It counts down to 0 on normal levels and up on bonus levels.
			if (this.playing && this.chainLevel < 3 && (!this.orangeActive || this.orangeFrame >= 4)) {
				this.timeLeft = (int)(GameField.bonusLevel ? this.timeLeft + delta : this.timeLeft - delta < 0L ? 0L : this.timeLeft - delta);
			}
			// The final blast ends when every effect, fall and totem has finished, and results
			// follow in phase 5.
			if (this.finalBlast && !this.totemPicked && !this.totemShaking && !this.busy && !this.boardDirty && !this.brokeChain
					&& this.effectList.isEmpty() && this.removedChips.isEmpty()) {
				this.finalBlast = false;
				this.phase = 5;
			}
			// When the clock reaches 0 on a settled normal board, the outro starts.
			if (this.timeLeft == 0 && !GameField.bonusLevel && !this.totemPicked && !this.totemShaking && !this.busy && !this.boardDirty
					&& !this.brokeChain && this.effectList.isEmpty() && this.removedChips.isEmpty()) {
				this.outroShowing = true;
			}
			// Crystals are counted in 5-second windows; 10 in one window unlocks achievement 1.
			if (this.crystalTimer > 5000) {
				this.crystalTimer = 0;
				if (this.crystalsBroken >= 10) {
					Game.achievements[1] = true;
				}
				this.crystalsBroken = 0;
			}
			else {
				this.crystalTimer = (short)(this.crystalTimer + delta);
			}
			if (this.idleCounter > 30000 && !Game.achievements[10]) {
				if (!this.crystalFlag) {
					Game.achievements[10] = true;
				}
				this.crystalFlag = false;
			}
			else {
				this.idleCounter = (short)(this.idleCounter + delta);
			}
			if (!this.introShowing) {
				// Each tip is guarded by its tipsShown entry, so it appears at most once.
				if (!Game.showing && !this.busy && !Game.tipsShown[11] && this.selectedTotem == 3) {
					Game.showMessage((short)52, 10000, (byte)0);
					Game.tipsShown[11] = true;
				}
				if (!Game.showing && !this.busy && !Game.tipsShown[12] && this.selectedTotem == 3) {
					Game.showMessage((short)53, 10000, (byte)0);
					Game.tipsShown[12] = true;
				}
				if (this.bonusChipShown && !Game.showing && !this.busy && !Game.tipsShown[7] && Game.levelCounter == 0 && GameField.totalPoints > 0) {
					Game.showMessage((short)48, 10000, (byte)0);
					Game.tipsShown[7] = true;
				}
				if (!Game.showing && !this.busy && !Game.tipsShown[3] && Game.levelCounter == 0 && GameField.totalPoints > 0) {
					Game.showMessage((short)44, 10000, (byte)0);
					Game.tipsShown[3] = true;
				}
				if (!Game.showing && !this.busy && !Game.tipsShown[4] && Game.levelCounter == 0) {
					Game.showMessage((short)45, 10000, (byte)0);
					Game.tipsShown[4] = true;
				}
				if (!Game.showing && !this.busy && !Game.tipsShown[5] && Game.levelCounter == 0) {
					Game.showMessage((short)46, 10000, (byte)0);
					Game.tipsShown[5] = true;
				}
				if (!Game.showing && !this.busy && !Game.tipsShown[13] && Game.levelCounter == 0 && GameField.bonusLevel) {
					Game.showMessage((short)54, 10000, (byte)0);
					Game.tipsShown[13] = true;
				}
				if (!Game.showing && !this.busy && !Game.tipsShown[14] && Game.levelCounter == 0 && GameField.bonusLevel) {
					Game.showMessage((short)146, 10000, (byte)0);
					Game.tipsShown[14] = true;
				}
				if (!Game.showing && !this.busy && !Game.tipsShown[15] && Game.levelCounter == 0 && GameField.bonusLevel) {
					Game.showMessage((short)202, 10000, (byte)0);
					Game.tipsShown[15] = true;
				}
			}
			Game.timeLeft = this.timeLeft;
			GameField.idleTimer += delta;
			if (GameField.idleTimer >= 20000) {
				GameField.idleTimer = 0;
				Game.screen.redraw();
			}
		}
		// On a bonus level, finishing round 3 returns to the menu state, opens the next chapter
		// and releases the field. Otherwise the next round's goal is loaded and phase 3 rebuilds
		// the board through resetGame, since animating is already true.
		if (this.phase == 5) {
			if (GameField.bonusLevel) {
				if (this.levelIndex == 3) {
					Game.previousState = Game.state;
					Game.state = 0;
					Game.screen.progress.selection = 0;
					this.phase = 3;
					++Game.chapterIndex;
					Game.bonusActive = false;
					Game.bonusRound = 0;
					LevelMenu.refresh = true;
					if (this.levelRestarted) {
						++Game.selectedLevel;
						++Game.levelOffset;
						LevelMenu.updateProgress(Game.selectedLevel);
					}
					this.releaseField();
					return;
				}
				this.levelGoal = this.levelGoals[3 * Game.chapterIndex + this.levelIndex];
				this.introShowing = true;
				this.outroShowing = false;
				this.bannerTimer = 0;
				this.bannerDelay = -10;
				this.bannerFinished = false;
				this.bannerX = 0;
				this.bannerOut = false;
				this.roundShown = true;
				this.phase = 3;
				return;
			}
			Game.showing = false;
			Game.levelScore = GameField.totalPoints;
			if (Game.debugKeys && this.cheatScore) {
				Game.levelScore = GameField.totalPoints + 1200000 * (Game.doubleBonus ? 2 : 1);
				this.cheatScore = false;
			}
			// Crystal points are count times the value for level bonusLevels[8] + 1 times the
			// multiplier. For example, 10 crystals at level 0 give 10 * 500 * 3 = 15000.
			final short[] crystalValues = {300, 500, 600, 700, 800};
			Game.crystalScore = GameField.crystalCount * crystalValues[this.bonusLevels[8] + 1] * GameField.multiplier;
			final int levelTotal = Game.levelScore + Game.crystalScore;
			Game.totalScore += levelTotal;
			Game.totalCrystals += GameField.crystalCount;
			Game.totalMatches += GameField.matchScore;
			if (Game.totalScore >= 10000000L) {
				Game.achievements[5] = true;
			}
			if (Game.totalCrystals >= 2500) {
				Game.achievements[8] = true;
			}
			if (levelTotal >= 500000) {
				Game.achievements[14] = true;
			}
			if (Game.totalMatches >= 100000) {
				Game.achievements[4] = true;
			}
			if (levelTotal > Game.bestScore) {
				Game.bestScore = levelTotal;
			}
			Game.screen.clearOverlay();
			this.phase = 3;
		}
	}

	/**
	 * Blast frames advance at 200 ms and 400 ms, and the blast resets after 700 ms. During the
	 * last frame the offsets fall by blastSpeed * delta / 50 per call, and paint reads offset 0.
	 */
	private void updateBlast(final long delta) {
		final int fall = this.blastSpeed * (int)delta / 50;
		if (this.blastFrame == 2) {
			for (int i = 0; i < this.blastOffsets.length; ++i) {
				this.blastOffsets[i][1] += fall;
			}
		}
		++this.blastTicks;
		++this.blastCounter;
		this.blastTime += delta;
		if ((this.blastTime > 200L && this.blastFrame == 0) || (this.blastTime > 400L && this.blastFrame == 1)) {
			++this.blastFrame;
		}
		if (this.blastTime > 700L) {
			this.resetBlast();
		}
	}

	/**
	 * Spreads the six x offsets evenly from -3 to 2 times blastSpread, zeroes the fall and empties
	 * removedChips, which ends blast drawing.
	 */
	private void resetBlast() {
		this.blastTicks = 1;
		this.blastCounter = 1;
		this.blastTime = 0L;
		for (int i = 0; i < this.blastOffsets.length; ++i) {
			this.blastOffsets[i][0] = (i - this.blastOffsets.length / 2) * this.blastSpread;
			this.blastOffsets[i][1] = 0;
		}
		this.blastFrame = 0;
		this.removedChips.removeAllElements();
	}

	/**
	 * Draws only during play, in layers: cell backgrounds, the super border, chips and their
	 * deaths, flying crystals, the totem plate, warps, the crystal bar, blasts, hints, the HUD,
	 * banners, the cursor and floating scores. Any exception is printed, and one inside the
	 * floating-score loop ends that loop quietly.
	 */
	final void paint(final Graphics graphics) {
		try {
			if (!this.paintable) {
				return;
			}
			if (this.phase != 4) {
				return;
			}
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			// The clip covers the 224x224 board starting at y 47.
			graphics.setClip(0, 47, 224, 224);
			for (int col = 1; col < 8; ++col) {
				for (int row = 7; row > 0; --row) {
					if (this.boardColors[row][col] >= 2 && this.boardColors[row][col] <= 7) {
						graphics.drawRegion(this.images[4], 0, 0, 32, 32, Sprite.TRANS_NONE, 0 + (col - 1 << 5), 47 + (row - 1 << 5), Graphics.TOP | Graphics.LEFT);
					}
					else if (this.boardColors[row][col] > 0) {
						// A dying or destroyed cell also shows the lit totem's cell image while a
						// totem works, or the overlay tile when no bonus blast is running.
						if (!this.cells[row][col].dying && !this.cells[row][col].destroyed) {
							graphics.drawRegion(this.images[4], 0, 0, 32, 32, Sprite.TRANS_NONE, 0 + (col - 1 << 5), 47 + (row - 1 << 5), Graphics.TOP | Graphics.LEFT);
						}
						else {
							graphics.drawRegion(this.images[4], 0, 0, 32, 32, Sprite.TRANS_NONE, 0 + (col - 1 << 5), 47 + (row - 1 << 5), Graphics.TOP | Graphics.LEFT);
							if (this.totemBusy) {
								graphics.drawRegion(this.fieldCellImage, 0, this.selectedTotem << 5, 32, 32, Sprite.TRANS_NONE, 0 + (col - 1 << 5), 47 + (row - 1 << 5), Graphics.TOP | Graphics.LEFT);
							}
							else if (!this.brokeChain) {
								graphics.drawRegion(this.images[4], 96, 0, 32, 32, Sprite.TRANS_NONE, 0 + (col - 1 << 5), 47 + (row - 1 << 5), Graphics.TOP | Graphics.LEFT);
							}
						}
					}
					else if (GameField.bonusLevel) {
						graphics.drawRegion(this.images[4], 0, 0, 32, 32, Sprite.TRANS_NONE, 0 + (col - 1 << 5), 47 + (row - 1 << 5), Graphics.TOP | Graphics.LEFT);
					}
				}
			}
			// A super border runs along the board's edge tiles, with rotated corner pieces at x 0
			// and 192, y 47 and 239.
			if (this.superActive) {
				for (int k = 0; k < 7; ++k) {
					graphics.drawRegion(this.images[4], 32, 0, 32, 32, Sprite.TRANS_NONE, 0, 47 + (k << 5), Graphics.TOP | Graphics.LEFT);
					graphics.drawRegion(this.images[4], 32, 0, 32, 32, Sprite.TRANS_MIRROR, 192, 47 + (k << 5), Graphics.TOP | Graphics.LEFT);
					graphics.drawRegion(this.images[4], 32, 0, 32, 32, Sprite.TRANS_ROT90, 0 + (k << 5), 47, Graphics.TOP | Graphics.LEFT);
					graphics.drawRegion(this.images[4], 32, 0, 32, 32, Sprite.TRANS_MIRROR_ROT90, 0 + (k << 5), 239, Graphics.TOP | Graphics.LEFT);
				}
				graphics.drawRegion(this.images[4], 64, 0, 32, 32, Sprite.TRANS_ROT90, 0, 47, Graphics.TOP | Graphics.LEFT);
				graphics.drawRegion(this.images[4], 64, 0, 32, 32, Sprite.TRANS_ROT180, 192, 47, Graphics.TOP | Graphics.LEFT);
				graphics.drawRegion(this.images[4], 64, 0, 32, 32, Sprite.TRANS_NONE, 0, 239, Graphics.TOP | Graphics.LEFT);
				graphics.drawRegion(this.images[4], 64, 0, 32, 32, Sprite.TRANS_MIRROR, 192, 239, Graphics.TOP | Graphics.LEFT);
			}
			for (int col = 1; col < 8; ++col) {
				for (int row = 7; row > 0; --row) {
					final Cell cell = this.cells[row][col];
					final int posX = cell.posX;
					final int posY = cell.posY;
					final byte kind = cell.kind;
					if (kind >= 10) {
						// The chip row in chips.png is the kind's index in chipKinds, so kinds 10
						// to 17 use rows 0 to 7.
						final int chipIndex = indexOfByte(this.chipKinds, kind);
						if (!cell.destroyed) {
							graphics.drawRegion(this.images[0], 0, chipIndex * 32, 32, 32, Sprite.TRANS_NONE, posX, posY, Graphics.TOP | Graphics.LEFT);
							if (cell.crystal) {
								graphics.drawImage(this.crystalImages[chipIndex], posX + 16, posY + 16, Graphics.HCENTER | Graphics.VCENTER);
							}
							if (cell.bonus != -1) {
								if (cell.bonus == 2) {
									graphics.setClip(posX, posY, 32, 32);
									graphics.drawImage(this.bonusImages[2], posX + (this.glowOffset >> 16), posY, Graphics.TOP | Graphics.RIGHT);
									graphics.drawRegion(this.images[5], chipIndex << 5, 0, 32, 32, Sprite.TRANS_NONE, posX, posY, Graphics.TOP | Graphics.LEFT);
									graphics.setClip(0, 0, 240, 320);
								}
								else {
									// A frame's width is the image width divided by that bonus
									// type's frame count.
									final short frameWidth = (short)(this.bonusImages[cell.bonus].getWidth() / this.bonusFrameCounts[cell.bonus]);
									graphics.drawRegion(this.bonusImages[cell.bonus], this.bonusFrameIndex[cell.bonus] * frameWidth, 0, frameWidth,
											this.bonusImages[cell.bonus].getHeight(), Sprite.TRANS_NONE, posX + 16, posY + 16, Graphics.HCENTER | Graphics.VCENTER);
								}
							}
						}
						// The death animation uses the lit totem's effect row, the blast of a
						// running bonus 0 or 3, or the plain death strip, rotated for vertical
						// matches.
						if (cell.dying && cell.frame != 5) {
							if (this.totemBusy) {
								int effectRow = -1;
								switch (this.selectedTotem) {
								case 0:
									effectRow = 0;
									break;
								case 3:
									effectRow = 1;
									break;
								case 4:
									effectRow = 2;
									break;
								default:
									break;
								}
								if (effectRow != -1) {
									graphics.drawRegion(this.workTotemImage, cell.frame << 5, effectRow << 5, 32, 32, Sprite.TRANS_NONE,
											0 + (col - 1 << 5), 47 + (row - 1 << 5), Graphics.TOP | Graphics.LEFT);
								}
							}
							else if (this.brokeChain && (this.lastBonusType == 0 || this.lastBonusType == 3)) {
								graphics.drawRegion(this.bonusWorkImages[this.lastBonusType], cell.frame << 5, 0, 32, 32, Sprite.TRANS_ROT90, 0 + (col - 1 << 5), 47 + (row - 1 << 5), Graphics.TOP | Graphics.LEFT);
							}
							else {
								graphics.drawRegion(this.images[11], cell.frame << 5, 0, 32, 32, GameField.verticalMatch ? Sprite.TRANS_ROT90 : Sprite.TRANS_NONE, 0 + (col - 1 << 5), 47 + (row - 1 << 5), Graphics.TOP | Graphics.LEFT);
							}
						}
					}
				}
			}
			graphics.setClip(0, 0, 240, 320);
			if (!this.effectList.isEmpty()) {
				for (int i = 0; i < this.effectList.size(); i += 5) {
					graphics.drawImage(this.crystalImages[((Integer)this.effectList.elementAt(i + 4)).intValue()],
							((Integer)this.effectList.elementAt(i)).intValue() >> 16,
							((Integer)this.effectList.elementAt(i + 1)).intValue() >> 16, 0);
				}
			}
			// Five plate images run along the top. Totem i occupies plate i, and only unlocked
			// totems (bonusStats not -1) are drawn on normal levels.
			for (int i = 0; i < 5; ++i) {
				graphics.drawImage(this.images[6], i * this.images[6].getWidth(), 0, 0);
			}
			if (this.selectedTotem != -1) {
				final int width = this.images[6].getWidth();
				graphics.drawRegion(this.totemEffectImage, this.totemFrame * this.totemEffectWidth, 0, this.totemEffectWidth, this.totemEffectImage.getHeight(), Sprite.TRANS_NONE, width * this.selectedTotem, 0, 0);
			}
			for (int i = 0; i < this.totemImages.length; ++i) {
				final int width = this.images[6].getWidth();
				byte shakeX = 0;
				byte shakeY = 0;
				if (this.totemShaking && this.selectedTotem == i) {
					final byte sign = (byte)(Game.random(1) == 1 ? 1 : -1);
					shakeX = (byte)(Game.random(3) * sign);
					shakeY = (byte)(Game.random(3) * sign);
				}
				if (this.bonusStats[i] != -1 && !GameField.bonusLevel) {
					graphics.drawImage(this.totemImages[i], i * width + width / 2 + shakeX, this.images[6].getHeight() / 2 + shakeY, Graphics.HCENTER | Graphics.VCENTER);
				}
			}
			if (this.warpActive) {
				for (int i = 0; i < this.warpCells.length; ++i) {
					final byte row = (byte)this.warpCells[i];
					final byte col = (byte)(this.warpCells[i] >> 8);
					graphics.drawRegion(this.whiteTotemImage, this.warpFrame << 5, 0, 32, 32, Sprite.TRANS_NONE, this.cells[row][col].posX, this.cells[row][col].posY, Graphics.TOP | Graphics.LEFT);
				}
			}
			graphics.drawImage(this.images[17], 240, 270, Graphics.BOTTOM | Graphics.RIGHT);
			final short stackX = (short)(240 - (this.images[17].getWidth() >> 1));
			graphics.setClip(240 - this.images[17].getWidth(), 47, this.images[17].getWidth(), this.images[17].getHeight());
			// At most stackLimit crystals are drawn, each stackStep lower than the one before,
			// clipped to the bar.
			for (int i = 0; i < (GameField.crystalCount < this.stackLimit ? GameField.crystalCount : this.stackLimit); ++i) {
				graphics.drawImage(this.crystalImages[this.crystalStack[i]], stackX, this.stackY + this.stackStep * i >> 16, Graphics.BOTTOM | Graphics.HCENTER);
			}
			graphics.setClip(0, 0, 240, 320);
			// The multiplier marks are spaced evenly over the bar's height minus one mark height,
			// with one mark per multiplier step above 1.
			final byte markStep = (byte)((this.images[17].getHeight() - this.images[16].getHeight()) / (GameField.maxStack - 1));
			for (int i = 1; i < GameField.maxStack; ++i) {
				graphics.drawImage(this.images[16], 240, 270 - i * markStep, Graphics.BOTTOM | Graphics.RIGHT);
			}
			if (!this.removedChips.isEmpty()) {
				for (int i = 0; i < this.removedChips.size(); i += 3) {
					final int chipX = ((Integer)this.removedChips.elementAt(i)).intValue();
					final int chipY = ((Integer)this.removedChips.elementAt(i + 1)).intValue();
					graphics.drawRegion(this.blastImage, this.blastFrame * 60, 0, 60, 50, Sprite.TRANS_NONE, chipX + 16, chipY + 16 + (this.blastOffsets[0][1] >> 16), Graphics.HCENTER | Graphics.VCENTER);
				}
			}
			// The arrow is the left half of the hint image, centred on the edge between the two
			// cells.
			if (this.hintVisible) {
				if (this.hintHorizontal) {
					graphics.drawRegion(this.hintImage, 0, 0, this.hintImage.getWidth() / 2, this.hintImage.getHeight(), Sprite.TRANS_NONE, this.hintRect[0] + 32, this.hintRect[1] + 16, Graphics.HCENTER | Graphics.VCENTER);
				}
				else {
					graphics.drawRegion(this.hintImage, 0, 0, this.hintImage.getWidth() / 2, this.hintImage.getHeight(), Sprite.TRANS_ROT90, this.hintRect[0] + 16, this.hintRect[1] + 32, Graphics.HCENTER | Graphics.VCENTER);
				}
			}
			if (this.allHintsShown) {
				final short[] arrowPos = new short[2];
				for (int i = 0; i < this.hintCells.size(); ++i) {
					final int hint = ((Integer)this.hintCells.elementAt(i)).intValue();
					final boolean horizontal;
					if (hint >> 24 == (hint >> 8 & 0xFF)) {
						horizontal = false;
					}
					else {
						horizontal = true;
					}
					arrowPos[0] = (short)(0 + 32 * ((hint >> 24) - 1));
					arrowPos[1] = (short)(47 + 32 * ((hint >> 16 & 0xFF) - 1));
					if (horizontal) {
						graphics.drawRegion(this.hintImage, 0, 0, this.hintImage.getWidth() / 2, this.hintImage.getHeight(), Sprite.TRANS_NONE, arrowPos[0] + 32, arrowPos[1] + 16, Graphics.HCENTER | Graphics.VCENTER);
					}
					else {
						graphics.drawRegion(this.hintImage, 0, 0, this.hintImage.getWidth() / 2, this.hintImage.getHeight(), Sprite.TRANS_ROT90, arrowPos[0] + 16, arrowPos[1] + 32, Graphics.HCENTER | Graphics.VCENTER);
					}
				}
			}
			graphics.drawImage(this.images[7], 0, 320 - this.images[7].getHeight(), 0);
			if (this.dropActive) {
				for (int i = 0; i < this.dropQueue.size(); ++i) {
					final short packed = ((Short)this.dropQueue.elementAt(i)).shortValue();
					final byte row = (byte)(packed >> 8);
					graphics.drawRegion(this.workTotemImage, this.dropFrame << 5, 64, 32, 32, Sprite.TRANS_NONE, 0 + ((byte)packed - 1 << 5),
							47 + (row - 1 << 5), 0);
				}
			}
			if (this.orangeActive) {
				final short frameWidth = (short)(this.orangeTotemImage.getWidth() / 4);
				if (this.orangeFrame < 4) {
					graphics.drawRegion(this.orangeTotemImage, this.orangeFrame * frameWidth, 0, frameWidth, this.orangeTotemImage.getHeight(), Sprite.TRANS_NONE, 0, 271, Graphics.TOP | Graphics.LEFT);
				}
				else {
					// The seconds shown come from the bonus chip level when a bonus chip started
					// the effect, and otherwise from the totem level.
					final byte addedSeconds = this.timeFromBonusChip ? this.bonusMultipliers[this.bonusLevels[5]] : this.bonusMultipliers[this.bonusStats[1]];
					this.drawScore(graphics, frameWidth >> 1, 271 - (this.orangeOffset >> 16), addedSeconds, false, false);
					// The time is shown as minutes and seconds; for example, 75000 ms is shown as
					// 1:15.
					Text.draw(graphics, 0,
							new StringBuffer().append(this.timeLeft / 60000).append(":").append(this.timeLeft / 1000 % 60 / 10)
							.append(this.timeLeft / 1000 % 60 % 10).toString(), 25, 292, 0);
				}
			}
			else {
				Text.draw(graphics, 0,
						new StringBuffer().append(this.timeLeft / 60000).append(":").append(this.timeLeft / 1000 % 60 / 10)
						.append(this.timeLeft / 1000 % 60 % 10).toString(), 25, 292, 0);
			}
			if (GameField.bonusLevel) {
				Text.draw(graphics, 0,
						new StringBuffer().append(Lang.get(144, Game.language)).append(" ").append(this.bonusMoves).append("/").append(this.levelGoal)
						.toString(), 120, 292, 0);
			}
			else {
				Text.draw(graphics, 0, String.valueOf(GameField.totalPoints), 120, 288, 0);
				Text.draw(graphics, 0, new StringBuffer("X").append(GameField.multiplier).toString(), 215, 292, 0);
			}
			if (!GameField.bonusLevel) {
				if (!this.superActive) {
					// The fill width follows sandShown. The moving light marks the front edge
					// while the sand rises.
					graphics.setClip(51, 291, this.sandShown * this.sandWidth / 120 >> 16, this.sandHeight);
					graphics.drawRegion(this.sandBar, 0, this.sandHeight, this.sandWidth, this.sandHeight, Sprite.TRANS_NONE, 51, 291, 0);
					if (this.sandRising) {
						graphics.drawImage(this.sandLight, 51 + (this.sandShown * this.sandWidth / 120 >> 16), 291 + (this.sandHeight >> 1), Graphics.VCENTER | Graphics.RIGHT);
					}
					graphics.setClip(0, 0, 240, 320);
				}
				graphics.drawRegion(this.sandBar, 0, 0, this.sandWidth, this.sandHeight, Sprite.TRANS_NONE, 51, 291, 0);
			}
			if (this.introShowing) {
				// The banner band is bannerX pixels tall, centred on y 160.
				graphics.setClip(0, 160 - this.bannerX / 2, 240, this.bannerX);
				for (int x = 0; x < 240; x += this.splashImages[0].getWidth()) {
					graphics.drawImage(this.splashImages[0], x, 160, Graphics.VCENTER | Graphics.LEFT);
				}
				if (this.bannerFinished) {
					if (GameField.bonusLevel) {
						if (this.roundShown) {
							Text.draw(graphics, 0,
									new StringBuffer().append(Lang.get(78, Game.language)).append(": ").append(this.levelIndex + 1).append("/3")
									.toString(), 120, 160 + (Text.height(0) >> 1), 0);
						}
						else {
							LevelMenu.drawPanel(graphics, 120, 160 + (Text.height(0) >> 1), 145, 0, 0, false, 240, Text.height(0) >> 1);
						}
					}
					else {
						final short frameWidth = (short)(this.splashImages[1].getWidth() / 3);
						graphics.drawRegion(this.splashImages[1], (2 - this.bannerStep) * frameWidth, 0, frameWidth, this.splashImages[1].getHeight(), Sprite.TRANS_NONE, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
					}
				}
				graphics.setClip(0, 0, 240, 320);
			}
			if (!this.busy && this.outroShowing) {
				graphics.setClip(0, 160 - this.bannerX / 2, 240, this.bannerX);
				for (int x = 0; x < 240; x += this.splashImages[0].getWidth()) {
					graphics.drawImage(this.splashImages[0], x, 160, Graphics.VCENTER | Graphics.LEFT);
				}
				if (this.bannerFinished) {
					if (GameField.bonusLevel) {
						LevelMenu.drawPanel(graphics, 120, 160 + (Text.height(0) >> 1), !this.levelRestarted ? 147 : 76, 0, 0, false, 240, Text.height(0) >> 1);
					}
					else {
						LevelMenu.drawPanel(graphics, 120, 160 + (Text.height(1) >> 1), 12, 1, 0, false, 240, Text.height(0) >> 1);
					}
				}
				graphics.setClip(0, 0, 240, 320);
			}
			// The cursor uses its second frame while a pick is in progress.
			if (!this.introShowing && !this.outroShowing) {
				if (this.selectedCount != 2 && this.selectedCount != 4) {
					graphics.drawRegion(this.images[8], 0, 0, 40, 40, Sprite.TRANS_NONE, this.cursorX16 >> 16, this.cursorY16 >> 16, Graphics.HCENTER | Graphics.VCENTER);
				}
				else {
					graphics.drawRegion(this.images[8], 40, 0, 40, 40, Sprite.TRANS_NONE, this.cursorX16 >> 16, this.cursorY16 >> 16, Graphics.HCENTER | Graphics.VCENTER);
				}
			}
			try {
				for (int i = 0; i < this.scoreValues.size(); ++i) {
					// A floating score rises 64 pixels over its 2000 ms life and its chain label
					// 32; for example, at 1000 ms left they have risen 32 and 16.
					this.scoreRise = 64 * (2000 - ((Integer)this.scoreLifetimes.elementAt(i)).intValue()) / 2000;
					this.drawScore(graphics, ((Integer)this.scorePositions.elementAt(i)).intValue() >> 16,
							(((Integer)this.scorePositions.elementAt(i)).intValue() & 0xFFFF) - this.scoreRise,
							((Integer)this.scoreValues.elementAt(i)).intValue(), false, false);
					// Chain label frames start at chain level 2 (frame 0). The strip holds eight
					// frames.
					if (((Byte)this.chainLabels.elementAt(i)).byteValue() > 1) {
						this.labelRise = 32 * (2000 - ((Integer)this.scoreLifetimes.elementAt(i)).intValue()) / 2000;
						final short labelWidth = (short)(this.multiplierImage.getWidth() / 8);
						graphics.drawRegion(this.multiplierImage, (((Byte)this.chainLabels.elementAt(i)).byteValue() - 2) * labelWidth, 0, labelWidth, this.multiplierImage.getHeight(),
								Sprite.TRANS_NONE, ((Integer)this.scorePositions.elementAt(i)).intValue() >> 16,
								(((Integer)this.scorePositions.elementAt(i)).intValue() + 5 & 0xFFFF) - this.labelRise, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
			catch (Exception ex) {
				return;
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * A tap during results moves on to the next level. During play a board tap picks cell 1 + x /
	 * 32, 1 + (y - 47) / 32; for example, x 100 and y 150 give cell 4, 4. The bottom HUD's left
	 * part shuffles (or restarts a bonus round), the middle asks for a hint (or undoes a bonus
	 * move) and the right part redraws.
	 */
	final void onPointerPressed(final int x, final int y) {
		if (!this.introShowing && !this.outroShowing) {
			if (this.phase == 5) {
				Game.screen.clearOverlay();
				++Game.levelCounter;
				this.phase = 3;
				return;
			}
			if (this.phase == 4) {
				GameField.idleTimer = 0;
				if (this.cursorMoving) {
					return;
				}
				if (this.introShowing || this.outroShowing || GameField.bonusLevel && (this.busy || this.boardDirty)) {
					return;
				}
				// With Game.debugKeys, top-bar taps end the level or forward to debug keys 1, 3
				// and 9.
				if (Game.debugKeys && x < 48 && y < 47) {
					this.outroShowing = true;
					this.cheatScore = true;
					return;
				}
				if (Game.debugKeys && x > 96 && x < 144 && y < 47) {
					this.onKeyPressed(Canvas.KEY_NUM1, 0);
					return;
				}
				if (Game.debugKeys && x > 192 && x < 240 && y < 47) {
					this.onKeyPressed(Canvas.KEY_NUM3, 0);
					return;
				}
				if (Game.debugKeys && x > 144 && x < 192 && y < 47) {
					this.onKeyPressed(Canvas.KEY_NUM9, 0);
					return;
				}
				if (x > 0 && x < 224 && y > 47 && y < 271) {
					final int col = 1 + x / 32;
					final int row = 1 + (y - 47) / 32;
					this.selectCell((byte)col, (byte)row, false);
					this.cursorTargetX = -16 + 32 * this.cursorX << 16;
					this.cursorTargetY = 31 + 32 * this.cursorY << 16;
					this.cursorMoving = true;
					// The picked kind is remembered unless this tap completed a pair. findMatches
					// uses it to choose between two hit totems.
					if (this.selectedCount != 4) {
						this.lastChip = this.cells[row][col].kind;
					}
				}
				if (y > 320 - this.images[7].getHeight()) {
					if (x < 80) {
						if (GameField.bonusLevel) {
							this.resetGame();
							return;
						}
						// Shuffles are limited by moveLimit, which resetGame sets to 2 per level.
						if (this.moveLimit > 0 && !this.busy) {
							this.shuffleCells();
							this.moveLimit--;
						}
						return;
					}
					if (x > 80 && x < 160) {
						if (!GameField.bonusLevel) {
							this.hintRequested = true;
							return;
						}
						if (this.backIndex > 0) {
							--this.bonusMoves;
							--this.backIndex;
							this.restoreBackMove();
							return;
						}
					}
					else if (x > 160) {
						Game.screen.redraw();
					}
				}
			}
		}
	}

	/**
	 * Moves the cursor one cell left (0), up (1), right (2) or down (3), skipping cells whose kind
	 * is 0 or less and wrapping across the 0 to 8 range. For example, moving left from column 1
	 * passes the borders at 0 and 8 and lands on 7. It gives up after 8 extra steps.
	 */
	private void moveCursor(final int direction) {
		short col = this.cursorX;
		short row = this.cursorY;
		short steps = 0;
		if (direction == 0) {
			--col;
			while (this.boardColors[row][col] <= 0 && steps < 8) {
				col = col > 0 ? (short)(col - 1) : (short)8;
				++steps;
			}
			this.cursorX = (byte)col;
			this.cursorY = (byte)row;
		}
		if (direction == 1) {
			--row;
			while (this.boardColors[row][col] <= 0 && steps < 8) {
				row = row > 0 ? (short)(row - 1) : (short)8;
				++steps;
			}
			this.cursorX = (byte)col;
			this.cursorY = (byte)row;
		}
		if (direction == 2) {
			++col;
			while (this.boardColors[row][col] <= 0 && steps < 8) {
				col = col < 8 ? (short)(col + 1) : (short)0;
				++steps;
			}
			this.cursorX = (byte)col;
			this.cursorY = (byte)row;
		}
		if (direction == 3) {
			++row;
			while (this.boardColors[row][col] <= 0 && steps < 8) {
				row = row < 8 ? (short)(row + 1) : (short)0;
				++steps;
			}
			this.cursorX = (byte)col;
			this.cursorY = (byte)row;
		}
	}

	/**
	 * Key input during play. In mode 1 the cursor works on the board; mode 2 parks it at the
	 * bottom right, where UP returns to the board. Direction keys move the cursor, or with one
	 * cell picked pick the neighbour in that direction, which swaps. FIRE or 5 picks, star
	 * shuffles or restarts, and pound asks for a hint or undoes.
	 */
	final void onKeyPressed(final int keyCode, final int action) {
		if (!this.introShowing && !this.outroShowing) {
			if (this.phase == 5) {
				Game.screen.clearOverlay();
				this.phase = 3;
				return;
			}
			if (this.phase == 4) {
				GameField.idleTimer = 0;
				if (keyCode == Game.selectKey) {
					if (this.cursorMoving || GameField.bonusLevel && (this.boardDirty || this.busy)) {
						return;
					}
					Game.screen.redraw();
				}
				if (this.cursorMoving) {
					return;
				}
				// No input is taken while releasing, during banners, or once a normal level's
				// clock has reached 0.
				if (this.released || this.introShowing || this.outroShowing || !GameField.bonusLevel && this.timeLeft == 0) {
					return;
				}
				if (this.inputMode == 1) {
					// Keys are ignored while a swap is in progress.
					if (this.swapState > 0) {
						return;
					}
					if (Canvas.KEY_STAR == keyCode) {
						if (GameField.bonusLevel && !this.brokeChain && !this.boardDirty && !this.busy) {
							this.resetGame();
							return;
						}
						if (this.moveLimit > 0 && !this.busy) {
							this.playing = true;
							this.shuffleCells();
							this.moveLimit--;
						}
						return;
					}
					if (Canvas.KEY_POUND == keyCode) {
						if (GameField.bonusLevel && !this.brokeChain && !this.boardDirty && !this.busy) {
							if (this.backIndex > 0) {
								--this.bonusMoves;
								--this.backIndex;
								this.restoreBackMove();
							}
						}
						else {
							this.hintRequested = true;
						}
					}
					if (Game.debugKeys && Canvas.KEY_NUM7 == keyCode) {
						this.outroShowing = true;
						this.cheatScore = true;
						return;
					}
					// With Game.debugKeys, keys 1 and 3 end the level with the extra score. They
					// also rebuild the unlock and progress data up to the current level group; key
					// 1 first switches to chapter 7.
					if (Game.debugKeys && Canvas.KEY_NUM1 == keyCode) {
						this.outroShowing = true;
						this.cheatScore = true;
						Game.levelOffset = 0;
						Game.selectedLevel = 0;
						Game.selectedChapter = 7;
						LevelMenu.slot = 7;
						LevelMenu.levelCount = Game.levelTotal = (byte)LevelMenu.levelGroups[(LevelMenu.page << 3) + LevelMenu.slot].size();
						Game.levelUnlocked = new boolean[Game.levelTotal];
						for (int i = 0; i < Game.levelTotal - 1; ++i) {
							Game.levelUnlocked[i] = true;
						}
						LevelMenu.levelStarCount = Game.levelStars[(LevelMenu.page << 3) + LevelMenu.slot];
						for (int i = 0; i < (LevelMenu.page << 3) + LevelMenu.slot; ++i) {
							++Game.levelOffset;
							LevelMenu.updateProgress(++Game.selectedLevel);
						}
						short passed;
						// passed counts the star thresholds below the current group index. Each
						// adds a chapter and one more level step.
						for (passed = 0; passed < Game.screen.progress.starThresholds.length && (LevelMenu.page << 3) + LevelMenu.slot > Game.screen.progress.starThresholds[passed]; ++passed) {
							++Game.chapterIndex;
						}
						for (int i = 0; i < passed; ++i) {
							++Game.levelOffset;
							LevelMenu.updateProgress(++Game.selectedLevel);
						}
						return;
					}
					if (Game.debugKeys && Canvas.KEY_NUM3 == keyCode) {
						this.outroShowing = true;
						this.cheatScore = true;
						Game.levelOffset = 0;
						Game.selectedLevel = 0;
						LevelMenu.levelCount = Game.levelTotal = (byte)LevelMenu.levelGroups[(LevelMenu.page << 3) + LevelMenu.slot].size();
						Game.levelUnlocked = new boolean[Game.levelTotal];
						for (int i = 0; i < Game.levelTotal - 1; ++i) {
							Game.levelUnlocked[i] = true;
						}
						LevelMenu.levelStarCount = Game.levelStars[(LevelMenu.page << 3) + LevelMenu.slot];
						for (int i = 0; i < (LevelMenu.page << 3) + LevelMenu.slot; ++i) {
							++Game.levelOffset;
							LevelMenu.updateProgress(++Game.selectedLevel);
						}
						short passed;
						for (passed = 0; passed < Game.screen.progress.starThresholds.length && (LevelMenu.page << 3) + LevelMenu.slot > Game.screen.progress.starThresholds[passed]; ++passed) {
							++Game.chapterIndex;
						}
						for (int i = 0; i < passed; ++i) {
							++Game.levelOffset;
							LevelMenu.updateProgress(++Game.selectedLevel);
						}
						return;
					}
					if (Game.debugKeys && GameField.bonusLevel && Canvas.KEY_NUM9 == keyCode) {
						this.cheatClear = true;
					}
					if (Canvas.UP == action || Canvas.KEY_NUM2 == keyCode) {
						// A direction key with one cell picked picks the adjacent cell, which
						// selectCell turns into a swap. Otherwise the cursor moves and the pick is
						// dropped.
						if (this.selectedCount == 2 && this.cursorY > 1) {
							this.selectCell(this.cursorX, (byte)(this.cursorY - 1), false);
						}
						else {
							this.moveCursor(1);
							this.selectedPos[0] = -1;
							this.selectedPos[1] = -1;
							this.selectedCount = 0;
						}
					}
					if (Canvas.DOWN == action || Canvas.KEY_NUM8 == keyCode) {
						if (this.selectedCount == 2 && this.cursorY < 7) {
							this.selectCell(this.cursorX, (byte)(this.cursorY + 1), false);
						}
						else {
							this.moveCursor(3);
							this.selectedPos[0] = -1;
							this.selectedPos[1] = -1;
							this.selectedCount = 0;
						}
					}
					if (Canvas.LEFT == action || Canvas.KEY_NUM4 == keyCode) {
						if (this.selectedCount == 2 && this.cursorX > 1) {
							this.selectCell((byte)(this.cursorX - 1), this.cursorY, false);
						}
						else {
							this.moveCursor(0);
							this.selectedPos[0] = -1;
							this.selectedPos[1] = -1;
							this.selectedCount = 0;
						}
					}
					if (Canvas.RIGHT == action || Canvas.KEY_NUM6 == keyCode) {
						if (this.selectedCount == 2 && this.cursorX < 7) {
							this.selectCell((byte)(this.cursorX + 1), this.cursorY, false);
						}
						else {
							this.selectedPos[0] = -1;
							this.selectedPos[1] = -1;
							this.selectedCount = 0;
							this.moveCursor(2);
						}
					}
					if (action == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
						if (this.cursorMoving) {
							return;
						}
						this.selectCell(this.cursorX, this.cursorY, false);
						this.lastChip = this.cells[this.cursorY][this.cursorX].kind;
					}
					// After any key the glide restarts toward the current cell's centre.
					this.cursorStepReady = false;
					this.cursorMoving = false;
					this.cursorTargetX = -16 + 32 * this.cursorX << 16;
					this.cursorTargetY = 31 + 32 * this.cursorY << 16;
					this.cursorMoving = true;
					return;
				}
				if (this.inputMode == 2) {
					if (Canvas.UP == action || Canvas.KEY_NUM2 == keyCode) {
						this.inputMode = 1;
						this.cursorStepReady = false;
						this.cursorMoving = false;
						this.cursorTargetX = -16 + 32 * this.cursorX << 16;
						this.cursorTargetY = 31 + 32 * this.cursorY << 16;
						this.cursorMoving = true;
						return;
					}
					if (action == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
						if (this.cursorMoving) {
							return;
						}
						Game.screen.redraw();
					}
					this.cursorStepReady = false;
					this.cursorMoving = false;
					// In mode 2 the cursor target is the bottom-right corner, offset by half the
					// HUD image's height.
					this.cursorTargetX = 240 - (this.images[7].getHeight() >> 1) << 16;
					this.cursorTargetY = 320 - (this.images[7].getHeight() >> 1) << 16;
					this.cursorMoving = true;
				}
			}
		}
	}
}
