/*
 * Holds one item for a table of contents or a file browser: a display name, an archive path, and
 * either a level number or a directory flag, plus an expanded flag that callers toggle. The shared
 * Back item uses ".." as both name and path, which isBackItem detects.
 */
package chm;

import com.torbedor.iReader.JNI.parser.ChapterItem;

public final class ChmTocItem extends ChapterItem {
  
  public ChmTocItem() {
    super("");
   
  }

  public ChmTocItem(String name, String path, int level) {
    super(name);
    this.mName = name;
    this.path = path;
    this.index = level;
  }
  
  public ChmTocItem(String name, String path, boolean isDir) {
    super(name);
    this.mName = name;
    this.path = path;
    this.hasChild = isDir;
  }
  
  @Override
  public final String toString() {
    return mName;
  }
  
  public final String getPath() {
    return path;
  }
  
  public final String getName(String bookId) {
    return mName;
  }
  
  public final boolean isBackItem() {
    return (path != null) && path.equals("..");
  }
  
  public final boolean hasChild() {
    return hasChild;
  }

  public final int getIndex() {
    return index;
  } 
  
  public void setExpanded(boolean sw) {
    expanded = sw;
  }
  
  public boolean hasExpanded() {
    return expanded; 
  }
  
  /**
   * A single shared instance, added by ChmReader.getHtmlList at the top of listings below the
   * root.
   */
  public static final ChmTocItem Back = new ChmTocItem("..", "..", false);
   
  String path;
  boolean hasChild;
  boolean expanded;
  int index;
  
  @Override
  public long getOffset() {
    return -1;
  }
  @Override
  public long getLength() {
    return 0;
  }
}
