/*
 * Checks that a freshly built GameStore gives back what the game saved. The test finishes a
 * section-1 puzzle from a score of 2400 and marks section 1's podium open, then leaves to menu 4.
 * It copies the stats and the menu and podium state, blanks those fields, loads a new store, and
 * compares.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// the record store keeps the game for the next start
public class SaveTest extends GameHarness {

    @Test
    public void savedStatsGoodiesAndOpenSectionsComeBackInAFreshStore() throws Exception {
        toMainMenu();
        MenuScreen menu = midlet.menuScreen;
        // Sets a non-zero section limit, so the check after the load shows that the value came
        // back from the store.
        menu.maxIndexPerMenu[2] = 1;
        openSection(1);
        midlet.stats.scores[1] = 2400;
        finishPuzzle();
        midlet.gameScreen.bonusUnlocked[1] = true;
        press(LEFT_SOFT);
        // The test expects the game to have stored its state by the time it reaches menu 4, which
        // the comparisons below depend on.
        assertEquals(4, menu.currentMenu);

        GameStore saved = midlet.stats;
        boolean[] unlocked = menu.unlocked.clone(), podiums = midlet.gameScreen.bonusUnlocked.clone();
        byte[] assets = menu.assets.clone();
        int total = menu.grandTotal;
        // Fresh blank arrays and zeroed fields mean that equality after load() can only come from
        // load() writing the saved values back.
        menu.unlocked = new boolean[15];
        menu.assets = new byte[5];
        menu.maxIndexPerMenu[2] = 0;
        menu.grandTotal = 0;
        midlet.gameScreen.bonusUnlocked = new boolean[5];

        GameStore fresh = new GameStore(midlet);
        fresh.load();
        assertArrayEquals(saved.attempts, fresh.attempts);
        assertArrayEquals(saved.bestTimes, fresh.bestTimes);
        assertArrayEquals(saved.scores, fresh.scores);
        assertArrayEquals(saved.totalTimes, fresh.totalTimes);
        // The single finished puzzle gives section 1 exactly one attempt.
        assertEquals(1, fresh.attempts[1]);
        assertArrayEquals(unlocked, menu.unlocked);
        assertEquals(true, menu.unlocked[3]);
        assertArrayEquals(assets, menu.assets);
        assertArrayEquals(podiums, midlet.gameScreen.bonusUnlocked);
        assertEquals(1, menu.maxIndexPerMenu[2]);
        assertEquals(total, menu.grandTotal);
        fresh.close();
    }
}
