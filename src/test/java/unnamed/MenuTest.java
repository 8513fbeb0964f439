/*
 * Walks the main menu in the headless game: the screen each item opens, the scrolling window,
 * pages that lead on and back, the shop item shown with coins, and the music toggle. Setup sets
 * coins to 0, so the menu starts without the shop item.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {

    @Before
    public void toMainMenu() throws Exception {
        GameHost.start();
        GameState.totalCoins = 0;
        GameState.setScreen(5);
    }

    // Selects the main menu's item and returns the screen it opens
    private int open(int item) {
        // Reopens screen 5 so the DOWN presses count from the top.
        GameState.setScreen(5);
        for (int i = 0; i < item; i++) {
            GameHost.pressAction(Canvas.DOWN);
        }
        GameHost.press(GameHost.SOFT_LEFT);
        return GameState.screen;
    }

    @Test
    public void eachMainMenuItemOpensItsScreen() {
        assertEquals(6, GameScreens.menuItems.length);
        int[] screens = {15, 3, 13, 45, 14, 42};
        for (int i = 0; i < screens.length; i++) {
            assertEquals(screens[i], open(i));
        }
        GameState.setScreen(5);
        // Four items show at once. Five DOWN presses select item 5 and move the window to start at
        // 2, covering items 2 to 5. Three UP presses back to item 2 keep the window, as item 2 is
        // still in it.
        assertEquals(4, GameScreens.visibleCount);
        for (int i = 0; i < 5; i++) {
            GameHost.pressAction(Canvas.DOWN);
        }
        assertEquals(5, GameScreens.selectedIndex);
        assertEquals(2, GameScreens.firstVisible);
        assertEquals(4, GameScreens.previousIndex);
        GameHost.pressAction(Canvas.UP);
        GameHost.pressAction(Canvas.UP);
        GameHost.pressAction(Canvas.UP);
        assertEquals(2, GameScreens.selectedIndex);
        assertEquals(2, GameScreens.firstVisible);
    }

    @Test
    public void helpAboutAndExitPagesLeadOnAndBack() {
        assertEquals(13, open(2));
        // Screen 13 leads to 40 with SOFT_LEFT and back with SOFT_RIGHT. Screen 14 leads to 26 and
        // back with SOFT_LEFT.
        GameHost.press(GameHost.SOFT_LEFT);
        assertEquals(40, GameState.screen);
        GameHost.press(GameHost.SOFT_RIGHT);
        assertEquals(13, GameState.screen);
        GameHost.press(GameHost.SOFT_RIGHT);
        assertEquals(5, GameState.screen);
        assertEquals(14, open(4));
        GameHost.press(GameHost.SOFT_LEFT);
        assertEquals(26, GameState.screen);
        GameHost.press(GameHost.SOFT_LEFT);
        assertEquals(14, GameState.screen);
        assertEquals(42, open(5));
        GameHost.press(GameHost.SOFT_RIGHT);
        assertEquals(5, GameState.screen);
    }

    @Test
    public void theShopIsOfferedOnlyToAPlayerWithCoins() {
        GameState.totalCoins = 10;
        GameState.setScreen(5);
        // With coins, the shop item is at index 4, making seven items.
        assertEquals(7, GameScreens.menuItems.length);
        assertEquals(GameState.texts[14], GameScreens.menuItems[4]);
        assertEquals(46, open(4));
    }

    @Test
    public void theMusicItemTogglesMusicAndSoundGatesIt() {
        GameState.soundEnabled = true;
        GameState.musicOn = true;
        assertEquals(3, open(1));
        // The first item ends with texts[249] while music is on and texts[250] while off. With
        // sound disabled playMidi returns false.
        assertTrue(GameScreens.menuItems[0].endsWith(GameState.texts[249]));
        GameHost.fire();
        assertFalse(GameState.musicOn);
        assertTrue(GameScreens.menuItems[0].endsWith(GameState.texts[250]));
        GameHost.fire();
        assertTrue(GameState.musicOn);
        GameState.soundEnabled = false;
        assertFalse(SoundPlayer.playMidi(0, -1));
        GameHost.pressAction(Canvas.DOWN);
        GameHost.fire();
        assertEquals(5, GameState.screen);
    }
}
