/*
 * Checks the shop of extras: a purchase takes its cost from the coins once, and an extra the coins
 * can't cover stays unbought. Setup clears both extras, the purchase count and the cursor, since
 * state carries between tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class ExtrasTest {

    @Before
    public void toShop() throws Exception {
        GameHost.start();
        GameState.optionPaid[3] = false;
        GameState.optionPaid[29] = false;
        GameState.extrasBought = 0;
        GameState.cursor = 0;
    }

    @Test
    public void buyingAnExtraSpendsItsCost() {
        GameState.totalCoins = 100;
        GameState.setScreen(46);
        GameHost.pressAction(Canvas.DOWN);
        GameHost.pressAction(Canvas.DOWN);
        assertEquals(3, GameState.cursor); // Entry 2 is skipped
        GameHost.press(GameHost.SOFT_LEFT);
        assertEquals(47, GameState.screen);
        // Extra 3 costs 40, so 100 coins become 60. A second fire on the paid extra spends
        // nothing.
        GameHost.fire();
        assertEquals(60, GameState.totalCoins);
        assertTrue(GameState.optionPaid[3]);
        assertEquals(1, GameState.extrasBought);
        GameHost.fire();
        assertEquals(60, GameState.totalCoins);
        GameHost.press(GameHost.SOFT_RIGHT);
        assertEquals(46, GameState.screen);
    }

    @Test
    public void anExtraTheCoinsDoNotCoverIsNotBought() {
        // 319 coins fall short of extra 29's cost, so nothing changes.
        GameState.totalCoins = 319;
        GameState.cursor = 29;
        GameState.setScreen(47);
        GameHost.fire();
        assertEquals(319, GameState.totalCoins);
        assertFalse(GameState.optionPaid[29]);
        assertEquals(0, GameState.extrasBought);
    }
}
