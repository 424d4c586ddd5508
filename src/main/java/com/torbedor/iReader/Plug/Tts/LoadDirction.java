package com.torbedor.iReader.Plug.Tts;

/**
 * Which text the speech engine asks for: before the text it has, from the reading position on, or
 * after the text it has. The ordinal is the direction the reading engine takes.
 */
public enum LoadDirction {
    pre, next_here, next
}
