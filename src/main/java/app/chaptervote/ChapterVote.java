package app.chaptervote;

/**
 * 章节投票Bean
 */
public class ChapterVote {
    /**
     * Freshness is checked as (now - mStartTime) / 1000 against mExpire.
     */
    public String mBookId;
    // 章节
    public int mChapterIndex;
    // 投票数
    public int mVoteCount;
    // 是否用户已投
    public boolean mIsVoted;
    // 本地时间（毫秒）
    public long mStartTime;
    // 失效时间（秒）
    public int mExpire;
    // 是否显示投票icon 0=不显示
    public int mIsShow;

}
