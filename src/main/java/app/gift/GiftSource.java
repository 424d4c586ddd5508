/*
 * Holds one gift card's inputs: a title, the author, and an optional bullet comment whose absence
 * selects the empty templates.
 */
package app.gift;

public class GiftSource {
    public String               mTitle;
    public GiftResponse.GiftAuthor mAuthor;
    public GiftResponse.GiftItem mDanmu;

    public GiftSource(String title, GiftResponse.GiftAuthor author, GiftResponse.GiftItem danMu) {
        this.mTitle = title;
        this.mAuthor = author;
        this.mDanmu = danMu;
    }
}
