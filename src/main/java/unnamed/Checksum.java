/*
 * Computes the CRC-32 PNG uses for its chunks. The 256-entry lookup table is built once, on the
 * first call, and is then shared by all later calls.
 */
package unnamed;

/**
 * CRC-32 as PNG uses it for its chunks (polynomial 0xEDB88320, start and final XOR 0xFFFFFFFF),
 * computed over a chunk's type and data. CLDC has no java.util.zip.CRC32.
 */
public final class Checksum {

	private static int[] table = null;

	private Checksum() {
	}

	/**
	 * @return the CRC-32 of len bytes of buf starting at off.
	 */
	public static int compute(byte[] buf, int off, int len) {
		if (table == null) {
			int[] t = new int[256];
			for (int n = 0; n < 256; n++) {
				int c = n;
				for (int k = 0; k < 8; k++) {
					c = ((c & 1) != 0) ? (0xEDB88320 ^ (c >>> 1)) : (c >>> 1);
				}
				t[n] = c;
			}
			table = t;
		}

		int crc = 0xFFFFFFFF;
		for (int i = off; i < off + len; i++) {
			// The mask keeps only the low 8 bits of the byte, so a negative Java byte still picks
			// one of rows 0 to 255, and the CRC is shifted right by one byte per input byte.
			crc = table[(crc ^ buf[i]) & 0xFF] ^ (crc >>> 8);
		}
		return crc ^ 0xFFFFFFFF;
	}
}
