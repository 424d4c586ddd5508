package com.torbedor.iReader.bookshelf.item;

/**
 * 书架上展示的本地书
 */
public class ShelfBookItem {
    public String mBookPath;        // 书的路径标识
    public int mBookID;             // 在线书ID
    public String mName;            // 书名
    /**
     * Holds either a URL or a local file path, so readers must handle both forms.
     */
    public String mCoverPath;       // 封面url或路径
    public boolean isOnBookshlef;   // 是否在书架上
    public int mType;               // 文档类型
    public int mResourceType;       // 资源类型
}
