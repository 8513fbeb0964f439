/*
 * Gives integer sine and cosine in degrees, scaled by 1024, from a 91-entry quarter-wave table. It
 * also opens resources and rewrites PNG palettes, using a CRC-32 table built in the static block
 * to recompute the edited chunk's checksum.
 */
package unnamed;

import java.io.DataInputStream;

public final class Trig {

    private static short[] sines = new short[91]; // sin of 0..90 degrees scaled by 1024
    private static int[] crcTable = new int[256];

    static {
        for (int i = 0; i <= 90; i++) {
            // Rounds to nearest: sin 45 is 724.08, stored as 724.
            sines[i] = (short) Math.floor(Math.sin(Math.toRadians(i)) * 1024 + 0.5);
        }
        for (int i = 0; i < 256; i++) {
            int c = i;
            for (int k = 0; k < 8; k++) {
                c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
            }
            crcTable[i] = c;
        }
    }

    // Sine of an angle in degrees, scaled by 1024
    public static int sin(int angle) {
        // Reduces the angle to 0..359, then folds it into the table: 150 reads sines[30] = 512,
        // and -30 becomes 330, giving -512.
        angle %= 360;
        if (angle < 0) {
            angle += 360;
        }
        if (angle <= 90) {
            return sines[angle];
        } else if (angle <= 180) {
            return sines[180 - angle];
        } else if (angle <= 270) {
            return -sines[angle - 180];
        }
        return -sines[360 - angle];
    }

    // Cosine of an angle in degrees, scaled by 1024
    public static int cos(int angle) {
        return sin(angle + 90);
    }

    public static DataInputStream openResource(String name) {
        return GameScreens.loader.openStream(name);
    }

    // Rewrites the PLTE chunk of a PNG with the given RGB colours and fixes its CRC
    public static void applyPalette(byte[] png, int[] colours) {
        int pos = 8; // After the PNG signature
        // Each PNG chunk is a 4-byte big-endian length, a 4-byte type, the data and a 4-byte CRC,
        // hence the step of length + 12. Only the first PLTE chunk changes; without one, the bytes
        // stay as they are.
        while (pos + 8 <= png.length) {
            int length = readInt(png, pos);
            if (png[pos + 4] == 'P' && png[pos + 5] == 'L' && png[pos + 6] == 'T' && png[pos + 7] == 'E') {
                // Stops when either the colours or the chunk's three-byte entries run out.
                for (int i = 0; i < colours.length && i * 3 < length; i++) {
                    png[pos + 8 + i * 3] = (byte) (colours[i] >> 16);
                    png[pos + 9 + i * 3] = (byte) (colours[i] >> 8);
                    png[pos + 10 + i * 3] = (byte) colours[i];
                }
                int crc = 0xFFFFFFFF;
                // The CRC covers the type and data, not the length, and is stored big-endian after
                // the data.
                for (int i = pos + 4; i < pos + 8 + length; i++) {
                    crc = crcTable[(crc ^ png[i]) & 0xFF] ^ (crc >>> 8);
                }
                crc = ~crc;
                for (int i = 0; i < 4; i++) {
                    png[pos + 8 + length + i] = (byte) (crc >> (24 - 8 * i));
                }
                return;
            }
            pos += length + 12;
        }
    }

    private static int readInt(byte[] b, int pos) {
        return ((b[pos] & 0xFF) << 24) | ((b[pos + 1] & 0xFF) << 16) | ((b[pos + 2] & 0xFF) << 8) | (b[pos + 3] & 0xFF);
    }
}
