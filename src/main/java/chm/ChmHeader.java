package chm;


import java.io.IOException;
import java.io.RandomAccessFile;

/*
 * ITSF header: signature, version, header length, timestamp, language id and
 * directory offset/length; version 3 is followed by the content section offset.
 */
public final class ChmHeader {
	public static final String SIGNATURE = "ITSF";
	public static final int V2_LEN = 88, V3_LEN = 96;

	/**
	 * Reads from the current file position: 88 bytes, plus 8 more for version 3. Reports to
	 * ErrorLog and returns false on a wrong signature or version.
	 */
	public boolean read(RandomAccessFile source) throws IOException {

		byte[] buffer = new byte[88];
		source.read(buffer, 0, 88);
		int index = 0;
		signature = new String(buffer, 0, 4);
		if (!signature.equals(SIGNATURE)) {
			ErrorLog.getInstance().set(1, SIGNATURE, "read", "signature error:" + signature);
			return false;
		}
		index += 4;

		version = ByteUtils.toInt32(buffer, index);
		if (version != VERSION2 && version != VERSION3) {
			ErrorLog.getInstance().set(1, SIGNATURE, "read", "version error:" + version);
			return false;
		}
		index += 4;

		headerLen = ByteUtils.toInt32(buffer, index);
		// Skips 4 bytes; the timestamp is at byte 16 and langId at byte 20.
		index += 4; // unknown
		index += 4;
		lastModified = ByteUtils.toInt32(buffer, index);// last modified
		index += 4;
		langId = ByteUtils.toInt32(buffer, index);
		// Must come after langId is read, since the charset is derived from it.
		charSet = getCharset();
		// Skips 4 bytes and three 16-byte blocks. The directory offset sits at byte 72 and its
		// length at byte 80, which ends the 88 bytes.
		index += 4 + 16 + 16 + 16;

		dirOffset = ByteUtils.toInt64(buffer, index);
		index += 8;
		dirLen = ByteUtils.toInt64(buffer, index);
		// In version 3, bytes 88 to 95 hold the content offset, hence V3_LEN. Version 2 has no
		// such field, so content is taken to follow the directory.
		if (version == VERSION3) {
			source.read(buffer, 0, 8);
			dataOffset = ByteUtils.toInt64(buffer, 0);

		} else
			dataOffset = dirOffset + dirLen;

		return true;
	}

	/**
	 * Returns 0 before a successful read.
	 */
	public int getLength() {
		if (version == 2)
			return V2_LEN;
		else if (version == 3)
			return V3_LEN;
		else
			return 0;
	}

	public String getCharset() {
		// maps the Windows language id to a Java charset name
		switch (langId) {
			case 0x0401:// 1025    "ar" Arabic - Saudi Arabia          1256 ANSI Arabic; Arabic (Windows)
				return "iso-8859-6";
			case 0x0404:// 1028    "zh" Chinese - Taiwan               950  ANSI/OEM Traditional Chinese(Taiwan; Hong Kong SAR; PRC); Chinese Traditional (Big5)
				return "big5";
			case 0x0405:// 1029    "cs" Czech                          1250 ANSI Central European; Central European (Windows)
				return "ISO-8859-2";
			case 0x0408:// 1032    "el" Greek                          1253 ANSI Greek; Greek (Windows)
				return "ISO-8859-7";
			case 0x040D:// 1037    "he" Hebrew                         1255 ANSI Hebrew; Hebrew (Windows)
				return "ISO-8859-8";
			case 0x0411:// 1041    "ja" Japanese                       932  ANSI/OEM Japanese ; Japanese (Shift-JIS)
				return "euc-jp";
			case 0x0412:// 1042    "ko" Korean                         949  ANSI/OEM Korean (Unified Hangul Code)
				return "euc-kr";
			case 0x0419:// 1049    "ru" Russian                        1251 ANSI Cyrillic; Cyrillic (Windows)
				return "ISO-8859-5";
			case 0x041F:// 1055    "tr" Turkish                        1254 ANSI Turkish; Turkish (Windows)
				return "ISO-8859-9";
			case 0x0804:// 2052    "zh" Chinese - China                936  ANSI/OEM Simplified Chinese(PRC, Singapore); Chinese Simplified (GB2312)
				return "gbk";
			case 0x0C04:// 3076    "zh-HK" Chinese - Hong Kong S.A.R.  950  ANSI/OEM Traditional Chinese(Taiwan; Hong Kong SAR; PRC); Chinese Traditional (Big5)
				return "big5";
			default:
				return "iso-8859-1";
		}
	}

	public ChmHeader() {
		super();
	}

	public String signature;

	public int version;
	public int headerLen;
	public int lastModified;
	public int langId;
	public long dirOffset;
	public long dirLen;
	public long dataOffset;
	/**
	 * Same as the default case of getCharset.
	 */
	public String charSet = new String("iso-8859-1");

	public static final int VERSION2 = 2, VERSION3 = 3;
}
