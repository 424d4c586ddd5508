/*
 * Base for books read from a local file through the `core` engine. It reports fixed capability
 * flags and saves the reading position and time to `DBAdapter`. It opens the book at a saved
 * position after copying its metadata and applying the read config, and it manages bookmarks,
 * highlights and percent ideas. Highlights live in the database and in `core`, and also go to the
 * idea manager and cloud sync whenever `ideaManager` holds a live object. `bookProperty`, set in
 * `openPosition`, drives the speech and conversion flags, which default to true while it is null.
 */
package com.torbedor.iReader.read.Book;

import android.database.Cursor;
import android.text.TextUtils;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.highlight.MarkResult;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.Positon;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.idea.bean.ParagraphIdeaBean;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.tools.StringChecks;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;

import app.cloud.sync.CloudHelper;
import app.cloud.sync.CloudSyncManager;
import app.idea.db.IdeaManager;
import app.idea.db.ParagraphIdeaDao;
import app.recommend.BookRecommendLoader;
import localserver.ResponseStream;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 本地图书类<br>
 * 可根据本地文件，打开协作core相应位置信息，并且可收藏，加入书架阅读
 */
public abstract class BaseLocalBook extends AbstractBook {
    /**
     * 构造函数
     *
     * @see {@link AbstractBook#AbstractBook(String)} AbstractBook(String)}
     */
    protected BaseLocalBook(String filePath) {
        super(filePath);
    }

    @Override
    public boolean isZYEpub() {
        return false;
    }

    @Override
    public boolean canGoto() {
        return false;
    }

    @Override
    public boolean canScroll() {
        return false;
    }

    @Override
    public boolean canAddBookMark() {
        return true;
    }

    @Override
    public boolean canShowTips() {
        return false;
    }

    @Override
    public boolean canBookRecomend() {
        return true;
    }

    @Override
    public boolean canTextToSpeach() {
        // Returns true until `openPosition` has loaded a property; after that the book's own
        // property decides.
        return bookProperty == null ? true : bookProperty.canTextToSpeach();
    }

    @Override
    public boolean canFanjianConversion() {
        return bookProperty == null ? true : bookProperty.canFanjianConversion();
    }

    @Override
    public void save(Object obj, float offsetx, float offsety) {
    }

    /**
     * The position and percent are refreshed only while `core` has an open book. A null position
     * returns before the read time is set, so nothing is written for that call.
     */
    @Override
    public void save(float offsetx, float offsety) {
        if (core != null && core.isBookOpened()) {
            String pos = core.getPosition();
            if (pos == null)
                return;
            bookItem.mReadPosition = pos;
            bookItem.mReadPercent = core.getPositionPercent();
        }
        // The read time is stamped even when the core is absent or closed, so the database row
        // still records this visit.
        bookItem.mReadTime = System.currentTimeMillis();


        // An `mID` of -1 marks a book not yet stored, so it is inserted. Otherwise the row is
        // updated and, under time sorting, moved to the front of the shelf order.
        if (bookItem.mID == -1) {
            DBAdapter.getInstance().insertBook(bookItem);
        } else {
            DBAdapter.getInstance().updateBook(bookItem);
            if (BookSHUtil.isTimeSort())
                DBAdapter.getInstance().pushBookToFirstOrder(bookItem.mID);
        }
    }

    /**
     * 打开书籍定位到当前保存的位置，
     *
     * @return 是否打开成功
     */
    @Override
    public boolean openPosition() {
        if (core == null)
            return false;
        // Stored in the field so later `canTextToSpeach`/`canFanjianConversion` calls use this
        // book's permissions.
        bookProperty = core.getBookProperty();
        if (bookProperty != null) {
            bookItem.mAuthor = bookProperty.getBookAuthor();
            bookItem.mName = bookProperty.getBookName();
            bookItem.mBookID = bookProperty.getBookId();
            bookItem.mType = bookProperty.getBookType();
            DBAdapter.getInstance().updateBook(bookItem);
        }

        applyReadConfig();

        core.insertCover(1, PATH.getCoverDir() + "copyright.xhtml");
        core.insertCover(2, PATH.getCoverDir() + "copyright.xhtml");
        initBookRecommend();
        initHighlightTable();

        return core.openPosition(openBookPosition, openByOnlineRead);
    }

