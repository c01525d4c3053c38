import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts MainMidlet once per test class in MicroEmulator's headless mode (with the jar's manifest
// as its JAD) and presses keys on its canvas as a player would; the canvas thread runs the game
// loop, so tests wait for the state they expect.
public abstract class GameHarness {

    /**
     * Key codes as the emulated device sends them: the soft keys are -6 and -7, fire is -5 and the
     * arrows are -1 to -4. Number keys are passed as their characters, so '5' is 53 and STAR is
     * '*'.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, STAR = 42;

    static MainMidlet midlet;
    static GameCanvas canvas;

    @BeforeClass
    public static void startGame() {
        // The system class loader lets the tests read the same static fields, such as screenState,
        // that the game sets.
        Headless.main(new String[]{"--usesystemclassloader", "MainMidlet", "--propertiesjad", "target/classes/META-INF/MANIFEST.MF"});
        // startApp sets gameScreen after the canvas, so once gameScreen is set, gameCanvas can be
        // read.
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof MainMidlet
                && ((MainMidlet) MIDletBridge.getCurrentMIDlet()).gameScreen != null);
        midlet = (MainMidlet) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.gameCanvas;
    }

    static void waitFor(String what, BooleanSupplier done) {
        if (!within(30000, done)) {
            fail("timed out waiting for " + what);
        }
    }

    /**
     * Polls every 5 ms and returns false instead of failing, so a test can also check that
     * something does not happen within the time.
     */
    static boolean within(long millis, BooleanSupplier done) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return true;
    }

    // a resource of the game's jar, whole
    static String resource(String file) throws IOException {
        InputStream in = GameHarness.class.getResourceAsStream("/" + file);
        StringBuilder text = new StringBuilder();
        // Each byte becomes one char, so a resource with multi-byte characters would not read back
        // as its text.
        for (int c; (c = in.read()) != -1; ) {
            text.append((char) c);
        }
        return text.toString();
    }

    static void press(int... keys) {
        for (int key : keys) {
            // Keys go straight to keyPressed on the test thread. What the handler sets is seen at
            // once; what the game loop does must be waited for.
            canvas.keyPressed(key);
        }
    }

    // the first time the player's way in (sound off, logo, copyright, splash, 5); after that the
    // main menu as quitting a game leaves it
    static void toMainMenu() {
        // States 7 and 1 mean the first start has not passed the sound question yet.
        if (GameCanvas.screenState == 7 || GameCanvas.screenState == 1) {
            waitFor("Activate Sound?", () -> GameCanvas.screenState == 1);
            press(RIGHT_SOFT);
            waitFor("the splash screen", () -> GameCanvas.screenState == 2);
            press('5');
            waitFor("the main menu", () -> GameCanvas.screenState == 3);
            return;
        }
        MenuScreen menu = midlet.menuScreen;
        // Sets the menu fields directly instead of playing back through the screens. screenState
        // is set last, once the menu is in place.
        canvas.selectedOption = -1;
        canvas.timedMode = false;
        midlet.gameScreen.tutorialActive = false;
        menu.screenState = 0;
        menu.currentMenu = 0;
        menu.currentItems = menu.menuItems[0];
        menu.inGame = menu.pendingConfirm = menu.showPopup = menu.showExitPopup = menu.paused = false;
        // Runs after inGame is cleared, so the menu drops its option to continue.
        menu.updateResumeOption();
        GameCanvas.screenState = 3;
    }

    // play, then the section's row of the section list; yes if it asks to restart
    static void openSection(int section) {
        press(FIRE);
        waitFor("the section list", () -> midlet.menuScreen.currentMenu == 2);
        // The section list opens on row 0, so section n is n presses down.
        for (int i = 0; i < section; i++) {
            press(DOWN);
        }
        press(FIRE);
        // A section already played asks before restarting.
        if (midlet.menuScreen.pendingConfirm) {
            press(LEFT_SOFT);
        }
        waitFor("the puzzle", () -> GameCanvas.screenState == 4);
        if (section == 0) {
            // the tutorial comes first: the left soft key twice skips it
            press(FIRE, LEFT_SOFT, LEFT_SOFT);
            waitFor("the first puzzle", () -> !midlet.gameScreen.tutorialActive && GameScreen.screenState == 0);
        }
        waitForBoard();
    }

    static void waitForBoard() {
        // The board is ready when the play state is 1, no popup option is showing and the word
        // coordinates are loaded.
        waitFor("the board", () -> GameScreen.screenState == 1 && canvas.selectedOption == -1
                && !canvas.popupActive && canvas.wordCoords != null);
    }

    static void moveTo(int col, int row) {
        // The direction comes from comparing positions, so the path never wraps across an edge.
        while (canvas.cursorCol != col) {
            press(canvas.cursorCol < col ? RIGHT : LEFT);
        }
        while (canvas.cursorRow != row) {
            press(canvas.cursorRow < row ? DOWN : UP);
        }
    }

    // 5 on the first letter, 5 on the last, as the player marks a word
    static void mark(int startCol, int startRow, int endCol, int endRow) {
        moveTo(startCol, startRow);
        // a message on the board takes a 5 first
        for (int i = 0; !canvas.selecting; i++) {
            if (i == 5) {
                fail("the first letter is not marked");
            }
            press(FIRE);
            within(500, () -> canvas.selecting);
        }
        moveTo(endCol, endRow);
        press(FIRE);
        waitFor("the word checked", () -> !canvas.selecting && !canvas.selectPressed);
        // and the rest of that game tick, which may bring the halfway message
        int tick = canvas.cursorOscillator;
        waitFor("the next tick", () -> canvas.cursorOscillator != tick || GameScreen.screenState != 1);
    }

    static void markWord(int word) {
        int[] c = canvas.wordCoords;
        // wordCoords holds four 1-based numbers per word (start column, start row, end column, end
        // row), so word 2 is at indexes 8 to 11.
        mark(c[word * 4], c[word * 4 + 1], c[word * 4 + 2], c[word * 4 + 3]);
    }

    // every word but GOAL, past the halfway message, to the results screen
    static void finishPuzzle() {
        // wordCount - 1 leaves out GOAL, the last word. State 11 is the halfway message, which
        // needs a fire to close.
        for (int w = 0; w < canvas.wordCount - 1; w++) {
            if (!canvas.correctFlags[w]) {
                markWord(w);
            }
            if (GameScreen.screenState == 11) {
                press(FIRE);
            }
        }
        waitForResults();
    }

    static void timeUp() {
        // With one second left, the next second ends the time.
        canvas.timeLeft = 1;
        waitFor("time up", () -> midlet.gameScreen.timeUp);
        assertEquals(6, canvas.selectedOption);
        assertEquals(2, midlet.gameScreen.messageRow);
    }

    static void waitForResults() {
        waitFor("the results", () -> GameScreen.screenState == 3 && canvas.selectedOption == -1);
    }
}
