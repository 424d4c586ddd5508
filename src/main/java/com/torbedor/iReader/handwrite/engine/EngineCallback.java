package com.torbedor.iReader.handwrite.engine;

/**
 * Receives the note engine's events: the open result, the page list and page bitmaps. Called on
 * the engine's thread.
 */
public interface EngineCallback
{
    void onEvent(int what, Object... args);
}
