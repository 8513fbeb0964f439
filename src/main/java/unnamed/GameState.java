/*
 * Runs the whole game on one full-screen canvas. A loop thread calls tick every 50 ms of wall time
 * and then repaints. tick either loads one resource pair of a pending screen or drains the queued
 * key presses into onKey, fires timed screen changes and runs the race on screen 11. Screens are
 * plain numbers: setScreen loads a screen's resources, either at once or one pair a tick under a
 * load bar, and enter sets the new screen up. GameScreens reads and writes the same static state
 * to draw each screen. Settings, coins, bought extras, lap counts, records and standings live in
 * one record of the "racer" store through save and load.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

// The game: screens, keys, the race loop and the kept records
public final class GameState extends Canvas implements Runnable {

    /**
     * Raw key codes of the left and right soft keys; actionOf maps both to action 0, so they act
     * only where onKey compares the raw code.
     */
    private static final int SOFT_LEFT = -6;
    private static final int SOFT_RIGHT = -7;
    /**
     * Sizes every per-track array and every standings table; save and load write exactly this many
     * tracks and rows, so changing either changes the stored layout.
     */
    private static final int TRACKS = 15;
    private static final int DRIVERS = 15;

    // Resource lists: pairs of id and type (0 LQA, 1 PNG, 2 SSF, 3 menu, 4 script)
    private static final byte[] FIRST_RESOURCES = {0, 1, 0, 2, 1, 2, 3, 2, 19, 1, 1, 1};
    /**
     * Read in id/type pairs by loadNext; 34 bytes give 17 pairs, and setScreen weights the pair
     * 0x16,1 as 15 bar steps, so loadTotal becomes 31.
     */
    private static final byte[] MAIN_RESOURCES = {3, 1, 41, 1, 42, 1, 21, 1, 5, 1, 38, 1, 39, 1, 40, 1, 14, 1, 15, 1,
            0x16, 1, 10, 0, 12, 0, 13, 0, 14, 0, 16, 0, 17, 0};
    /**
     * Holds the script pair 2,4, which loadNext handles specially by placing the camera on the
     * player before loading it.
     */
    private static final byte[] RACE_RESOURCES = {0, 4, 2, 0, 0, 0, 6, 0, 2, 1, 7, 0, 8, 0, 9, 0, 15, 0, 20, 1, 2, 4};
    /**
     * Unloaded by setScreen before the race screen is loaded again, so each race starts from
     * freshly read copies.
     */
    private static final byte[] RACE_UNLOADED = {2, 1, 2, 0, 7, 0, 8, 0, 9, 0, 15, 0};

    /**
     * Set by the constructor; the static save and tick reach the canvas through it for repaints
     * and key actions.
     */
    static GameState instance;
    private static GameMidlet midlet;
    private static Random generator = new Random();
    /**
     * Loop flag of run; cleared on the exit screen so the thread ends after its current pass.
     */
    static boolean running;
    private static byte[] loadList; // Resources still to load for screenIndex
    /**
     * Byte offset of the next id/type pair in the list being loaded; advances by 2 for each pair
     * and is shared by loadAll and the tick loader.
     */
    private static int loadPos;
    /**
     * True while save writes, so paint shows loading dots instead of the screen.
     */
    private static boolean saving;
    private static int[] keys = new int[8]; // Keys pressed since the last tick
    /**
     * Number of queued key codes in keys; presses beyond eight before the next tick are dropped
     * from the queue but still change playerInput.
     */
    private static int keyCount;

    /**
     * Lines of texts.txt in file order; every caption, menu label and name is looked up by its
     * index here.
     */
    public static String[] texts = new String[320];
    public static int screen = -1;
    public static int screenIndex; // Screen being loaded
    public static long clock; // Milliseconds, 50 a tick
    public static long introStart;
    /**
     * Moment of the last timed event: the logo leaves 2000 ms after it and the finished race moves
     * to the results 3000 ms after it.
     */
    public static long lastStart;
    /**
     * While phase is 0, the race starts once clock reaches popupStart plus popupDuration.
     */
    public static long popupStart;
    public static int popupDuration = 4000;
    /**
     * Set 250 ms ahead by a menu move, giving the drawing code a short flash window.
     */
    public static long flashEnd;
    /**
     * Progress of the load bar: loadNext counts every pair at least once toward loadTotal.
     */
    public static int loadDone;
    public static int loadTotal;

    public static boolean soundEnabled = true;
    public static boolean musicOn = true;
    public static boolean softkeys = true;
    public static boolean extended; // The player has coins: the shop is offered
    public static boolean detailView;
    public static boolean showTrackLines;
    public static boolean rivalDrivesItself = true; // The rival drives by its own input
    public static int mode;
    public static int menuKind;

    public static int trackIndex;
    public static int region;
    public static int weather; // 0 day, 1 night, 2 rain, 3 snow
    public static int tires;
    public static int gearbox; // 0 automatic, 1 manual
    public static int raceWon; // 1 when the player beat the rival
    public static int phase; // 0 grid, 1 racing, 2 finished
    public static int lap;
    /**
     * Set by onLap: the first lap time when there was no best lap yet, otherwise the distance to
     * the best lap before this one.
     */
    public static int lapDelta;
    /**
     * Grows by 20 per FIRE on the grid screen, up to 200, and is reset to 0 whenever screen 10 is
     * set.
     */
    public static int nitro;
    public static int carState; // 0 grid, 1 won, 2 lost
    public static int raceTime; // Ticks
    public static int maxRows;
    /**
     * Both racers are stepped by race each tick and must exist before screen 10 is entered,
     * because enter and loadNext place the camera on player.
     */
    public static Racer player;
    public static Racer rival;
    /**
     * Bit mask of Racer inputs held down: keyPressed sets bits, keyReleased clears them, and
     * pause, finish and setScreen(10) clear it whole.
     */
    public static int playerInput;
    public static int[] drivers = {0, 1}; // Drivers of the player and the rival

    /**
     * Shop selection, 0 to 29; the up/down handling never leaves it on 2.
     */
    public static int cursor;
    public static int targetScroll;
    public static int scrollPos;
    public static int scrollX = 4;
    public static int optionX;
    public static int optionY;
    public static int extrasBought;
    /**
     * Coins spent by buy; setScreen recomputes extended from it on every screen change.
     */
    public static int totalCoins;
    public static String[] optionNames = new String[30];
    public static String[] optionHelp = new String[30];
    /**
     * Price of each extra by index; index 2 costs 0 and the shop cursor skips over it.
     */
    public static int[] optionCost = {20, 30, 0, 40, 40, 60, 60, 80, 80, 100, 100, 120, 120, 140, 140, 160, 160, 180,
            200, 220, 220, 240, 240, 260, 260, 280, 280, 300, 300, 320};
    public static boolean[] optionPaid = new boolean[30];

    public static String[][][] records = new String[TRACKS][10][]; // {"", name, time} by time
    /**
     * Filled entries of each track's record table, 0 to 10.
     */
    public static int[] recordCounts = new int[TRACKS];
    /**
     * Best lap per track in ticks; 0 means no lap yet.
     */
    public static int[] bestTimes = new int[TRACKS];
    /**
     * Laps per race per track, changed between 1 and 9 on the lap screen and stored by save.
     */
    public static int[] trackLaps = {3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3};
    public static int[][] recordRows; // Standings of trackIndex: {driver, time, points}
    /**
     * Built lazily per track by rowsOf or restored by load; null until then.
     */
    private static int[][][] standings = new int[TRACKS][][];
    public static int[][] rankingData = new int[DRIVERS][3]; // {driver, time, 1 player / 2 rival}
    /**
     * Points by finishing place, first place at index 0; one entry per driver.
     */
    public static int[] rankingPoints = {25, 20, 16, 13, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1};
    public static int[] trackRegion = {0, 2, 1, 3, 0, 1, 2, 3, 0, 1, 2, 3, 0, 2, 1}; // Region of each track
    public static int[] trackWeather = {0, 0, 1, 3, 2, 0, 1, 3, 0, 2, 1, 3, 2, 0, 1}; // Weather of each track
    public static short[] driverTimes; // Lap times of drivers 1..14 on the loaded track
    /**
     * Text of the results panel, built by finishRace and shown on screen 28.
     */
    private static String resultText;
    /**
     * True when the finished race time belongs in the track's record table; decides between name
     * entry and the ranking.
     */
    private static boolean newRecord;

    /**
     * Reads texts.txt as UTF-8 one line per entry, dropping carriage returns; a last line without
     * a newline is not stored, and a read error leaves the remaining entries null. Texts 150 to
     * 179 become option names and 180 to 209 option help. The saved state is loaded after
     * GameScreens is created and before the sound player.
     */
    public GameState(GameMidlet midlet) {
        GameState.midlet = midlet;
        instance = this;
        setFullScreenMode(true);
        try {
            InputStreamReader in = new InputStreamReader(getClass().getResourceAsStream("/texts.txt"), "UTF-8");
            StringBuffer line = new StringBuffer();
            int n = 0;
            // Stops at the end of the file or once all 320 entries are filled.
            for (int c = in.read(); c != -1 && n < texts.length; c = in.read()) {
                if (c == '\n') {
                    texts[n++] = line.toString();
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            in.close();
        } catch (IOException e) {
        }
        for (int i = 0; i < 30; i++) {
            optionNames[i] = texts[150 + i];
            optionHelp[i] = texts[180 + i];
        }
        new GameScreens(this);
        load();
        new SoundPlayer();
    }

    /**
     * Loads the first resources at once, enters the logo screen, then starts the loop; running is
     * set before the thread starts so the loop's first check passes.
     */
    public void start() {
        loadAll(FIRST_RESOURCES);
        enter(0);
        running = true;
        new Thread(this).start();
    }

    /**
     * Each pass ticks, repaints and waits for the paint to finish, then sleeps what is left of 50
     * ms but at least 1 ms. A 30 ms pass sleeps 20 ms; a 70 ms pass sleeps 1 ms, so clock, which
     * adds 50 per tick, then runs behind real time.
     */
    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            tick();
            repaint();
            serviceRepaints();
            long wait = 50 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(Math.max(1, wait));
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * The remainder takes the sign of nextInt, so results span -(n-1) to n-1; n must not be 0.
     */
    public static int random(int n) {
        return generator.nextInt() % n;
    }

    public static void stopAll() {
        SoundPlayer.stopAll();
    }

    /**
     * Counts one finished load step; loadNext checks whether a load reported itself this way.
     */
    public static void onResourceLoaded() {
        loadDone++;
    }

    // Index of the last record whose value at offset is at least value (records sorted from high to low);
    // -stride when there is none
    public static int searchIndex(short[] records, int offset, int stride, int value) {
        int low = 0;
        int high = records.length / stride - 1;
        int found = -1;
        // Binary search on records sorted from high to low. With records {9,0,7,0,4,0}, stride 2,
        // offset 0 and value 5: mid 1 holds 7, which is at least 5, so found is 1; mid 2 holds 4,
        // so high drops; the result is 2.
        while (low <= high) {
            int mid = (low + high) / 2;
            if (records[mid * stride + offset] >= value) {
                found = mid;
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }
        return found * stride;
    }

    // First map segment from start on that holds the point; noValue when none
    public static int findSegment(short[] segments, int start, int x, int y) {
        // A negative start is clamped to 0. The scan stops at the first segment whose top lies a
        // full view height or more above the point; later segments are not checked.
        for (int i = Math.max(0, start); i < segments.length; i += GameScreens.stride) {
            int id = segments[i];
            int left = segments[i + GameScreens.xOffsetIndex];
            int top = segments[i + GameScreens.yOffsetIndex];
            if (top + GameScreens.viewHeight <= y) {
                break;
            }
            // Pixel size of the segment's tile block: columns are the block's stride, and rows are
            // its tile count divided by that stride.
            int width = GameScreens.tileStride[id] * GameScreens.tileSize;
            int height = GameScreens.tileMap[id].length / GameScreens.tileStride[id] * GameScreens.tileSize;
            if (x >= left && x < left + width && y >= top && y < top + height) {
                return i;
            }
        }
        return GameScreens.noValue;
    }

    // Reads a .lev file into the map arrays
    public static void loadLevel(String name) {
        try {
            // Layout: a block count, then each block as a length-prefixed short array whose first
            // value is its stride, then six short arrays in the fixed order below. An IOException
            // leaves whatever was already read in place.
            DataInputStream st = Trig.openResource(name);
            int blocks = st.readShort();
            GameScreens.tileMap = new short[blocks][];
            GameScreens.tileStride = new short[blocks];
            for (int i = 0; i < blocks; i++) {
                short[] block = readShorts(st);
                GameScreens.tileStride[i] = block[0];
                GameScreens.tileMap[i] = new short[block.length - 1];
                System.arraycopy(block, 1, GameScreens.tileMap[i], 0, block.length - 1);
            }
            GameScreens.roadSegments = readShorts(st);
            GameScreens.trackPoints = readShorts(st);
            GameScreens.wallLines = readShorts(st);
            GameScreens.coinPoints = readShorts(st);
            GameScreens.spawnPoints = readShorts(st);
            driverTimes = readShorts(st);
            st.close();
        } catch (IOException e) {
        }
    }

    /**
     * Reads a short count followed by that many shorts.
     */
    private static short[] readShorts(DataInputStream st) throws IOException {
        short[] values = new short[st.readShort()];
        for (int i = 0; i < values.length; i++) {
            values[i] = st.readShort();
        }
        return values;
    }

    // Standings of a track, first made from its computer drivers
    private static int[][] rowsOf(int track) {
        // Builds a table from the level file, reading only the driver lap times. It skips the tile
        // blocks plus the five arrays before them. Row 0 is driver 0 with no time. Drivers 1 to 14
        // get three times their lap time and no points; for lap times 500 and 480, drivers 1 and 2
        // get 1500 and 1440, and driver 2 sorts first.
        if (standings[track] == null) {
            try {
                DataInputStream st = Trig.openResource("mapa" + track + ".lev");
                // The first short is the block count; the five added arrays are the road, track,
                // wall, coin and spawn arrays that precede the driver times.
                for (int i = st.readShort() + 5; i > 0; i--) {
                    readShorts(st);
                }
                short[] times = readShorts(st);
                st.close();
                standings[track] = new int[DRIVERS][];
                standings[track][0] = new int[]{0, 0, 0};
                for (int i = 1; i < DRIVERS; i++) {
                    standings[track][i] = new int[]{i, times[i - 1] * 3, 0};
                }
                sortRows(standings[track], 2);
            } catch (IOException e) {
            }
        }
        return standings[track];
    }

    // Orders rows by points (column 2, high first) or by time (column 1), then by time; no time goes last
    static void sortRows(int[][] rows, int column) {
        for (int i = 1; i < rows.length; i++) {
            int[] row = rows[i];
            int j = i;
            while (j > 0 && before(row, rows[j - 1], column)) {
                rows[j] = rows[j - 1];
                j--;
            }
            rows[j] = row;
        }
    }

    /**
     * For column 2, more points come first. Otherwise, or when points tie, the lower non-zero time
     * comes first and a zero time never comes first; with 0 and 900 the 900 row leads.
     */
    private static boolean before(int[] a, int[] b, int column) {
        if (column == 2 && a[2] != b[2]) {
            return a[2] > b[2];
        }
        return a[1] != 0 && (b[1] == 0 || a[1] < b[1]);
    }

    /**
     * Plays the given MIDI type when music is on, otherwise stops whatever MIDI is current.
     */
    private static void music(int type) {
        if (musicOn) {
            SoundPlayer.playMidi(type, -1);
        } else {
            SoundPlayer.stopMidi(SoundPlayer.currentMidi);
        }
    }

    // Screens

    private static byte[] resourcesOf(int id) {
        switch (id) {
            case 1: return new byte[]{7, 3};
            case 3: return new byte[]{8, 3};
            case 4: return MAIN_RESOURCES;
            case 5: return new byte[]{0, 3};
            case 9: return new byte[]{2, 3};
            case 10: return RACE_RESOURCES;
            case 12: return new byte[]{6, 3};
            case 15: return new byte[]{1, 3};
            case 16: return new byte[]{0x15, 3};
            case 20: return new byte[]{0x14, 3};
            case 21: return new byte[]{5, 3};
            case 43: return new byte[]{3, 3};
            default: return new byte[0];
        }
    }

    static void setScreen(int id) {
        setScreen(id, resourcesOf(id));
    }

    // Loads the screen's resources, a few at once, more under the load bar one a tick
    private static void setScreen(int id, byte[] list) {
        // Recomputed on each screen change, so the shop offer follows the current coin count.
        extended = totalCoins > 0;
        // Entering the race first frees the race resources listed in RACE_UNLOADED and clears
        // nitro and held input.
        if (id == 10) {
            for (int i = 0; i < RACE_UNLOADED.length; i += 2) {
                GameScreens.unloadResource(RACE_UNLOADED[i], RACE_UNLOADED[i + 1]);
            }
            nitro = 0;
            playerInput = 0;
        }
        // Lists of up to two pairs are loaded and the screen entered within this call; longer
        // lists are loaded by tick, one pair per tick.
        if (list.length <= 4) {
            loadAll(list);
            enter(id);
            return;
        }
        screenIndex = id;
        loadDone = 0;
        loadTotal = list.length / 2;
        for (int i = 0; i < list.length; i += 2) {
            // Weights this pair as 15 bar steps instead of 1.
            if (list[i] == 0x16 && list[i + 1] == 1) {
                loadTotal += 14;
            }
        }
        loadPos = 0;
        loadList = list;
    }

    /**
     * Loads every pair of the list synchronously, moving loadPos through the whole list.
     */
    private static void loadAll(byte[] list) {
        for (loadPos = 0; loadPos < list.length; ) {
            loadNext(list);
        }
    }

    private static void loadNext(byte[] list) {
        byte id = list[loadPos];
        byte type = list[loadPos + 1];
        loadPos += 2;
        // Before the race script loads, the camera is put on the player and its tile column and
        // row are stored, so later followCamera scrolling starts from the loaded position.
        if (type == 4 && id == 2) {
            placeCamera();
            GameScreens.columnShift = (short) (GameScreens.cameraX / GameScreens.tileSize);
            GameScreens.rowShift = (short) (GameScreens.cameraY / GameScreens.tileSize);
        }
        // If the resource did not report through onResourceLoaded, the pair is still counted once
        // so the bar can reach loadTotal.
        int before = loadDone;
        GameScreens.loadResource(id, type);
        if (loadDone == before) {
            loadDone++;
        }
    }

    /**
     * Each screen starts with its menu selection and scroll reset; the switch then adds per-screen
     * setup.
     */
    private static void enter(int id) {
        screen = id;
        GameScreens.selectedIndex = 0;
        GameScreens.previousIndex = 0;
        GameScreens.firstVisible = 0;
        GameScreens.visibleCount = 4;
        GameScreens.scrollRow = 0;
        switch (id) {
            case 0:
                lastStart = clock;
                break;
            case 4:
                showText(texts[299]);
                break;
            case 5:
            case 15:
            case 16:
            case 17:
            case 45:
                // Standings screens show the current track's table, built or restored by rowsOf.
                recordRows = rowsOf(trackIndex);
                detailView = false;
                GameScreens.scrollStart = 0;
                music(0);
                break;
            case 21:
                // Copies track, region and weather into the edit fields; onKey writes them back
                // only on select.
                GameScreens.labelIndex = trackIndex;
                GameScreens.valueIndex = region;
                GameScreens.rowIndex = weather;
                music(3);
                break;
            case 43:
                GameScreens.labelIndex = tires;
                GameScreens.valueIndex = gearbox;
                music(3);
                break;
            case 3:
                music(3);
                break;
            // The race view starts in phase 0 with a fresh time and lap count. popupStart is
            // placed a whole popup in the past until a key starts the race and resets it to clock.
            case 10:
                stopAll();
                phase = 0;
                carState = 0;
                raceTime = 0;
                lap = 0;
                introStart = clock;
                lastStart = clock + 1200;
                popupStart = -popupDuration;
                followCamera();
                break;
            case 28:
                // The results screen shows resultText as built by finishRace.
                menuKind = 8;
                showText(resultText);
                break;
        }
    }

    // Sets the wrapped text of a two-text panel
    private static void showText(String text) {
        GameScreens.textShade = 0;
        GameScreens.textSpacing = 4;
        GameScreens.textLines = GameScreens.fonts[1].lineCount(text.toCharArray(), 92);
        if (GameScreens.textLines > 4) {
            GameScreens.textLines = GameScreens.fonts[1].lineCount(text.toCharArray(), 81);
        }
    }

    // The tick

    static void tick() {
        // The clock gains 50 per tick whatever time really passed.
        clock += 50;
        // While a list is pending, each tick loads one pair and no keys are handled; the tick
        // after the last pair enters the screen. Keys queued meanwhile wait.
        if (loadList != null) {
            if (loadPos < loadList.length) {
                loadNext(loadList);
            } else {
                loadList = null;
                enter(screenIndex);
            }
            return;
        }
        // Keys are handled in press order, each removed from the front by shifting the rest down.
        while (keyCount > 0) {
            int key = keys[0];
            keyCount--;
            System.arraycopy(keys, 1, keys, 0, keyCount);
            onKey(key, instance.actionOf(key));
            // A key that started a multi-tick load drops the rest of the queue, so no further key
            // acts on the old screen.
            if (loadList != null) {
                keyCount = 0;
                return;
            }
        }
        // Timed changes: the logo leaves after 2000 ms, and a finished race moves to the results
        // 3000 ms after finishing.
        if (screen == 0 && clock > lastStart + 2000) {
            setScreen(1);
        } else if (screen == 10 && phase == 2 && clock > lastStart + 3000) {
            setScreen(28);
        } else if (screen == 11) {
            race();
        }
    }

    /**
     * Once the start popup has run its time, phase becomes 1. From then on each tick adds one tick
     * of race time and steps both cars. The rival's finish time is kept once, on the first tick
     * its laps reach the lap count. The player's finish ends the race.
     */
    private static void race() {
        if (phase == 0 && clock >= popupStart + popupDuration) {
            phase = 1;
        }
        if (phase == 1) {
            raceTime++;
            player.update(playerInput);
            rival.update(rival.ownInput);
            if (rival.laps >= trackLaps[trackIndex] && rival.finishTime == 0) {
                rival.finishTime = raceTime;
            }
            if (player.laps >= trackLaps[trackIndex]) {
                finishRace();
            }
        }
        followCamera();
    }

    // Keeps the player in the middle of the screen and the world image under the camera
    private static void followCamera() {
        // Each loop scrolls the world image by one tile until its shift matches the camera's tile;
        // with 16-pixel tiles, a cameraX moving from 95 to 130 gives 130/16 = 8 against a shift of
        // 5, so three right scrolls.
        placeCamera();
        while (GameScreens.cameraX / GameScreens.tileSize > GameScreens.columnShift) {
            GameScreens.scrollWorldRight();
        }
        while (GameScreens.cameraX / GameScreens.tileSize < GameScreens.columnShift) {
            GameScreens.scrollWorldLeft();
        }
        while (GameScreens.cameraY / GameScreens.tileSize > GameScreens.rowShift) {
            GameScreens.scrollWorldDown();
        }
        while (GameScreens.cameraY / GameScreens.tileSize < GameScreens.rowShift) {
            GameScreens.scrollWorldUp();
        }
        GameScreens.updateTrackBounds();
        GameScreens.updateRivalBounds();
        // Particles run only for weather 2 and 3, rain and snow.
        if (weather == 2 || weather == 3) {
            GameScreens.updateParticles();
        }
    }

    private static void placeCamera() {
        // Positions are fixed point with 10 fraction bits; player.x 204800 is 200 pixels and gives
        // cameraX 120.
        GameScreens.cameraX = (short) ((player.x >> 10) - 80);
        GameScreens.cameraY = (short) ((player.y >> 10) - 96);
    }

    // A lap of the player
    static void onLap(Racer car) {
        lap = car.laps;
        lapDelta = bestTimes[trackIndex] == 0 ? car.lapTime : Math.abs(car.lapTime - bestTimes[trackIndex]);
        if (bestTimes[trackIndex] == 0 || car.lapTime < bestTimes[trackIndex]) {
            bestTimes[trackIndex] = car.lapTime;
        }
        car.pending = 40;
        SoundPlayer.playAmr(5, 1);
    }

    private static void finishRace() {
        int laps = trackLaps[trackIndex];
        // A rival still running is given 20 ticks per missing lap: with 3 laps, rival on lap 2 and
        // raceTime 1800, rivalTime is 1820, so the player wins.
        int rivalTime = rival.finishTime != 0 ? rival.finishTime : raceTime + 20 * (laps - rival.laps);
        phase = 2;
        raceWon = raceTime < rivalTime ? 1 : 0;
        // 1 after a win, 2 after a loss.
        carState = 2 - raceWon;
        lastStart = clock;
        playerInput = 0;
        SoundPlayer.playAmr(1, 1);
        if (musicOn) {
            SoundPlayer.playMidi(raceWon != 0 ? 1 : 2, 1);
        }

        // The race table
        rankingData[0] = new int[]{player.driver, raceTime, 1};
        rankingData[1] = new int[]{rival.driver, rivalTime, 2};
        for (int i = 2; i < DRIVERS; i++) {
            rankingData[i] = new int[]{i, driverTimes[i - 1] * laps + random(20 * laps), 0};
        }
        sortRows(rankingData, 1);

        // The track's standings
        int place = 0;
        recordRows = rowsOf(trackIndex);
        for (int i = 0; i < DRIVERS; i++) {
            if (rankingData[i][2] == 1) {
                place = i;
            }
            for (int j = 0; j < DRIVERS; j++) {
                int[] row = recordRows[j];
                if (row[0] == rankingData[i][0]) {
                    row[1] = row[1] == 0 ? rankingData[i][1] : Math.min(row[1], rankingData[i][1]);
                    row[2] += rankingPoints[i];
                }
            }
        }
        // Re-sorts the standings by points, then time, before reading the player's total.
        sortRows(recordRows, 2);
        for (int j = 0; j < DRIVERS; j++) {
            if (recordRows[j][0] == player.driver) {
                GameScreens.playerScore = String.valueOf(recordRows[j][2]);
            }
        }
        // The player's shown name is the driver's text entry until a record name replaces it.
        GameScreens.playerName = texts[130 + player.driver];

        int count = recordCounts[trackIndex];
        // A record when the table is not full, or when the time beats the last, slowest kept
        // entry; the parse runs only when the table holds all ten.
        newRecord = count < records[trackIndex].length
                || raceTime < Integer.parseInt(records[trackIndex][count - 1][2]);
        // texts[21 + carState - 1] is entry 21 after a win and 22 after a loss.
        resultText = texts[21 + carState - 1] + " " + texts[42] + ": " + (place + 1) + "/" + DRIVERS + ". "
                + texts[43] + ": " + GameScreens.formatTime(raceTime) + ". "
                + texts[44] + ": " + GameScreens.formatTime(player.bestLap) + ". "
                + texts[46] + ": +" + player.coinsWon + ".";
        // The HUD is drawn into the back buffer, and screen 10 with lastStart now lets tick move
        // on to the results after 3000 ms.
        GameScreens.drawGameHud(GameScreens.backBuffer);
        screen = 10;
        save();
    }

    // Keeps a new record in time order
    static void addRecord(String name, int time) {
        String[][] list = records[trackIndex];
        int i = recordCounts[trackIndex];
        // Shifts slower entries down from the end; in a full table the slowest falls off. With
        // times 500, 600 and 700 and a new 550, it lands at index 1 and the count becomes 4; in a
        // full table, a time slower than all entries is not added.
        for (; i > 0 && Integer.parseInt(list[i - 1][2]) > time; i--) {
            if (i < list.length) {
                list[i] = list[i - 1];
            }
        }
        if (i < list.length) {
            list[i] = new String[]{"", name, String.valueOf(time)};
            recordCounts[trackIndex] = Math.min(recordCounts[trackIndex] + 1, list.length);
        }
    }

    /**
     * Buys only an unpaid option the coins cover, then saves at once.
     */
    static void buy(int option) {
        if (!optionPaid[option] && totalCoins >= optionCost[option]) {
            totalCoins -= optionCost[option];
            optionPaid[option] = true;
            extrasBought++;
            save();
        }
    }

    // Keys

    protected void keyPressed(int keyCode) {
        if (keyCount < keys.length) {
            keys[keyCount++] = keyCode;
        }
        playerInput |= inputOf(keyCode);
    }

    /**
     * Clears only the bits this key maps to, leaving other held keys active.
     */
    protected void keyReleased(int keyCode) {
        playerInput &= ~inputOf(keyCode);
    }

    /**
     * Stops all sound when the canvas is hidden.
     */
    protected void hideNotify() {
        stopAll();
    }

    /**
     * Soft keys give 0; getGameAction throws IllegalArgumentException for a code that is not a
     * key, which is also turned into 0.
     */
    private int actionOf(int keyCode) {
        if (keyCode == SOFT_LEFT || keyCode == SOFT_RIGHT) {
            return 0;
        }
        try {
            return getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    private int inputOf(int keyCode) {
        // Keys 3 and 1 shift gears and are checked before the game actions.
        if (keyCode == KEY_NUM3) {
            return Racer.GEAR_UP;
        } else if (keyCode == KEY_NUM1) {
            return Racer.GEAR_DOWN;
        }
        switch (actionOf(keyCode)) {
            case UP: return Racer.UP;
            case DOWN: return Racer.DOWN;
            case LEFT: return Racer.LEFT;
            case RIGHT: return Racer.RIGHT;
            case FIRE: return Racer.FIRE;
        }
        return 0;
    }

    // Opens the track's preview with the track's own region and weather
    private static void previewTrack(int track) {
        trackIndex = track;
        region = trackRegion[track];
        weather = trackWeather[track];
        setScreen(16);
    }

    // Moves a menu's selection
    private static void moveList(int action) {
        // Moves by one on up or down only, without wrapping past either end. The visible window
        // follows: with 4 visible from 0, moving to 4 sets firstVisible to 1.
        int step = action == UP ? -1 : action == DOWN ? 1 : 0;
        int next = GameScreens.selectedIndex + step;
        if (step != 0 && next >= 0 && next < GameScreens.menuItems.length) {
            GameScreens.previousIndex = GameScreens.selectedIndex;
            GameScreens.selectedIndex = next;
            if (next < GameScreens.firstVisible) {
                GameScreens.firstVisible = next;
            } else if (next >= GameScreens.firstVisible + GameScreens.visibleCount) {
                GameScreens.firstVisible = next - GameScreens.visibleCount + 1;
            }
            flashEnd = clock + 250;
        }
    }

    /**
     * Left and up give -1, right and down give +1, anything else 0.
     */
    private static int step(int action) {
        return action == LEFT || action == UP ? -1 : action == RIGHT || action == DOWN ? 1 : 0;
    }

    /**
     * Clamps into 0 to max; a negative max yields 0.
     */
    private static int bound(int value, int max) {
        return Math.max(0, Math.min(max, value));
    }

    /**
     * Handles one key for the current screen. FIRE and the left soft key both select, and the
     * right soft key goes back. After the switch, screen is read again, so a key that just entered
     * a list screen synchronously also moves that new list.
     */
    private static void onKey(int key, int action) {
        boolean select = action == FIRE || key == SOFT_LEFT;
        boolean back = key == SOFT_RIGHT;
        boolean upDown = action == UP || action == DOWN;
        boolean leftRight = action == LEFT || action == RIGHT;
        switch (screen) {
            case 0:
                setScreen(1);
                break;
            case 1:
                if (select) {
                    // Choice 0 turns both sound and music on, any other choice turns both off.
                    soundEnabled = GameScreens.selectedIndex == 0;
                    musicOn = soundEnabled;
                    setScreen(4);
                }
                break;
            case 4:
                setScreen(2);
                break;
            case 2:
                setScreen(5);
                break;
            case 5:
                // Items are compared with ==, so a branch matches only when the menu holds the
                // very String object from texts; an unmatched item leads to the exit screen 42.
                String item = GameScreens.menuItems[GameScreens.selectedIndex];
                if (select) {
                    setScreen(item == texts[5] ? 15 : item == texts[9] ? 3 : item == texts[244] ? 13
                            : item == texts[11] ? 45 : item == texts[14] ? 46 : item == texts[12] ? 14 : 42);
                }
                break;
            case 3:
                // Row 0 toggles music, reloads menu resource 8 and restarts or stops the music;
                // any other selection, or back, returns to the main menu.
                if (select && GameScreens.selectedIndex == 0) {
                    musicOn = !musicOn;
                    GameScreens.loadResource((byte) 8, (byte) 3);
                    music(3);
                } else if (select || back) {
                    setScreen(5);
                }
                break;
            case 15:
                if (select) {
                    // Row 0 opens track select, row 1 the track options, any other row the car
                    // setup.
                    setScreen(GameScreens.selectedIndex == 0 ? 45 : GameScreens.selectedIndex == 1 ? 21 : 43);
                } else if (back) {
                    setScreen(5);
                }
                break;
            case 45:
                if (leftRight) {
                    // Track choice stops at the first and last track, and the standings shown
                    // follow it.
                    trackIndex = bound(trackIndex + step(action), TRACKS - 1);
                    recordRows = rowsOf(trackIndex);
                } else if (upDown) {
                    GameScreens.scrollRow = bound(GameScreens.scrollRow + step(action), 9);
                } else if (select) {
                    previewTrack(trackIndex);
                } else if (back) {
                    setScreen(15);
                }
                break;
            case 16:
                if (select) {
                    setScreen(17);
                } else if (back) {
                    setScreen(45);
                }
                break;
            case 17:
                // FIRE toggles the detail view. In detail view, left/right toggles sound;
                // otherwise it sets the lap count between 1 and 9. Up/down scrolls the records
                // outside detail view, and only the raw left soft key starts the race.
                if (action == FIRE) {
                    detailView = !detailView;
                } else if (leftRight && detailView) {
                    soundEnabled = !soundEnabled;
                    if (soundEnabled) {
                        music(0);
                    } else {
                        stopAll();
                    }
                } else if (leftRight) {
                    trackLaps[trackIndex] = Math.max(1, Math.min(9, trackLaps[trackIndex] + step(action)));
                } else if (upDown && !detailView) {
                    // Keeps four rows in view; with four records or fewer the scroll stays at 0.
                    GameScreens.scrollStart = bound(GameScreens.scrollStart + step(action), recordCounts[trackIndex] - 4);
                } else if (key == SOFT_LEFT) {
                    setScreen(10);
                } else if (back) {
                    setScreen(16);
                }
                break;
            case 21:
                if (upDown) {
                    GameScreens.selectedIndex = bound(GameScreens.selectedIndex + step(action), 2);
                } else if (leftRight && GameScreens.selectedIndex == 0) {
                    // Adding TRACKS keeps the sum non-negative: track 0 stepped back gives (0 - 1
                    // + 15) % 15 = 14. Region and weather follow that track's stored values.
                    GameScreens.labelIndex = (GameScreens.labelIndex + step(action) + TRACKS) % TRACKS;
                    GameScreens.valueIndex = trackRegion[GameScreens.labelIndex];
                    GameScreens.rowIndex = trackWeather[GameScreens.labelIndex];
                } else if (leftRight && GameScreens.selectedIndex == 1) {
                    GameScreens.valueIndex = (GameScreens.valueIndex + step(action) + 4) % 4;
                } else if (leftRight) {
                    GameScreens.rowIndex = (GameScreens.rowIndex + step(action) + 4) % 4;
                } else if (select) {
                    trackIndex = GameScreens.labelIndex;
                    // Select writes region and weather into the track tables too, so later
                    // previews of this track use them.
                    region = trackRegion[trackIndex] = GameScreens.valueIndex;
                    weather = trackWeather[trackIndex] = GameScreens.rowIndex;
                    setScreen(15);
                } else if (back) {
                    setScreen(15);
                }
                break;
            case 43:
                if (upDown) {
                    GameScreens.selectedIndex = bound(GameScreens.selectedIndex + step(action), 1);
                } else if (leftRight && GameScreens.selectedIndex == 0) {
                    // Tyres cycle through three values; the gearbox flips between 0 and 1.
                    GameScreens.labelIndex = (GameScreens.labelIndex + step(action) + 3) % 3;
                } else if (leftRight) {
                    GameScreens.valueIndex = 1 - GameScreens.valueIndex;
                } else if (select) {
                    tires = GameScreens.labelIndex;
                    gearbox = GameScreens.valueIndex;
                    setScreen(15);
                } else if (back) {
                    setScreen(15);
                }
                break;
            case 10:
                // After the finish any key goes to the results. Before the start, FIRE adds nitro,
                // ten presses reaching 200. Any other key but back switches to the racing screen
                // and starts the popup that counts down to phase 1.
                if (phase == 2) {
                    setScreen(28);
                } else if (action == FIRE) {
                    nitro = Math.min(200, nitro + 20);
                } else if (!back) {
                    screen = 11;
                    popupStart = clock;
                    SoundPlayer.playAmr(0, 1);
                }
                break;
            case 11:
                // Pause works only while racing: the HUD is drawn to the back buffer and held
                // input cleared before the pause menu loads.
                if (back && phase == 1) {
                    GameScreens.drawGameHud(GameScreens.backBuffer);
                    playerInput = 0;
                    setScreen(12);
                }
                break;
            case 12:
                // Row 0 or back resumes, 1 loads the race again, 2 opens the sound panel, 3 the
                // help, 4 toggles track lines and resumes. Any other row returns to the main menu.
                if (select && GameScreens.selectedIndex == 0 || back) {
                    screen = 11;
                } else if (select && GameScreens.selectedIndex == 1) {
                    setScreen(10);
                } else if (select && GameScreens.selectedIndex == 2) {
                    setScreen(9);
                } else if (select && GameScreens.selectedIndex == 3) {
                    setScreen(48);
                } else if (select && GameScreens.selectedIndex == 4) {
                    showTrackLines = !showTrackLines;
                    screen = 11;
                } else if (select) {
                    // An explicit two-pair list stays within the 4-byte limit, so the main menu is
                    // entered at once instead of under the load bar.
                    setScreen(5, new byte[]{1, 4, 0, 3});
                }
                break;
            case 9:
                if (select) {
                    musicOn = !musicOn;
                    GameScreens.loadResource((byte) 2, (byte) 3);
                    if (!musicOn) {
                        stopAll();
                    }
                } else if (back) {
                    setScreen(12);
                }
                break;
            case 48:
                setScreen(12);
                break;
            case 28:
                if (upDown) {
                    // Scroll limit: lines minus 6 when there are more than 4, otherwise minus
                    // textSpacing; 9 lines allow 0 to 3, and 3 lines clamp to 0.
                    GameScreens.textShade = bound(GameScreens.textShade + step(action),
                            GameScreens.textLines - (GameScreens.textLines > 4 ? 6 : GameScreens.textSpacing));
                } else if (newRecord) {
                    // Any other key opens name entry, seeded with driver text 130 and the value 6,
                    // when the time is a record.
                    GameScreens.overlay = new Hud(texts[130], 6);
                    setScreen(27);
                } else {
                    setScreen(18);
                }
                break;
            case 27:
                if (upDown) {
                    GameScreens.overlay.changeLetter(step(action));
                } else if (leftRight) {
                    GameScreens.overlay.moveCursor(step(action));
                } else if (select) {
                    GameScreens.playerName = GameScreens.overlay.getName();
                    // The record stores the name just entered with this race's time, and it is
                    // saved right away.
                    addRecord(GameScreens.playerName, raceTime);
                    save();
                    setScreen(18);
                } else if (back) {
                    setScreen(18);
                }
                break;
            case 18:
            case 19:
                if (upDown) {
                    // Scroll stops where the last driver row is shown.
                    GameScreens.scrollRow = bound(GameScreens.scrollRow + step(action), DRIVERS - GameScreens.rowsShown);
                } else if (screen == 18 && (back || select)) {
                    setScreen(19);
                } else if (screen == 19 && select) {
                    setScreen(20);
                }
                break;
            case 20:
                if (select && GameScreens.selectedIndex == 0) {
                    setScreen(10);
                } else if (select) {
                    // Moves to the next track's preview, wrapping from the last track to the
                    // first.
                    previewTrack((trackIndex + 1) % TRACKS);
                } else if (back) {
                    setScreen(5);
                }
                break;
            case 46:
                if (upDown) {
                    // Skipping 2 makes down from 1 land on 3 and up from 3 land on 1.
                    cursor = bound(cursor + step(action), 29);
                    if (cursor == 2) {
                        cursor += step(action);
                    }
                    flashEnd = clock + 250;
                } else if (key == SOFT_LEFT) {
                    setScreen(47);
                } else if (back) {
                    setScreen(5);
                }
                break;
            case 47:
                if (select) {
                    buy(cursor);
                } else if (back) {
                    setScreen(46);
                }
                break;
            case 13:
            case 14:
                if (key == SOFT_LEFT) {
                    // The left soft key opens the second page of help (13 to 40) or about (14 to
                    // 26).
                    setScreen(screen == 13 ? 40 : 26);
                } else if (back) {
                    setScreen(5);
                }
                break;
            case 40:
            case 26:
                if (key == SOFT_LEFT || back) {
                    setScreen(screen == 40 ? 13 : 14);
                }
                break;
            case 42:
                if (key == SOFT_LEFT) {
                    // Saves before stopping the loop and leaving the MIDlet.
                    save();
                    running = false;
                    midlet.exit();
                } else if (back) {
                    setScreen(5);
                }
                break;
        }
        if (upDown && (screen == 1 || screen == 3 || screen == 5 || screen == 9 || screen == 12 || screen == 15
                || screen == 20)) {
            moveList(action);
        }
    }

    // Painting

    protected void paint(Graphics g) {
        // Save dots win over everything; a pending race load shows its own loading screen, any
        // other pending load the bar.
        if (saving) {
            GameScreens.drawLoadingDots(g);
        } else if (loadList != null && screenIndex == 10) {
            GameScreens.drawLoadingScreen(g);
        } else if (loadList != null) {
            GameScreens.drawLoadBar(g);
        } else {
            paintScreen(g);
        }
    }

    /**
     * Draws the current screen; numbers without a case draw nothing.
     */
    private static void paintScreen(Graphics g) {
        switch (screen) {
            case 0: GameScreens.drawLogo(g); break;
            case 1: GameScreens.drawPanelList(g, texts[18]); break;
            case 2: GameScreens.drawStartScreen(g); break;
            case 3:
            case 15: GameScreens.drawMenuListCentered(g); break;
            case 4: GameScreens.drawSplashScreen(g); break;
            case 5: GameScreens.drawMenuList(g); break;
            case 9: GameScreens.drawPanelList(g, texts[291]); break;
            case 10: GameScreens.drawRaceView(g); break;
            case 11: GameScreens.drawGameHud(g); break;
            case 12: GameScreens.drawPanelList(g, texts[6]); break;
            case 13:
            case 48: GameScreens.drawHelpScreen(g); break;
            case 14: GameScreens.drawAboutScreen(g); break;
            case 16: GameScreens.drawTrackPreview(g); break;
            case 17: GameScreens.drawLapTimes(g); break;
            case 18: GameScreens.drawRankingTable(g); break;
            case 19: GameScreens.drawRecordsCompact(g); break;
            case 20: GameScreens.drawPanelList(g, texts[19]); break;
            case 21: GameScreens.drawOptionsMenu(g); break;
            case 26: GameScreens.drawCreditsScreen(g); break;
            case 27:
                // Name entry draws image 20 over the full 128 by 160 area before its message
                // panel.
                g.setClip(0, 0, 128, 160);
                g.drawImage(GameScreens.pngImages[20], 0, 0, Graphics.TOP | Graphics.LEFT);
                GameScreens.drawMessagePanel(g, texts[47]);
                break;
            case 28: GameScreens.drawTwoTextPanel(g, texts[20], resultText); break;
            case 40: GameScreens.drawInfoScreen(g); break;
            case 42: GameScreens.drawExitScreen(g); break;
            case 43: GameScreens.drawTextMenu(g, texts[52]); break;
            case 45: GameScreens.drawTrackSelect(g); break;
            case 46: GameScreens.drawProgressScreen(g); break;
            case 47: GameScreens.drawPurchaseScreen(g); break;
        }
    }

    // The record store: settings, coins, extras, laps and records

    static void save() {
        saving = true;
        instance.repaint();
        instance.serviceRepaints();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(musicOn);
            out.writeBoolean(soundEnabled);
            out.writeInt(totalCoins);
            for (int i = 0; i < optionPaid.length; i++) {
                out.writeBoolean(optionPaid[i]);
            }
            for (int t = 0; t < TRACKS; t++) {
                out.writeInt(trackLaps[t]);
                out.writeInt(bestTimes[t]);
                out.writeInt(recordCounts[t]);
                for (int i = 0; i < recordCounts[t]; i++) {
                    out.writeUTF(records[t][i][1]);
                    out.writeUTF(records[t][i][2]);
                }
                out.writeBoolean(standings[t] != null);
                // Row-major walk of the 15 by 3 table: i = 7 is row 2, column 1.
                for (int i = 0; standings[t] != null && i < DRIVERS * 3; i++) {
                    out.writeInt(standings[t][i / 3][i % 3]);
                }
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("racer", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        saving = false;
    }

    /**
     * Reads fields in exactly the order save writes them; the two must change together. With no
     * record, the defaults stay. extrasBought is recounted from the paid flags, and each record is
     * rebuilt with the same empty first field that addRecord uses.
     */
    static void load() {
        try {
            RecordStore store = RecordStore.openRecordStore("racer", true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                musicOn = in.readBoolean();
                soundEnabled = in.readBoolean();
                totalCoins = in.readInt();
                extrasBought = 0;
                for (int i = 0; i < optionPaid.length; i++) {
                    optionPaid[i] = in.readBoolean();
                    extrasBought += optionPaid[i] ? 1 : 0;
                }
                for (int t = 0; t < TRACKS; t++) {
                    trackLaps[t] = in.readInt();
                    bestTimes[t] = in.readInt();
                    recordCounts[t] = in.readInt();
                    for (int i = 0; i < recordCounts[t]; i++) {
                        records[t][i] = new String[]{"", in.readUTF(), in.readUTF()};
                    }
                    // A false flag leaves the track's standings null, so rowsOf builds them from
                    // the level file when next needed.
                    standings[t] = in.readBoolean() ? new int[DRIVERS][3] : null;
                    for (int i = 0; standings[t] != null && i < DRIVERS * 3; i++) {
                        standings[t][i / 3][i % 3] = in.readInt();
                    }
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
