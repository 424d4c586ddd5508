/*
 * Process-wide singleton that records which shelf entries are selected in edit mode. editList
 * holds every selected BookHolder, keyed by mID. bookshelfEditList is a subset holding only the
 * folder-type entries, as judged by DBAdapter.isFolderTypeBookShelf. addItem and both removeItem
 * methods update the two maps together and then post the new selection count to each registered
 * listener on the main looper. Most methods lock the instance, and the query helpers sort the
 * selection by mBookType and mBookId.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.os.Handler;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.item.BookHolder;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.media.VoicePlayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 *	描述：书架多选管理器，在书架编辑模式下选择书或者书架的时候有用。 用一个ConcurrentHashMap来存储选中的BookHolder
 */
public class BookShelfSelection {
    /**
     * Created lazily by getInstance and shared by all callers.
     */
    private static BookShelfSelection sInstance;
    /**
     * -1 means no last selection. addItem sets it, and removing that same id resets it; clear()
     * leaves it as it is.
     */
    private long lastSelectId = -1l;
    /**
     * Upper limit on how many holders getBookCityBook returns.
     */
    private static final int MAX_SHARE_COUNT = 100;

    private ConcurrentHashMap<Long, BookHolder> editList = new ConcurrentHashMap<Long, BookHolder>();
    /**
     * Every key here is also in editList: entries are only put here when they are in editList, and
     * each removal from editList also removes the key here.
     */
    private ConcurrentHashMap<Long, BookHolder> bookshelfEditList = new ConcurrentHashMap<Long, BookHolder>();
    
    public boolean mRefreshBookDetail;

    public interface SelectCountListener {
        public void notifySelectCountChanged(int count);
    }

    private final LinkedList<SelectCountListener> listeners = new LinkedList<BookShelfSelection.SelectCountListener>();
    /**
     * Starts as Normal; only setShelfMode changes it.
     */
    private BookShelfFragment.ShelfMode shelfMode = BookShelfFragment.ShelfMode.Normal;

    /**
     * Double-checked locking, so the class lock is only taken while the instance is still null.
     */
    public static BookShelfSelection getInstance() {
        if (sInstance == null) {
            synchronized (BookShelfSelection.class) {
                if(sInstance == null) {
                    sInstance = new BookShelfSelection();
                }
            }
        }
        return sInstance;
    }

    private BookShelfSelection() {
    }

    /**
     * 添加编辑后的bookholder
     */
    public synchronized boolean addItem(BookHolder holder) {
        boolean result = false;
        if (holder != null && !editList.containsKey(holder.mID)) {
            lastSelectId = holder.mID;
            result = true;
            editList.put(holder.mID, holder);
            if(DBAdapter.isFolderTypeBookShelf(holder.mBookClass)){
                bookshelfEditList.put(holder.mID, holder);
            }
            notifyListeners();
        }
        return result;
    }
    
    /**
     * 移除编辑后的bookholder
     * @param id
     */
    public synchronized void removeItem(Long id) {
        // Listeners are only notified when something was actually removed.
        if (editList.containsKey(id)) {
            if (lastSelectId == id) {
                lastSelectId = -1l;
            }
            editList.remove(id);
            if(bookshelfEditList.containsKey(id)){
                bookshelfEditList.remove(id);
            }
            notifyListeners();
        }
    }

    /**
     * 移除编辑后的bookholder
     * @param holder
     */
    public synchronized boolean removeItem(BookHolder holder) {
        if (holder != null && editList.containsKey(holder.mID)) {
            if (lastSelectId == holder.mID) {
                lastSelectId = -1l;
            }
            editList.remove(holder.mID);
            if(bookshelfEditList.containsKey(holder.mID)){
                bookshelfEditList.remove(holder.mID);
            }
            notifyListeners();
            return true;
        }
        return false;
    }

    /**
     * * 当书架有排序的时候 更新相关的数据
     * @param bookholder
     */
    public synchronized void updateLinkedHolder(BookHolder bookholder){
        if (bookholder != null && editList != null) {
            BookHolder holder = editList.get(bookholder.mID);
            if (holder != null && holder.mID == bookholder.mID) {
                holder.mShelfOrder = bookholder.mShelfOrder;
                holder.mBookClass = bookholder.mBookClass;
                holder.mFolderOrder = bookholder.mFolderOrder;
            }
        }
    }
    /**
     * 取消选中书架
     * @param id
     */
    public synchronized void removeBookshelfEditItem(Long id){
        // Touches only the folder subset: the entry stays in editList and no listener is notified.
        if(bookshelfEditList.containsKey(id)){
            bookshelfEditList.remove(id);
        }
    }
    /**
     * 添加选中的书架
     * @param holder
     */
    public synchronized void addBookShelfEidtItem(BookHolder holder) {
        // Adds only a holder that is already selected and is folder-type, which keeps the subset
        // rule; listeners are not notified.
        if (holder != null && !bookshelfEditList.containsKey(holder.mID)
                && editList.containsKey(holder.mID) && DBAdapter.isFolderTypeBookShelf(holder.mBookClass)) {
            bookshelfEditList.put(holder.mID, holder);
        }
    }

