/*
 * Plays the ends of sections and checks the podium puzzle, each section's bonus puzzle and the
 * goodie earned by score. Before every test the game reaches the main menu with four sections
 * open. toBonus finishes a section's fifteenth puzzle, checks that the bonus starts in timed mode,
 * and dismisses its rules popup. assertMarked marks one word and checks whether the game accepted
 * it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

// podium and bonus puzzles, the end of a section, goodies
public class SectionTest extends GameHarness {

    @Before
    public void mainMenu() {
        toMainMenu();
        // Tests that check a section opening lower this limit first, so the rise stays visible.
        midlet.menuScreen.maxIndexPerMenu[2] = 4;
    }

    // the section's puzzle 15 played, then its bonus puzzle past the rules message
    static void toBonus(int section) {
        openSection(section);
        // Index 14 is the fifteenth puzzle, and finishing it leads to the bonus, whose section
        // type is 6.
        canvas.puzzleIndex = 14;
        finishPuzzle();
        press(RIGHT_SOFT);
        waitFor("the rules", () -> canvas.popupActive);
        assertTrue(canvas.timedMode);
        assertEquals(6, canvas.sectionType);
        assertEquals(16, midlet.gameScreen.messageRow);
        press(FIRE);
        waitForBoard();
        // Marking only starts once the clue overlay has closed.
        waitFor("the clues", () -> !midlet.gameScreen.cluesShown);
    }

    static void assertMarked(int word, boolean found) {
        markWord(word);
        // With found false the mark has to be rejected, which leaves correctFlags[word] unset.
        assertEquals(found, canvas.correctFlags[word]);
    }

    @Test
    public void podiumPuzzleComesOncePerSectionWhenItsConditionsHold() throws IOException {
        openSection(0);
        finishPuzzle();
        // From index 11 the next puzzle would be index 12, but section 0 brings up the podium
        // puzzle (section type 5, message row 14) instead.
        canvas.puzzleIndex = 11;
        press(RIGHT_SOFT);
        assertEquals(5, canvas.sectionType);
        assertEquals(14, midlet.gameScreen.messageRow);
        assertTrue(midlet.gameScreen.bonusUnlocked[0]);
        waitForBoard();
        // The podium board has to match entry 0 of section5Puzzle.txt.
        PlayTest.assertGrid(PlayTest.puzzle("section5Puzzle.txt", 0));
        finishPuzzle();
        // puzzle 13 again meets the condition, but the podium has been played
        press(RIGHT_SOFT);
        // Section type 0 at index 12 shows that the podium was skipped and normal play went on.
        assertEquals(0, canvas.sectionType);
        assertEquals(12, canvas.puzzleIndex);
    }

    @Test
    public void trainingGroundBonusFindsTheWordsInOrderThenOpensTheNextSection() {
        // The limit starts at 0, so finishing this bonus should raise it to 1.
        midlet.menuScreen.maxIndexPerMenu[2] = 0;
        toBonus(0);
        assertEquals(0, canvas.sequenceCount);
        // Word 1 before word 0 is refused, and word 0 is accepted and raises sequenceCount to 1.
        assertMarked(1, false);
        assertMarked(0, true);
        assertEquals(1, canvas.sequenceCount);
        finishPuzzle();
        press(RIGHT_SOFT);
        // A goodie screen can come between the results and the section list, and this extra press
        // skips it.
        if (midlet.gameScreen.goodieCollected) {
            press(RIGHT_SOFT);
        }
        waitFor("the section list", () -> GameCanvas.screenState == 3);
        assertEquals(2, midlet.menuScreen.currentMenu);
        assertEquals(1, midlet.menuScreen.maxIndexPerMenu[2]);
        assertEquals(1, midlet.menuScreen.selectedIndex[2]);
        assertFalse(canvas.timedMode);
    }

    @Test
    public void playersLoungeBonusShowsOneWordAtATime() {
        toBonus(1);
        // The clue on show is remainingClues[remainingIndex]. The test marks some other word first
        // (1 if the shown word is 0, otherwise 0), and it must fail.
        int shown = canvas.remainingClues[canvas.remainingIndex];
        assertMarked(shown == 0 ? 1 : 0, false);
        assertMarked(shown, true);
        // A correct mark moves on to a different clue.
        assertFalse(canvas.remainingClues[canvas.remainingIndex] == shown);
    }

    @Test
    public void changingRoomBonusHidesTheSquad() {
        toBonus(2);
        for (int i = 0; i < canvas.squadNames.length; i++) {
            // Each clue text is the matching squad name. The list text gives each name a <B>
            // prefix and a trailing |.
            assertEquals(canvas.squadNames[i], canvas.clueTexts[i]);
        }
        assertEquals("<B>DAVID|<B>SYLVAN|<B>RYAN|<B>RIO|<B>TOMASZ|<B>KIERAN|<B>CRISTIANO|<B>WAYNE|<B>LOUIS|", canvas.clueListText);
        assertMarked(3, true);
    }

    @Test
    public void playersTunnelBonusGivesCluesFourAtATimeAndStarOnceForTheNextFour() {
        toBonus(3);
        // Only clues 0 to 3 are visible, so word 5 is refused until STAR shows clues 4 to 7.
        assertArrayEquals(new int[]{0, 1, 2, 3}, canvas.visibleClueIndices);
        assertMarked(5, false);
        press(STAR);
        assertArrayEquals(new int[]{4, 5, 6, 7}, canvas.visibleClueIndices);
        waitFor("the clues", () -> !midlet.gameScreen.cluesShown);
        // A second STAR leaves the clues as they are, so it brings no further four.
        press(STAR);
        assertArrayEquals(new int[]{4, 5, 6, 7}, canvas.visibleClueIndices);
        waitFor("the clues", () -> !midlet.gameScreen.cluesShown);
        assertMarked(5, true);
    }

    // the fourth word brings the halfway message and the next four clues together
    @Test
    public void playersTunnelBonusClosesItsHalfwayMessageWith5ThenOpensThePitch() {
        midlet.menuScreen.maxIndexPerMenu[2] = 3;
        toBonus(3);
        // Each pass marks the first visible clue that is not yet found. The loop runs wordCount -
        // 1 times.
        for (int found = 0; found < canvas.wordCount - 1; found++) {
            int w = 0;
            while (canvas.correctFlags[canvas.visibleClueIndices[w]]) {
                w++;
            }
            assertMarked(canvas.visibleClueIndices[w], true);
            // After the fourth word the halfway message (state 11) is up. FIRE returns to play
            // (state 1) with clues 4 to 7 already showing.
            if (found == 3) {
                assertEquals(11, GameScreen.screenState);
                press(FIRE);
                assertEquals(1, GameScreen.screenState);
                assertArrayEquals(new int[]{4, 5, 6, 7}, canvas.visibleClueIndices);
            }
            waitFor("the clues", () -> !midlet.gameScreen.cluesShown);
        }
        waitForResults();
        press(RIGHT_SOFT);
        if (midlet.gameScreen.goodieCollected) {
            press(RIGHT_SOFT);
        }
        waitFor("the section list", () -> GameCanvas.screenState == 3 && midlet.menuScreen.currentMenu == 2);
        // The limit rises from 3 to 4.
        assertEquals(4, midlet.menuScreen.maxIndexPerMenu[2]);
    }

    @Test
    public void pitchBonusHidesLettersThenTheLastSectionEndsWithTheWinScreen() {
        toBonus(4);
        for (int i = 0; i < canvas.wordCount - 1; i++) {
            // Each of the first wordCount - 1 clues has an underscore in it.
            assertTrue(canvas.clueTexts[i].indexOf('_') >= 0);
        }
        assertTrue(canvas.clueListText.startsWith("<B>" + canvas.clueTexts[0] + "|"));
        // The test sets assets[4] to 3 before finishing, after which the last section ends on the
        // win screen, state 14.
        midlet.menuScreen.assets[4] = 3;
        finishPuzzle();
        press(RIGHT_SOFT);
        waitFor("you win", () -> GameScreen.screenState == 14);
        // If yCoord[0] changes from this snapshot, the confetti is moving.
        int x = midlet.gameScreen.yCoord[0];
        waitFor("the confetti", () -> midlet.gameScreen.yCoord[0] != x);
        press(FIRE);
        assertEquals(3, GameCanvas.screenState);
        assertEquals(0, midlet.menuScreen.currentMenu);
    }

    @Test
    public void sectionScorePassing2500UnlocksAGoodieShownBeforeTheNextPuzzle() {
        openSection(1);
        // Starting at 2400, one finished puzzle passes 2500. That collects the goodie, sets
        // assets[1] to 1, opens unlocked[3] and moves the next threshold to 5000.
        midlet.stats.scores[1] = 2400;
        finishPuzzle();
        assertTrue(midlet.gameScreen.goodieCollected);
        assertEquals(1, midlet.menuScreen.assets[1]);
        assertTrue(midlet.menuScreen.unlocked[3]);
        assertEquals(5000, canvas.nextBonusScore);
        press(RIGHT_SOFT);
        assertEquals(3, GameCanvas.screenState);
        // The menu shows goodie 4 in its state 6. Another RIGHT_SOFT returns to play, state 4, on
        // puzzle index 1.
        assertEquals(6, midlet.menuScreen.screenState);
        assertEquals(4, midlet.menuScreen.currentGoodie);
        press(RIGHT_SOFT);
        assertEquals(4, GameCanvas.screenState);
        assertEquals(1, canvas.puzzleIndex);
        waitForBoard();
    }
}
