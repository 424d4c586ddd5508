package com.torbedor.iReader.Platform.Share;

/**
 * A share of a note: the marked text and the remark, shared as the image of a note card.
 */
public class MessageReqNote extends MessageReqImage {

    public UIShareCard.ShareContentType mShareType;
    public String mBookName;
    public String mAuthor;
    public String mBookId;
    public String mChapterId;
    public String mBookUrl;
    /** The book cover's local path, drawn on the card. */
    public String mIconPath;
    /** 1 for a private note, 0 for a public one. */
    public int mNoteType;

    public MessageReqNote(String title, String content, String summary, String pos, String type, String speaker) {
        super(title, content, summary, pos, type, speaker);
    }
}
