package unnamed;

import javax.microedition.lcdui.Graphics;

// The name field of a new record
public final class Hud {

    /**
     * changeLetter wraps around this list, so the space follows '9' and comes before 'A'.
     */
    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ";
    private static final int CELL = 11; // Width of a letter box

    public int width; // Width of the field, drawMessagePanel centres it by this
    public int cursor;
    private char[] name;

    public Hud(String initial, int length) {
        name = new char[length];
        for (int i = 0; i < length; i++) {
            // A longer initial name is cut to length. A shorter one is padded with spaces, which
            // getName trims again.
            name[i] = i < initial.length() ? initial.charAt(i) : ' ';
        }
        width = length * CELL;
    }

    // Up/down: the letter under the cursor
    public void changeLetter(int step) {
        // A letter not in LETTERS gives indexOf -1, so a step of +1 lands on 'A'.
        int i = LETTERS.indexOf(name[cursor]) + step;
        // Adding the length first keeps a negative index in range. For example 'A' stepped by -1
        // gives (-1 + 37) % 37 = 36, the space.
        name[cursor] = LETTERS.charAt((i + LETTERS.length()) % LETTERS.length());
    }

    // Left/right: the cursor
    public void moveCursor(int step) {
        cursor = Math.max(0, Math.min(name.length - 1, cursor + step));
    }

    public String getName() {
        // Trim drops the padding at both ends, so an all-space name gives "".
        return new String(name).trim();
    }

    public void drawAt(Graphics g, int x, int y) {
        BitmapFont font;
        for (int i = 0; i < name.length; i++) {
            g.setClip(0, 0, 128, 160);
            g.setColor(i == cursor ? 0xE4BD00 : 0xffffff);
            g.drawRect(x + i * CELL, y, CELL - 2, GameScreens.fontHeight);
            font = GameScreens.fonts[i == cursor ? 3 : 1];
            font.drawText(g, new char[]{name[i]}, x + i * CELL + CELL / 2, y + 2, GameScreens.anchorCenter);
        }
    }
}
