/*
 * Exercises racing on track 0 through the static GameState: setup loads it with one lap on screen
 * 10, then tests either feed keys through GameHost and step GameState.tick, or place the player's
 * Racer and call its update directly. They cover a full autopiloted race, the in-race menu, a
 * restart with FIRE held, wall stops, start-line and coin-line crossings, gears and sorted-record
 * searches.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class RaceTest {

    /**
     * Index of the x of the next target pair in spawnPoints; it steps by 2 and wraps, so it stays
     * even.
     */
    private int target;

    @Before
    public void loadTrackZero() throws Exception {
        GameHost.firstTrack();
        GameState.trackLaps[0] = 1;
        GameState.setScreen(10);
        GameHost.settle();
    }

    // Drives to the points of the track's line
    private int autopilot() {
        Racer car = GameState.player;
        short[] line = GameScreens.spawnPoints;
        // Car coordinates carry 10 fraction bits; shifting by 10 gives the units of the stored x,y
        // pairs.
        int dx = line[target] - (car.x >> 10);
        int dy = line[target + 1] - (car.y >> 10);
        if (Math.abs(dx) + Math.abs(dy) < 40) {
            target = (target + 2) % line.length;
        }
        // Cross product of the heading vector with the vector to the target, dy negated, computed
        // in long so the products stay exact; with sin 0 and cos positive, a target with dy < 0
        // gives cross > 0 and so LEFT.
        long cross = (long) Trig.cos(car.heading) * -dy - (long) Trig.sin(car.heading) * dx;
        // Throttle only below speed 2000; no steering when the target is dead ahead.
        return (car.speed < 2000 ? Racer.UP : 0) | (cross > 0 ? Racer.LEFT : cross < 0 ? Racer.RIGHT : 0);
    }

    private void goRacing() {
        GameHost.fire();
        GameHost.pressAction(Canvas.UP);
        GameHost.ticks(81);
        assertEquals(1, GameState.phase);
    }

    /**
     * Places the player at track coordinates from rest and runs only Racer.update, not
     * GameState.tick, for the given number of ticks.
     */
    private void drive(int x, int y, int heading, int input, int ticks) {
        Racer car = GameState.player;
        car.x = x << 10;
        car.y = y << 10;
        car.heading = heading;
        car.speed = 0;
        for (int i = 0; i < ticks; i++) {
            car.update(input);
        }
    }

    @Test
    public void aDrivenCarCompletesItsLapAndTheRaceEnds() {
        assertEquals(10, GameState.screen);
        assertEquals(0, GameState.player.heading - GameScreens.carAngles[0]);
        GameState.bestTimes[0] = 0;
        GameHost.fire();
        assertEquals(20, GameState.nitro);
        GameHost.pressAction(Canvas.UP);
        assertEquals(11, GameState.screen);
        GameHost.ticks(40);
        assertEquals(0, GameState.raceTime); // Held until GO
        // The autopilot sets the input before every tick; 4000 ticks bound the loop if phase 2
        // never comes.
        for (int i = 0; i < 4000 && GameState.phase != 2; i++) {
            GameState.playerInput = autopilot();
            GameState.tick();
        }
        assertEquals(2, GameState.phase);
        assertEquals(1, GameState.player.laps);
        assertEquals(GameState.raceTime, GameState.player.lapTime);
        assertEquals(GameState.raceTime, GameState.bestTimes[0]);
        // 1259 ticks are 62 whole seconds plus 19 ticks; 62 s shows as 01:02 and 19 of 20 ticks as
        // 95 hundredths.
        assertEquals("01:02:95", GameScreens.formatTime(62 * 20 + 19)); // 20 ticks a second
        assertTrue(GameState.rival.x != GameState.player.x && GameState.rival.speed > 0);
        assertEquals(10, GameState.screen);
        assertTrue(GameState.carState == 1 || GameState.carState == 2);
        GameHost.ticks(61);
        assertEquals(28, GameState.screen);
    }

    @Test
    public void pauseMenuContinuesTogglesLinesAndMusicAndExits() {
        goRacing();
        GameHost.press(GameHost.SOFT_RIGHT);
        assertEquals(12, GameState.screen);
        assertEquals(6, GameScreens.menuItems.length);
        // Four DOWNs reach the fifth of the six items, which returns to screen 11 with track lines
        // on.
        for (int i = 0; i < 4; i++) {
            GameHost.pressAction(Canvas.DOWN);
        }
        GameHost.fire();
        assertEquals(11, GameState.screen);
        assertTrue(GameState.showTrackLines);
        GameHost.press(GameHost.SOFT_RIGHT);
        GameHost.pressAction(Canvas.DOWN);
        GameHost.pressAction(Canvas.DOWN);
        GameHost.fire();
        assertEquals(9, GameState.screen);
        boolean music = GameState.musicOn;
        GameHost.fire();
        assertEquals(!music, GameState.musicOn);
        GameHost.press(GameHost.SOFT_RIGHT);
        for (int i = 0; i < 3; i++) {
            GameHost.pressAction(Canvas.DOWN);
        }
        GameHost.fire();
        assertEquals(48, GameState.screen);
        GameHost.fire();
        assertEquals(12, GameState.screen);
        // Closing the menu lets the race clock run again: it gains 4 over the press and the three
        // ticks.
        int time = GameState.raceTime;
        GameHost.press(GameHost.SOFT_RIGHT);
        GameHost.ticks(3);
        assertEquals(time + 4, GameState.raceTime);
        GameHost.press(GameHost.SOFT_RIGHT);
        for (int i = 0; i < 5; i++) {
            GameHost.pressAction(Canvas.DOWN);
        }
        GameHost.fire();
        assertEquals(5, GameState.screen);
    }

    @Test
    public void restartWithFireHeldAndNitroLeftReachesTheGridStandingStill() {
        goRacing();
        GameHost.press(GameHost.SOFT_RIGHT);
        GameHost.pressAction(Canvas.DOWN);
        // keyPressed without keyReleased keeps FIRE down across the tick and settle that bring
        // back the grid.
        GameState.instance.keyPressed(GameHost.key(Canvas.FIRE)); // Restart, FIRE held
        GameState.tick();
        GameHost.settle();
        GameState.instance.keyReleased(GameHost.key(Canvas.FIRE));
        assertEquals(10, GameState.screen);
        assertEquals(0, GameState.player.speed);
        assertEquals(0, GameState.nitro);
    }

    @Test
    public void wallsStopTheCar() {
        drive(240, 500, 180, Racer.UP, 60); // Toward the outer wall at x 224
        assertTrue((GameState.player.x >> 10) >= 224 && (GameState.player.x >> 10) < 240);
    }

    @Test
    public void onlyAForwardCrossingOfTheStartLineHalfwayRoundIsALap() {
        drive(256, 440, 270, Racer.UP, 30); // Down across the line at y 456
        // Heading 270 moves toward larger y and heading 90 toward smaller y, as these checks show.
        assertTrue((GameState.player.y >> 10) > 456);
        drive(256, 470, 90, Racer.UP, 30); // And up across it again
        assertTrue((GameState.player.y >> 10) < 456);
        assertEquals(0, GameState.player.laps);
        // No crossing counts until the halfway point is passed; after it, only the crossing at
        // heading 90 adds a lap.
        GameHost.passHalfway();
        drive(256, 440, 270, Racer.UP, 30);
        assertEquals(0, GameState.player.laps);
        drive(256, 470, 90, Racer.UP, 30);
        assertEquals(1, GameState.player.laps);
        assertEquals(40, GameState.player.pending);
    }

    @Test
    public void aCoinLinePaysOnceALap() {
        int coins = GameState.totalCoins;
        drive(480, 288, 0, Racer.UP, 25); // Right across the coin line at x 496
        assertEquals(coins + 5, GameState.totalCoins);
        assertEquals(0, GameState.player.coinIndex);
        assertTrue(GameState.player.bonusTimer > 0);
        drive(510, 288, 180, Racer.UP, 25); // And back across it
        assertEquals(coins + 5, GameState.totalCoins);
    }

    @Test
    public void gearsFollowTheGearbox() {
        // The default gearbox shifts up with speed: '2' after 30 ticks from rest, '3' after 60.
        drive(256, 620, 90, Racer.UP, 30);
        assertEquals('2', GameState.player.label);
        drive(256, 620, 90, Racer.UP, 60);
        assertEquals('3', GameState.player.label);
        // Mode 1 holds gear 1, capping speed at speedTable[0], until GEAR_UP is in the input; DOWN
        // from rest then gives reverse.
        GameState.player.gearMode = 1;
        GameState.player.gear = 0;
        drive(256, 620, 90, Racer.UP, 30);
        assertEquals('1', GameState.player.label);
        assertTrue(GameState.player.speed <= Racer.speedTable[0]);
        drive(256, 620, 90, Racer.UP | Racer.GEAR_UP, 1);
        assertEquals('2', GameState.player.label);
        drive(256, 620, 90, Racer.DOWN, 10);
        assertEquals('R', GameState.player.label);
    }

    @Test
    public void mapSearchesFollowTheSortedRecords() {
        // Records of three shorts with the key third, keys 224, 224, 112, 112, 0; each result is
        // the start of the last record whose key is at least the value, as 112 gives 9, or -3 when
        // none is, as for 300.
        short[] records = {0, 0, 224, 0, 112, 224, 0, 0, 112, 0, 112, 112, 0, 0, 0};
        assertEquals(3, GameState.searchIndex(records, 2, 3, 200));
        assertEquals(9, GameState.searchIndex(records, 2, 3, 112));
        assertEquals(3, GameState.searchIndex(records, 2, 3, 224));
        assertEquals(-3, GameState.searchIndex(records, 2, 3, 300));
        assertEquals(12, GameState.searchIndex(records, 2, 3, -5));
        GameScreens.tileMap = new short[][]{new short[49]};
        GameScreens.tileStride = new short[]{7};
        assertEquals(3, GameState.findSegment(records, 0, 150, 230));
        assertEquals(9, GameState.findSegment(records, 0, 120, 150));
        assertEquals(GameScreens.noValue, GameState.findSegment(records, 0, 300, 50));
        assertEquals(12, GameState.findSegment(records, -3, 10, 10));
    }
}
