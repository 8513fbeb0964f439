package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteAnimation {

    private short[][] frames;
    private short[][] sequences;
    private int frameCount;
    private int sequenceCount;
    private int cellCount;

    private byte[] cellRects;
    public Image image;
    private short[] heights;
    private short[] widths;

    public int minX, minY, maxX, maxY;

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
        cellRects = new byte[cellCount << 2];
        for (int i = 0; i < cellCount; i++) {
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
            sequences[i] = new short[1 + (count << 1)];
            for (int j = 0; j < count; j++) {
                short f = (short) st.readUnsignedByte();
                short t = st.readShort();
                sequences[i][1 + (j << 1) + 0] = f;
                sequences[i][1 + (j << 1) + 1] = t;
                dt += t;
            }
            // Slot 0 holds the total duration of the sequence
            sequences[i][0] = dt;
        }
    }

    private void readImage(DataInputStream st, int[] kvcs) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[128];

        // Fill the output stream
        int c = st.read(buf);
        while (c != -1) {
            baos.write(buf, 0, c);
            c = st.read(buf);
        }
        byte[] data = baos.toByteArray();

        if (kvcs != null) {
            Trig.applyPalette(data, kvcs);
        }

        image = Image.createImage(data, 0, data.length);

        baos.close();
        st.close();
    }

    private void computeSizes() {
        heights = new short[frameCount];
        widths = new short[frameCount];
        for (int i = 0; i < frameCount; i++) {
            heights[i] = (short) measureHeight(i, 0);
            widths[i] = (short) measureWidth(i);
        }
    }

    public final void drawAnimated(Graphics g, int idx, long time, int x, int y, boolean ltd, int vm) {
        try {
            drawFrameTransformed(g, getFrameAt(idx, Math.abs(time), ltd), x, y, vm);
        } catch (Exception e) {
            System.out.println("Time = " + time);
        }
    }

    public final boolean drawSequenceFinished(Graphics g, int idx, long time, int x, int y, boolean ltd) {
        int frame = -1;
        try {
            frame = getFrameAt(idx, Math.abs(time), ltd);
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

        g.setClip(x, y, sw, sh);
        g.drawImage(image, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
    }

    private int getLastFrame(int idx) {
        return sequences[idx][sequences[idx].length - 2];
    }

    private void drawFrameTransformed(Graphics g, int idx, int x, int y, int vm) {
        short[] frame = frames[idx];
        for (int i = 0; i < frame.length / 3; i++) {
            short a = frame[i * 3 + 0];
            short b = frame[i * 3 + 1];
            short c = frame[i * 3 + 2];
            if (vm == Sprite.TRANS_MIRROR) {
                drawCellTransformed(g, a, x - b, y + c, vm);
            } else {
                drawCellTransformed(g, a, x + b, y + c, vm);
            }
        }
    }

    private void drawCellTransformed(Graphics g, int idx, int x, int y, int vm) {
        int sx = cellRects[(idx << 2) + 0] & 0xFF;
        int sy = cellRects[(idx << 2) + 1] & 0xFF;
        int sw = cellRects[(idx << 2) + 2] & 0xFF;
        int sh = cellRects[(idx << 2) + 3] & 0xFF;

        if (vm == Sprite.TRANS_MIRROR) {
            x -= sw;
        }

        g.setClip(x, y, sw, sh);

        g.drawRegion(image, sx, sy, sw, sh, vm, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private int getFrameAt(int idx, long time, boolean ltd) {
        long pt = 0;
        if (ltd) {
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

    public final int measureHeight(int fi, int vm) {
        short[] frame = frames[fi];
        minY = Integer.MAX_VALUE;
        maxY = Integer.MIN_VALUE;
        for (int i = 0; i < frame.length / 3; i++) {
            short f = frame[i * 3 + 0];
            short ty = frame[i * 3 + 1];
            int sh = cellRects[(f << 2) + 2] & 0xFF; // Cell width
            if (vm == Sprite.TRANS_MIRROR) {
                minY = Math.min(minY, -ty - sh);
                maxY = Math.max(maxY, -ty);
            } else {
                minY = Math.min(minY, ty);
                maxY = Math.max(maxY, ty + sh);
            }
        }
        return Math.abs(maxY-minY);
    }

    public final int getWidth(int fi) {
        return widths[fi];
    }

    public final int measureWidth(int fi) {
        short[] frame = frames[fi];
        minX = Integer.MAX_VALUE;
        maxX = Integer.MIN_VALUE;
        for (int i = 0; i < frame.length / 3; i++) {
            short f = frame[i * 3 + 0];
            short ty = frame[i * 3 + 2];
            int sh = cellRects[(f << 2) + 3] & 0xFF; // Cell height

            minX = Math.min(minX, ty);
            maxX = Math.max(maxX, ty + sh);
        }
        return Math.abs(maxX - minX);
    }

    public final int getFrameY(int fi) {
        return frames[fi][2];
    }
}
