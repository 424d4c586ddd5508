/*
 * Holds the bundle keys, file suffixes and tag shared by the playback code, plus a timing hook.
 */
package floatview;

/**
 * 各种常量
 */
public class PlayConstants {
    
    public static final String TAG_PLAY_NET_FAST         = "play_net_fast";
    
    public static final String DATA_DOWNLOAD_ID_LIST     = "downloadIdList";
    /**
     * AudioPlayEntryUtils uses DATA_ALBUM_ID and DATA_REQTYPE as bundle keys when routing to the
     * player fragment.
     */
    public static final String DATA_REQTYPE              = "reqType";                            //请求类型
    public static final String DATA_ALBUM_ID             = "albumId";                            //专辑id
    public static final String DATA_AUDIO_ID             = "audioId";                            //音频id
    public static final String DATA_IS_PLAY              = "isPlay";
    
    public static final String SUFFIX_MEDIA_FILE         = ".abk";
    public static final String SUFFIX_MEDIA_ONLINE       = ".online";
    
    public static final String SUFFIX_MEDIA_TOKEN = ".token";


    //耗时统计，当前始终返回0
    public static synchronized long consumptionTime(final String currentTag) {
        // currentTag is not read; callers only contend on the class lock.
        return 0;
    }
}
