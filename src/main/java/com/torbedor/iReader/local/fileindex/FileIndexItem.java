/*
 * Describes one local book file in a file index list, either as a content row or as a section
 * title row chosen by mUIType. The path drives the derived name, pinyin key, directory and File
 * object, and mBookType decides the format checks. For fastjson, mName is written under the key
 * "name" while every other field and getter here is marked to be skipped; the transient fields are
 * also left out of Java serialization.
 */
package com.torbedor.iReader.local.fileindex;

import com.alibaba.fastjson.annotation.JSONField;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.bookshelf.item.BookFileItem;
import com.torbedor.iReader.tools.FILE;

import java.io.File;
import java.io.Serializable;

public final class FileIndexItem implements BookFileItem, Serializable {
   @JSONField(
      serialize = false
   )
   private static final long serialVersionUID = 6684529284334181044L;
   @JSONField(
      serialize = false
   )
   public static final transient int UI_TYPE_TITLE = 1;
   @JSONField(
      serialize = false
   )
   public static final transient int UI_TYPE_CONTENT = 0;
   @JSONField(
      name = "name"
   )
   public String mName;
   @JSONField(
      serialize = false
   )
   public String mFilePath = "";
   @JSONField(
      serialize = false
   )
   public String mPY;
   @JSONField(
      serialize = false
   )
   public int mBookType;
   @JSONField(
      serialize = false
   )
   public transient String mFileName;
   @JSONField(
      serialize = false
   )
   public transient int mUIType = 0;
   @JSONField(
      serialize = false
   )
   public transient boolean mIsImport;
   @JSONField(
      serialize = false
   )
   public transient boolean mIsInServer;
   @JSONField(
      serialize = false
   )
   public long mCreateTime;
   @JSONField(
      serialize = false
   )
   public long mFileSize;
   /**
    * Section code or letter for the row; the list view maps values 1 to 4 through FileTitleHelper
    * and shows any other value as its own character.
    */
   @JSONField(
      serialize = false
   )
   public transient char mTitle;
   @JSONField(
      serialize = false
   )
   public long mTotalSize;
   @JSONField(
      serialize = false
   )
   public long mUploadSize;
   @JSONField(
      serialize = false
   )
   public int mUploadStatus;
   @JSONField(
      serialize = false
   )
   public transient boolean mSelect;
   @JSONField(
      serialize = false
   )
   public transient boolean mIsSended;

   public FileIndexItem() {
   }

   @JSONField(
      serialize = false
   )
   public boolean isImport() {
      return this.mIsImport;
   }

   @JSONField(
      serialize = false
   )
   public boolean isTitle() {
      return this.mUIType == UI_TYPE_TITLE;
   }

   @JSONField(
      serialize = false
   )
   public int getViewMode() {
      return this.mBookType;
   }

   @Override
   @JSONField(
      serialize = false
   )
   public boolean isCHM() {
      return this.mBookType == 3;
   }

   @Override
   @JSONField(
      serialize = false
   )
   public boolean isHTML() {
      return this.mBookType == 4;
   }

   @JSONField(
      serialize = false
   )
   public String getDirName() {
      // Keeps the trailing slash: "/books/a.txt" gives "/books/"; a path with no slash gives an
      // empty string because lastIndexOf returns -1 and the end index becomes 0.
      return this.mFilePath.substring(0, this.mFilePath.lastIndexOf("/") + 1);
   }

   @Override
   @JSONField(
      serialize = false
   )
   public boolean isPDF() {
      return this.mBookType == 12;
   }

   @Override
   @JSONField(
      serialize = false
   )
   public boolean isHWN() {
      return this.mBookType == 29;
   }

   @Override
   @JSONField(
      serialize = false
   )
   public String getFullPath() {
      return this.mFilePath;
   }

   @Override
   @JSONField(
      serialize = false
   )
   public int getBookType() {
      return this.mBookType;
   }

   @Override
   @JSONField(
      serialize = false
   )
   public String getAbsolutePath() {
      return this.mFilePath;
   }

   @Override
   @JSONField(
      serialize = false
   )
   public boolean isOffice() {
       // True for the nine book types 14 through 22 inclusive.
       return this.mBookType == 14 || this.mBookType == 15 || this.mBookType == 16 || this.mBookType == 17 || this.mBookType == 18
               || this.mBookType == 19 || this.mBookType == 20 || this.mBookType == 21 || this.mBookType == 22;
   }

   @JSONField(
      serialize = false
   )
   public void updateFile(File file) {
      try {
         // A null file leaves the item unchanged.
         if(file != null) {
            // Fields are set in order, so if the pinyin conversion throws, the new path and name
            // stay while mPY keeps its old value.
            this.mFilePath = file.getAbsolutePath();
            this.mFileName = FILE.getNameNoPostfix(this.mFilePath);
            this.mPY = core.getPinYinStr(this.mFileName);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   @JSONField(
      serialize = false
   )
   public File getFile() {
      // A path ending in .zyepub resolves to its parent folder, so "/books/x/a.zyepub" gives the
      // File for "/books/x"; any other path gives its own File.
      return this.mFilePath.endsWith(".zyepub")?new File(this.mFilePath).getParentFile():new File(this.mFilePath);
   }
}
