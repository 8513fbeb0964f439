package unnamed;

import javax.microedition.lcdui.Graphics;

// A car; positions and speeds in 10-bit fixed point (x >> 10 is a pixel)
public final class Racer {

    // Input bits of update()
    public static final int UP = 1;
    public static final int DOWN = 2;
    public static final int LEFT = 4;
    public static final int RIGHT = 8;
    public static final int FIRE = 16;
    public static final int GEAR_UP = 32;
    public static final int GEAR_DOWN = 64;

    /**
     * 1024 is one pixel a tick. With the automatic gearbox only the last entry caps the speed.
     */
    public static int[] gearTable = {1536, 2816, 4096}; // Automatic gearbox: top speed of each gear
    public static int[] speedTable = {1024, 1536, 2048, 2560, 3328, 4096}; // Manual gearbox: top speed of each gear
    private static int[] tireGrip = {5, 6, 4}; // Degrees turned a tick per kind of tyre

    public int x;
    public int y;
    public int heading; // Degrees, 0 right, 90 up
    public int speed;
    public int gearMode; // 0 automatic, 1 manual
    public int gear;
    public char label; // Gear shown on the HUD
    public int driver; // Driver of the car (texts[130 + driver])
    public int laps;
    public int lapStart; // Race tick of the last start line crossing
    public int lapTime; // Last lap time in ticks
    public int bestLap;
    public int finishTime;
    public int pending; // Frames the lap message stays
    public int coinIndex; // Record of the last coin line crossed
    public int bonusTimer;
    public int coinsWon;
    public int ownInput; // The rival's own input
    private boolean isRival;
    private int lastInput;
    private int target; // Next point of the rival's line
    private int coinsTaken; // Coin lines taken this lap
    private boolean halfway; // Passed the middle of the track's line since the last lap

    public Racer(int x, int y, int speed, int[] drivers, boolean isRival) {
        reset(x, y, speed, drivers, isRival);
    }

    public void reset(int x, int y, int speed, int[] drivers, boolean isRival) {
        this.x = x << 10;
        this.y = y << 10;
        this.speed = speed;
        this.isRival = isRival;
        driver = drivers[isRival ? 1 : 0];
        gearMode = isRival ? 0 : GameState.gearbox;
        gear = 0;
        label = '1';
        laps = 0;
        lapStart = 0;
        lapTime = 0;
        bestLap = 0;
        finishTime = 0;
        pending = 0;
        bonusTimer = 0;
        coinsWon = 0;
        coinsTaken = 0;
        halfway = false;
        lastInput = 0;
        target = 0;
        ownInput = 0;
    }

    private int topSpeed() {
        // The rival gets 7/8 of the cap, e.g. 4096 becomes 3584.
        int top = gearMode == 1 ? speedTable[gear] : gearTable[gearTable.length - 1];
        return isRival ? top * 7 / 8 : top;
    }

