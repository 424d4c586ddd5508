/*
 * Decodes one directory entry from a byte buffer and classifies it with bit flags in type. read
 * parses the name length, the UTF-8 path, then the section, start and length numbers, and returns
 * the offset where the next entry begins. The is* and path methods answer from the fields that
 * read filled.
 */
package chm;


import java.io.UnsupportedEncodingException;

/*
 * Directory entry: encoded-integer name length, UTF-8 name, then encoded-integer
 * section, start offset and length (7 bits per byte, high bit set on continuation).
 */
public final class ChmEntry {
	public static final byte UNCOMPRESSED = 0;
	public static final byte COMPRESSED = 1;

	public static final byte NORMAL = 1;
	public static final byte META = 2;
	public static final byte SPECIAL = 4;

	public static final byte ALL = 0x1F;
	public static final byte DIRS = 0x10;
	public static final byte FILES = 0x08;

	public static final byte HTMLFILE = 0x20;
	public static final byte HHCFILE = 0x40;

	/**
	 * Equals FILES|NORMAL (0x09), the bits isFile requires.
	 */
	public static final byte NORMALFILE = FILES | NORMAL;

	/* constructor */public ChmEntry() {
	}

	public int read(byte[] buffer, int offset, String charset) throws UnsupportedEncodingException {
		long value = 0;
		// Each number holds 7 bits per byte, high group first, and continues while the high bit is
		// set. For example, bytes 0x81 0x05 give 1, then (1 << 7) | 5 = 133. Every byte is
		// bounds-checked first, so a truncated buffer throws.
		do {
			checkOffset(buffer, offset);
			value <<= 7;
			value |= (buffer[offset] & 0x7f);
		} while ((buffer[offset++] & 0x80) == 0x80);

		// A zero or negative length, or one that runs past the buffer end, is rejected before the
		// String is built.
		if (value <= 0 || value > buffer.length - offset)
			throw new UnsupportedEncodingException("invalid entry name length: " + value);

		path = new String(buffer, offset, (int) value, "utf8");
		offset += value;

		type = UNCOMPRESSED;
		// The last name byte decides the kind: a trailing slash marks a directory. Otherwise it is
		// a file, and a .htm or .hhc substring, in all-lower or all-upper case, adds a content
		// bit.
		if (buffer[offset - 1] == '/')
			type |= DIRS; // dir
		else {
			type |= FILES; // file
			if (-1 != path.lastIndexOf(".htm") || -1 != path.lastIndexOf(".HTM"))
				type |= HTMLFILE;
			else if (-1 != path.lastIndexOf(".hhc") || -1 != path.lastIndexOf(".HHC"))
				type |= HHCFILE;
		}

		// For example, "/a.htm" gives FILES|HTMLFILE|NORMAL = 0x29, and isFile accepts it because
		// 0x29 & 0x09 == 0x09.
		if (path.charAt(0) == '/') {
			if (path.length() > 1 && (path.charAt(1) == '#' || path.charAt(1) == '$'))
				type |= SPECIAL;
			else
				type |= NORMAL;
		} else
			type |= META;

		value = 0;
		do {
			checkOffset(buffer, offset);
			value <<= 7;
			value |= (buffer[offset] & 0x7f);
		} while ((buffer[offset++] & 0x80) == 0x80);
		space = (byte) value;

		value = 0;
		do {
			checkOffset(buffer, offset);
			value <<= 7;
			value |= (buffer[offset] & 0x7f);
		} while ((buffer[offset++] & 0x80) == 0x80);
		start = (int) value;

		value = 0;
		do {
			checkOffset(buffer, offset);
			value <<= 7;
			value |= (buffer[offset] & 0x7f);
		} while ((buffer[offset++] & 0x80) == 0x80);
		length = (int) value;

		return offset;
	}

	private static void checkOffset(byte[] buffer, int offset) throws UnsupportedEncodingException {
		if (offset < 0 || offset >= buffer.length)
			throw new UnsupportedEncodingException("entry exceeds buffer at offset " + offset);
	}

	public boolean isDir() {
		// Requires exactly DIRS|NORMAL (0x11), so a directory that also has SPECIAL or META set
		// does not count.
		return type == (NORMAL | DIRS);
	}

	public boolean isFile() {
		return (type & NORMALFILE) == NORMALFILE;
	}

	public boolean isMeta() {
		return (type & META) == META;
	}

	public boolean isSpecial() {
		return (type & SPECIAL) == SPECIAL;
	}

	public boolean isHtmlFile() {
		return (type & HTMLFILE) == HTMLFILE;
	}

	public boolean isHHCFile() {
		return (type & HHCFILE) == HHCFILE;
	}

	public String getDirPath() {
		if (path != null) {
			int index = path.lastIndexOf('/');
			if (-1 != index)
				return path.substring(0, index);
		}

		return "";
	}

	public String getFileName() {
		if (path != null) {
			int index = path.lastIndexOf('/');
			if (-1 != index)
				return path.substring(index + 1);
		}

		return null;
	}

	public boolean isMe(String aPath) {
		boolean iRet = false;

		if (null != path && null != aPath) {
			// With this step a stored "x" matches "/x"; case is ignored.
			if (aPath.length() - path.length() == 1) // remove "/" prefix
				aPath = aPath.substring(1);

			iRet = path.equalsIgnoreCase(aPath);
		}

		return iRet;
	}

	public int start, length;
	public String path;
	public byte type, space;
}
