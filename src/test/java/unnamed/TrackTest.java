/*
 * Drives the setup menus from screen 15 by key presses: one test picks track 3, changes its region
 * and weather on screen 21, sets tyres and gearbox on screen 43, then passes screens 45, 16 and 17
 * into a race on screen 10 that uses those choices; the other checks where each selector stops or
 * wraps. Lap counts changed on the static state are set back at the end.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class TrackTest {

    @Before
    public void toPlayMenu() throws Exception {
        GameHost.firstTrack();
        GameState.setScreen(15);
    }

    private void press(int action, int times) {
        for (int i = 0; i < times; i++) {
            GameHost.pressAction(action);
        }
    }

    @Test
    public void aChosenTrackWithItsSetupAndCarIsTheOneRaced() {
        press(Canvas.DOWN, 1);
        GameHost.fire();
        assertEquals(21, GameState.screen);
        // Two RIGHTs select index 2, and the screen then shows that track's stored region and
        // weather.
        press(Canvas.RIGHT, 2); // Track 3, with its own desert at night
        assertEquals(GameState.trackRegion[2], GameScreens.valueIndex);
        assertEquals(GameState.trackWeather[2], GameScreens.rowIndex);
        press(Canvas.DOWN, 1);
        press(Canvas.RIGHT, 1); // Forest
        press(Canvas.DOWN, 1);
        press(Canvas.RIGHT, 2); // Snow
        // FIRE stores the new region 2 and weather 3 for track 2 and returns to screen 15.
        GameHost.fire();
        assertEquals(15, GameState.screen);
        assertEquals(2, GameState.trackIndex);
        assertEquals(2, GameState.trackRegion[2]);
        assertEquals(3, GameState.trackWeather[2]);

        press(Canvas.DOWN, 2);
        GameHost.fire();
        assertEquals(43, GameState.screen);
        press(Canvas.RIGHT, 1); // Soft tyres
        press(Canvas.DOWN, 1);
        press(Canvas.RIGHT, 1); // Manual
        GameHost.fire();
        assertEquals(1, GameState.tires);
        assertEquals(1, GameState.gearbox);

        GameHost.fire(); // Race
        assertEquals(45, GameState.screen);
        assertEquals(2, GameState.trackIndex);
        assertEquals(15, GameState.recordRows.length);
        GameHost.fire();
        assertEquals(16, GameState.screen);
        assertEquals(2, GameState.region);
        assertEquals(3, GameState.weather);
        assertEquals(GameState.texts[101], GameScreens.trackNames[2]);
        GameHost.fire();
        assertEquals(17, GameState.screen);
        // RIGHT raises the lap count, here to 4.
        press(Canvas.RIGHT, 1);
        assertEquals(4, GameState.trackLaps[2]);
        GameHost.fire();
        assertTrue(GameState.detailView);
        // On the detail view, LEFT flips the sound setting.
        boolean sound = GameState.soundEnabled;
        press(Canvas.LEFT, 1);
        assertEquals(!sound, GameState.soundEnabled);
        // SOFT_LEFT starts the race; the manual gearbox chosen earlier becomes the player's gear
        // mode 1.
        GameHost.press(GameHost.SOFT_LEFT);
        GameHost.settle();
        assertEquals(10, GameState.screen);
        assertEquals(1, GameState.player.gearMode);
        assertTrue(GameScreens.particleX != null);
        // Restores the lap count, since the state is static and shared with other tests.
        GameState.trackLaps[2] = 3;
    }

    @Test
    public void movesStopAtTheirBounds() {
        GameHost.fire();
        // The track index stops at 0 and 14 and the scroll row at 0 and 9.
        press(Canvas.LEFT, 2);
        assertEquals(0, GameState.trackIndex);
        press(Canvas.RIGHT, 20);
        assertEquals(14, GameState.trackIndex);
        press(Canvas.DOWN, 12);
        assertEquals(9, GameScreens.scrollRow);
        press(Canvas.UP, 12);
        assertEquals(0, GameScreens.scrollRow);
        GameHost.fire();
        GameHost.fire();
        // Laps stop at 1.
        press(Canvas.LEFT, 5);
        assertEquals(1, GameState.trackLaps[14]);
        GameHost.press(GameHost.SOFT_RIGHT);
        GameHost.press(GameHost.SOFT_RIGHT);
        GameHost.press(GameHost.SOFT_RIGHT);
        assertEquals(15, GameState.screen);
        GameState.trackLaps[14] = 3;
        GameState.trackIndex = 0;
        GameState.setScreen(21);
        // On screen 21 the track wraps from 0 to 14, and SOFT_RIGHT leaves without taking it,
        // keeping trackIndex 0.
        press(Canvas.UP, 3);
        press(Canvas.LEFT, 1);
        assertEquals(14, GameScreens.labelIndex); // Tracks wrap
        GameHost.press(GameHost.SOFT_RIGHT);
        assertEquals(15, GameState.screen);
        assertEquals(0, GameState.trackIndex);
    }
}
