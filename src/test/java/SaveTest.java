/*
 * Ends a level to get a score, stops the MIDlet so it saves, clears the values in memory and
 * starts it again, which reads them back from the in-memory record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SaveTest {
	@Test
	public void progressIsSavedAndReadBackAtTheNextStart() throws Exception {
		Phone.start("Game.jad");
		Phone.board("wwrwgbr", "ogbwrog", "bwrogbw", "rogbwro", "gbwrogb", "wrogbwr", "ggogbrw");
		Phone.swap(3, 7, 4, 7);
		Phone.waitFor("the level to end", () -> {
			Phone.field.timeLeft = 0;
			return Game.totalScore > 0;
		});
		final long totalScore = Game.totalScore;
		final int bestScore = Game.bestScore;
		final Game game = (Game)MIDletBridge.getCurrentMIDlet();
		game.destroyApp(true);
		Game.totalScore = 0L;
		Game.bestScore = 0;
		// A fresh array, so that only the saved record can keep the tips from showing.
		Game.tipsShown = new boolean[16];
		game.startApp();
		assertEquals(totalScore, Game.totalScore);
		assertEquals(bestScore, Game.bestScore);
		Phone.field = Game.screen.field;
		Phone.waitSettled();
		Thread.sleep(500L);
		assertFalse("the tips seen stay away", Game.showing);
	}
}
