/*
 * Parses a packed animation from one stream and draws it by elapsed time. The data holds cell
 * rectangles cut from a single image, frames that place cells at offsets, and sequences that list
 * frames with durations. The constructor reads the three tables, treats every remaining byte as
 * the image, closes the stream, then caches each frame's width and height. Drawing maps a time to
 * a frame through getFrameAt and draws that frame's cells, each clipped to its rectangle.
 * measureWidth and measureHeight also leave their extremes in the public minX, maxX, minY and maxY
 * fields, overwritten on every call.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteAnimation {

    /**
     * Per frame, triples of cell index, x offset and y offset.
     */
    private short[][] frames;
    /**
     * Per sequence, slot 0 is the total duration, followed by frame and duration pairs.
     */
    private short[][] sequences;
    private int frameCount;
    private int sequenceCount;
    private int cellCount;

    /**
     * Four bytes per cell: x, y, width and height within the image.
     */
    private byte[] cellRects;
    public Image image;
    private short[] heights;
    private short[] widths;

    public int minX, minY, maxX, maxY;

    /**
     * Errors are printed and leave the object partly built; on success readImage has closed the
     * stream.
     */
    public SpriteAnimation(DataInputStream st) {
        try {
            readData(st);
            readImage(st, null);
            computeSizes();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Read cell, frame and sequence info */
    private void readData(DataInputStream st) throws Exception {
        cellCount = st.readUnsignedByte();
        // Cell i occupies entries 4i to 4i+3.
        cellRects = new byte[cellCount << 2];
        for (int i = 0; i < cellCount; i++) {
            // Stored as signed bytes, so 200 becomes -56; the 0xFF mask in the draw and measure
            // methods turns it back into 200.
            byte x = (byte) st.readUnsignedByte();
            byte y = (byte) st.readUnsignedByte();
            byte w = (byte) st.readUnsignedByte();
            byte h = (byte) st.readUnsignedByte();
            cellRects[(i << 2) + 0] = x;
            cellRects[(i << 2) + 1] = y;
            cellRects[(i << 2) + 2] = w;
            cellRects[(i << 2) + 3] = h;
        }

        frameCount = st.readUnsignedByte();
        frames = new short[frameCount][];

        for (int i = 0; i < frameCount; i++) {
            int count = st.readUnsignedByte();
            frames[i] = new short[count * 3];
            for (int j = 0; j < count; j++) {
                short idx = (short) st.readUnsignedByte();
                short tX = st.readShort();
                short tY = st.readShort();

                frames[i][j * 3 + 0] = idx;
                frames[i][j * 3 + 1] = tX;
                frames[i][j * 3 + 2] = tY;
            }
        }

        sequenceCount = st.readUnsignedByte();
        sequences = new short[sequenceCount][];
        for (int i = 0; i < sequenceCount; i++) {
            short dt = 0;
            int count = st.readUnsignedByte();
            // Example: 3 pairs need 1 + 6 = 7 slots.
            sequences[i] = new short[1 + (count << 1)];
            for (int j = 0; j < count; j++) {
                short f = (short) st.readUnsignedByte();
                short t = st.readShort();
                sequences[i][1 + (j << 1) + 0] = f;
                sequences[i][1 + (j << 1) + 1] = t;
                // Summed in a short, so a sequence's total duration must stay within 32767.
                dt += t;
            }
            // Slot 0 holds the total duration of the sequence
            sequences[i][0] = dt;
        }
    }

    /**
     * Reads to the end of the stream, so the image must be the last thing in it. The constructor
     * passes a null palette, so its call skips applyPalette.
     */
    private void readImage(DataInputStream st, int[] palette) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[128];

        // Fill the output stream
        int c = st.read(buf);
        while (c != -1) {
            baos.write(buf, 0, c);
            c = st.read(buf);
        }
        byte[] data = baos.toByteArray();

        if (palette != null) {
            Trig.applyPalette(data, palette);
        }

        image = Image.createImage(data, 0, data.length);

        baos.close();
        st.close();
    }

    /**
     * As a side effect, minX through maxY end up describing the last frame.
     */
    private void computeSizes() {
        heights = new short[frameCount];
        widths = new short[frameCount];
        for (int i = 0; i < frameCount; i++) {
            widths[i] = (short) measureWidth(i, 0);
            heights[i] = (short) measureHeight(i);
        }
    }

    public final void drawAnimated(Graphics g, int idx, long time, int x, int y, boolean loop, int transform) {
        try {
            drawFrameTransformed(g, getFrameAt(idx, Math.abs(time), loop), x, y, transform);
        } catch (Exception e) {
            System.out.println("Time = " + time);
        }
    }

    /**
     * Draws without a transform and returns true once the frame shown is numbered at or above the
     * frame in the sequence's last pair. It compares frame numbers, not positions. If the lookup
     * throws, frame stays -1.
     */
    public final boolean drawSequenceFinished(Graphics g, int idx, long time, int x, int y, boolean loop) {
        int frame = -1;
        try {
            frame = getFrameAt(idx, Math.abs(time), loop);
            drawFrame(g, frame, x, y);
        } catch (Exception e) {
            System.out.println("Time = " + time);
        }
        return frame >= getLastFrame(idx);
    }

    private void drawFrame(Graphics g, int idx, int x, int y) {
        short[] frame = frames[idx];
        for (int i = 0; i < frame.length / 3; i++) {
            drawCell(g, frame[i * 3 + 0], x + frame[i * 3 + 1], y + frame[i * 3 + 2]);
        }
    }

    private void drawCell(Graphics g, int idx, int x, int y) {
        int sx = cellRects[(idx << 2) + 0] & 0xFF;
        int sy = cellRects[(idx << 2) + 1] & 0xFF;
        int sw = cellRects[(idx << 2) + 2] & 0xFF;
        int sh = cellRects[(idx << 2) + 3] & 0xFF;

        // The clip limits drawing to the cell, and the whole image is shifted by the cell's origin
        // so that cell lands at x, y. The clip stays set for the caller.
        g.setClip(x, y, sw, sh);
        g.drawImage(image, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
    }

    private int getLastFrame(int idx) {
        // length - 2 is the frame slot of the last pair, for example index 5 in a 7-slot sequence.
        return sequences[idx][sequences[idx].length - 2];
    }

    private void drawFrameTransformed(Graphics g, int idx, int x, int y, int transform) {
        short[] frame = frames[idx];
        for (int i = 0; i < frame.length / 3; i++) {
            short cell = frame[i * 3 + 0];
            short dx = frame[i * 3 + 1];
            short dy = frame[i * 3 + 2];
            // Mirroring negates the x offset, and drawCellTransformed then moves left by the cell
            // width. With x 100, dx 10 and width 16, the cell spans 74 to 90, the mirror image of
            // 110 to 126.
            if (transform == Sprite.TRANS_MIRROR) {
                drawCellTransformed(g, cell, x - dx, y + dy, transform);
            } else {
                drawCellTransformed(g, cell, x + dx, y + dy, transform);
            }
        }
    }

    private void drawCellTransformed(Graphics g, int idx, int x, int y, int transform) {
        int sx = cellRects[(idx << 2) + 0] & 0xFF;
        int sy = cellRects[(idx << 2) + 1] & 0xFF;
        int sw = cellRects[(idx << 2) + 2] & 0xFF;
        int sh = cellRects[(idx << 2) + 3] & 0xFF;

        if (transform == Sprite.TRANS_MIRROR) {
            x -= sw;
        }

        g.setClip(x, y, sw, sh);

        g.drawRegion(image, sx, sy, sw, sh, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Adds durations while the running total is at or below time, then returns the frame of the
     * last pair entered. With durations 100, 100, 100, time 150 stops after two pairs and gives
     * the second frame. Time exactly 100 also gives the second frame, so a boundary belongs to the
     * next frame. Without loop, times past the end stay on the last frame. Looping with a zero
     * total throws, which the draw methods catch.
     */
    private int getFrameAt(int idx, long time, boolean loop) {
        long pt = 0;
        if (loop) {
            time %= sequences[idx][0];
        }
        int f = 0;
        int c = (sequences[idx].length - 1) >> 1;

        while (pt <= time && f < c) {
            pt += sequences[idx][1 + (f << 1) + 1];
            f++;
        }

        return sequences[idx][1 + (f - 1) * 2];
    }

    /**
     * The mirrored case negates the offsets and swaps the edges, so the width is unchanged while
     * minX and maxX become the negated, swapped unmirrored values.
     */
    public final int measureWidth(int fi, int transform) {
        short[] frame = frames[fi];
        minX = Integer.MAX_VALUE;
        maxX = Integer.MIN_VALUE;
        for (int i = 0; i < frame.length / 3; i++) {
            short f = frame[i * 3 + 0];
            short tx = frame[i * 3 + 1];
            int sw = cellRects[(f << 2) + 2] & 0xFF; // Cell width
            if (transform == Sprite.TRANS_MIRROR) {
                minX = Math.min(minX, -tx - sw);
                maxX = Math.max(maxX, -tx);
            } else {
                minX = Math.min(minX, tx);
                maxX = Math.max(maxX, tx + sw);
            }
        }
        return Math.abs(maxX - minX);
    }

    public final int getHeight(int fi) {
        return heights[fi];
    }

    /**
     * Vertical span from the highest to the lowest cell edge; transforms are not considered.
     */
    public final int measureHeight(int fi) {
        short[] frame = frames[fi];
        minY = Integer.MAX_VALUE;
        maxY = Integer.MIN_VALUE;
        for (int i = 0; i < frame.length / 3; i++) {
            short f = frame[i * 3 + 0];
            short ty = frame[i * 3 + 2];
            int sh = cellRects[(f << 2) + 3] & 0xFF; // Cell height

            minY = Math.min(minY, ty);
            maxY = Math.max(maxY, ty + sh);
        }
        return Math.abs(maxY - minY);
    }

    /**
     * Returns the y offset of the frame's first cell placement.
     */
    public final int getFrameY(int fi) {
        return frames[fi][2];
    }
}
