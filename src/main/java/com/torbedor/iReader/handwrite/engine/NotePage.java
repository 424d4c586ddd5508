package com.torbedor.iReader.handwrite.engine;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import handwrite.notebitmap.NoteConstants;

/**
 * One page of a handwritten note: its size, the handwriting layer (content), the background and
 * the pictures inserted on it. Bitmaps are attached only while a page is rendered or shown.
 */
public class NotePage implements Parcelable
{
    /** 1-based page number and the page's file name, set when the page is loaded. */
    public int mPageNum;
    public String mPageName;

    private int width;
    private int height;
    private long createTime;
    private int backgroundColor;
    private PicInfo content;
    private PicInfo background;
    private List<PicInfo> insertedPics;

    /** A picture of the page, placed by its rectangle in page coordinates. */
    public static class PicInfo
    {
        public int id;
        public String md5;
        public int left;
        public int top;
        public int right;
        public int bottom;
        /** The picture's file name in the note's folder. */
        public String resName;
        /** The orientation the picture was taken in, and the one its rectangle was laid out in. */
        public int picOri;
        public int coordOri;
        public TextInfo textInfo;
        public Bitmap bitmap;
    }

    /** Text written into a picture's rectangle. */
    public static class TextInfo
    {
        public String text;
        public int color;
        public float fontSize;
        public float lineSpacing;
        public float lineSpacingExtra;
        public float lineHeight;
        public int gravity;
        public int paddingLeft;
        public int paddingRight;
        public int paddingTop;
        public int paddingBottom;
    }

    public NotePage()
    {
    }

    protected NotePage(Parcel in)
    {
        mPageNum = in.readInt();
        mPageName = in.readString();
        width = in.readInt();
        height = in.readInt();
        createTime = in.readLong();
        backgroundColor = in.readInt();
    }

    public static final Creator<NotePage> CREATOR = new Creator<NotePage>()
    {
        @Override
        public NotePage createFromParcel(Parcel in)
        {
            return new NotePage(in);
        }

        @Override
        public NotePage[] newArray(int size)
        {
            return new NotePage[size];
        }
    };

    /** Only the page's identity and size travel; pictures are read again from the note. */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(mPageNum);
        dest.writeString(mPageName);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeLong(createTime);
        dest.writeInt(backgroundColor);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Moves a picture's rectangle from the orientation it was laid out in (coordOri) to the given
     * one, turning the page a quarter about its centre; the picture then counts as laid out in the
     * new orientation. The page size is the size in the new orientation.
     */
    public static void adjustCoordinate(int pageWidth, int pageHeight, PicInfo pic, int orientation)
    {
        if (pic == null || pic.coordOri == orientation)
        {
            return;
        }
        int left = pic.left;
        int top = pic.top;
        int right = pic.right;
        int bottom = pic.bottom;
        if (isTurnedClockwise(pic.coordOri, orientation))
        {
            // (x, y) on the old page lands at (pageWidth - y, x).
            pic.left = pageWidth - bottom;
            pic.right = pageWidth - top;
            pic.top = left;
            pic.bottom = right;
        }
        else if (isTurnedClockwise(orientation, pic.coordOri))
        {
            // (x, y) on the old page lands at (y, pageHeight - x).
            pic.left = top;
            pic.right = bottom;
            pic.top = pageHeight - right;
            pic.bottom = pageHeight - left;
        }
        else
        {
            // Half a turn, landscape to reverse landscape.
            pic.left = pageWidth - right;
            pic.right = pageWidth - left;
            pic.top = pageHeight - bottom;
            pic.bottom = pageHeight - top;
        }
        pic.coordOri = orientation;
    }

    private static boolean isTurnedClockwise(int from, int to)
    {
        return (from == NoteConstants.ORIENTATION_LAND && to == NoteConstants.ORIENTATION_PORT)
                || (from == NoteConstants.ORIENTATION_PORT && to == NoteConstants.ORIENTATION_REVERSE_LAND);
    }

    public int getWidth()
    {
        return width;
    }

    public void setWidth(int width)
    {
        this.width = width;
    }

    public int getHeight()
    {
        return height;
    }

    public void setHeight(int height)
    {
        this.height = height;
    }

    public long getCreateTime()
    {
        return createTime;
    }

    public void setCreateTime(long createTime)
    {
        this.createTime = createTime;
    }

    public int getBackgroundColor()
    {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor)
    {
        this.backgroundColor = backgroundColor;
    }

    public PicInfo getContent()
    {
        return content;
    }

    public void setContent(PicInfo content)
    {
        this.content = content;
    }

    public PicInfo getBackground()
    {
        return background;
    }

    public void setBackground(PicInfo background)
    {
        this.background = background;
    }

    public List<PicInfo> getInsertedPics()
    {
        return insertedPics;
    }

    public void addInserted(PicInfo pic)
    {
        if (insertedPics == null)
        {
            insertedPics = new ArrayList<PicInfo>();
        }
        insertedPics.add(pic);
    }
}
