/*
 * Reads an HHC table of contents, a file of nested UL and LI tags, one line at a time using
 * regexes. parseUL records each list as a ChapterSpan of line numbers, grouped by depth. parseHHC
 * and parseHHC_ then reread the file to list one span's items, skip its nested lists and mark the
 * items that own them. parseULs instead lists every item in one flat pass. All of these share
 * filePath, charSet, levels and chapters, and stop() cuts any of them short.
 */
package chm;

import com.torbedor.iReader.JNI.parser.ChapterItem;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class HhcParser {
	boolean stopped;

	/**
	 * levels.get(d) holds the spans at nesting depth d in file order. parseUL fills it and both
	 * parseHHC methods read it, so parseUL must run first.
	 */
	ArrayList<ArrayList<ChapterSpan>> levels = new ArrayList<ArrayList<ChapterSpan>>(8);
	/**
	 * One list is reused by parseHHC, parseHHC_ and parseULs and handed back to callers, so a
	 * later call changes the results of an earlier one.
	 */
	ArrayList<ChapterItem> chapters = new ArrayList<ChapterItem>(8);
	ArrayList<ChapterSpan> spanList;
	String filePath;
	String charSet;

	public final class ChapterSpan {
		/**
		 * Line numbers count from 1, and endLine stays 0 until the closing tag is read. index is
		 * the LI count in the enclosing list before this UL (-1 at the top). parentIndex is the
		 * enclosing span's position in the level above.
		 */
		int startLine;
		int endLine;
		int level;
		int index;
		int parentIndex;

		/* constructor */public ChapterSpan() {
		}

		/* constructor */public ChapterSpan(int start, int end, int level, int index) {
			this.startLine = start;
			this.endLine = end;
			this.level = level;
			this.index = index;
		}
	}

	/* constructor */public HhcParser() {
	}

	/**
	 * Sets a flag that every read loop checks, so a parse in progress ends early with what it has
	 * gathered so far.
	 */
	public void stop() {
		stopped = true;
	}

	public boolean parseUL(String name, String charSet) {
		if (name == null)
			return false;

		this.charSet = charSet;
		stopped = false;
		this.filePath = name;
		levels.clear();

		try {
			FileReader file = new FileReader(name);
			BufferedReader in = new BufferedReader(file);

			String line;
			int startCount = 0;
			int curLevel = 0;
			int curIndex = -1;

			Matcher startUL = START_UL_PATTERN.matcher("");
			Matcher endUL = END_UL_PATTERN.matcher("");
			Matcher li = LI_PATTERN.matcher("");

			while (!stopped && (line = in.readLine()) != null) {
				++startCount;
				startUL.reset(line);
				endUL.reset(line);
				li.reset(line);

				if (startUL.matches()) { // <UL>
					int p = -1;
					if (curLevel > 0)
						p = levels.get(curLevel - 1).size() - 1;
					ChapterSpan span = new ChapterSpan(startCount, 0, curLevel, curIndex);
					span.parentIndex = p;
					ArrayList<ChapterSpan> spans = null;

					if (levels.size() <= curLevel) {
						spans = new ArrayList<ChapterSpan>();
						levels.add(spans);
					} else
						spans = levels.get(curLevel);

					spans.add(span);
					++curLevel;
					curIndex = -1;
				} else if (endUL.matches()) {
					ArrayList<ChapterSpan> spans = null;
					if (curLevel > 0)
						spans = levels.get(--curLevel);
					// A closing tag with no list open ends the scan.
					if (spans == null)
						break;
					ChapterSpan span = spans.get(spans.size() - 1);
					if (span == null)
						break;
					span.endLine = startCount;
					curIndex = span.index;
				} else if (li.matches())
					curIndex++;
			}
			in.close();
		} catch (IOException e1) {
		} catch (java.util.regex.PatternSyntaxException e) {
		}

		// The result is true for any non-null name, even when reading stopped on an I/O error;
		// levels then holds whatever was built.
		return true;
	}

	/**
	 * Lists the entries of one UL span, skipping the lines of its nested lists and marking the entries that own them.
	 */
	public ArrayList<ChapterItem> parseHHC_(int section, int index) {
		ArrayList<ChapterSpan> spans = levels.get(section);
		ArrayList<ChapterSpan> childs = null;
		// The deepest level has no child spans, so childs stays null and no lines are skipped.
		if (section < levels.size() - 1)
			childs = levels.get(section + 1);

		ChapterSpan span = spans.get(index);

		// insert 'Back'
		chapters.clear();
		// A non-root list starts with a ".." item that carries parentIndex, the position of the
		// enclosing span one level up.
		if (section != 0) {
			ChmTocItem back = new ChmTocItem("..", "..", span.parentIndex);
			chapters.add(back);
		}

		stopped = false;

		int i = 0;
		ChapterSpan child = null;

		// get 1st child
		if (childs != null) {
			// The loop stops at the first child span that starts after this one, leaving i as its
			// position. If no child does, child stays on the last element, whose start line is
			// never reached.
			for (; i < childs.size() && !stopped; ++i) {
				child = childs.get(i);
				if (child.startLine > span.startLine)
					break;
			}
		}

		if (stopped)
			return chapters;

		try {
			InputStreamReader isr = new InputStreamReader(new FileInputStream(filePath), charSet);
			BufferedReader in = new BufferedReader(isr);

			// seek to our start line
			for (int x = 0; x < span.startLine && !stopped; ++x)
				in.readLine();

			int line = span.startLine;
			String strLine = null;
			ChmTocItem hhc = null;
			Matcher li = LI_PATTERN.matcher("");
			while (!stopped && (strLine = in.readLine()) != null) {
				++line;
				// An endLine of 0 means the span never closed, so reading runs to the end of the
				// file.
				if (line > span.endLine && span.endLine != 0)
					break;

				li.reset(strLine);

				// if next(first) child, just skip it
				if (child != null && line == child.startLine) {
					// Reading endLine - startLine more lines lands just after the child's closing
					// tag. The last item then gets hasChild and the child's position, which is the
					// index to pass along with section + 1.
					int x = child.startLine;
					while (x <= child.endLine - 1 && !stopped) {
						in.readLine();
						++x;
					}
					line = child.endLine;

					ChmTocItem last = (ChmTocItem) chapters.get(chapters.size() - 1);
					last.hasChild = true;
					last.index = i++;

					if (childs.size() > i)
						child = childs.get(i);
					else
						child = null;

					continue;
				}

				if (li.matches()) { // <LI> Object </LI>
					hhc = new ChmTocItem();
					chapters.add(hhc);
				} else if (hhc != null) {
					// Name(name="Name", value="Object"), Local(name="Local",
					// value="IO_overview.htm")
					String[] prop = strLine.split("=");
					// Splitting <param name="Name" value="Intro"> on '=' gives three parts, and
					// the value sits between the first and last quote of the third part, here
					// Intro. A value that is empty or contains '=' is skipped.
					if (prop.length != 3)
						continue;
					int start = prop[2].indexOf('"'), end = prop[2].lastIndexOf('"');
					if (start == -1 || end == -1 || end <= start + 1)
						continue;
					String value = prop[2].substring(start + 1, end);
					if (prop[1].indexOf("Name") != -1)
						hhc.mName = value;
					else if (prop[1].indexOf("Local") != -1)
						hhc.path = value;
				}
			}
			in.close();

		} catch (IOException e) {
		}

		return chapters;
	}

	/**
	 * Lists the entries of every UL span that has the same parent and index as the selected one.
	 */
	public ArrayList<ChapterItem> parseHHC(int section, int index) {
		ArrayList<ChapterSpan> spans = levels.get(section);
		ArrayList<ChapterSpan> childs = null;
		if (section < levels.size() - 1)
			childs = levels.get(section + 1);

		ChapterSpan span = spans.get(index);
		int parentIdx = span.parentIndex;
		int curIdx = span.index;

		// Uses the earliest span at this level with the same parent and LI index in place of the
		// chosen one, so a list split across several spans is read as one.
		for (int i = 0; i < index; ++i) {
			ChapterSpan s = spans.get(i);
			if (s.parentIndex != parentIdx || s.index != span.index)
				continue;
			span = s;
			index = i;
			break;
		}

		// insert 'Back'
		chapters.clear();
		if (section != 0) {
			ChmTocItem back = new ChmTocItem("..", "..", span.parentIndex);
			chapters.add(back);
		}

		stopped = false;

		int i = 0;
		ChapterSpan child = null;

		// get 1st child
		if (childs != null) {
			for (; i < childs.size() && !stopped; ++i) {
				child = childs.get(i);
				if (child.startLine > span.startLine)
					break;
			}
		}

		if (stopped)
			return chapters;

		try {
			InputStreamReader isr = new InputStreamReader(new FileInputStream(filePath), charSet);
			BufferedReader in = new BufferedReader(isr);

			// seek to our start line
			for (int x = 0; x < span.startLine && !stopped; ++x)
				in.readLine();

			int line = span.startLine;
			String strLine = null;
			ChmTocItem hhc = null;
			Matcher li = LI_PATTERN.matcher("");

			int size = spans.size();
			int endline = span.endLine;

			while (index < size && !stopped) {
				// An unclosed span runs to the end of the file; the stored span keeps
				// Integer.MAX_VALUE afterwards.
				if (span.endLine == 0)
					span.endLine = Integer.MAX_VALUE;
				while (!stopped && (strLine = in.readLine()) != null) {
					++line;
					if (line > span.endLine)
						break;

					if (strLine.length() < 3)
						continue;
					li.reset(strLine);

					// if next(first) child, just skip it
					if (child != null && line == child.startLine) {
						int x = child.startLine;
						while (x <= child.endLine - 1 && !stopped) {
							in.readLine();
							++x;
						}
						line = child.endLine;

						ChmTocItem last = (ChmTocItem) chapters.get(chapters.size() - 1);
						// Only the first nested span of an item sets its index, and later ones
						// still advance i. parseHHC, called with that index, gathers every span
						// that shares it.
						if (!last.hasChild) {
							last.hasChild = true;
							last.index = i;
						}
						++i;

						if (childs.size() > i)
							child = childs.get(i);
						else
							child = null;

						continue;
					}

					if (li.matches()) { // <LI> Object </LI>
						hhc = new ChmTocItem();
						chapters.add(hhc);
					} else if (hhc != null)
						parseItemLine(hhc, strLine);
				}
				++index;
				// Moves to the next span at this level with the same index and parent. Reading
				// continues on the same reader, because spans are stored in file order.
				while (index < size && !stopped) {
					span = spans.get(index);
					if (span.index == curIdx && span.parentIndex == parentIdx)
						break;
					++index;
				}

			}
			in.close();

		} catch (IOException e) {
		}

		return chapters;
	}

	/**
	 * Lists every item in one pass, with mLevel giving its depth. FLAG_ONE records that the outer
	 * UL was seen and FLAG_LI that an LI is open; items and their param lines are taken only when
	 * both are set. Items are appended to chapters, which this method does not clear. For example,
	 * <UL>,<LI>,<UL>,<LI>,</UL> gives a level-0 item with hasChild, then a level-1 item.
	 */
	public ArrayList<ChapterItem> parseULs(String name, String charSet) {
		if (name == null)
			return null;

		this.charSet = charSet;
		stopped = false;
		this.filePath = name;
		levels.clear();

		try {
			InputStreamReader isr = new InputStreamReader(new FileInputStream(filePath), this.charSet);
			BufferedReader in = new BufferedReader(isr);

			String line;
			int startCount = 0;
			int level = 0;
			int status = 0;

			Matcher startUL = START_UL_PATTERN.matcher("");
			Matcher endUL = END_UL_PATTERN.matcher("");
			Matcher li = LI_PATTERN.matcher("");
			ChmTocItem hhc = null;

			while (!stopped && (line = in.readLine()) != null) {
				++startCount;
				startUL.reset(line);
				endUL.reset(line);
				li.reset(line);

				if (startUL.matches()) { // <UL>
					if ((status & FLAG_ONE) == FLAG_ONE)
						++level;
					if (hhc != null && hhc.mLevel < level)
						hhc.hasChild = true;
					status |= FLAG_ONE;
				} else if (endUL.matches()) { // </UL>
					if (level < LEVEL_ONE)
						status &= ~FLAG_ONE;
					status &= ~FLAG_LI;
					if (level > LEVEL_ZERO)
						--level;
				} else if (li.matches()) { // <LI> Object </LI>
					status |= FLAG_LI;
					if ((status & FLAG_LIST) == FLAG_LIST) {
						hhc = new ChmTocItem();
						hhc.mLevel = level;
						chapters.add(hhc);
					}
				} else if ((status & FLAG_LIST) == FLAG_LIST)
					parseItemLine(hhc, line);
			}
			in.close();

		} catch (IOException e1) {
		} catch (java.util.regex.PatternSyntaxException e) {
		}

		return chapters;
	}

	/**
	 * Takes the first two quoted strings that each follow an '='. The first, lowercased, picks the
	 * field; for example, <param name="Local" value="a/b.htm"> sets path to a/b.htm.
	 */
	protected void parseItemLine(ChmTocItem hhc, String line) {
		int pos = line.indexOf('=');

		if (-1 == pos)
			return;

		pos = line.indexOf('"', pos + 1);
		if (-1 == pos)
			return;

		int next = line.indexOf('"', pos + 1);
		if (-1 == next)
			return;

		String title = line.substring(pos + 1, next).toLowerCase();
		pos = line.indexOf('=', next + 1);
		if (-1 == pos)
			return;

		pos = line.indexOf('"', pos + 1);
		if (-1 == pos)
			return;

		next = line.indexOf('"', pos + 1);
		if (-1 == next)
			return;

		String value = line.substring(pos + 1, next);

		if (title.equals("name"))
			hhc.mName = value;
		else if (title.equals("local"))
			hhc.path = value;

	}

	public final ArrayList<ChapterItem> getChapterList() {
		return chapters;
	}

	/**
	 * Returns null for any index outside the current list.
	 */
	public final ChapterItem getChapter(int index) {
		if (0 <= index && index < chapters.size())
			return chapters.get(index);

		return null;
	}

	/**
	 * FLAG_LIST combines the outer-list and open-item bits that parseULs needs before it takes
	 * items.
	 */
	private static final int BUFFER_SIZE = 2048,
	              LEVEL_ZERO = 0, LEVEL_ONE = 1, LEVEL_TWO = 2, LEVEL_THREE = 3, LEVEL_FOUR = 4, LEVEL_FIVE = 5,
	              FLAG_ONE = 1 << 0, FLAG_LI = 1 << 4, FLAG_SIXTY = 1 << 8, FLAG_BLOCK = 1 << 12,
	              FLAG_LIST = FLAG_ONE | FLAG_LI, FLAG_MASK = FLAG_LIST | FLAG_BLOCK;

	/* Regular pattern */
	private static final Pattern START_UL_PATTERN = Pattern.compile(".*<\\s*UL\\s*>.*", Pattern.CASE_INSENSITIVE),
	              END_UL_PATTERN = Pattern.compile(".*<\\/?\\s*UL\\s*>.*", Pattern.CASE_INSENSITIVE),
	              LI_PATTERN = Pattern.compile(".*<\\s*LI\\s*>.*", Pattern.CASE_INSENSITIVE);
	public int mCount;
}
