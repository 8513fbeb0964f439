/*
 * Draws text from one glyph sheet image, with per-glyph widths read from the same stream. The
 * constructor turns the widths into running x offsets on the sheet. Width sums, wrapping and
 * drawing then find glyphs through one index mapping that sends unknown characters to '?'. Box
 * drawing wraps the text into start/end pairs, picks a window of lines and draws each through
 * drawLine, which clips to one glyph cell at a time.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

    public int height; // Glyph height
    public int leading; // Space between lines

    private int firstChar;
    private byte[] widths;
    private short[] offsets; // X of each glyph on the sheet
    private Image sheet;

    // Reads the metrics, then the PNG glyph sheet to the end of the stream
    public BitmapFont(DataInputStream st, int[] palette) {
        // The layout is four bytes (height, leading, first character code, glyph count), one width
        // byte per glyph, then PNG bytes to the end, as MakePack's font writes it. Widths 3, 5, 4
        // give offsets 0, 3, 8. Any exception is printed and swallowed, so later fields can stay
        // unset.
        try {
            height = st.readUnsignedByte();
            leading = st.readUnsignedByte();
            firstChar = st.readUnsignedByte();
            int count = st.readUnsignedByte();
            widths = new byte[count];
            offsets = new short[count];
            int x = 0;
            for (int i = 0; i < count; i++) {
                widths[i] = (byte) st.readUnsignedByte();
                offsets[i] = (short) x;
                x += widths[i];
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[128];
            for (int c = st.read(buf); c != -1; c = st.read(buf)) {
                baos.write(buf, 0, c);
            }
            byte[] data = baos.toByteArray();
            if (palette != null) {
                Trig.applyPalette(data, palette);
            }
            sheet = Image.createImage(data, 0, data.length);
            st.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int glyph(char c) {
        int i = c - firstChar;
        // With firstChar 32, 'A' (65) maps to 33, while a code below 32, or at or past 32 plus the
        // glyph count, maps to the index of '?', here 31.
        return (i < 0 || i >= widths.length) ? '?' - firstChar : i;
    }

    public int charsWidth(char[] text, int start, int end) {
        int w = 0;
        for (int i = start; i < end; i++) {
            w += widths[glyph(text[i])];
        }
        return w;
    }

    // One line at an anchor
    public void drawText(Graphics g, char[] text, int x, int y, int anchor) {
        drawLine(g, text, 0, text.length, x, y, anchor);
    }

    // Wrapped in a box, every line that fits
    public void drawText(Graphics g, char[] text, int x, int y, int w, int h, int anchor) {
        // Fits as many lines as the height allows, but at least one: h 40 with height 10 and
        // leading 2 gives 3.
        drawText(g, text, x, y, w, h, anchor, 0, Math.max(1, h / (height + leading)));
    }

    public void drawText(Graphics g, char[] text, int x, int y, int w, int h, int anchor, int first, int shown) {
        drawText(g, text, x, y, w, h, anchor, first, shown, -1);
    }

    // Wrapped in a box from line first, shown lines; a mark of the given colour shows more lines above or below
    public void drawText(Graphics g, char[] text, int x, int y, int w, int h, int anchor, int first, int shown, int markColour) {
        int[] lines = wrap(text, w);
        int count = lines.length / 2;
        int last = Math.min(count, first + shown);
        int lineX = x;
        int lineY = y;
        if ((anchor & Graphics.HCENTER) != 0) {
            lineX = x + w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            lineX = x + w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            // Centres only the lines actually drawn: h 40 with two 12-pixel line steps starts at y
            // + 8.
            lineY = y + (h - (last - first) * (height + leading)) / 2;
        }
        int lineAnchor = (anchor & (Graphics.HCENTER | Graphics.RIGHT | Graphics.LEFT)) | Graphics.TOP;
        for (int i = first; i < last; i++) {
            drawLine(g, text, lines[i * 2], lines[i * 2 + 1], lineX, lineY, lineAnchor);
            lineY += height + leading;
        }
        if (markColour != -1) {
            // drawLine leaves the clip on its last glyph cell, so the clip is widened before the
            // marks are drawn to the right of the box.
            g.setClip(0, 0, 128, 160);
            g.setColor(markColour);
            if (first > 0) {
                g.fillTriangle(x + w + 6, y, x + w + 2, y + 4, x + w + 10, y + 4);
            }
            if (last < count) {
                g.fillTriangle(x + w + 6, y + h, x + w + 2, y + h - 4, x + w + 10, y + h - 4);
            }
        }
    }

    // Number of lines the text takes in a box of width w
    public int lineCount(char[] text, int w) {
        return wrap(text, w).length / 2;
    }

    // Start and end of each line, breaking at spaces
    private int[] wrap(char[] text, int w) {
        // Each line takes at least one character, even one wider than w, so n characters make at
        // most n lines. Empty text gives no lines.
        int[] lines = new int[text.length * 2 + 2];
        int count = 0;
        int start = 0;
        while (start < text.length) {
            int end = start;
            int lastSpace = -1;
            int width = 0; // Of the characters from start to end
            while (end < text.length && (end == start || width + widths[glyph(text[end])] <= w)) {
                if (text[end] == ' ') {
                    lastSpace = end;
                }
                width += widths[glyph(text[end])];
                end++;
            }
            // A line that stopped inside a word breaks at the last space after its start instead.
            // With 4-pixel glyphs and w 12, "ab cd" fills "ab " and stops before 'c', so the line
            // becomes [0,2) and the next starts at 'c'. A word wider than the box is split.
            if (end < text.length && text[end] != ' ' && lastSpace > start) {
                end = lastSpace;
            }
            lines[count * 2] = start;
            lines[count * 2 + 1] = end;
            count++;
            start = end;
            while (start < text.length && text[start] == ' ') {
                start++;
            }
        }
        int[] result = new int[count * 2];
        System.arraycopy(lines, 0, result, 0, count * 2);
        return result;
    }

    private void drawLine(Graphics g, char[] text, int start, int end, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= charsWidth(text, start, end) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= charsWidth(text, start, end);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        }
        for (int i = start; i < end; i++) {
            int c = glyph(text[i]);
            // The clip exposes only this glyph's cell, and the whole sheet is drawn shifted left
            // by the glyph's offset, so that cell lands at x.
            g.setClip(x, y, widths[c], height);
            g.drawImage(sheet, x - offsets[c], y, Graphics.TOP | Graphics.LEFT);
            x += widths[c];
        }
    }
}