    /**
     * 判断当前holder是否已经被选中
     */
    public synchronized boolean isContainItem(Long id) {
        return editList.containsKey(id);
    }

    /**
     * 清除所有选中的holder
     */
    public synchronized void clear() {
        editList.clear();
        bookshelfEditList.clear();
        notifyListeners();
    }

    /**
     * 获得选中列表的个数
     */
    public synchronized int getEditSize() {
        return editList.size();
    }

    /**
     * Counts only selected folder-type entries.
     */
    public synchronized int getBookshelfEditSize(){
        return bookshelfEditList.size();
    }

    /**
     * 获得选中列表的中书籍的个数
     */
    public synchronized int getBooksEditSize(){
        // Counts every entry in editList, folders included, so it always equals getEditSize.
        return editList == null ? 0: editList.size();
    }
   
    /**
     * 返回选中的列表
     */
    public ConcurrentHashMap<Long, BookHolder> getEditList() {
        // Returns the live map, so changes made through it skip the lock, the folder subset and
        // the listeners.
        return editList;
    }
    
    /**
     * Snapshot of the map only: the BookHolder objects are shared with editList.
     */
    public ConcurrentHashMap<Long, BookHolder> getCloneEditList() {
        ConcurrentHashMap<Long, BookHolder>  temEditList = new ConcurrentHashMap<Long, BookHolder>();
        temEditList.putAll(editList);
        return temEditList;
    }
    
    /**
     * 注册选中个数变化的监听器
     */
    public synchronized void addSelectCountChangeListener(SelectCountListener listener) {
        listeners.add(listener);
    }

    /**
     * 注销选中个数变化的监听器
     */
    public synchronized void removeSelectCountChangeListener(SelectCountListener listener) {
        listeners.remove(listener);
    }