    protected void applyReadConfig() {
        Config_Read cfg = ConfigMgr.getInstance().getReadConfig();
        // The language flag is ANDed with `canFanjianConversion`, so it ends up false when
        // conversion is not allowed; the core gets it as 1 or 0.
        cfg.mLanguage = canFanjianConversion() && cfg.mLanguage;
        core.setConfigLanguage(cfg.mLanguage ? 1 : 0);

        // The layout is pushed and the turn effect reloaded only when the book's final layout
        // differs from the configured one. `applyConfigChange` runs in both cases.
        if (isFinalVerticalLayout() != ConfigMgr.getInstance().getReadConfig().mIsVLayout) {

            core.setConfigIsVerticalLayout(isFinalVerticalLayout());
            core.reloadTurnEffect();
        }
        core.applyConfigChange();

    }

    /**
     * The loader is built once and reused on later opens. Its listener forwards each inserted
     * recommendation to the core only while the core exists. Any exception is printed and
     * swallowed, so the book still opens.
     */
    protected void initBookRecommend() {
        if (canBookRecomend()) {
            try {
                if (recommendLoader == null) {
                    recommendLoader = new BookRecommendLoader();
                    recommendLoader.setListener(new BookRecommendLoader.RecommendInsertListener() {
                        @Override
                        public void onInsert2Book(String html, int position, int length) {
                            if (core != null)
                                core.insertRecomend(html, position, length);
                        }
                    });
                }
                recommendLoader.initBookRecomend(bookItem, getRecommendFeatures(), getChapterCount());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null here. Subclasses can override it to hand sampled text features to the
     * recommendation loader.
     */
    protected ArrayList<String> getRecommendFeatures() {
        return null;
    }

    protected BookRecommendLoader recommendLoader;

    /**
     * @see {@link AbstractBook#getCharset()} getCharset()
     */
    @Override
    public String getCharset() {
        return null;
    }

    /**
     * 不支持设置编码
     *
     * @param charset 要设置的编码
     * @return 始终返回 null
     * @see {@link AbstractBook#setCharset(String)} setCharset(String)
     */
    @Override
    public String setCharset(String charset) {
        return null;
    }

    /* 不需要粉笔锚点 */
    @Override
    public Positon getPosition(String position) {
        return null;
    }

    /**
     * Returns false without a core or a position. The summary is the current content capped by
     * `getMaxLenStr` at 50, and success means the insert did not return -1.
     */
    @Override
    public boolean addBookMark(String bookName, float offsetx, float offsety) {
        if (core == null)
            return false;
        String pos = core.getPosition();
        if (pos == null)
            return false;

        BookMark mb = new BookMark();
        mb.mPositon = pos;
        mb.mPercent = core.getPositionPercent();
        mb.mBookID = bookItem.mID;
        mb.mSummary = Util.getMaxLenStr(core.getPositionContent(), 50);
        mb.mDate = System.currentTimeMillis();

        return DBAdapter.getInstance().insertBookMark(mb) != -1 ? true : false;
    }

    @Override
    public boolean bookMarkIsExsit(String bookName, float offsetx, float offsety) {
        if (core == null)
            return false;
        final String pos = core.getPosition();
        // Without a current position this reports true (treated as existing), while `addBookMark`
        // returns false in the same case.
        if (pos == null)
            return true;

        final BookMark mb = new BookMark();
        mb.mPositon = pos;
        mb.mBookID = bookItem.mID;

        // Existence is looked up by the pair of book id and position string.
        return DBAdapter.getInstance().queryByUniQuecheckBookMarkExsit(mb.mBookID, mb.mPositon);
    }

    @Override
    public boolean delBookMark(BookMark bookmark) {
        return DBAdapter.getInstance().deleteBookMark(bookmark.mID);
    }

    @Override
    public boolean delBookMarks(ArrayList<BookMark> list) {
        return DBAdapter.getInstance().deleteBookMarks(list);
    }

    @Override
    public ArrayList<ChapterItem> getChapterList(boolean force_appendall) {
        // The list is filled once from the core catalog and cached, and `force_appendall` is not
        // consulted. If the core is null on the first call, the cached list stays empty for later
        // calls.
        if (chapterList == null) {
            chapterList = new ArrayList<ChapterItem>();
            if (core != null) {
                int c = core.getCatalogCount();
                for (int i = 0; i < c; i++) {
                    chapterList.add(core.getCatalogItemByPositon(i));
                }
            }
        }
        return (ArrayList<ChapterItem>) chapterList;
    }

    @Override
    public ArrayList<BookMark> getBookMarkList() {
        return DBAdapter.getInstance().queryBookMarksA(bookItem.mID);
    }

    @Override
    public ArrayList<BookHighLight> getBookHighLight() {
        return DBAdapter.getInstance().queryHighLightsList(bookItem.mID);
    }

    @Override
    public void clearBookHighlight() {
        if (core != null)
            core.clearHighlightItems();
    }

    @Override
    public void deleteBookHighlight(LocalIdeaBean item) {
        // A `BookHighLight` is removed from the database and from the core by id and type. Any
        // other item is cast to `PercentIdeaBean` and deleted through `IdeaManager`.
        if (item == null || core == null) return;
        if (item instanceof BookHighLight) {
            DBAdapter.getInstance().deleteHighLight(item.id);
            core.deleteHighlightItem(item.id, ((BookHighLight) item).getType());
        } else {
            IdeaManager.getInstance().delete((PercentIdeaBean) item);
        }

        // The idea manager copy is handled only when it is available. A highlight's unique key is
        // rebuilt from the file unique plus its start and end positions before deletion,
        // non-private items are uploaded as deletions, and percent ideas refresh the info bar.
        if (ideaManager != null && ideaManager.get() != null) {
            if (item instanceof BookHighLight) {
                BookHighLight item2 = (BookHighLight) item;
                item2.unique = CloudHelper.getHighLight_Uni(CloudHelper.getFileUnique(getBookItem()), item2.positionS, item2.positionE);
                ideaManager.get().deleteNote(item2);
            } else if (item instanceof PercentIdeaBean) {
                ideaManager.get().deletePercengNote((PercentIdeaBean) item);
            }


            if (!item.isPrivate()) {
                ideaManager.get().uploadDel(item, false, null);
            }

            if (item instanceof PercentIdeaBean) {
                core.onRefreshInfobar();
            }
        }
    }

    @Override
    public void deleteBookHighlightOverlap() {
        // Pass 0 collects the overlapping items the core removed. Their rows are read first to
        // build cloud keys, then deleted locally, and then one cloud delete of type 2 is
        // requested. When the file unique is empty, pass 0 leaves the database rows in place.
        long[] delItems = core.deleteHighlightOverlap(0);
        if (delItems != null && delItems.length > 0) {
            String unique = CloudHelper.getFileUnique(getBookItem());
            if (!StringChecks.isEmpty(unique)) {
                ArrayList<String> uniques = new ArrayList<String>();
                // The query must come before the deletes below, because the position columns are
                // needed to build each key.
                Cursor c = DBAdapter.getInstance().queryHighLightByKeyIds(delItems);
                while (c.moveToNext()) {
                    String s = c.getString(c.getColumnIndex("positionstart"));
                    String e = c.getString(c.getColumnIndex("positionend"));
                    String uni = CloudHelper.getHighLight_Uni(unique, s, e);
                    uniques.add(uni);
                }
                c.close();
                for (int i = 0; i < delItems.length; i++) {
                    DBAdapter.getInstance().deleteHighLight(delItems[i]);
                }
                CloudSyncManager.getInstance().tryDeleteCloud(2, unique, uniques);
            }

        }

        // Pass 1 deletes each row. When the idea manager has that note, it uploads the deletion,
        // flagged by whether the remark is empty, and drops the note.
        delItems = core.deleteHighlightOverlap(1);
        if (delItems != null && delItems.length > 0) {
            for (int i = 0; i < delItems.length; i++) {
                DBAdapter.getInstance().deleteHighLight(delItems[i]);
                if (ideaManager != null && ideaManager.get() != null) {
                    BookHighLight item = ideaManager.get().getNote(delItems[i]);
                    if (item != null) {
                        item.unique = CloudHelper.getHighLight_Uni(CloudHelper.getFileUnique(getBookItem()), item.positionS, item.positionE);
                        ideaManager.get().uploadDel(item, TextUtils.isEmpty(item.remark), null);
                        ideaManager.get().deleteNote(item);
                    }
                }
            }
        }
    }

    @Override
    public long createBookHighlight(String remark, int color) {
        // Always merges remarks. Returns -1 when no highlight could be made, for example when
        // there is no core.
        BookHighLight item = createBookHighlight(remark, color, true);
        return (item == null ? -1 : item.id);
    }

    /**
     * Builds a highlight from the core's current selection, stores it, and attaches a paragraph
     * idea. It then asks the core to draw it. If the core merged overlapping highlights, the
     * absorbed rows are deleted and their remarks folded into this one, and the paragraph idea is
     * stored in every case.
     */
    public BookHighLight createBookHighlight(String remark, int color, boolean merge) {
        if (core == null) return null;
        BookHighLight item = new BookHighLight();
        item.bookId = bookItem.mID;
        item.positionS = core.getHighlightPosition(true);
        item.positionE = core.getHighlightPosition(false);
        item.summary = core.getHighlightContent(-1, 0);
        item.remark = remark;
        item.color = color;
        // The database id becomes the highlight id; the code treats -1 as a failed insert.
        item.id = DBAdapter.getInstance().insertHighLight(item);

        item.unique = CloudHelper.getHighLight_Uni(CloudHelper.getFileUnique(bookItem), item.positionS, item.positionE);
        item.mIdea = new ParagraphIdeaBean();
        // The core's chapter index is zero-based, so 1 is added; index 0 becomes chapter 1.
        item.mIdea.chapterId = core.getHighlightParagraphChapterIndex() + 1;
        item.mIdea.paragraphId = core.getHighlightParagraphID();
        item.mIdea.paragraphOffset = core.getHighlightParagraphSrcOff();
        item.mIdea.notesId = item.id;
        // With no chapter name, the label comes from the string resource with the one-based index,
        // for example index 4 gives chapter 5.
        item.mIdea.chapterName = TextUtils.isEmpty(core.getChapterNameCur()) ? String.format(APP.getString(R.string.idea_from_chapter), core.getChapIndexCur() + 1) : core.getChapterNameCur();
        item.mIdea.noteType = 2;
        if (ideaManager != null && ideaManager.get() != null) {
            if (item.id != -1) {
                ideaManager.get().addNote(item);
            }
        }

        int[] types = new int[]{0, 1};
        // The core only draws and merges when the insert gave a positive id; types 0 and 1 are
        // passed as the kinds it may merge with.
        if (item.id > 0) {
            MarkResult result = new MarkResult();
            core.createHighlight(item.id, item.getType(), 1, types, result);
            if (result.isMerged()) {
                boolean hasRemark = false;
                String remarkNew = null;
                long[] delItems = result.getDelItems();
                StringBuilder sb = new StringBuilder();

                // Reads the remark of every absorbed row. A row whose remark type is 1 sets
                // `item.hasRemark` for good, while local `hasRemark` is reassigned per row and
                // ends up reflecting the last row.
                Cursor c = DBAdapter.getInstance().queryHighLightByKeyIds(delItems);
                while (c.moveToNext()) {
                    String tmp = c.getString(c.getColumnIndex("remark"));
                    hasRemark = BookHighLight.getType(tmp) == 1;
                    if (hasRemark) {
                        item.hasRemark = true;
                        if (merge) {
                            sb.append(tmp);
                            sb.append("\n");
                        }
                    }

                }
                c.close();
                // Drops the trailing newline. Remarks "a" and "b" give "a\nb\n" then "a\nb"; a new
                // remark "c" is appended with no separator, giving "a\nbc".
                if (sb.length() > 0)
                    sb.deleteCharAt(sb.length() - 1);

                // If the merge touched a paragraph mark, that stored paragraph idea replaces the
                // fresh one, with its chapter id refreshed to one-based.
                if (result.getParagraphMarkType() != -1) {
                    ParagraphIdeaBean paragraphIdeaBean = ParagraphIdeaDao.getInstance().queryByNoteId(result.getParagraphMarkID());
                    if (paragraphIdeaBean != null) {
                        paragraphIdeaBean.chapterId = core.getHighlightParagraphChapterIndex() + 1;
                        item.mIdea = paragraphIdeaBean;
                    }
                }
                item.mIdea.noteType = 1;

                boolean priv = false;
                // `priv` becomes true if any absorbed note was private. That picks `noteType` 1
                // over 2 at the end, replacing the value set just above.
                for (int i = 0; i < delItems.length; i++) {
                    DBAdapter.getInstance().deleteHighLight(delItems[i]);
                    if (ideaManager != null && ideaManager.get() != null) {
                        BookHighLight item2 = ideaManager.get().getNote(delItems[i]);
                        if (item2 != null) {
                            item2.unique = CloudHelper.getHighLight_Uni(CloudHelper.getFileUnique(getBookItem()), item2.positionS, item2.positionE);
                            if (item2.isPrivate()) {
                                priv = true;
                            }
                            ideaManager.get().uploadDel(item2, TextUtils.isEmpty(item2.remark), null);
                            ideaManager.get().deleteNote(item2);
                        }
                    }
                }
                item.mIdea.noteType = priv ? 1 : 2;
                if (remark != null)
                    sb.append(remark);
                // The final remark is the joined text if non-empty, else "" when the last absorbed
                // row had a remark, else null.
                if (hasRemark) {
                    remarkNew = "";
                }

                // The positions widen to the merged span reported by the core, and the summary is
                // re-read for that span.
                item.positionS = result.getMarkPosS();
                item.positionE = result.getMarkPosE();
                item.summary = core.getHighlightContent((int) item.id, hasRemark ? 1 : 0);
                item.remark = sb.length() > 0 ? sb.toString() : remarkNew;
                item.style = System.currentTimeMillis();
                DBAdapter.getInstance().updateHighLight(item);

                // The unique key is rebuilt from the widened positions before a non-private
                // highlight is uploaded as an addition.
                if (ideaManager != null && ideaManager.get() != null && !item.isPrivate()) {
                    item.unique = CloudHelper.getHighLight_Uni(CloudHelper.getFileUnique(getBookItem()), item.positionS, item.positionE);
                    ideaManager.get().uploadAdd(item, TextUtils.isEmpty(item.remark), null);
                }

            }
        }
        // Runs on every path, including when the insert failed or nothing merged.
        ParagraphIdeaDao.getInstance().insert(item.mIdea);
        return item;
    }

    @Override
    public void editBookHighlightRemark(LocalIdeaBean item, String remark) {
        if (item == null) return;
        if (item instanceof BookHighLight) {
            if (core == null) return;
            BookHighLight item2 = (BookHighLight) item;
            int oldType = item2.getType();
            item2.remark = remark;
            item2.remarkSimpleFormat = StringChecks.isEmptyNull(item2.remark) ? "" : ZyEditorHelper.fromHtmlOnlyHandleEmot(item2.remark);
            DBAdapter.getInstance().updateHighLight(item2);
            core.editHighlightItem(item2.id, oldType, item2.getType());
        } else {
            item.style = System.currentTimeMillis();
            item.remark = remark;
            item.remarkSimpleFormat = StringChecks.isEmptyNull(item.remark) ? "" : ZyEditorHelper.fromHtmlOnlyHandleEmot(item.remark);
            IdeaManager.getInstance().update((PercentIdeaBean) item);
        }

    }

    @Override
    public void editBookHighlightColor(BookHighLight item, int color) {
        // Only the database row is updated here; the core is not told of the new color.
        item.color = color;
        DBAdapter.getInstance().updateHighLight(item);
    }

    @Override
    public ResponseStream getMediaStream() {
        return null;
    }

    @Override
    public int getChapterCount() {
        return core == null ? 0 : core.getCatalogCount();
    }

    @Override
    public int getPictureCreaterType() {
        return 0;
    }

    /**
     * Merges the stored highlights and percent ideas for this book, skipping either source if it
     * returns null. It sorts them with the cloud date comparator and fills each plain-text remark
     * from the HTML remark.
     */
    @Override
    public ArrayList<LocalIdeaBean> getLocalIdeas() {
        ArrayList<LocalIdeaBean> list = new ArrayList<LocalIdeaBean>();
        ArrayList<BookHighLight> highLights = DBAdapter.getInstance().queryHighLightsList(bookItem.mID);
        if (highLights != null)
            list.addAll(highLights);
        ArrayList<PercentIdeaBean> percentIdeas = IdeaManager.getInstance().queryList(bookItem.mID);
        if (percentIdeas != null)
            list.addAll(percentIdeas);
        Collections.sort(list, CloudHelper.getComparatorHighLightDate());
        if (list.size() > 0) {
            for (LocalIdeaBean bean : list) {
                bean.remarkSimpleFormat = ZyEditorHelper.fromHtmlOnlyHandleEmot(bean.remark);
            }
        }
        return list;
    }
}
