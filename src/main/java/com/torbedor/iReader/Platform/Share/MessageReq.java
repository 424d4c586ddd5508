package com.torbedor.iReader.Platform.Share;

import java.util.ArrayList;
import java.util.List;

/**
 * What to share: a title, a text and a summary, and where it goes. Subclasses add an image, a link
 * or a book.
 */
public class MessageReq {

    public ShareEnum mEnum;
    public String mTitle;
    public String mContent;
    public String mSummary;
    /** Where the share was started (shelf, reading...), for the statistics. */
    public String mPos;
    /** What is shared (book, note...), for the statistics. */
    public String mType;
    /** The account the text names as its speaker, e.g. "@..." on Weibo. */
    public String mSpeaker;
    /** Share at once, without letting the user edit the text first. */
    public boolean isHideEdit = true;
    /** Extra JSON strings that go with the share report. */
    public List<String> mExtras = new ArrayList<String>();

    public MessageReq() {
    }

    public MessageReq(String title, String content, String summary, String pos, String type, String speaker) {
        mTitle = title;
        mContent = content;
        mSummary = summary;
        mPos = pos;
        mType = type;
        mSpeaker = speaker;
    }

    public void add(String extra) {
        mExtras.add(extra);
    }
}
