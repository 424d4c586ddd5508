package chm;

import java.io.File;

/**
 * Reads the little-endian numbers of a CHM file out of a byte buffer.
 */
public class ByteUtils {

	/** A 16-bit little-endian value at index, unsigned. */
	public static int toInt16L(byte[] buf, int index) {
		return (buf[index] & 0xff) | ((buf[index + 1] & 0xff) << 8);
	}

	/** A 32-bit little-endian value at index. */
	public static int toInt32(byte[] buf, int index) {
		return (buf[index] & 0xff) | ((buf[index + 1] & 0xff) << 8) | ((buf[index + 2] & 0xff) << 16)
				| ((buf[index + 3] & 0xff) << 24);
	}

	/** A 64-bit little-endian value at index. */
	public static long toInt64(byte[] buf, int index) {
		long low = toInt32(buf, index) & 0xffffffffL;
		long high = toInt32(buf, index + 4) & 0xffffffffL;
		return (high << 32) | low;
	}

	/** The folder part of a file path, without the trailing separator. */
	public static String getDirFromPath(String path) {
		if (path == null) {
			return null;
		}
		int i = path.lastIndexOf(File.separatorChar);
		if (i < 0) {
			i = path.lastIndexOf('/');
		}
		return i < 0 ? "" : path.substring(0, i);
	}
}
