/*
 * Collects the result of parsing editor content: text, the books and images taken from inserted
 * spans, and a draftExt string. Callers feed spans through addBook and addImg, which create the
 * lists on first use. The lists are read back as comma-separated strings by getBooksFormated and
 * getImgsFormated. The whole result can cross an Android Parcel, with both lists rebuilt through
 * the item classes' CREATORs.
 */
package com.torbedor.iReader.ui.view.widget.editor.bean;

import android.os.Parcel;
import android.os.Parcelable;


import app.editor.span.BookInsertSpan;
import app.editor.span.ImgInsertSpan;

import java.util.ArrayList;
import java.util.List;

/**
 * 文件解析结果信息
 */
public class ParserResultInfo implements Parcelable {
    public String content = "";//整段内容
    public StringBuilder contentBuilder = new StringBuilder();//本次文本内容
    public List<BookInsertInfo> bookList = null;//本段内容中包含的的所有书籍信息
    public List<ImgInsertInfo> picList = null;//本段内容中包含的的所有图片信息
    public String draftExt = null;//本段内容中包含的的所有草稿信息

    /**
     * Joins each book's id with a "B" prefix, so ids 12 and 7 give "B12,B7". A null or empty
     * bookList gives "". A comma goes before every item except the first, which is detected by the
     * builder still being empty.
     */
    public String getBooksFormated() {
        String strResult = "";
        if (bookList != null && bookList.size() > 0) {
            StringBuilder b = new StringBuilder();
            for (BookInsertInfo book : bookList) {
                if (b.length() > 0) {
                    b.append(",");
                }
                b.append("B").append(book.bookId);
            }
            strResult = b.toString();
        }
        return strResult;
    }

    public String getImgsFormated() {
        String strResult = "";
        if (picList != null && picList.size() > 0) {
            StringBuilder b = new StringBuilder();
            for (ImgInsertInfo img : picList) {
                if (b.length() > 0) {
                    b.append(",");
                }
                // Uses the same join as getBooksFormated, but with saveImgurl and no prefix, so
                // two entries give "a.jpg,b.jpg".
                b.append(img.saveImgurl);
            }
            strResult = b.toString();
        }
        return strResult;
    }

    /**
     * 组装书籍信息
     *
     * @param span
     * @return 复合成功后书籍列表中书的本数，失败则返回-1
     */
    public int addBook(BookInsertSpan span) {
        int size = -1;
        // Spans with no source, or with a bookId of zero or below, are ignored. They leave
        // bookList untouched and return -1.
        if (span != null && span.getSource() != null && span.getSource().bookId > 0) {
            if (bookList == null) {
                bookList = new ArrayList<>();
            }
            bookList.add(span.getSource());
            size = bookList.size();
        }
        return size;
    }

    /**
     * 组装图片信息
     *
     * @param span
     * @return 复合成功后列表中图的张数，失败则返回-1
     */
    public int addImg(ImgInsertSpan span) {
        int size = -1;
        // Unlike addBook, this accepts any non-null source, and isValid is not consulted.
        if (span != null && span.getSource() != null) {
            if (picList == null) {
                picList = new ArrayList<>();
            }
            picList.add(span.getSource());
            size = picList.size();
        }
        return size;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.content);
        // Parcel has no StringBuilder method, so the builder goes through writeSerializable. The
        // constructor casts it back, so it must stay in this second slot on both sides.
        dest.writeSerializable(this.contentBuilder);
        dest.writeTypedList(this.bookList);
        dest.writeTypedList(this.picList);
        dest.writeString(this.draftExt);
    }

    public ParserResultInfo() {
    }

    protected ParserResultInfo(Parcel in) {
        this.content = in.readString();
        this.contentBuilder = (StringBuilder) in.readSerializable();
        // A list that was never created is written as null and comes back null here. Callers must
        // still null-check bookList and picList after unparceling.
        this.bookList = in.createTypedArrayList(BookInsertInfo.CREATOR);
        this.picList = in.createTypedArrayList(ImgInsertInfo.CREATOR);
        this.draftExt = in.readString();
    }

    public static final Parcelable.Creator<ParserResultInfo> CREATOR = new Parcelable.Creator<ParserResultInfo>() {
        @Override
        public ParserResultInfo createFromParcel(Parcel source) {
            return new ParserResultInfo(source);
        }

        @Override
        public ParserResultInfo[] newArray(int size) {
            return new ParserResultInfo[size];
        }
    };
}
