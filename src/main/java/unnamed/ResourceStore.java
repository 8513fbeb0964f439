/*
 * Locates named resources packed inside numbered resource files, using an index read from /res0
 * when the object is built. Each index entry records which /resN file holds the data, where it
 * starts and how many bytes it spans. Every lookup scans the names in order. Callers either get
 * the bytes read in full, as loadImage does, or a stream already positioned at the data, which
 * they then read and close.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class ResourceStore {

    private int entryCount;
    private String[] names;
    private byte[] fileIndices;
    private short[] sizes;
    private int[] offsets;

    public ResourceStore() {
        loadIndex();
    }

    /**
     * Index layout: a short that is read and discarded, then an unsigned byte entry count (0 to
     * 255). Each entry then has a length-prefixed name, an unsigned byte file number, a signed
     * short size and an int offset. Any exception here is swallowed.
     */
    private void loadIndex() {
        try {
            DataInputStream st = new DataInputStream(getClass().getResourceAsStream("/res0"));
            int strLen;
            // Name lengths come from an unsigned byte, so they are at most 255 bytes, which fits
            // this buffer.
            byte[] buf = new byte[256];

            st.readShort(); // Version
            entryCount = st.readUnsignedByte(); // Entry Count
            names = new String[entryCount];
            fileIndices = new byte[entryCount];
            sizes = new short[entryCount];
            offsets = new int[entryCount];

            for (int i = 0; i < entryCount; i++) {
                strLen = st.readUnsignedByte();
                st.readFully(buf, 0, strLen);
                // Decoded with the platform default charset.
                names[i] = new String(buf, 0, strLen);
                fileIndices[i] = (byte) st.readUnsignedByte();
                sizes[i] = st.readShort();
                offsets[i] = st.readInt();
            }

            st.close();
        } catch (Exception e) {
        }
    }

    /**
     * Exact-name linear search; -1 tells callers the name is absent.
     */
    private int indexOf(String name) {
        for (int i = 0; i < entryCount; i++) {
            if (names[i].equals(name)) {
                return i; // Found on given index
            }
        }
        return -1; // Not Found
    }

    /**
     * Opens /res plus the entry's file number and skips to its offset; for example, file 2 at
     * offset 100 means /res2 with 100 bytes skipped. It then reads exactly the recorded size. Any
     * failure, including an unknown name whose -1 index throws, returns null, and GameState is
     * notified only after a full read.
     */
    private byte[] readBytes(String name) {
        try {
            int rIndex = indexOf(name);
            DataInputStream st = new DataInputStream(getClass().getResourceAsStream("/res" + fileIndices[rIndex]));
            st.skipBytes(offsets[rIndex]);
            byte[] res = new byte[sizes[rIndex]];
            st.readFully(res);
            st.close();

            GameState.onResourceLoaded();
            return res;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Positions the stream as readBytes does but hands it to the caller, who owns it and must
     * close it. No size limit applies and GameState is not notified.
     */
    public final DataInputStream openStream(String name) {
        try {
            int rIndex = indexOf(name);
            DataInputStream st = new DataInputStream(getClass().getResourceAsStream("/res" + fileIndices[rIndex]));
            st.skipBytes(offsets[rIndex]);
            return st;
        } catch (Exception e) {
            return null;
        }
    }

    public final Image loadImage(String name) {
        byte[] data = readBytes(name);
        return Image.createImage(data, 0, data.length);
    }
}
