/*
 * Holds a book id, chapter number and vote flag as public fields, with no behaviour.
 */
package app.chaptervote;

public class FailVote {

    public String mBookId;
    public int mChapter;
    public int mIsVoted;

}
