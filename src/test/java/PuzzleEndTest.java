/*
 * Each test starts on the first board of section 1, then either finishes it or lets the clock run
 * out, checking the messages, the score, the saved stats and where each soft key leads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

// the end of a puzzle, found or out of time
public class PuzzleEndTest extends GameHarness {

    @Before
    public void board() {
        toMainMenu();
        midlet.menuScreen.maxIndexPerMenu[2] = 1;
        openSection(1);
    }

    @Test
    public void fourthWordShowsHalfwayThenAllWordsScoreToTheResultsAndTheNextPuzzle() {
        for (int w = 0; w < 4; w++) {
            markWord(w);
        }
        // The fourth word brings the halfway message, row 13 in state 11, and fire dismisses it.
        assertEquals(11, GameScreen.screenState);
        assertEquals(13, midlet.gameScreen.messageRow);
        press(FIRE);
        assertEquals(1, GameScreen.screenState);
        for (int w = 4; w < canvas.wordCount - 1; w++) {
            markWord(w);
        }
        // The last listed word, leaving the goal aside, sets message row 1.
        assertEquals(1, midlet.gameScreen.messageRow);
        waitForResults();
        int score = canvas.score;
        // With no goal found, the score is starRating * timeLeft + 400; the store records it with
        // one attempt and the elapsed time as both best and total time.
        assertEquals(canvas.starRating * canvas.timeLeft + 400, score);
        assertEquals(1, midlet.stats.attempts[1]);
        assertEquals(score, midlet.stats.scores[1]);
        assertEquals(canvas.elapsedTime, midlet.stats.bestTimes[1]);
        assertEquals(canvas.elapsedTime, midlet.stats.totalTimes[1]);
        // grandTotal adds this score to section 0's score.
        assertEquals(midlet.stats.scores[0] + score, midlet.menuScreen.grandTotal);
        press(RIGHT_SOFT);
        assertEquals(1, canvas.puzzleIndex);
        assertEquals(0, GameScreen.screenState);
        waitForBoard();
        assertEquals(0, canvas.wordsFound);
    }

    @Test
    public void timeUpShowsTheStripesAndTheLeftSoftKeyPlaysThePuzzleAgain() {
        markWord(0);
        timeUp();
        waitFor("the stripes", () -> midlet.gameScreen.stripeMode == 1);
        press(LEFT_SOFT);
        assertFalse(midlet.gameScreen.timeUp);
        // Playing again resets the clock to 180, clears the found words and stays on puzzle 0.
        assertEquals(180, canvas.timeLeft);
        assertFalse(canvas.correctFlags[0]);
        assertEquals(0, canvas.puzzleIndex);
        waitForBoard();
        assertEquals(4, GameCanvas.screenState);
    }

    @Test
    public void timeUpRightSoftKeyReturnsToTheMainMenu() {
        timeUp();
        press(RIGHT_SOFT);
        assertEquals(3, GameCanvas.screenState);
        assertEquals(0, midlet.menuScreen.currentMenu);
        assertFalse(midlet.menuScreen.inGame);
        assertEquals(1, midlet.menuScreen.selectedIndex[0]);
        // The main menu comes back with play selected while the stripes open.
        waitFor("the stripes to open", () -> canvas.selectedOption == -1);
        assertTrue(midlet.menuScreen.currentItems == midlet.menuScreen.menuItems[0]);
    }
}
