package com.torbedor.iReader.ui.window;

/**
 * Changes made in the font window of the reader.
 */
public interface ListenerFont {

    void tryLoadFont();

    void onChangeFontSize(int size);

    void onChangeFont(String fontName);

    /** Switches between simplified and traditional characters; false when it can't be done. */
    boolean changeLanguage(boolean isBig);

    void gotoSettings();

    /** Switches between horizontal and vertical layout; false when it can't be done. */
    boolean changeHVLayout(boolean isVertical);
}
