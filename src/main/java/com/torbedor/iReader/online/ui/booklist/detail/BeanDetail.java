/*
 * Holds a parsed book-list detail. The creator's editable fields are in the nested BeanUpdate,
 * which is created with the outer object. The books and the added books are kept as AbsBeanDetail
 * lists.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 书单详情：书单头部信息、书籍列表和补书列表。能由创建者修改的部分放在 mBeanUpdate。
 */
public class BeanDetail implements Serializable {
    /**
     * This is created eagerly, so it is never null on a newly built instance.
     */
    public BeanUpdate mBeanUpdate = new BeanUpdate();
    public String mUserName;
    public String mUserNick;
    public int mUserLevel;
    public String mAvatarUrl;
    public String mCreateTime;
    public String mUpdateTime;
    /** 书单标签，用"、"隔开 */
    public String mTag;
    public int mType;
    public String mStatus;
    public int mCommentNum;
    public int mFavNum;
    public int mLikeNum;
    /** "yes"：还能点赞 */
    public String mLikeAble;
    /** "yes"：还能收藏 */
    public String mFavAble;
    /**
     * Can hold BeanDetailBook items, since they extend AbsBeanDetail.
     */
    public ArrayList<AbsBeanDetail> mDetailBookList;
    /**
     * Can hold BeanReplenishBook items, since they extend AbsBeanDetail.
     */
    public ArrayList<AbsBeanDetail> mReplenishBookList;

    /** 书单里可修改的部分 */
    public static class BeanUpdate implements Serializable {
        public String mId;
        public String mName;
        public String mDescription;
        /** "yes"：允许网友补书 */
        public String mCanAdd;
        /** "public"：公开的书单 */
        public String mIsPublic;
        public int mTotalBookCount;
        /** 补书总数 */
        public int mTotalRepNum;

        /**
         * Returns mTotalBookCount as stored.
         */
        public int getTotalBookCount() {
            return mTotalBookCount;
        }
    }
}
