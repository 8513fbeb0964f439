/*
 * Checks the game's lower-level parts once loaded: the resource loader, sprite frame timing, text
 * wrapping of the bitmap font, and the PNG palette rewrite together with the fixed-point sine and
 * cosine.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class PartsTest {

    @Before
    public void loaded() throws Exception {
        GameHost.start();
        GameState.setScreen(5);
    }

    @Test
    public void resourcesAreFoundByNameAtTheirOwnOffsets() throws Exception {
        // Each stream starts with its format's magic number, so a name maps to its own offset. An
        // unknown name gives null.
        assertNull(GameScreens.loader.openStream("missing.png"));
        DataInputStream midi = GameScreens.loader.openStream("win.mid");
        assertEquals(0x4D546864, midi.readInt()); // MThd
        DataInputStream amr = GameScreens.loader.openStream("check.amr");
        assertEquals(0x2321414D, amr.readInt()); // #!AM
        assertEquals(7, GameScreens.loader.loadImage("flechas.png").getWidth());
    }

    @Test
    public void spriteFramesFollowTheSequenceTimes() throws Exception {
        // The private method takes a sequence, a time in ms and a looping flag. Without looping,
        // times clamp at the last frame, so 9000 gives 3. With it they wrap: 5500 mod 4000 is
        // 1500, giving frame 1.
        Method frameAt = SpriteAnimation.class.getDeclaredMethod("getFrameAt", int.class, long.class, boolean.class);
        frameAt.setAccessible(true);
        SpriteAnimation countdown = GameScreens.lqaSprites[17]; // 4 frames of 1000 ms
        assertEquals(0, frameAt.invoke(countdown, 0, 0L, false));
        assertEquals(0, frameAt.invoke(countdown, 0, 999L, false));
        assertEquals(1, frameAt.invoke(countdown, 0, 1000L, false));
        assertEquals(3, frameAt.invoke(countdown, 0, 9000L, false));
        assertEquals(1, frameAt.invoke(countdown, 0, 5500L, true));
        Graphics g = Image.createImage(128, 160).getGraphics();
        assertFalse(countdown.drawSequenceFinished(g, 0, 1000, 64, 80, false));
        assertTrue(countdown.drawSequenceFinished(g, 0, 3000, 64, 80, false)); // On its last frame
        assertFalse(GameScreens.lqaSprites[10].drawSequenceFinished(g, 0, 0, 64, 80, true)); // Fewer frames than sequences
    }

    @Test
    public void textWrapsAtSpacesAndSplitsLongWords() {
        BitmapFont font = GameScreens.fonts[1];
        char[] text = "aa bb cc".toCharArray();
        // The line width is measured from the text itself. The width of "aa bb cc" fits it on one
        // line, "aa bb" gives two lines, and "aa b" gives one word per line.
        assertEquals(1, font.lineCount(text, font.charsWidth(text, 0, 8)));
        assertEquals(2, font.lineCount(text, font.charsWidth(text, 0, 5)));
        assertEquals(3, font.lineCount(text, font.charsWidth(text, 0, 4)));
        char[] pairs = "aa bb cc dd".toCharArray(); // "aa bb" fills a line, the space after it breaks there
        assertEquals(2, font.lineCount(pairs, font.charsWidth(pairs, 0, 5)));
        char[] word = "abcdefgh".toCharArray();
        // A word wider than the line is split, and empty text has no lines.
        assertEquals(2, font.lineCount(word, font.charsWidth(word, 0, 4)));
        assertEquals(0, font.lineCount(new char[0], 50));
    }

    @Test
    public void paletteRewriteKeepsThePngChunkValid() {
        // The array is a PNG signature and a PLTE chunk of length 6. The two colours fill data
        // bytes 16 to 21 as RGB, so byte 21 is 0x66. The CRC over type and data, bytes 12 to 21,
        // is rewritten big-endian at byte 22.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 6, 'P', 'L', 'T', 'E', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        Trig.applyPalette(png, new int[]{0x112233, 0x445566});
        assertEquals(0x66, png[21]);
        CRC32 crc = new CRC32();
        crc.update(png, 12, 10);
        assertEquals(crc.getValue(), ((png[22] & 0xFFL) << 24) | ((png[23] & 0xFF) << 16) | ((png[24] & 0xFF) << 8) | (png[25] & 0xFF));
        // Sine and cosine take degrees, scaled by 1024, and negative angles also work.
        assertEquals(1024, Trig.sin(90));
        assertEquals(-1024, Trig.cos(180));
        assertEquals(-1024, Trig.sin(-90));
    }
}
