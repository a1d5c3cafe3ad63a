import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet the phone starts, and the state that the game's parts share.
public final class Game extends MIDlet {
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

	protected void startApp() {
		if (Game.screen == null) {
			Game.screen = new Screen();
			Display.getDisplay(this).setCurrent(Game.screen);
			new Thread(Game.screen).start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(final boolean unconditional) {
		Game.saveData(true);
		Game.screen = null;
	}

	static int random(final int n) {
		return Game.generator.nextInt(n);
	}

	static void showLoading(final byte steps) {
		Game.loadSteps = steps;
		Game.loadStep = 0;
		Game.screen.redraw();
	}

	static void nextLoadStep() {
		++Game.loadStep;
		Game.screen.redraw();
	}

	static void showMessage(final short id, final int millis, final byte font) {
		Game.showing = true;
	}

	static void playSound(final int id) {
	}

	static void stopSounds() {
	}

	static void saveData(final boolean write) {
	}

	static void showScreen(final byte screen, final byte arg) {
		Game.state = screen;
	}
}
