package com.torbedor.iReader.bookLibrary.model;

import java.util.List;

/**
 * The user's store channels as the server sends them and the channel table keeps them: each list
 * is a JSON array of channels, as ChannelService writes and reads it.
 */
public class ChannelListBean {

    public String myChannelStr;
    public String moreChannelStr;
    public String activityChannelStr;
    /** Activity channels the user removed, kept so they are not put back */
    public String activityGarbage;
    public String preferenceKey;
    /** When the user's list was last changed */
    public long timestamp;
    /** The server's time of this answer */
    public long time;
    public long lastSupportVersion;
    /** The order of the channels, a JSON object {"channelIds": [...]} */
    public String navList;

    /** The parsed navList */
    public static class NavList {
        public List<String> channelIds;
    }
}
