import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends GameHarness {

    @Test
    public void startsThroughTheSoundQuestionLogoCopyrightAndSplashToTheMainMenu() {
        waitFor("Activate Sound?", () -> GameCanvas.screenState == 1);
        press(LEFT_SOFT);
        assertTrue(canvas.soundEnabled);
        assertEquals(2, canvas.soundMode);
        assertEquals(0, GameCanvas.screenState);
        waitFor("the copyright message", () -> GameCanvas.screenState == 6);
        assertTrue(canvas.textRenderer.altLines.size() > 1);
        waitFor("the splash screen", () -> GameCanvas.screenState == 2);
        press(FIRE);
        waitFor("the main menu", () -> GameCanvas.screenState == 3);
        MenuScreen menu = midlet.menuScreen;
        assertEquals(0, menu.currentMenu);
        assertFalse(menu.inGame);
        // "continue" is hidden: the list starts at play
        assertEquals(1, menu.minIndex);
        // Selection and scroll both start at minIndex 1. The list holds 8 items.
        assertEquals(1, menu.selectedIndex[0]);
        assertEquals(1, menu.scrollOffset[0]);
        assertEquals(8, menu.currentItems.length);
    }
}
