package com.torbedor.iReader.read.Search;

import android.os.Handler;
import android.os.Looper;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.JNIPositionContent;
import com.torbedor.iReader.JNI.runtime.LayoutCore;

import java.util.ArrayList;

/**
 * Full-text search in the open book. The text is read from the engine a block of lines at a time
 * on a worker thread, words that run on over a line's end found too; the places found come in pages of {@link #PAGE_SIZE}, and the listener hears,
 * on the main thread, when a search starts, when places were added, and when a page is full
 * (more may follow, {@link #searchMore()}) or the book's end was reached.
 */
public class Searcher {

    public interface OnSearchListener {
        void onSearchStart();

        void onSearchComplete(boolean end, boolean findItem);

        void onSearchChange();
    }

    public static final int PAGE_SIZE = 50;
    private static final int LINES_PER_READ = 200;

    private final LayoutCore mCore;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<SearchItem> mItems = new ArrayList<SearchItem>();
    private OnSearchListener mListener;
    private String mKeywords;
    private String mNextPosition;
    private int mSelect = -1;
    /** Raised for every new search, reset and exit; a worker whose number is old stops. */
    private volatile int mGeneration;

    public Searcher(LayoutCore core) {
        mCore = core;
    }

    public void setListener(OnSearchListener listener) {
        mListener = listener;
    }

    public String getSearchKeywords() {
        return mKeywords;
    }

    public ArrayList<SearchItem> getItems() {
        return mItems;
    }

    /** Searches the book from its start for the words. */
    public void search(String keywords) {
        reset();
        if (keywords == null || keywords.trim().length() == 0) {
            return;
        }
        mKeywords = keywords.trim();
        mNextPosition = core.createPosition(0, 0, false);
        if (mListener != null) {
            mListener.onSearchStart();
        }
        searchMore();
    }

    /** Looks for the next page of places, from where the last page ended. */
    public void searchMore() {
        if (mKeywords == null || mNextPosition == null) {
            return;
        }
        final int generation = mGeneration;
        final String keywords = mKeywords;
        final String from = mNextPosition;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<SearchItem> found = new ArrayList<SearchItem>();
                String position = from;
                JNIPositionContent prev = null;
                while (position != null && found.size() < PAGE_SIZE && generation == mGeneration) {
                    JNIPositionContent[] lines = mCore.getTTSContent(position, 1, LINES_PER_READ);
                    if (lines == null || lines[0] == null) {
                        look(keywords, prev, null, found);
                        position = null;
                        break;
                    }
                    for (JNIPositionContent line : lines) {
                        if (line == null) {
                            break;
                        }
                        look(keywords, prev, line, found);
                        prev = line;
                        // With the page full, the next page starts at the line not looked at yet.
                        position = found.size() < PAGE_SIZE ? line.posEnd : line.posStart;
                        if (found.size() >= PAGE_SIZE) {
                            break;
                        }
                    }
                }
                final String end = position;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (generation != mGeneration) {
                            return;
                        }
                        mNextPosition = end;
                        mItems.addAll(found);
                        if (mListener != null) {
                            if (!found.isEmpty()) {
                                mListener.onSearchChange();
                            }
                            mListener.onSearchComplete(end == null, !mItems.isEmpty());
                        }
                    }
                });
            }
        }).start();
    }

    /** The words where the line starts them, also when they run on into the next line. */
    private static void look(String words, JNIPositionContent line, JNIPositionContent next, ArrayList<SearchItem> found) {
        if (line == null || line.content == null) {
            return;
        }
        String joined = line.content + (next == null || next.content == null ? "" : next.content);
        int at = joined.indexOf(words);
        if (at >= 0 && at < line.content.length()) {
            found.add(new SearchItem(line.posStart, at + words.length() > line.content.length() ? joined : line.content));
        }
    }

    /** The place picked from the list; the page turns go on from it. */
    public void setSelectPosition(int index) {
        mSelect = index;
    }

    public void gotoNextPage() {
        gotoItem(mSelect + 1);
    }

    public void gotoPrevPage() {
        gotoItem(mSelect - 1);
    }

    private void gotoItem(int index) {
        if (index < 0 || index >= mItems.size()) {
            return;
        }
        mSelect = index;
        mCore.onGotoPosition(mItems.get(index).mSearchPositionS);
        mCore.onRefreshPage(false);
    }

    /** Forgets the places found, e.g. after the text was converted or laid out anew. */
    public void reset() {
        mGeneration++;
        mItems.clear();
        mKeywords = null;
        mNextPosition = null;
        mSelect = -1;
    }

    /** Stops a running search; the places found stay for the page turns. */
    public void exit() {
        mGeneration++;
    }
}
