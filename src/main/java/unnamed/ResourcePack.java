package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.util.ContextHolder;

/**
 * Binary resource pack reader.
 * <p>
 * File format:
 * <pre>
 *   Header:
 *     [short]  totalEntryCount
 *   For each entry:
 *     [UTF]    resourceName
 *     [int]    byteLength
 *
 *   Followed by packed resource data, each byte XOR 0x01 (de-obfuscation).
 * </pre>
 */
public final class ResourcePack {

    private static Hashtable    cache    = new Hashtable();

    /** Resource name table. */
    private        String[]     names    = null;
    /** Resource size (bytes) table. */
    private        int[]        sizes    = null;
    /** Resource data blobs. */
    private        byte[][]     blobs    = null;


    private ResourcePack(final String packPath) {
        this.readPack(packPath);
    }

    /**
     * Return the cached resource pack for the given path, or load it.
     *
     * @param packPath resource path
     * @return the loaded pack, or {@code null} on failure
     */
    public static ResourcePack load(final String packPath) {
        if (packPath == null) {
            return null;
        }

        ResourcePack cached = (ResourcePack) cache.get(packPath);
        if (cached == null) {
            ResourcePack pack = new ResourcePack(packPath);
            // Only a pack whose three tables were all built is cached and returned. A failed or
            // empty read yields null.
            if (pack.names != null && pack.sizes != null && pack.blobs != null) {
                cache.put(packPath, pack);
                return pack;
            }
            cached = null;
        }

        return cached;
    }

    private void readPack(final String packPath) {
        if (packPath == null) {
            return;
        }

        InputStream in = null;
        DataInputStream data = null;
        try {
            in = ContextHolder.getResourceAsStream(this.getClass(), packPath);
            if (in == null) {
                return;
            }

            data = new DataInputStream(in);
            final short totalEntries = data.readShort();
            // The count is a signed short. Zero or a negative value leaves the tables null.
            if (totalEntries <= 0) {
                return;
            }

            this.names = new String[totalEntries];
            this.sizes = new int[totalEntries];

            // The whole entry table comes before any data, so blobs follow the same order as
            // names.
            for (int i = 0; i < totalEntries; i++) {
                this.names[i] = data.readUTF();
                this.sizes[i] = data.readInt();
            }
            this.blobs = new byte[totalEntries][];
            for (int i = 0; i < totalEntries; i++) {
                final byte[] buf = new byte[this.sizes[i]];
                this.blobs[i] = buf;
                data.readFully(buf);
            }

            // Each stored byte is XORed with 1. Applying it again gives the usable bytes.
            for (int i = 0; i < this.blobs.length; i++) {
                for (int j = 0; j < this.blobs[i].length; j++) {
                    this.blobs[i][j] ^= 1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases both streams on every path, including the early returns.
            GraphicsUtil.closeQuietly(in);
            GraphicsUtil.closeQuietly(data);
        }
    }

    /**
     * Get the raw byte data for a named resource.
     */
    public final byte[] getBytes(final String name) {
        if (this.names == null || this.blobs == null || name == null || this.sizes == null) {
            return null;
        }

        // Linear search. With duplicate names, the first entry wins.
        for (int i = 0; i < this.names.length; i++) {
            if (this.names[i].equals(name)) {
                return this.blobs[i];
            }
        }

        return null;
    }

    /**
     * Get a named resource as an {@link Image}.
     */
    public final Image getImage(final String name) {
        final byte[] imgData = this.getBytes(name);
        // Image.createImage throws IllegalArgumentException when the bytes are not a decodable
        // image.
        return (imgData == null) ? null : Image.createImage(imgData, 0, imgData.length);
    }

    @Override
    public String toString() {
        String info = null;
        // With no names loaded the result is null.
        if (this.names != null) {
            for (int i = 0; i < this.names.length; i++) {
                info = new StringBuffer().append((info == null) ? "" : info).append(this.names[i]).append("\n").toString();
            }
        }
        return info;
    }
}
