/*
 * Plain holder pairing a media URL with its token, token type, book and chapter.
 */
package voice.fee;

public class MediaToken {

    public String mMediaUrl;
    public String mToken;
    public String mTokenType;
    public int mBookId;
    public int mChapterId;

}
