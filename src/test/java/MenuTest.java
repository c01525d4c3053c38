/*
 * Each test starts from the main menu and works through one menu path: pause and resume, hiding
 * the canvas, help and its texts, the tutorial, goodies, stats, about and sound. choose() counts
 * DOWN presses from play, and text() trims a resource to the form the text box holds, so the two
 * can be compared.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

// the screens the menus reach
public class MenuTest extends GameHarness {

    @Before
    public void mainMenu() {
        toMainMenu();
    }

    // the main menu's item (1 play .. 7 exit), from play
    static void choose(int item) {
        for (int i = 1; i < item; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    static String text(String file) throws IOException {
        String text = resource(file);
        // Only the text before the first '~' counts; it is trimmed and its '|' line breaks become
        // spaces, as the tests also do to the box's text.
        return text.substring(0, text.indexOf('~')).trim().replace('|', ' ');
    }

    @Test
    public void pauseStopsTheClockAndTheMainMenuContinuesThePuzzle() {
        midlet.menuScreen.maxIndexPerMenu[2] = 1;
        openSection(1);
        markWord(0);
        press(LEFT_SOFT);
        assertEquals(3, GameCanvas.screenState);
        assertEquals(4, midlet.menuScreen.currentMenu);
        int time = canvas.timeLeft;
        // within() returns false only if the clock never changed during the 700 ms.
        assertFalse(within(700, () -> canvas.timeLeft != time));
        canvas.soundEnabled = false;
        // DOWN reaches the sound row, where RIGHT turns sound on at level 1; UP and fire then pick
        // resume.
        press(DOWN, RIGHT);
        assertTrue(canvas.soundEnabled);
        assertEquals(1, canvas.soundMode);
        press(UP, FIRE);
        assertEquals(4, GameCanvas.screenState);
        waitFor("the clock", () -> canvas.timeLeft < time);
        // help from the pause menu and back: resume goes on with the puzzle and its flaming word
        press(LEFT_SOFT, DOWN, DOWN, FIRE);
        assertEquals(1, midlet.menuScreen.currentMenu);
        press(RIGHT_SOFT, UP, UP, FIRE);
        assertEquals(4, GameCanvas.screenState);
        waitFor("the flaming word", () -> midlet.gameScreen.flameActive);

        // The item four rows below resume asks first. The left soft key agrees, and the main menu
        // then offers resume at index 0 while inGame holds, which returns to the same puzzle with
        // its found word kept.
        press(LEFT_SOFT, DOWN, DOWN, DOWN, DOWN, FIRE);
        assertTrue(midlet.menuScreen.showPopup);
        press(LEFT_SOFT);
        assertEquals(0, midlet.menuScreen.currentMenu);
        assertTrue(midlet.menuScreen.inGame);
        assertEquals(0, midlet.menuScreen.selectedIndex[0]);
        press(FIRE);
        assertEquals(4, GameCanvas.screenState);
        waitForBoard();
        assertEquals(0, canvas.puzzleIndex);
        assertEquals(1, canvas.sectionType);
        assertTrue(canvas.correctFlags[0]);
        assertEquals(1, canvas.wordsFound);
    }

    @Test
    public void hidingAndShowingTheGamePausesIt() {
        midlet.menuScreen.maxIndexPerMenu[2] = 1;
        openSection(1);
        // hideNotify and showNotify are called directly, as the platform would call them; showing
        // the canvas again lands on the pause menu, not the board.
        canvas.hideNotify();
        int time = canvas.timeLeft;
        assertFalse(within(700, () -> canvas.timeLeft != time));
        canvas.showNotify();
        assertEquals(3, GameCanvas.screenState);
        assertEquals(4, midlet.menuScreen.currentMenu);
        assertTrue(midlet.menuScreen.inGame);
    }

    @Test
    public void helpShowsTheControlsAndHowToPlayScrollingAndBack() throws IOException {
        choose(2);
        assertEquals(1, midlet.menuScreen.currentMenu);
        // The first help entry shows the controls text in state 7. It is longer than one page, and
        // each DOWN or UP moves the top line by one.
        press(FIRE);
        assertEquals(7, midlet.menuScreen.screenState);
        TextBox box = canvas.textRenderer;
        assertEquals(text("control.txt"), box.text.replace('|', ' '));
        assertTrue(box.lineCount > box.visibleLines);
        press(DOWN, DOWN);
        assertEquals(2, box.topLine);
        press(UP);
        assertEquals(1, box.topLine);
        // Going back and choosing the next entry shows the how-to-play text in state 2, scrolled
        // back to the top.
        press(RIGHT_SOFT, DOWN, FIRE);
        assertEquals(2, midlet.menuScreen.screenState);
        assertEquals(text("help.txt"), box.text.replace('|', ' '));
        assertEquals(0, box.topLine);
        press(RIGHT_SOFT);
        assertEquals(0, midlet.menuScreen.screenState);
        // a word too wide for a line is split, and the text wrapped again from its start
        TextBox wrap = new TextBox(midlet);
        wrap.text = text("help.txt") + " GOALKEEPERSGOALKEEPERS";
        wrap.wrapText(90, 50, null, 8);
        // The 22 letters come out as pieces of 7, 7 and 8 letters joined by '|' breaks.
        assertTrue(wrap.text.endsWith("|GOALKEE|PERSGOA|LKEEPERS"));
    }

    @Test
    public void tutorialFromHelpStepsWaitsForTheGoalLettersAndReturnsToHelp() {
        choose(2);
        // The third help entry starts the tutorial on the game screen.
        press(DOWN, DOWN, FIRE);
        GameScreen screen = midlet.gameScreen;
        assertTrue(screen.tutorialActive);
        assertEquals(4, GameCanvas.screenState);
        // Seven presses of fire in all bring the tutorial to step 6.
        for (int i = 0; i < 6; i++) {
            press(FIRE);
        }
        press(FIRE);
        assertEquals(6, screen.tutorialStep);
        // At step 6 the left soft key makes the tutorial wait for input and show
        // tutorialTexts[10][0], and the right soft key dismisses it.
        press(LEFT_SOFT);
        assertTrue(screen.tutorialWaitingInput);
        assertEquals(screen.tutorialTexts[10][0], canvas.textRenderer.altText.replace('|', ' '));
        press(RIGHT_SOFT);
        assertFalse(screen.tutorialWaitingInput);
        // The step advances only with the cursor on the cell it asks for: fire at (4, 4) gives
        // step 7, and the right soft key at (7, 4) gives step 8.
        moveTo(4, 4);
        press(FIRE);
        assertEquals(7, screen.tutorialStep);
        moveTo(7, 4);
        press(RIGHT_SOFT);
        assertEquals(8, screen.tutorialStep);
        press(FIRE);
        // The last fire returns to the help menu with its tutorial row still selected.
        waitFor("the help menu", () -> GameCanvas.screenState == 3);
        assertEquals(1, midlet.menuScreen.currentMenu);
        assertEquals(2, midlet.menuScreen.selectedIndex[1]);
    }

    @Test
    public void goodiesBrowseFifteenAndALockedOneNamesItsSection() {
        midlet.menuScreen.unlocked[1] = true;
        choose(3);
        assertEquals(6, midlet.menuScreen.screenState);
        assertEquals(1, midlet.menuScreen.currentGoodie);
        // Goodies slide into place, so each press is followed by a wait for the slide flag to
        // clear; LEFT from goodie 1 wraps round to goodie 15.
        press(RIGHT);
        waitFor("the second goodie", () -> midlet.menuScreen.currentGoodie == 2 && !midlet.menuScreen.slidingRight);
        press(LEFT);
        waitFor("the first goodie", () -> !midlet.menuScreen.slidingLeft);
        press(LEFT);
        waitFor("the last goodie", () -> midlet.menuScreen.currentGoodie == 15 && !midlet.menuScreen.slidingLeft);
        // Goodie 15 is locked and, once it is shown, names its section through unlockTextIndex 4.
        waitFor("its section named", () -> midlet.menuScreen.unlockTextIndex == 4);
        press(RIGHT_SOFT);
        assertEquals(0, midlet.menuScreen.screenState);
        assertEquals(0, midlet.menuScreen.currentMenu);
    }

    @Test
    public void statsBrowseTheFiveSections() {
        // 4 attempts and 1000 points give section 2 an average of 1000 / 4 = 250.
        midlet.stats.attempts[2] = 4;
        midlet.stats.scores[2] = 1000;
        choose(5);
        MenuScreen menu = midlet.menuScreen;
        assertEquals(3, menu.screenState);
        assertEquals(7, menu.currentMenu);
        assertEquals(250, menu.averageScore[2]);
        // The stats screen reads the store's own arrays, not copies.
        assertTrue(menu.puzzlesPlayed == midlet.stats.attempts && menu.bestTimes == midlet.stats.bestTimes
                && menu.totalTimes == midlet.stats.totalTimes);
        // RIGHT twice goes from section 0 to 2; LEFT three times then goes to 1, to 0, and wraps
        // to 4.
        press(RIGHT, RIGHT);
        assertEquals(2, menu.statsIndex);
        press(LEFT, LEFT, LEFT);
        assertEquals(4, menu.statsIndex);
        press(RIGHT_SOFT);
        assertEquals(0, menu.screenState);
    }

    @Test
    public void aboutShowsTheManifestNameVersionVendorAndAddresses() {
        choose(6);
        assertEquals(1, midlet.menuScreen.screenState);
        String about = canvas.textRenderer.text.replace('|', ' ');
        // These are the manifest's values for the test run, which MainMidlet reads from its
        // properties.
        for (String s : new String[]{"Football Word Search", "1.0.0", "Example Games Ltd", "www.club.example", "wap.club.example"}) {
            assertTrue(s, about.contains(s));
        }
        press(DOWN);
        assertEquals(1, canvas.textRenderer.topLine);
        press(RIGHT_SOFT);
        assertEquals(0, midlet.menuScreen.screenState);
    }

    @Test
    public void soundShowsOffOrOneToThreeBarsAndLeftRightFireChangeIt() {
        canvas.soundEnabled = false;
        // Choosing sound while it is off turns it on at level 1 and starts the sound manager, and
        // the selection stays on item 4.
        choose(4);
        assertEquals(4, midlet.menuScreen.selectedIndex[0]);
        assertTrue(canvas.soundEnabled);
        assertEquals(1, canvas.soundMode);
        assertFalse(canvas.soundManager.stopped);
        // RIGHT climbs from 1 to 3 and then to off; LEFT from off comes back to 3, and three more
        // LEFTs go to 2, to 1 and to off, stopping the manager.
        press(RIGHT, RIGHT);
        assertEquals(3, canvas.soundMode);
        press(RIGHT);
        assertFalse(canvas.soundEnabled);
        press(LEFT);
        assertTrue(canvas.soundEnabled);
        assertEquals(3, canvas.soundMode);
        press(LEFT, LEFT, LEFT);
        assertFalse(canvas.soundEnabled);
        assertTrue(canvas.soundManager.stopped);
    }
}
