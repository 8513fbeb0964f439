/*
 * Walks the boot path from screen 0 to the main menu: after 41 ticks the logo gives way to screen
 * 1, DOWN and FIRE answer it with sound off, loading runs over ticks, and two more FIREs pass
 * screens 4 and 2 to screen 5 with menu texts and images loaded.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsThroughLogoSoundQuestionLoadAndSplashToTheMainMenu() throws Exception {
        GameHost.start();
        GameState.setScreen(0);
        GameHost.ticks(41); // The logo stays two seconds
        assertEquals(1, GameState.screen);
        GameHost.pressAction(Canvas.DOWN);
        GameHost.fire(); // No sound
        assertEquals(4, GameState.screenIndex);
        assertTrue(GameState.loadTotal > 20);
        // One tick loads one item; settle finishes the rest.
        GameState.tick();
        assertEquals(1, GameState.loadDone);
        GameHost.settle();
        assertEquals(4, GameState.screen);
        assertTrue(!GameState.soundEnabled && !GameState.musicOn);
        GameHost.fire();
        assertEquals(2, GameState.screen);
        GameHost.fire();
        assertEquals(5, GameState.screen);
        assertSame(GameState.texts[5], GameScreens.menuItems[0]);
        assertTrue(GameScreens.pngImages[41] != null && GameScreens.lqaSprites[12] != null);
    }
}
