/*
 * Parcelable note with like and reply counters, an author flag, HTML content, and nested circle,
 * user and extended snapshot objects. The Parcel constructor reads fields in exactly the order
 * writeToParcel writes them, so adding or reordering a field needs the same change on both sides.
 * setContent also caches a formatted Spanned of the content in remarkFormat. That field is not
 * parcelled, so it is null on a copy rebuilt from a Parcel.
 */
package com.torbedor.iReader.idea.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spanned;

import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;

/**
 * 想法点赞数据实体类
 *
 */

public class Note implements Parcelable,IdeaBean {
    /**
     * Values for the type field; a new note starts as NOTE_TYPE_NORMAL.
     */
    public static final int                    NOTE_TYPE_NORMAL           = 0;
    public static final int                    NOTE_TYPE_FIRST            = 1;

    private int                              id;
    private boolean                          liked;
    private int                              reply_num;
    private int                              like_num;
    private int                              is_author;
    private String                           name;
    private String                           ts;
    private String                           content;
    private NoteCircle                       circle;
    private User                             user;
    private ExtendInfo                       ext;
    private String                           rel;
    private int                              type =NOTE_TYPE_NORMAL;
    public Spanned remarkFormat;

    public Note() {
    }

    protected Note(Parcel in) {
        id = in.readInt();
        // The boolean travels as one byte: writeToParcel writes 1 or 0, and any nonzero byte reads
        // back as true.
        liked = in.readByte() != 0;
        reply_num = in.readInt();
        like_num = in.readInt();
        is_author = in.readInt();
        name = in.readString();
        ts = in.readString();
        content = in.readString();
        // Each nested parcelable is read with its own class's loader, and a null nested value
        // written on the other side comes back as null.
        circle = in.readParcelable(NoteCircle.class.getClassLoader());
        user = in.readParcelable(User.class.getClassLoader());
        ext = in.readParcelable(ExtendInfo.class.getClassLoader());
        rel = in.readString();
        type = in.readInt();
    }

    public static final Creator<Note> CREATOR = new Creator<Note>() {
        @Override
        public Note createFromParcel(Parcel in) {
            return new Note(in);
        }

        @Override
        public Note[] newArray(int size) {
            return new Note[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeByte((byte) (liked ? 1 : 0));
        dest.writeInt(reply_num);
        dest.writeInt(like_num);
        dest.writeInt(is_author);
        dest.writeString(name);
        dest.writeString(ts);
        dest.writeString(content);
        dest.writeParcelable(circle, flags);
        dest.writeParcelable(user, flags);
        dest.writeParcelable(ext, flags);
        dest.writeString(rel);
        dest.writeInt(type);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public int getReplyNum() {
        return reply_num;
    }

    public void setReplyNum(int num) {
        this.reply_num = num;
    }

    public int getLikeNum() {
        return like_num;
    }

    public void setLikeNum(int num) {
        this.like_num = num;
    }

    public boolean isAuthor() {
        // Only the value 1 counts as author; 0, 2 or -1 all give false.
        return is_author == 1;
    }

    public void setIsAuthor(int isAuthor) {
        // Stores the raw int; pass 1 to make isAuthor return true.
        this.is_author = isAuthor;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTs() {
        return ts;
    }

    public void setTs(String ts) {
        this.ts = ts;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
        // Keeps remarkFormat in step with content. When StringUtil.isEmptyNull reports the content
        // empty, remarkFormat is cleared; otherwise it is built with ZyEditorHelper.fromHtml. The
        // Parcel constructor assigns content directly and bypasses this step.
        this.remarkFormat = StringUtil.isEmptyNull(content) ? null : ZyEditorHelper.fromHtml(content);
    }

    public NoteCircle getCircle() {
        return circle;
    }

    public void setCircle(NoteCircle circle) {
        this.circle = circle;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public ExtendInfo getExt() {
        return ext;
    }

    public void setExt(ExtendInfo ext) {
        this.ext = ext;
    }

    public String getRel() {
        return rel;
    }

    public void setRel(String rel) {
        this.rel = rel;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public int getUIType() {
        // Fixed view type for every note, independent of the type field.
        return 5;
    }

}
