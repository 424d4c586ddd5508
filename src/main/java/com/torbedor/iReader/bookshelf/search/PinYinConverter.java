/*
 * Splits text into tokens for sorting and searching book titles. Each character in the CJK Unified
 * Ideographs block becomes its own token, and its target is the ICU transliteration, which gives
 * ASCII capitals. Other characters are grouped by kind, ASCII or non-ASCII non-Han, and each
 * consecutive run becomes one token whose target equals its source. One lazily created instance
 * holds the transliterator. If the transliterator can't be built, Han characters come back
 * unchanged and are typed TYPE_UNKNOWN.
 */
package com.torbedor.iReader.bookshelf.search;

import android.icu.text.Transliterator;

import java.util.ArrayList;

/**
 * 汉字转拼音：把一段文字切成 token，汉字的 token 带拼音（大写），用于书名排序和搜索
 */
public class PinYinConverter {

    /** Latin letters, digits and other ASCII. */
    public static final int TYPE_LATIN = 1;
    /** A Chinese character; target holds its pinyin. */
    public static final int TYPE_PINYIN = 2;
    /** Anything else, kept as it is. */
    public static final int TYPE_UNKNOWN = 3;

    public static class PinYinToken {
        public int type;
        public String source;
        public String target;
    }

    private static PinYinConverter instance;

    private Transliterator transliterator;

    private PinYinConverter() {
        try {
            transliterator = Transliterator.getInstance("Han-Latin/Names; Latin-Ascii; Any-Upper");
        } catch (Throwable e) {
            // Without the ICU transliterator, Chinese characters are kept as they are.
            transliterator = null;
        }
    }

    /**
     * Synchronized so that concurrent first calls build only one instance, and with it one
     * transliterator.
     */
    public static synchronized PinYinConverter getInstance() {
        if (instance == null) {
            instance = new PinYinConverter();
        }
        return instance;
    }

    /** One token per Chinese character; runs of other characters of one kind form one token. */
    public ArrayList<PinYinToken> get(String input) {
        ArrayList<PinYinToken> tokens = new ArrayList<PinYinToken>();
        if (input == null) {
            return tokens;
        }
        StringBuilder run = new StringBuilder();
        int runType = 0;
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            // Characters below 128 are ASCII. Of the rest, only characters in the CJK Unified
            // Ideographs block count as Han, so characters in other blocks and surrogate halves
            // become TYPE_UNKNOWN.
            int type = c < 128 ? TYPE_LATIN : (isHan(c) ? TYPE_PINYIN : TYPE_UNKNOWN);
            if (type == TYPE_PINYIN) {
                // Flush the pending run first so the tokens keep input order. For example, "ab中1"
                // gives "ab" (LATIN), "中", then "1" (LATIN).
                addRun(tokens, run, runType);
                PinYinToken token = new PinYinToken();
                token.source = String.valueOf(c);
                token.target = transliterator == null ? token.source : transliterator.transliterate(token.source);
                // If transliteration changed nothing, or there is no transliterator, the token is
                // typed TYPE_UNKNOWN instead of TYPE_PINYIN.
                token.type = token.target.equals(token.source) ? TYPE_UNKNOWN : TYPE_PINYIN;
                tokens.add(token);
                // The run is empty after the flush. Type 0 matches no kind, so the next non-Han
                // character sets the run's kind afresh.
                runType = 0;
            } else {
                if (type != runType) {
                    addRun(tokens, run, runType);
                    runType = type;
                }
                run.append(c);
            }
        }
        // Flush the trailing run. An empty input yields an empty list.
        addRun(tokens, run, runType);
        return tokens;
    }

    private static boolean isHan(char c) {
        return Character.UnicodeBlock.of(c) == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS;
    }

    /**
     * An empty run adds no token, for example at the start or between two Han characters. The
     * builder is cleared so the caller's loop can keep reusing it.
     */
    private static void addRun(ArrayList<PinYinToken> tokens, StringBuilder run, int type) {
        if (run.length() == 0) {
            return;
        }
        PinYinToken token = new PinYinToken();
        token.type = type;
        token.source = run.toString();
        token.target = token.source;
        tokens.add(token);
        run.setLength(0);
    }
}
