/*
 * Covers the way into a puzzle: the section list's limit and its restart prompt, the tutorial that
 * comes before section 0, and the opening of section 1, with each board checked against its puzzle
 * resource.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

// from the section list to the board
public class PlayTest extends GameHarness {

    @Before
    public void mainMenu() {
        toMainMenu();
    }

    // the 100 letters of a puzzle, as the resource holds them
    static String[] puzzle(String file, int index) throws IOException {
        // Puzzles in the resource each start with '$', so piece index + 1 is the puzzle wanted;
        // its letters run up to '~' and are split on commas or newlines.
        String block = resource(file).split("\\$")[index + 1];
        return block.substring(0, block.indexOf('~')).split("[,\n]");
    }

    static void assertGrid(String[] letters) {
        int[] goal = canvas.goalCoords;
        for (int i = 0; i < 100; i++) {
            // Letter i sits at column i % 10 + 1 and row i / 10 + 1, so i = 37 is (8, 4).
            int col = i % 10 + 1, row = i / 10 + 1;
            boolean onGoal = Math.min(goal[0], goal[2]) <= col && col <= Math.max(goal[0], goal[2])
                    && Math.min(goal[1], goal[3]) <= row && row <= Math.max(goal[1], goal[3]);
            // Cells inside the rectangle spanned by the goal's end cells are skipped, because the
            // goal is masked on the board.
            if (!onGoal) {
                assertEquals(letters[i], canvas.gridLetters[row - 1][col - 1]);
            }
        }
    }

    @Test
    public void sectionListOpensOnlyTheFirstSectionAndAsksBeforeRestartingOne() {
        press(FIRE);
        assertEquals(2, midlet.menuScreen.currentMenu);
        // Only the first row is open, so DOWN stays at 0; with a best time set, fire asks before
        // restarting the section.
        press(DOWN);
        assertEquals(0, midlet.menuScreen.selectedIndex[2]);
        midlet.stats.bestTimes[0] = 95;
        press(FIRE);
        assertTrue(midlet.menuScreen.pendingConfirm);
        assertEquals(3, GameCanvas.screenState);
        press(RIGHT_SOFT);
        assertFalse(midlet.menuScreen.pendingConfirm);
        assertEquals(2, midlet.menuScreen.currentMenu);
        // Fire and then the left soft key agree, and section 0 opens with its tutorial.
        press(FIRE, LEFT_SOFT);
        assertEquals(4, GameCanvas.screenState);
        assertTrue(midlet.gameScreen.tutorialActive);
    }

    @Test
    public void firstSectionBeginsWithTheTutorialThenItsFirstPuzzle() throws IOException {
        press(FIRE, FIRE);
        assertEquals(4, GameCanvas.screenState);
        assertTrue(midlet.gameScreen.tutorialActive);
        assertEquals(0, midlet.gameScreen.tutorialStep);
        assertEquals("G", canvas.cellLetters[33]);
        // Fire and then the left soft key twice skip the tutorial and go to puzzle 0 of section 0.
        press(FIRE, LEFT_SOFT, LEFT_SOFT);
        waitFor("puzzle 1", () -> !midlet.gameScreen.tutorialActive);
        assertEquals(0, canvas.puzzleIndex);
        assertEquals(0, canvas.sectionType);
        waitForBoard();
        assertGrid(puzzle("section0Puzzle.txt", 0));
    }

    @Test
    public void anotherSectionBeginsAtPuzzleOneWithTheOpeningWipe() throws IOException {
        midlet.menuScreen.maxIndexPerMenu[2] = 1;
        press(FIRE, DOWN, FIRE);
        assertEquals(4, GameCanvas.screenState);
        // Section 1 starts with no tutorial, in game state 0 with popup 0 and message row 0 while
        // the wipe plays.
        assertEquals(0, GameScreen.screenState);
        assertEquals(0, canvas.selectedOption);
        assertEquals(0, midlet.gameScreen.messageRow);
        assertEquals(1, canvas.sectionType);
        assertEquals(0, canvas.puzzleIndex);
        waitFor("the wipe with its message", () -> canvas.wipeDone);
        waitForBoard();
        assertGrid(puzzle("section1Puzzle.txt", 0));
        // wordCount includes the goal, one word per clue.
        assertEquals(canvas.clueTexts.length, canvas.wordCount);
    }
}
