/*
 * Base for notes stored on this device. It holds the note's text, position and cloud IDs in public
 * fields and returns them through the IdeaItem getters. Author name and ID come from the Account
 * singleton at call time, not from stored data, so they follow whoever is logged in when called.
 * Subclasses supply the chapter, privacy, group and type.
 */
package com.torbedor.iReader.idea.bean;

import android.text.Spanned;
import android.text.TextUtils;

import com.torbedor.iReader.account.Account;

import java.io.Serializable;

/**
 * IdeaBean的本地实现抽象类
 *
 */
public abstract class LocalIdeaBean extends IdeaItem implements IdeaBean, JSONSerializable, Serializable {
    /**
     * An explicit value keeps Java deserialization of stored copies from depending on a computed
     * UID that would change with the class.
     */
    private static final long serialVersionUID = -9112877215493961620L;
    public String  remark;

    public Spanned remarkFormat;

    public String  summary;
    public String  chapterName;

    public String  unique;

    /**
     * getIdeaTime returns this value.
     */
    public long    style;     //笔记被创建的时间

    /**
     * 书籍在云端的id
     */
    public long    bookId;

    /**
     * 云端笔记id
     */
    public long    id;

    public String  positionS;
    public String  positionE;

    public int     floor;
    public String remarkSimpleFormat;

    /**是否是Remark折叠的设置，默认折叠**/
    public boolean mIsRemarkSpread;

    /**是否是Summary折叠的设置，默认折叠**/
    public boolean mIsSummarySpread;


    public LocalIdeaBean() {
    }

    @Override
    public boolean isOrthersIdea() {
        return false;
    }

    @Override
    public String getUnique() {
        return unique;
    }

    @Override
    public String getRemark() {
        return remark;
    }

    @Override
    public Spanned getRemarkFormat() {
        return remarkFormat;
    }

    @Override
    public String getSummary() {
        return summary;
    }

    public abstract int getChapterId();

    @Override
    public abstract boolean isPrivate();

    @Override
    public int getFloor() {
        return this.floor;
    }

    @Override
    public long getIdeaTime() {
        return style;
    }

    @Override
    public String getNickName() {
        // Falls back to the account user name when TextUtils.isEmpty reports the nickname as null
        // or empty.
        return TextUtils.isEmpty(Account.getInstance().getNickName()) ? Account.getInstance().getUserName() : Account.getInstance().getNickName();
    }

    @Override
    public String getId() {
        // Converted from the numeric cloud ID, so the default id of 0 yields "0".
        return String.valueOf(id);
    }

    @Override
    public String getUserId() {
        return Account.getInstance().getUserName();
    }

    @Override
    public String getUserIcon() {
        return null;
    }

    @Override
    public String getUserAvatarUrl() {
        return null;
    }
}
