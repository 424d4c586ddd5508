/*
 * Rebuilds a new file from an old one and a bsdiff patch. patch reads both files whole, hands them
 * to apply and writes the result; apply checks the 32-byte header, opens the control, diff and
 * extra blocks as three bzip2 streams, then runs control triples until the output is full. Header
 * and control values are checked against the patch and output sizes before use, and failures end
 * as false.
 */
package com.torbedor.iReader.tools;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Applies a bsdiff patch (the BSDIFF40 format, its blocks in bzip2) to an old file. */
public class PatchUtil {

	private static final String MAGIC = "BSDIFF40";
	private static final int HEADER_SIZE = 32;

	/** Writes oldPath patched by patchPath to newPath; false when the patch can't be applied. */
	public static boolean patch(String oldPath, String newPath, String patchPath) {
		try {
			byte[] old = FILE.readToByte(oldPath);
			byte[] patch = FILE.readToByte(patchPath);
			if (old == null || patch == null) {
				return false;
			}
			byte[] result = apply(old, patch);
			return FILE.writeFile(result, newPath);
		} catch (IOException e) {
			LOG.E("PatchUtil", "patch " + patchPath, e);
			return false;
		}
	}

	static byte[] apply(byte[] old, byte[] patch) throws IOException {
		// Header: the 8-byte magic, then control length, diff length and new size as 8-byte
		// numbers at offsets 8, 16 and 24.
		if (patch.length < HEADER_SIZE || !MAGIC.equals(new String(patch, 0, 8, "US-ASCII"))) {
			throw new IOException("not a bsdiff patch");
		}
		long ctrlLen = offtin(patch, 8);
		long diffLen = offtin(patch, 16);
		long newSize = offtin(patch, 24);
		// The sum is done in long, so huge lengths can't wrap before the comparison with the patch
		// size.
		if (ctrlLen < 0 || diffLen < 0 || newSize < 0 || newSize > Integer.MAX_VALUE
				|| HEADER_SIZE + ctrlLen + diffLen > patch.length) {
			throw new IOException("corrupt bsdiff header");
		}
		DataInputStream ctrl = block(patch, HEADER_SIZE, (int) ctrlLen);
		DataInputStream diff = block(patch, HEADER_SIZE + (int) ctrlLen, (int) diffLen);
		int extraStart = HEADER_SIZE + (int) ctrlLen + (int) diffLen;
		// The extra block runs to the end of the patch, so its length is not stored.
		DataInputStream extra = block(patch, extraStart, patch.length - extraStart);

		byte[] out = new byte[(int) newSize];
		byte[] triple = new byte[24];
		long oldPos = 0;
		int newPos = 0;
		while (newPos < out.length) {
			// Each triple holds bytes to add from diff onto old, bytes to copy from extra, and the
			// move in the old file afterwards; a block that ends early makes readFully throw
			// EOFException, which patch turns into false.
			ctrl.readFully(triple);
			long add = offtin(triple, 0);
			long copy = offtin(triple, 8);
			long seek = offtin(triple, 16);
			if (add < 0 || copy < 0 || newPos + add + copy > out.length) {
				throw new IOException("corrupt bsdiff control");
			}
			diff.readFully(out, newPos, (int) add);
			for (int i = 0; i < add; i++) {
				long o = oldPos + i;
				if (o >= 0 && o < old.length) {
					// Diff bytes are added to old bytes with byte wraparound; positions outside
					// the old file leave the diff byte unchanged.
					out[newPos + i] += old[(int) o];
				}
			}
			newPos += add;
			oldPos += add;
			extra.readFully(out, newPos, (int) copy);
			newPos += copy;
			// seek may be negative, so oldPos can leave the old file's range; the bounds check
			// above stops such positions from being read.
			oldPos += seek;
		}
		return out;
	}

	private static DataInputStream block(byte[] patch, int offset, int length) throws IOException {
		InputStream in = new BZip2CompressorInputStream(new ByteArrayInputStream(patch, offset, length));
		return new DataInputStream(in);
	}

	/** bsdiff's 64-bit number: little-endian magnitude, sign in the top bit. */
	private static long offtin(byte[] buf, int offset) {
		// e.g. bytes 05 00 00 00 00 00 00 80 give -5: the top byte without its sign bit is 0, the
		// low bytes give 5, and the set top bit negates it.
		long y = buf[offset + 7] & 0x7f;
		for (int i = 6; i >= 0; i--) {
			y = y * 256 + (buf[offset + i] & 0xff);
		}
		return (buf[offset + 7] & 0x80) != 0 ? -y : y;
	}
}
