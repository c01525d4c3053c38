/*
 * Covers the flaming word, GOAL and glow power-ups on the puzzles set for them, and the freeze
 * reward for finding GOAL, with the section list opened as far as row 4. playTo() reaches a later
 * puzzle by finishing the first one and setting the puzzle index before the results screen
 * advances it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;

// the power-ups on the puzzles GameScreen.updatePowerUps names
public class PowerUpTest extends GameHarness {

    @Before
    public void mainMenu() {
        toMainMenu();
        midlet.menuScreen.maxIndexPerMenu[2] = 4;
    }

    // plays the section's first puzzle, then starts puzzle number `next` (no podium on the way)
    static void playTo(int section, int next) {
        openSection(section);
        midlet.gameScreen.bonusUnlocked[section] = true;
        finishPuzzle();
        // The right soft key on the results adds one, so next - 2 becomes next - 1, the zero-based
        // index: playTo(0, 13) lands on index 12.
        canvas.puzzleIndex = next - 2;
        press(RIGHT_SOFT);
        assertEquals(next - 1, canvas.puzzleIndex);
    }

    static void assertPopup(int option, int message) {
        waitFor("the popup", () -> canvas.selectedOption == option);
        assertEquals(message, midlet.gameScreen.messageRow);
        // The popup must close before the board can be used.
        waitForBoard();
    }

    @Test
    public void flamingWordComesWithItsPopupBurnsAtEightSecondsAndScoresWhenFound() {
        playTo(0, 13);
        assertPopup(1, 3);
        GameScreen screen = midlet.gameScreen;
        waitFor("the flaming word", () -> screen.flameActive);
        // The word starts burning at 8 seconds; finding it scores 50 and marks its end cells with
        // pattern 2.
        assertEquals(8, canvas.elapsedTime);
        int w = screen.flameWordIndex;
        assertFalse(canvas.correctFlags[w]);
        markWord(w);
        assertEquals(50, canvas.levelScore);
        assertFalse(screen.flameActive);
        assertTrue(screen.showSparkle || screen.freezeOverlayActive);
        int[] c = canvas.wordCoords;
        assertEquals(2, canvas.markPattern[c[w * 4 + 1] - 1][c[w * 4] - 1]);
        assertEquals(2, canvas.markPattern[c[w * 4 + 3] - 1][c[w * 4 + 2] - 1]);
    }

    @Test
    public void goalPowerShowsGoalWithItsPopupAndGivesABonus() {
        playTo(1, 11);
        assertPopup(3, 10);
        int goal = canvas.wordCount - 1;
        assertEquals("GOAL", canvas.clueTexts[goal]);
        int found = canvas.wordsFound;
        markWord(goal);
        assertTrue(canvas.correctFlags[goal]);
        // GOAL sets its flag but not wordsFound, and scores 30.
        assertEquals(found, canvas.wordsFound);
        assertEquals(30, canvas.levelScore);
        assertEquals(1, midlet.gameScreen.goalsScored);
        finishPuzzle();
        // The 30 carries into the final score on top of the 400 and the starRating * timeLeft that
        // a puzzle without the goal gives.
        assertEquals(30 + 400 + canvas.starRating * canvas.timeLeft, canvas.score);
    }

    @Test
    public void glowingPowerComesWithItsPopupAndTheWordCellsGlowAtTenSeconds() {
        openSection(2);
        assertTrue(midlet.gameScreen.glowEnabled);
        assertPopup(4, 12);
        assertFalse(canvas.hintActive);
        waitFor("the glow", () -> canvas.hintActive);
        assertEquals(10, canvas.elapsedTime);
        int[] c = canvas.wordCoords;
        // wordCells is indexed column first, unlike userMarks.
        assertTrue(canvas.wordCells[c[0] - 1][c[1] - 1]);
    }

    // GOAL with the reward forced to the freeze
    static void freezeOnGoal() {
        Random random = canvas.random;
        // A nextInt() that always returns 1 forces the freeze reward; the finally puts the real
        // generator back even if marking fails.
        canvas.random = new Random() {
            public int nextInt() {
                return 1;
            }
        };
        try {
            markWord(canvas.wordCount - 1);
        } finally {
            canvas.random = random;
        }
        GameScreen screen = midlet.gameScreen;
        assertTrue(screen.freezeOverlayActive);
        int time = canvas.timeLeft, timer = screen.freezeTimer;
        // The clock stays put while the freeze timer drops by more than 30, and it runs again
        // after the thaw.
        waitFor("the countdown", () -> screen.freezeTimer < timer - 30);
        assertEquals(time, canvas.timeLeft);
        waitFor("the thaw", () -> !screen.freezeOverlayActive);
        waitFor("the clock", () -> canvas.timeLeft < time);
    }

    @Test
    public void freezeRewardStopsTheClockWhileItCountsDownEachTime() {
        openSection(4);
        freezeOnGoal();
        // After time up, the left soft key replays the puzzle, and the freeze has to work a second
        // time.
        timeUp();
        press(LEFT_SOFT);
        waitForBoard();
        freezeOnGoal();
    }
}