    public void update(int input) {
        // Only bits newly set since the last call, so a held gear key shifts only once.
        int pressed = input & ~lastInput;
        lastInput = input;
        int grip = isRival ? 5 : tireGrip[GameState.tires];

        // Gears
        if (gearMode == 1) {
            if ((pressed & GEAR_UP) != 0 && gear < speedTable.length - 1) {
                gear++;
            } else if ((pressed & GEAR_DOWN) != 0 && gear > 0) {
                gear--;
            }
        }

        // Throttle, brake and nitro
        int top = topSpeed();
        if ((input & UP) != 0) {
            // Acceleration falls with the gear, from 80 in gear 0 to 40 in gear 5. Speed may pass
            // the cap by up to one step, and the check below trims it.
            speed += speed < top ? 80 - 8 * gear : 0;
        } else if ((input & DOWN) != 0) {
            // Reversing is capped at one pixel a tick.
            speed = Math.max(-1024, speed - 128);
        } else {
            // Coasting drag of up to 32 a tick brings speed to zero without overshooting it.
            speed -= speed > 0 ? Math.min(32, speed) : Math.max(-32, speed);
        }
        if (!isRival && (input & FIRE) != 0 && GameState.nitro > 0) {
            GameState.nitro -= 2;
            // For this tick only, nitro lifts the cap by a quarter (4096 becomes 5120) and adds
            // 160.
            top = top * 5 / 4;
            speed += 160;
        }
        // Speed over the cap sheds at most 64 a tick, so ending nitro slows the car gradually.
        if (speed > top) {
            speed = Math.max(top, speed - 64);
        }
        if (gearMode == 0) {
            gear = 0;
            // The automatic gear follows the speed. For example 2000 is over 1536 but not 2816, so
            // gear is 1 and the label is '2'.
            while (gear < gearTable.length - 1 && speed > gearTable[gear]) {
                gear++;
            }
        }
        label = speed < 0 ? 'R' : (char) ('1' + gear);

        // Steering
        if (speed != 0) {
            // LEFT wins if both are held. A positive turn is anticlockwise, since heading 90 is
            // up.
            int turn = (input & LEFT) != 0 ? grip : (input & RIGHT) != 0 ? -grip : 0;
            if (speed < 0) {
                // Reversing steers the opposite way.
                turn = -turn;
            }
            // Adding 360 keeps the heading in 0..359 after a negative turn.
            heading = (heading + turn + 360) % 360;
            // The skid sound plays only for the player on low-grip tyres, turning above 3/4 of the
            // cap without nitro.
            if (!isRival && turn != 0 && speed > topSpeed() * 3 / 4 && grip < 6) {
                SoundPlayer.playAmr(4, 1);
            }
        }

        // The rival's input below is worked out from the position after this move.
        move();

        if (isRival) {
            ownInput = steer();
        }
        if (bonusTimer > 0) {
            bonusTimer--;
        }
    }

    private void move() {
        // Trig values are scaled by 1024, so the shift keeps 10-bit fixed point. For example speed
        // 2048 at heading 0 moves 2 pixels right. y is subtracted because screen y grows downward.
        int nx = x + ((Trig.cos(heading) * speed) >> 10);
        int ny = y - ((Trig.sin(heading) * speed) >> 10);
        short[] line = GameScreens.spawnPoints;
        // Rounds down to an even index, so it is always the x of a point. For example 10 entries
        // give 4.
        int middle = line.length / 4 * 2;
        // Taken from the position before the move, within 96 pixels (x plus y distance). It stays
        // set until a lap is counted.
        halfway |= Math.abs((x >> 10) - line[middle]) + Math.abs((y >> 10) - line[middle + 1]) < 96;
        // A car that does not move checks no walls, laps or coins.
        if (nx == x && ny == y) {
            return;
        }
        short[] walls = GameScreens.wallLines;
        // Starts at 4 because walls[0..3] is the start line, which is checked below.
        for (int i = 4; i < walls.length; i += 4) {
            if (crosses(walls, i, nx, ny)) {
                if (!isRival) {
                    SoundPlayer.playAmr(Math.abs(speed) > 2048 ? 3 : 2, 1);
                }
                // The bounce leaves the position unchanged and reverses and halves the speed. A
                // speed of 1 becomes 0.
                speed = -speed / 2;
                return;
            }
        }
        short[] objects = GameScreens.trackPoints;
        for (int i = 0; i < objects.length; i += GameScreens.stride) {
            short id = objects[i];
            // The car collides as a 10x10 box centred on its new position.
            if (GameScreens.rectsOverlap((nx >> 10) - 5, (ny >> 10) - 5, 10, 10, objects[i + 1], objects[i + 2],
                    GameScreens.getTileWidth(id), GameScreens.getTileExtent(id))) {
                speed = -speed / 2;
                return;
            }
        }

        // Start line: a lap when crossed forwards, once halfway round
        int forward = (int) (((long) (nx - x) * Trig.cos(GameScreens.carAngles[GameState.trackIndex])
                - (long) (ny - y) * Trig.sin(GameScreens.carAngles[GameState.trackIndex])) >> 10);
        // forward is the move projected on the track's start direction. Crossing backwards or
        // while reversing counts no lap.
        if (halfway && forward > 0 && crosses(walls, 0, nx, ny)) {
            // Cleared so the next lap needs another half lap.
            halfway = false;
            laps++;
            lapTime = GameState.raceTime - lapStart;
            lapStart = GameState.raceTime;
            // bestLap 0 means no lap yet.
            if (bestLap == 0 || lapTime < bestLap) {
                bestLap = lapTime;
            }
            // Coin lines can be taken again on the next lap.
            coinsTaken = 0;
            if (!isRival) {
                GameState.onLap(this);
            }
        }

        // Coin lines
        short[] coins = GameScreens.coinPoints;
        // Five shorts per record, with the line at i+1..i+4. Record i/5 uses one bit of
        // coinsTaken, so at most 32 records fit. The rival never takes coins.
        for (int i = 0; !isRival && i < coins.length; i += 5) {
            if ((coinsTaken & (1 << (i / 5))) == 0 && crosses(coins, i + 1, nx, ny)) {
                coinsTaken |= 1 << (i / 5);
                coinIndex = i;
                bonusTimer = 20;
                coinsWon += 5;
                GameState.totalCoins += 5;
            }
        }
        x = nx;
        y = ny;
    }

