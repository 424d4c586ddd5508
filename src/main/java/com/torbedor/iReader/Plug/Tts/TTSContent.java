package com.torbedor.iReader.Plug.Tts;

/**
 * A piece of text to speak, with where it stands in the book (the reader's own position object).
 */
public class TTSContent {

    public Object mPos;
    public String mContent;

    public TTSContent(Object pos, String content) {
        mPos = pos;
        mContent = content;
    }
}
