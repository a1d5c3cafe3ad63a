/*
 * Starts the game once and shares progress and settings through static fields that the other
 * classes read and write. On the first startApp it reads saved totals, achievements, tips seen and
 * map position from record 1 of the "progress" store, applies two JAD properties, then makes the
 * Screen current and starts its loop thread. saveData writes the same values in the same order, so
 * the two lists must be changed together. It also keeps the loading bar's step counter, sets up
 * the message overlay and plays one sound at a time.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// The MIDlet the phone starts, and the state that the game's parts share.
public final class Game extends MIDlet {
	/**
	 * Screen.run loops only while this still refers to its own Screen, so nulling it in destroyApp
	 * stops the loop thread; startApp uses null to tell a first start from a resume.
	 */
	static Screen screen = null;
	static boolean visible = false;
	static boolean menuOpen = false;
	static boolean showing = false;
	static boolean loadCancelled = false;
	static boolean debugKeys = false;
	static boolean bonusActive = false;
	static boolean doubleBonus = false;
	static byte state = 0;
	static byte previousState = 0;
	static byte bonusRound = 0;
	static int chapterIndex = 0;
	static int language = 0;
	static int selectKey = -6;
	static int levelCounter = 0;
	static int timeLeft = 0;
	static int freeSwaps = 0;
	static int superTotal = 0;
	static int bestMatch = 0;
	static int chainTotal = 0;
	static int levelScore = 0;
	static int crystalScore = 0;
	static long totalScore = 0L;
	static int totalCrystals = 0;
	static int totalMatches = 0;
	static int bestScore = 0;
	static int selectedLevel = 0;
	static int levelOffset = 0;
	static int selectedChapter = 0;
	static byte levelTotal = 0;
	static boolean[] levelUnlocked = null;
	static byte[] levelStars = new byte[8];
	static boolean[] achievements = new boolean[16];
	static boolean[] tipsShown = new boolean[16];
	static byte[] savedStates = new byte[81];
	// Bonus chips and totems a level starts with; -1 is locked.
	static byte[] defaultBonusLevels = {0, 0, 0, 0, 0, 0, -1, -1, -1};
	static byte[] defaultBonusStats = {0, 0, 0, 0, 0};
	static Object transitionData = null;
	static byte loadSteps = 0;
	static int loadStep = 0;
	private static final Random generator = new Random();
	/**
	 * The one open player: playSound closes it before making the next one.
	 */
	private static Player player = null;

	protected void startApp() {
		if (Game.screen == null) {
			try {
				final RecordStore store = RecordStore.openRecordStore("progress", true);
				if (store.getNumRecords() > 0) {
					final DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
					Game.totalScore = in.readLong();
					Game.totalCrystals = in.readInt();
					Game.totalMatches = in.readInt();
					Game.superTotal = in.readInt();
					Game.chainTotal = in.readInt();
					Game.freeSwaps = in.readInt();
					Game.bestScore = in.readInt();
					Game.bestMatch = in.readInt();
					// Each of the 16 indices reads an achievement and then a tip flag, interleaved
					// the same way saveData writes them.
					for (int i = 0; i < 16; ++i) {
						Game.achievements[i] = in.readBoolean();
						Game.tipsShown[i] = in.readBoolean();
					}
					Game.levelCounter = in.readInt();
					Game.chapterIndex = in.readInt();
					Game.bonusRound = in.readByte();
					Game.bonusActive = in.readBoolean();
					Game.selectedLevel = in.readInt();
					Game.levelOffset = in.readInt();
				}
				store.closeRecordStore();
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			// The OR lets the property switch bonus rounds on, but never switch off a saved true
			// value.
			Game.bonusActive |= "true".equals(this.getAppProperty("Bonus-Level"));
			Game.debugKeys = "true".equals(this.getAppProperty("Debug-Keys"));
			Game.screen = new Screen();
			Display.getDisplay(this).setCurrent(Game.screen);
			// The loop thread starts only after progress is loaded and the screen is current.
			new Thread(Game.screen).start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(final boolean unconditional) {
		Game.saveData(true);
		Game.screen = null;
	}

	/**
	 * Uniform in 0 to n-1; n must be positive or nextInt throws.
	 */
	static int random(final int n) {
		return Game.generator.nextInt(n);
	}

	/**
	 * Screen.paint shows the bar while loadStep is at most loadSteps. With 4 steps, the fifth
	 * nextLoadStep makes loadStep 5 and the field is painted instead; redraw waits for the paint,
	 * so each step shows at once.
	 */
	static void showLoading(final byte steps) {
		Game.loadSteps = steps;
		Game.loadStep = 0;
		Game.screen.redraw();
	}

	static void nextLoadStep() {
		++Game.loadStep;
		Game.screen.redraw();
	}

	// Lang.get(id) over the field, until its time is up, a key or tap closes it, or clearOverlay.
	static void showMessage(final short id, final int millis, final byte font) {
		Game.screen.message = id;
		Game.screen.messageTime = millis;
		Game.screen.messageFont = font;
		Game.showing = true;
	}

	/**
	 * Closes any sound still playing, then plays /sounds/<id>.wav (id 3 is /sounds/3.wav); a
	 * failure is printed and play goes on silently.
	 */
	static void playSound(final int id) {
		Game.stopSounds();
		try {
			Game.player = Manager.createPlayer(Game.class.getResourceAsStream(new StringBuffer("/sounds/").append(id).append(".wav").toString()), "audio/x-wav");
			Game.player.start();
		}
		catch (Exception ex) {
			System.out.println(new StringBuffer("no sound: ").append(ex).toString());
		}
	}

	static void stopSounds() {
		if (Game.player != null) {
			Game.player.close();
			Game.player = null;
		}
	}

	// Writes the progress to the record store that startApp reads it back from.
	static void saveData(final boolean write) {
		if (!write) {
			return;
		}
		try {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final DataOutputStream out = new DataOutputStream(bytes);
			out.writeLong(Game.totalScore);
			out.writeInt(Game.totalCrystals);
			out.writeInt(Game.totalMatches);
			out.writeInt(Game.superTotal);
			out.writeInt(Game.chainTotal);
			out.writeInt(Game.freeSwaps);
			out.writeInt(Game.bestScore);
			out.writeInt(Game.bestMatch);
			for (int i = 0; i < 16; ++i) {
				out.writeBoolean(Game.achievements[i]);
				out.writeBoolean(Game.tipsShown[i]);
			}
			out.writeInt(Game.levelCounter);
			out.writeInt(Game.chapterIndex);
			out.writeByte(Game.bonusRound);
			out.writeBoolean(Game.bonusActive);
			out.writeInt(Game.selectedLevel);
			out.writeInt(Game.levelOffset);
			// 86 bytes: a long, 7 ints, 32 booleans, 4 ints, a byte and a boolean.
			final byte[] data = bytes.toByteArray();
			final RecordStore store = RecordStore.openRecordStore("progress", true);
			// A new store's first record gets id 1, which startApp reads and later saves
			// overwrite.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			}
			else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	static void showScreen(final byte screen, final byte arg) {
		Game.state = screen;
	}
}