    // Whether the move from (x, y) to (nx, ny) crosses or lands on the line at lines[i..i+3]
    private boolean crosses(short[] lines, int i, int nx, int ny) {
        long ax = (long) lines[i] << 10;
        long ay = (long) lines[i + 1] << 10;
        long bx = (long) lines[i + 2] << 10;
        long by = (long) lines[i + 3] << 10;
        int before = side(ax, ay, bx, by, x, y);
        // A start exactly on the line never counts, so a car resting on it is not counted twice.
        // Landing on it or touching an end does count.
        return before != 0 && before * side(ax, ay, bx, by, nx, ny) <= 0
                && side(x, y, nx, ny, ax, ay) * side(x, y, nx, ny, bx, by) <= 0;
    }

    private static int side(long ax, long ay, long bx, long by, long px, long py) {
        // The sign of the cross product: 1 or -1 for each side of a to b, 0 on the line. Longs
        // keep fixed-point products from overflowing.
        long c = (bx - ax) * (py - ay) - (by - ay) * (px - ax);
        return c > 0 ? 1 : c < 0 ? -1 : 0;
    }

    // The rival's input: toward the next point of the track's line
    private int steer() {
        short[] line = GameScreens.spawnPoints;
        int dx = line[target] - (x >> 10);
        int dy = line[target + 1] - (y >> 10);
        int distance = Math.abs(dx) + Math.abs(dy);
        // Within 48 pixels the target moves to the next x, y pair, wrapping to 0 after the last.
        if (distance < 48) {
            target = (target + 2) % line.length;
        }
        // Positive cross means the target is to the left of the heading, and negative dot means it
        // is behind.
        long cross = (long) Trig.cos(heading) * -dy - (long) Trig.sin(heading) * dx;
        long dot = (long) Trig.cos(heading) * dx - (long) Trig.sin(heading) * dy;
        int input = 0;
        // Turns when the sine of the angle to the target is over about 0.1, with x plus y distance
        // standing in for length. A target behind with no clear side turns right.
        if (cross * 10 > (long) distance * 1024) {
            input = LEFT;
        } else if (-cross * 10 > (long) distance * 1024 || dot < 0) {
            input = RIGHT;
        }
        // Throttle only when the target is within about cos 0.6 ahead. Near the target it holds to
        // 2560, and it brakes above 2560 otherwise.
        if (dot * 10 > (long) distance * 1024 * 6 && (distance > 80 || speed < 2560)) {
            input |= UP;
        } else if (speed > 2560) {
            input |= DOWN;
        }
        return input;
    }

    public void draw(Graphics g) {
        SpriteAnimation sprite = GameScreens.lqaSprites[isRival ? 6 : 0];
        // 16 frames of 22.5 degrees. Adding 180 rounds, e.g. heading 12 gives (192 + 180) / 360 =
        // 1. The modulo turns 350 degrees back into frame 0.
        sprite.drawAnimated(g, ((heading * 16 + 180) / 360) % 16, GameState.clock,
                (x >> 10) - GameScreens.cameraX - GameScreens.tileSize,
                (y >> 10) - GameScreens.cameraY - GameScreens.tileSize, true, 0);
    }

    // Map objects drawn over the cars: the tall ones of the region set
    public static boolean isForeground(short id) {
        return id >= 20 && id < GameScreens.tileSetBoundary;
    }
}
