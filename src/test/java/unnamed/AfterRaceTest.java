/*
 * Drives the end of a race in the headless game: finishRace ends a one-lap race on track 1, then
 * the tests walk the screens after it and check the per-track records, the sorting of standings
 * rows and a save and load round trip. GameState is static and shared between tests, so each test
 * empties the record count it reads.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class AfterRaceTest {

    @Before
    public void race() throws Exception {
        GameHost.firstTrack();
        GameState.trackLaps[0] = 1;
    }

    // Races a one-lap race to its end over the start line
    private void finishRace() {
        // Screen 10 starts the race, and settle ticks until its resources are loaded before any
        // key is sent.
        GameState.setScreen(10);
        GameHost.settle();
        GameHost.pressAction(Canvas.UP);
        GameHost.ticks(81);
        // A lap counts only after the car has been near the middle point of the track's line, so
        // this sets that flag without driving half a lap.
        GameHost.passHalfway();
        GameState.player.x = 256 << 10;
        GameState.player.y = 470 << 10;
        // Heading 90 moves the car toward smaller y while UP is held. The loop stops at phase 2 or
        // after 60 ticks, and the input is cleared so later ticks stop driving.
        GameState.player.heading = 90;
        GameState.playerInput = Racer.UP;
        for (int i = 0; i < 60 && GameState.phase != 2; i++) {
            GameState.tick();
        }
        GameState.playerInput = 0;
    }

    private int pointsOfThePlayer() {
        for (int i = 0; i < 15; i++) {
            // A first column of 0 marks the player's row. The result is -1 if none of the 15 rows
            // has it.
            if (GameState.recordRows[i][0] == 0) {
                return GameState.recordRows[i][2];
            }
        }
        return -1;
    }

    @Test
    public void aFinishedRaceEntersTheRecordsTheTableAndTheStandings() {
        GameState.recordCounts[0] = 0;
        GameState.setScreen(45);
        // These are the points before the race, compared at the table with the points the placing
        // adds.
        int points = pointsOfThePlayer();
        finishRace();
        assertEquals(2, GameState.phase);
        GameHost.ticks(61);
        // After 61 ticks the game is on screen 28. Fire opens the name entry, where one DOWN press
        // edits the name before SOFT_LEFT saves it as "ZOU" with the race time.
        assertEquals(28, GameState.screen);
        assertTrue(GameScreens.textLines > 1);
        GameHost.fire();
        assertEquals(27, GameState.screen);
        GameHost.pressAction(Canvas.DOWN);
        GameHost.press(GameHost.SOFT_LEFT);
        assertEquals(18, GameState.screen);
        assertEquals(1, GameState.recordCounts[0]);
        assertEquals("ZOU", GameState.records[0][0][1]);
        assertEquals(String.valueOf(GameState.raceTime), GameState.records[0][0][2]);

        int place = -1;
        for (int i = 0; i < 15; i++) {
            // Standings run in rising time, and the row flagged 1 in its third column holds the
            // player's race time.
            assertTrue(i == 0 || GameState.rankingData[i - 1][1] <= GameState.rankingData[i][1]);
            if (GameState.rankingData[i][2] == 1) {
                place = i;
            }
        }
        assertEquals(GameState.raceTime, GameState.rankingData[place][1]);
        GameHost.press(GameHost.SOFT_RIGHT);
        assertEquals(19, GameState.screen);
        // The table runs by falling points, and the player gains the rankingPoints of its place.
        for (int i = 1; i < 15; i++) {
            assertTrue(GameState.recordRows[i - 1][2] >= GameState.recordRows[i][2]);
        }
        assertEquals(points + GameState.rankingPoints[place], pointsOfThePlayer());
        assertEquals(GameScreens.playerScore, String.valueOf(pointsOfThePlayer()));
        GameHost.press(GameHost.SOFT_LEFT);
        assertEquals(20, GameState.screen);
        assertEquals(GameState.raceWon != 0 ? 2 : 1, GameScreens.menuItems.length);
        GameHost.fire();
        assertEquals(10, GameState.screenIndex);
    }

    @Test
    public void aTimeOutsideAFullListIsNoRecord() {
        GameState.recordCounts[0] = 0;
        for (int i = 0; i < 10; i++) {
            // Ten times of 1 to 10 fill the list, so the count stays 10 and fire skips the name
            // entry to screen 18.
            GameState.addRecord("FAST", 1 + i);
        }
        finishRace();
        GameHost.ticks(61);
        GameHost.fire();
        assertEquals(18, GameState.screen);
        assertEquals(10, GameState.recordCounts[0]);
    }

    @Test
    public void recordsStayInTimeOrderAndTheListIsCapped() {
        GameState.recordCounts[0] = 0;
        // Inserts keep rising time with at most ten entries. Of 400 to 407, only 407 drops, and 50
        // added at the front pushes 406 out.
        GameState.addRecord("A", 300);
        GameState.addRecord("B", 100);
        GameState.addRecord("C", 200);
        assertEquals("B", GameState.records[0][0][1]);
        assertEquals("C", GameState.records[0][1][1]);
        assertEquals("A", GameState.records[0][2][1]);
        for (int i = 0; i < 8; i++) {
            GameState.addRecord("D", 400 + i);
        }
        assertEquals(10, GameState.recordCounts[0]);
        assertEquals("406", GameState.records[0][9][2]);
        GameState.addRecord("E", 50);
        assertEquals("E", GameState.records[0][0][1]);
        assertEquals("405", GameState.records[0][9][2]);
    }

    @Test
    public void rowsRankByPointsThenTimeWithNoTimeLast() {
        // Rows sort by points falling, then time rising. Rows 4 (10, 300) and 2 (10, 500) lead,
        // then 3 (0, 400). Row 1's time of 0 counts as none and goes last.
        int[][] rows = {{1, 0, 0}, {2, 500, 10}, {3, 400, 0}, {4, 300, 10}};
        GameState.sortRows(rows, 2);
        assertEquals(4, rows[0][0]);
        assertEquals(2, rows[1][0]);
        assertEquals(3, rows[2][0]);
        assertEquals(1, rows[3][0]);
        GameState.sortRows(rows, 1);
        assertEquals(4, rows[0][0]);
        assertEquals(1, rows[3][0]);
    }

    @Test
    public void theStoreKeepsRecordsCoinsExtrasLapsAndSettings() {
        GameState.recordCounts[3] = 0;
        GameState.trackIndex = 3;
        GameState.addRecord("KEPT", 777);
        GameState.totalCoins = 345;
        GameState.optionPaid[7] = true;
        GameState.trackLaps[3] = 5;
        GameState.bestTimes[3] = 222;
        GameState.musicOn = false;
        GameState.save();
        GameState.totalCoins = 0;
        GameState.optionPaid[7] = false;
        GameState.trackLaps[3] = 3;
        GameState.recordCounts[3] = 0;
        GameState.bestTimes[3] = 0;
        GameState.musicOn = true;
        GameState.load();
        assertEquals(345, GameState.totalCoins);
        assertTrue(GameState.optionPaid[7]);
        assertEquals(5, GameState.trackLaps[3]);
        assertEquals(222, GameState.bestTimes[3]);
        assertEquals(1, GameState.recordCounts[3]);
        assertEquals("KEPT", GameState.records[3][0][1]);
        assertTrue(!GameState.musicOn);
        // Restores track 3's laps and extra 7 so later tests see the defaults.
        GameState.trackLaps[3] = 3;
        GameState.optionPaid[7] = false;
    }
}