    /**
     * Makes one post per listener. The count is read when each Runnable runs, not when it is
     * posted, so three quick additions may report the final count three times.
     */
    private synchronized void notifyListeners() {
        final Handler handler = new Handler(APP.getAppContext().getMainLooper());
        for (final SelectCountListener listener : listeners) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.notifySelectCountChanged(editList.size());
                }
            });
        }
    }

    /**
     * 返回所有选中的key
     */
    public synchronized List<Long> getAllKey() {
        // Keys come back in ConcurrentHashMap iteration order, which has no defined sequence.
        List<Long> keyList = new ArrayList<Long> ();
        Set<Map.Entry<Long, BookHolder>> entries = editList.entrySet();
        for (Map.Entry<Long, BookHolder> map : entries)
        {
            keyList.add(map.getKey());
        }
        return keyList;
    }

    /**
     * 返回所有选中的value
     */
    public synchronized List<BookHolder> getAllValue() {
        List<BookHolder> valueList = new ArrayList<BookHolder>();
        Set<Map.Entry<Long, BookHolder>> entries = editList.entrySet();
        for (Map.Entry<Long, BookHolder> map : entries) {
            valueList.add(map.getValue());
        }
        return valueList;
    }

    /**
     * 以链表返回所有选中的value
     */
    public synchronized LinkedList<BookHolder> getLinkList() {
        LinkedList<BookHolder> keyList = new LinkedList<BookHolder>();
        Collection<BookHolder> Values = editList.values();
        for (BookHolder bookHolder : Values) {
            keyList.add(bookHolder);
        }
        return keyList;
    }
    
    public synchronized BookShelfFragment.ShelfMode getShelfMode() {
        return shelfMode;
    }
    
    public synchronized void setShelfMode(BookShelfFragment.ShelfMode shelfMode) {
        this.shelfMode = shelfMode;
    }
    
    /**
     * Gathers holders whose mBookId is not 0, up to MAX_SHARE_COUNT. Example: with 120 such
     * holders, 100 are returned, and the 101st shows the toast once and stops the loop. With
     * exactly 100 holders no toast is shown.
     */
    public synchronized ArrayList<BookHolder> getBookCityBook(){
        ArrayList<BookHolder> datas = new ArrayList<BookHolder>();
        Set<Map.Entry<Long, BookHolder>> entries = editList.entrySet();
        for (Iterator<Map.Entry<Long, BookHolder>> iterator = entries.iterator();
                iterator.hasNext();) {
            Map.Entry<Long, BookHolder> entry = iterator.next();
            BookHolder holder = entry.getValue();
            if(!"0".equalsIgnoreCase(String.valueOf(holder.mBookId))) {
                if(datas.size() < MAX_SHARE_COUNT){
                    datas.add(holder);
                } else {
                    APP.showToast(APP.getString(R.string.bookshelf_share_most_book));
                    break;
                }
            }
        }
        return datas;
    }
    /**
     * 选中的列表中是否全是本地书籍或听书书籍
     */
    public boolean isSelectVoiceOrLocal(){
        // True when every selected holder either has bookId 0 or has type 26 or 27 with a positive
        // bookId. An empty selection also gives true, because the loop never rejects anything.
        // This method takes no lock.
        boolean b = false;
        if (editList != null) {
            Collection<BookHolder> allBook = editList.values();
            for(BookHolder holder : allBook){
                if(holder == null ||(!(holder.mBookId == 0 || (( holder.mBookType == 26 
                        || holder.mBookType == 27) && ( holder.mBookId > 0))))){
                    return false;
                }
            }
            b = true;
        }
        return b;
    }
    /**
     * 选中的列表中只有和听书相关的书籍
     */
    public boolean isSelectVoiceOnly() {
        // Stricter than isSelectVoiceOrLocal: every holder must be type 26 or 27 with a positive
        // bookId, and an empty selection still returns true.
        boolean b = false;
        if (editList != null) {
            Collection<BookHolder> allBook = editList.values();
            for (BookHolder holder : allBook) {
                if (holder == null
                        || (!((holder.mBookType == 26 || holder.mBookType == 27) && (holder.mBookId > 0)))) {
                    return false;
                }
            }
            b = true;
        }
        return b;
    }

    /**
     * 判断选中的列表是否全是本地书（bookId为0）或类型为29的书籍
     */
    public boolean isOnlySelectVoiceAndLocal() {
        // Each holder must have bookId 0 or type 29; an empty selection returns true.
        boolean b = false;
        if (editList != null) {
            Collection<BookHolder> allBook = editList.values();
            for (BookHolder holder : allBook) {
                if (holder == null || !(holder.mBookId == 0 || holder.mBookType == 29)) {
                    return false;
                }
            }
            b = true;
        }
        return b;
    }

    /**
     * 选中的列表中有正在播放的书籍，目前始终返回false
     */
    public boolean isSelectVoicePlaying() {
        return false;
    }
    /**
     * 选中的列表中有正在播放的专辑
     */
    public boolean isSelectAlbumPlaying(){
        // Returns false when the player has no current task. Otherwise it compares each selected
        // holder's mBookId with the task's mBookId and stops at the first match.
        boolean b = false;
        if (editList == null) {
            return b;
        }
        
        ChapterBean mPlayTasker = VoicePlayer.getInstance().mPlayTasker;
        if (null == mPlayTasker) {
            return b;
        }
        
        long playBookId = mPlayTasker.mBookId;
        
        BookHolder holder;
        Collection<BookHolder> allBook = editList.values();
        for (Iterator iter = allBook.iterator(); iter.hasNext();) {
            holder = (BookHolder) iter.next();
            if (holder == null) 
                continue;
            if (holder.mBookId == playBookId) {
                b = true;
                break;
            }
        }
        return b;
    }
    
    /**
     * 返回选中列表中非听书书籍的个数
     */
    public int getSelectSizeWithoutVoice() {
        // Counts holders whose type is neither 26 nor 27. Example: types 1, 26, 27 and 5 give 2.
        int no_book_size = 0;
        if (editList == null) {
            return no_book_size;
        }
        Collection<BookHolder> allBook = editList.values();
        for (Iterator iter = allBook.iterator(); iter.hasNext();) {
            BookHolder holder = (BookHolder) iter.next();
            if (holder == null) {
                continue;
            }
            if (holder.mBookType != 26 && holder.mBookType != 27) {
                no_book_size++;
            }
        }
        return no_book_size;
    }
    /**
     *  返回选中列表的个数
     * @return
     */
    public int getSelectSize() {
        return editList == null ? 0: editList.size();
    }
   
    /**
     * 返回选中列表中一个非空holder的ID
     * @return
     */
    public long getNoneEmptyBookid(){
        // Returns the mID, not the mBookId, of the first holder in iteration order, so which one
        // comes back is not fixed. It returns -1 when nothing is selected.
        long noneemptyId = -1;
        if (editList != null) {
            Collection<BookHolder> allBook = editList.values();
            for(BookHolder holder : allBook){
                if(holder != null){
                    noneemptyId = holder.mID;
                    break;
                }
            }
        }
        return noneemptyId;
    }

    /**
     * 获取最后添加的选中的id
     */
    public long getLastSelectId() {
        return lastSelectId;
    }
}
