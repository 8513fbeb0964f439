package unnamed;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

// Starts the game once in MicroEmulator's headless host, on the test's own class loader, then drives it tick by tick
final class GameHost {

    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    static synchronized void start() throws InterruptedException {
        // Synchronized with the null check, the game starts once per JVM and later calls return at
        // once.
        if (GameState.instance == null) {
            Headless.main(new String[]{"--usesystemclassloader", "--resizableDevice", "128", "160", "unnamed.GameMidlet"});
            // Waits up to 10 s (200 times 50 ms) for screen 0.
            for (int i = 0; i < 200 && GameState.screen != 0; i++) {
                Thread.sleep(50);
            }
            // Clears running and waits before the tests tick by hand.
            GameState.running = false;
            Thread.sleep(200);
            GameState.setScreen(4); // The first load
            settle();
        }
    }

    // Track 1 in its own region, by day, with the first tyres and the automatic gearbox
    static void firstTrack() throws InterruptedException {
        start();
        GameState.trackIndex = 0;
        GameState.region = 0;
        GameState.weather = 0;
        GameState.tires = 0;
        GameState.gearbox = 0;
    }

    // Puts the player on the middle point of the track's line, as if it had driven half a lap
    static void passHalfway() {
        short[] line = GameScreens.spawnPoints;
        // The same point Racer.move checks. halfway is set before its no-move return, so update(0)
        // at speed 0 sets the flag.
        int middle = line.length / 4 * 2;
        GameState.player.x = line[middle] << 10;
        GameState.player.y = line[middle + 1] << 10;
        GameState.player.speed = 0;
        GameState.player.update(0);
    }

    static int key(int gameAction) {
        return GameState.instance.getKeyCode(gameAction);
    }

    static void press(int keyCode) {
        GameState.instance.keyPressed(keyCode);
        // One tick between press and release, so the game sees the key down for exactly one tick.
        GameState.tick();
        GameState.instance.keyReleased(keyCode);
    }

    static void pressAction(int gameAction) {
        press(key(gameAction));
    }

    static void ticks(int count) {
        for (int i = 0; i < count; i++) {
            GameState.tick();
        }
    }

    // Ticks until the screen's resources are loaded
    static void settle() {
        // At most 100 ticks, then one more after loading.
        for (int i = 0; i < 100 && GameState.loadDone < GameState.loadTotal; i++) {
            GameState.tick();
        }
        GameState.tick();
    }

    static void fire() {
        pressAction(Canvas.FIRE);
    }
}
