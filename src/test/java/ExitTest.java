/*
 * Choosing exit in the main menu opens a popup; the right soft key closes it and keeps the MIDlet
 * running, while fire followed by the left soft key ends it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

// exit asks first
public class ExitTest extends GameHarness {

    @Test
    public void exitAsksFirstNoStaysInTheMenuYesEndsTheMidlet() {
        toMainMenu();
        // Six steps down from play (item 1) reach exit (item 7).
        press(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        assertEquals(7, midlet.menuScreen.selectedIndex[0]);
        assertTrue(midlet.menuScreen.showExitPopup);
        press(RIGHT_SOFT);
        assertFalse(midlet.menuScreen.showExitPopup);
        assertEquals(3, GameCanvas.screenState);
        assertTrue(MIDletBridge.getCurrentMIDlet() == midlet);
        press(FIRE, LEFT_SOFT);
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
