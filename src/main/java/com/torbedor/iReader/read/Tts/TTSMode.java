/*
 * Integer constants that select local or online speech synthesis as the TTS mode.
 */
package com.torbedor.iReader.read.Tts;

// TTS模式
public class TTSMode
{
    public static final int TTS_MODE_LOCAL = 0;
    public static final int TTS_MODE_ONLINE = 1;

}
