/*
 * Each test starts from the main menu, opens section 1 and waits for its first board, then works
 * the cursor, marking, the clock and the word list with key presses.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

// on the board of the Player's Lounge's first puzzle
public class BoardTest extends GameHarness {

    @Before
    public void board() {
        toMainMenu();
        // Raising this limit to 1 lets the section list reach its second row, which openSection(1)
        // then selects.
        midlet.menuScreen.maxIndexPerMenu[2] = 1;
        openSection(1);
    }

    static void assertCursor(int col, int row) {
        assertEquals(col, canvas.cursorCol);
        assertEquals(row, canvas.cursorRow);
        // Cells are 8 pixels apart starting from (23, 24), so cell (10, 1) sits at x = 23 + 9 * 8
        // = 95.
        assertEquals(23 + (col - 1) * 8, canvas.cursorX);
        assertEquals(24 + (row - 1) * 8, canvas.cursorY);
    }

    @Test
    public void cursorMovesOneCellWrapsAtTheEdgesAndGoesDiagonally() {
        assertCursor(1, 1);
        press(LEFT);
        assertCursor(10, 1);
        press(UP);
        assertCursor(10, 10);
        // Keys 4 and 8 step like LEFT and DOWN: from (10, 10) the cursor goes to (9, 10), then
        // down past row 10 back to row 1.
        press('4', '8');
        assertCursor(9, 1);
        press(RIGHT, RIGHT, DOWN, '6', '8');
        assertCursor(2, 3);
        // Keys 3, 9 and 7 move diagonally: (2, 3) goes up-right to (3, 2), then down-right to (4,
        // 3), then down-left to (3, 4).
        press('3');
        assertCursor(3, 2);
        press('9', '7');
        assertCursor(3, 4);
        // A diagonal step that would leave the grid does not wrap the way straight steps do: the
        // third 1 at (1, 2) and the following 7 leave the cursor where it is.
        press('1', '1', '1');
        assertCursor(1, 2);
        press('1', '7');
        assertCursor(1, 2);
    }

    @Test
    public void marksAListedWordClearsAnyOtherPickAndKeepsGoalMasked() {
        int[] c = canvas.wordCoords;
        // A single cell is not a word: nothing is counted and every selected cell is cleared.
        mark(c[0], c[1], c[0], c[1]);
        assertFalse(canvas.correctFlags[0]);
        assertEquals(0, canvas.wordsFound);
        for (boolean[] row : canvas.selectedCells) {
            assertArrayEquals(new boolean[10], row);
        }
        markWord(0);
        assertTrue(canvas.correctFlags[0]);
        assertEquals(1, canvas.wordsFound);
        // userMarks is indexed row first, while the coordinates come as column, row.
        assertEquals(1, canvas.userMarks[c[1] - 1][c[0] - 1]);
        assertEquals(1, canvas.userMarks[c[3] - 1][c[2] - 1]);

        int goal = canvas.wordCount - 1;
        // The last clue is the goal, shown masked as ZXZX with Z and X on its end cells, and
        // marking it here counts for nothing.
        assertEquals("ZXZX", canvas.clueTexts[goal]);
        int[] g = canvas.goalCoords;
        assertEquals("Z", canvas.gridLetters[g[1] - 1][g[0] - 1]);
        assertEquals("X", canvas.gridLetters[g[3] - 1][g[2] - 1]);
        markWord(goal);
        assertFalse(canvas.correctFlags[goal]);
        assertEquals(1, canvas.wordsFound);
    }

    @Test
    public void clockCountsDownAndTheTickerScrollsTheWords() {
        int time = canvas.timeLeft, ticker = canvas.scrollOffset;
        waitFor("a second", () -> canvas.timeLeft < time);
        assertEquals(time - canvas.timeLeft, canvas.elapsedTime);
        waitFor("the ticker", () -> canvas.scrollOffset < ticker - 20);
        waitFor("the next word on the ticker", () -> canvas.displayedClueIndex > 0);
    }

    @Test
    public void rightSoftKeyShowsTheWordListWithFoundWordsStruckAndGoesBack() {
        markWord(1);
        press(RIGHT_SOFT);
        assertEquals(6, GameScreen.screenState);
        TextBox list = canvas.textRenderer;
        // The word list uses the canvas's own correctFlags array, and a found word's line starts
        // with <B>.
        assertTrue(list.highlighted == canvas.correctFlags && list.highlighted[1]);
        assertEquals("<B>" + canvas.clueTexts[1], list.lines.elementAt(1));
        int time = canvas.timeLeft;
        press(RIGHT_SOFT);
        assertEquals(1, GameScreen.screenState);
        waitFor("the clock", () -> canvas.timeLeft < time);
    }
}
