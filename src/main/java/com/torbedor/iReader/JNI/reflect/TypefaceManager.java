package com.torbedor.iReader.JNI.reflect;

import android.graphics.Typeface;

import com.torbedor.iReader.read.Font.FontParser;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The fonts the app has added besides the system's, by family name, each loaded once from its
 * file.
 */
public class TypefaceManager {

    private static final TypefaceManager sInstance = new TypefaceManager();

    private final ConcurrentHashMap<String, Typeface> mFonts = new ConcurrentHashMap<>();

    public static TypefaceManager getInstance() {
        return sInstance;
    }

    /**
     * Loads the font file and registers it under the family name it declares. A file that is not
     * a readable font is skipped.
     */
    public void addNewFont(String fontPath) {
        try {
            String family = new FontParser().getFontName(fontPath);
            if (family != null && family.length() > 0 && !mFonts.containsKey(family)) {
                mFonts.put(family, Typeface.createFromFile(fontPath));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces, in place, each font name a book asks for by the registered family it means when
     * the two differ only in case or spaces.
     */
    public void fixZYFontName(String[] fontNames) {
        if (fontNames == null) {
            return;
        }
        for (int i = 0; i < fontNames.length; i++) {
            String wanted = normalize(fontNames[i]);
            if (wanted == null) {
                continue;
            }
            for (String family : mFonts.keySet()) {
                if (wanted.equals(normalize(family))) {
                    fontNames[i] = family;
                    break;
                }
            }
        }
    }

    private static String normalize(String name) {
        return name == null ? null : name.replace(" ", "").toLowerCase();
    }
}
