import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts MainMidlet once per test class in MicroEmulator's headless mode and presses keys on
// its canvas as a player would; the canvas thread runs the game loop, so tests wait for states.
public abstract class GameHarness {

    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, STAR = 42;

    static MainMidlet midlet;
    static GameCanvas canvas;

    @BeforeClass
    public static void startGame() {
        Headless.main(new String[]{"--usesystemclassloader", "MainMidlet"});
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof MainMidlet
                && ((MainMidlet) MIDletBridge.getCurrentMIDlet()).gameScreen != null);
        midlet = (MainMidlet) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.gameCanvas;
    }

    static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static void press(int... keys) {
        for (int key : keys) {
            canvas.keyPressed(key);
        }
    }

    // the player's way in: sound off, the logo, the copyright message, the splash screen, 5
    static void toMainMenu() {
        waitFor("Activate Sound?", () -> GameCanvas.screenState == 1);
        press(RIGHT_SOFT);
        waitFor("the splash screen", () -> GameCanvas.screenState == 2);
        press('5');
        waitFor("the main menu", () -> GameCanvas.screenState == 3);
    }
}
