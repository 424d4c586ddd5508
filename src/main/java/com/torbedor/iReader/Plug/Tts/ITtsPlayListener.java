package com.torbedor.iReader.Plug.Tts;

/**
 * What the speech engine tells the reader.
 */
public interface ITtsPlayListener {

    /** The engine is ready (or failed): its capabilities (bit 1 volume, 2 voice, 4 speed, 0x10 supplier) and voices. */
    void onInitComplete(boolean success, int caps, String[] localIds, String[] localNames, String[] onlineIds,
                        String[] onlineNames);

    void onStatusChange(TTSStatus status);

    /** The engine runs out of text in the direction; content is the piece it has at that end, null for none. */
    void onNeedMoreContent(LoadDirction direction, TTSContent content);

    void onContentChange(TTSContent content);

    void onContentComplete(TTSContent content);

    void onError(ErrorCode code);
}
