/*
 * Reads the fixed ITSP directory header from the file's current position into public fields. It
 * accepts only that signature and version 1; on a mismatch it logs the value and returns false.
 * The remaining 32-bit words are taken in order, and unused words are skipped by advancing the
 * offset.
 */
package chm;


import java.io.IOException;
import java.io.RandomAccessFile;

public class ChmIndexHeader {
	public static final String SIGNATURE = "ITSP";
	/**
	 * Twenty-one 32-bit words, 84 bytes, read in one call.
	 */
	public static final int LENGTH = 4 * 21;

	public ChmIndexHeader() {
	}

	public boolean read(RandomAccessFile source) throws IOException {
		byte[] buffer = new byte[LENGTH];
		source.read(buffer, 0, LENGTH);
		int index = 0;

		signature = new String(buffer, 0, 4);
		if (!signature.equals(SIGNATURE)) {
			ErrorLog.getInstance().set(1, SIGNATURE, "read", "signature error:" + signature);
			return false;
		}
		index += 4;

		version = ByteUtils.toInt32(buffer, index);
		if (version != VERSION) {
			ErrorLog.getInstance().set(1, SIGNATURE, "read", "version error:" + version);
			return false;
		}
		index += 4;

		headerLen = ByteUtils.toInt32(buffer, index);
		// Skips the word after headerLen, so blockLen is read at byte 16.
		index += 4; // unknown
		index += 4;

		blockLen = ByteUtils.toInt32(buffer, index);
		index += 4;
		quickrefSection = ByteUtils.toInt32(buffer, index);
		index += 4;

		indexDepth = ByteUtils.toInt32(buffer, index);
		index += 4;
		indexRoot = ByteUtils.toInt32(buffer, index);
		index += 4;
		indexHead = ByteUtils.toInt32(buffer, index);
		index += 4;
		indexLast = ByteUtils.toInt32(buffer, index);
		index += 4;

		// Skips the word after indexLast, which places numBlocks at byte 44 and langId at byte 48.
		index += 4; // unknown

		numBlocks = ByteUtils.toInt32(buffer, index);
		index += 4;
		langId = ByteUtils.toInt32(buffer, index);
		index += 4;

		return true;
	}

	public String signature;
	public int version;
	public int headerLen, blockLen;
	public int indexDepth, quickrefSection;
	public int indexRoot, indexHead, indexLast;
	public int numBlocks, langId;

	public static final int VERSION = 1;
}
