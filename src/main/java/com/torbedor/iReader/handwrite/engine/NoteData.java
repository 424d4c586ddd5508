package com.torbedor.iReader.handwrite.engine;

import android.graphics.Color;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import handwrite.notebitmap.NoteConstants;
import theme.Theme;

/**
 * One opened handwritten note: the folder its files lie in, its meta (pages and the names of its
 * resource, background and theme files) and the tables read from those files.
 */
public class NoteData
{
    /** The note's folder, ending in a separator. */
    public String dirPath;
    /** Inserted pictures by md5. */
    public Map<String, ResourceInfo> resourceTable;
    public BgTable bgTable;
    public Theme theme;
    private MetaInfo metaInfo;

    public static class MetaInfo
    {
        public int version;
        /** The book the note belongs to. */
        public String id;
        public String author;
        public long creTime;
        public long lmTime;
        public String creator;
        /** File names, in the note's folder, of the resource table, the backgrounds and the theme. */
        public String res;
        public String bg;
        public String theme;
        /** Page file names, page 1 first. */
        public List<String> pages;
        /** The meta file's name without extension. */
        public String name;
    }

    public static class ResourceInfo
    {
        public String name;
        public String md5;
        /** How many pages use the resource. */
        public int ref;
    }

    /** Page backgrounds: one colour for all pages, and a picture per page name. */
    public static class BgTable
    {
        public int bgColor = -1;
        public Map<String, String> bgImg;

        public void put(String pageName, String picName)
        {
            if (bgImg == null)
            {
                bgImg = new HashMap<String, String>();
            }
            bgImg.put(pageName, picName);
        }
    }

    public MetaInfo getMetaInfo()
    {
        return metaInfo;
    }

    public void setMetaInfo(MetaInfo metaInfo)
    {
        this.metaInfo = metaInfo;
    }

    public String getBookId()
    {
        return metaInfo == null ? null : metaInfo.id;
    }

    public String getResPath(String resName)
    {
        return dirPath + resName;
    }

    public String getMetaResName()
    {
        return metaInfo == null ? null : metaInfo.name + NoteConstants.HW_NOTE_EXT;
    }

    public int getPageCount()
    {
        return metaInfo == null || metaInfo.pages == null ? 0 : metaInfo.pages.size();
    }

    /** The 1-based number of the named page, or -1. */
    public int getPageNum(String pageName)
    {
        if (metaInfo == null || metaInfo.pages == null)
        {
            return -1;
        }
        int index = metaInfo.pages.indexOf(pageName);
        return index < 0 ? -1 : index + 1;
    }

    /** The file name of the 1-based page, or null. */
    public String getPageName(int pageNum)
    {
        if (pageNum < 1 || pageNum > getPageCount())
        {
            return null;
        }
        return metaInfo.pages.get(pageNum - 1);
    }

    /** The background table's colour, else a colour theme's, else white. */
    public int getPageBackgroundColor(String pageName)
    {
        if (bgTable != null && bgTable.bgColor != -1)
        {
            return bgTable.bgColor;
        }
        if (theme != null && theme.isColorTheme())
        {
            return theme.getIntColor();
        }
        return Color.WHITE;
    }

    /** The background picture of the page: its own entry, else the picture theme's, else null. */
    public String getPageBackground(String pageName)
    {
        if (bgTable != null && bgTable.bgImg != null && !TextUtils.isEmpty(bgTable.bgImg.get(pageName)))
        {
            return bgTable.bgImg.get(pageName);
        }
        if (theme != null && !theme.isColorTheme())
        {
            Theme.PageBackground bg = theme.getPageBackground(getPageNum(pageName));
            return bg == null ? null : bg.mPortrait;
        }
        return null;
    }
}
