package com.torbedor.iReader.voice.media;

/**
 * AacMediaPlayer 向 VoicePlayer 报告的事件。
 */
public interface MediaPlayerListener {

    void onMediaError(Exception e);

    void onBufferingProgressChanged(int percent);

    void onPlayerStateChanged(int state);

    void onCompletion();

    void onParepared(int duration);

    void onPlayPositionChanged(int percent, int position, int duration);
}
