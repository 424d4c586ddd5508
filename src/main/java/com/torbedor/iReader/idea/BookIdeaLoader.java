/*
 * Loads, counts and caches the ideas attached to highlighted paragraphs of one book, combining the
 * user's local highlight remarks with ideas fetched page by page from the server. loadList posts a
 * paragraph query through IdeaParagraphParser, stores each page in ServerIdeaTable inside
 * onSuccessOnThread, accumulates pages in serverIdeas and hands merged results to the listener.
 * The counting and list hooks all read the same ParagraphGroup, so setParagraphGroup must be
 * called first; until then they fall back to local counts or null lists. Starting a new load or
 * calling exit cancels any request still pending.
 */
package com.torbedor.iReader.idea;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.idea.bean.IdeaParagraphBody;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.idea.bean.ParagraphGroup;
import com.torbedor.iReader.idea.bean.ParagraphHolder;
import com.torbedor.iReader.idea.bean.TopicIdea;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.net.BaseHttpRequest;

import app.cloud.sync.CloudHelper;
import app.idea.db.IdeaDatabase;
import app.idea.db.ServerIdeaTable;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/** @Description 一本书的想法数据加载 */
public class BookIdeaLoader extends BaseIdeaLoader<BookHighLight> {

    /**
     * Lookup of highlights by chapter and paragraph. While it is null, every holder-based check
     * treats a highlight as not being the paragraph's minimum one.
     */
    private ParagraphGroup paragraphGroup;// 划线组合

    /**
     * The request in flight. It is cleared on success, failure or cancel, so cancelLoadList only
     * ever cancels a live request.
     */
    private IdeaParagraphParser request;

    /**
     * Server ideas for the current paragraph, accumulated across pages: page 1 replaces the list
     * and later pages append to it.
     */
    private ArrayList<TopicIdea> serverIdeas;

    public BookIdeaLoader(BookItem book, TreeSet delteSet) {
        super(book, delteSet);
        // This flag is passed to ServerIdeaTable.delete when page 1 clears the cached rows.
        isMergeMode = false;
    }

    public void setParagraphGroup(ParagraphGroup paragraphGroup) {
        this.paragraphGroup = paragraphGroup;
    }

    @Override
    protected String getNumUrl() {
        return URL.URL_IDEA_NUM_PARAGRAPH;
    }

    @Override
    protected String getContentUrl() {
        return URL.URL_IDEA_LIST_PARAGRAPH_V720;
    }

    @Override
    protected String getPageKey() {
        return null;
    }

    @Override
    public void loadList(final int chapterId, final Double groupId, final BookHighLight note, final int num, final int pageSize, String uuids, final IdeaManager.OnIdeasLoadedListener listener) {
        // With no book id there is nothing to query, so the listener is told the load succeeded,
        // is empty and is finished.
        if (bookItem == null || bookItem.mBookID == 0) {
            if (listener != null) {
                listener.onIdeasLoaded(true, null, num, 0, true);
            }
            return;
        }

        // Drops any earlier paragraph request so that a late response cannot mix its pages into
        // this load.
        cancelLoadList();
        request = new IdeaParagraphParser(bookItem.mBookID, chapterId, groupId);
        request.setOnHttpJsonEventListener(new JsonResponseListener<IdeaParagraphBody>() {
            @Override
            public JsonResponse<IdeaParagraphBody> onSuccessOnThread(JsonResponse<IdeaParagraphBody> resoult) {
                // Local public remarks that this user has not yet synced to the server become
                // placeholder ideas. When such a list comes back, or the server sent no list, it
                // replaces the body's idea list, so the cache insert and onSuccess below both use
                // it.
                ArrayList<TopicIdea> addList = getFilteredServerList(chapterId, groupId, note, resoult.body.getIdeaBeanList());

                if (resoult.body.getIdeaBeanList() == null || addList != null) {
                    resoult.body.setServerIdeaData(addList);
                }
                IdeaDatabase.getInstance().openOrCreateDatabase(false);

                // The first page clears the cached rows for this chapter and group before the new
                // rows are inserted, so stale ideas from an earlier load do not survive.
                if (num == 1) {
                    ServerIdeaTable.getInstance().delete(bookItem.mBookID, isMergeMode, chapterId, groupId);
                }

                ServerIdeaTable.getInstance().insert(filterServerList(chapterId, groupId, resoult.body.getIdeaBeanList()));

                return resoult;
            }

            @Override
            public void onSuccess(JsonResponse<IdeaParagraphBody> resoult) {
                if (num == 1) {
                    serverIdeas = resoult.body.getIdeaBeanList();
                } else {
                    if (serverIdeas == null) {
                        serverIdeas = new ArrayList<TopicIdea>();
                    }

                    serverIdeas.addAll(resoult.body.getIdeaBeanList());
                }

                HashMap<Double, ArrayList<TopicIdea>> groupData = new HashMap<Double, ArrayList<TopicIdea>>();
                groupData.put(groupId, serverIdeas);
                // The count is pushed only once every page has arrived, so it uses the full
                // accumulated list. For example, pageSize 20, num 3 and total 45 give 60 >= 45.
                // The same test sets isEnd.
                if (pageSize * num >= resoult.body.getTotal()) {
                    numBean.changeNumByServer(chapterId, groupData, resoult.body.getTotal());
                }

                boolean isEnd = pageSize * num >= resoult.body.getTotal();
                if (listener != null) {
                    // The listener receives only this page's ideas merged with the local ones,
                    // while serverIdeas keeps every page.
                    listener.onIdeasLoaded(true, getMergedIdeaList(chapterId, groupId, note, resoult.body.getIdeaBeanList()), num, resoult.body.getTotal(), isEnd);
                }
                request = null;
            }

            @Override
            public void onFail(int code, String message) {
                if (listener != null) {
                    listener.onIdeasLoaded(false, null, num, 0, false);
                }
                request = null;
            }

            @Override
            public void onHttpEvent(BaseHttpRequest absHttpChannel, int what, Object arg) {

            }
        });
        // The form body is built as key=value pairs and sent UTF-8 encoded; uuids goes only with
        // page 1.
        String valueStr = getValueParam(chapterId, groupId, note, num, pageSize);
        StringBuffer sb = new StringBuffer();
        sb.append("bookId=" + bookItem.mBookID);
        sb.append("&usr=" + Account.getInstance().getUserName());
        sb.append("&chapterId=" + chapterId);
        sb.append("&size=" + pageSize);
        sb.append("&value=" + valueStr);
        sb.append("&page=" + num);
        if (num == 1) {
            sb.append("&uuids=" + uuids);
        }
        try {
            request.getUrlString(URL.appendURLParam(getContentUrl()), sb.toString().getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getNum(int chapterId, Double paragraphId, BookHighLight note) {

        int totalNum = 0;
        // With the idea switch off or no book id, only the note's own remark counts, giving 0 or
        // 1.
        if (!SPHelper.getInstance().isIdeaSwitchOn() || bookItem.mBookID == 0) {
            totalNum = getLocalNum(chapterId, paragraphId, note);
        } else if (note == null) {
            totalNum = getTotalNum(chapterId, paragraphId, note);
        } else {
            // For a note, server ideas are counted only on the paragraph's minimum highlight, so
            // they are not repeated on every highlight, and public ideas already held locally are
            // subtracted. For example, serverNum 5, publicSize 2 and localNum 1 give count 4.
            // holder is non-null here because isMinHighLight is true only when the same lookup
            // found one.
            int serverNum = getTotalNum(chapterId, paragraphId, note);
            int localNum = getLocalNum(chapterId, paragraphId, note);
            int count = 0;
            ParagraphHolder holder = null;

            {
                if (paragraphGroup != null) {
                    holder = paragraphGroup.getHolder(chapterId, paragraphId);
                }
            }

            if (isMinHighLight(chapterId, paragraphId, note)) {
                count = serverNum - holder.getPublicSize() + localNum;
                totalNum = Math.max(localNum, count);
            } else {
                totalNum = localNum;
            }
        }
        return totalNum;
    }

    /** 获取本地保存的想法 */
    @Override
    protected int getLocalNum(int chapterId, Double paragraphId, BookHighLight note) {
        // A highlight holds at most one remark, so the count is 1 when the remark has text and 0
        // otherwise.
        return (note != null && !TextUtils.isEmpty(note.remark)) ? 1 : 0;
    }

    /** 本地私密想法 */
    @Override
    protected int getGroupNum(int chapterId, Double paragraphId, BookHighLight note) {
        return (note != null && !TextUtils.isEmpty(note.remark) && note.isPrivate()) ? 1 : 0;
    }

    /** 线上想法数 */
    @Override
    protected int getNumFromMap(ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> num, int chapterId, Double paragraphId, BookHighLight note) {
        // Looks up the chapter and then the paragraph; a null map or a missing chapter or
        // paragraph counts as 0. paragraphId must be non-null whenever the map is given, because
        // it is unboxed.
        int serverNum = 0;
        if (num != null) {
            ConcurrentHashMap<Double, Integer> paras = num.get(chapterId);
            Integer number = paras == null ? null : paras.get(paragraphId.doubleValue());
            serverNum = (number == null ? 0 : number);
        }
        return serverNum;

    }

    @Override
    protected ArrayList<LocalIdeaBean> getLocalList(int chapterId, Double paragraphId, BookHighLight note) {
        ArrayList<LocalIdeaBean> localIdeaList = null;
        if (note != null) {
            // The unique key is recomputed from the book file and the note's start and end
            // positions and written back onto the note. The note is then returned as the single
            // local idea.
            String fileUnique = CloudHelper.getFileUnique(bookItem);
            note.unique = CloudHelper.getHighLight_Uni(fileUnique, note.positionS, note.positionE);
            localIdeaList = new ArrayList<LocalIdeaBean>();
            localIdeaList.add(note);
        }
        return localIdeaList;
    }

    @Override
    protected ArrayList<TopicIdea> getServerList(int chapterId, Double paragraphId, BookHighLight note) {

        {
            // A note linked to an idea uses that idea's paragraph id. It gets no server list
            // unless it is the paragraph's minimum highlight, which matches the rule in getNum.
            if (note != null && note.mIdea != null) {
                paragraphId = note.mIdea.paragraphId;
                if (!isMinHighLight(chapterId, paragraphId, note)) {
                    return null;
                }
            }
        }

        return ServerIdeaTable.getInstance().queryParagraphList(bookItem.mBookID, chapterId, paragraphId);
    }

    @Override
    protected String getValueParam(int chapterId, Double groupId, BookHighLight note, int num, int pageSize) {
        // A BigDecimal built from the double prints its exact value without a trailing .0; for
        // example, 3.0 gives "3" and 2.5 gives "2.5".
        BigDecimal bd = new BigDecimal(groupId.doubleValue());


        return String.valueOf(bd);
    }

    @Override
    protected ArrayList<TopicIdea> getFilteredServerList(int chapterId, Double groupId, BookHighLight note, ArrayList<TopicIdea> serverList) {
        ArrayList<TopicIdea> addList = null;
        String uid = Account.getInstance().getUserName();
        // Without a paragraph group or a logged-in user nothing can be matched, so null is
        // returned rather than an empty list.
        if (paragraphGroup == null || TextUtils.isEmpty(uid)) {
            return null;
        }

        {
            ParagraphHolder holder = paragraphGroup.getHolder(chapterId, groupId);
            if (holder == null) {
                return null;
            }
            addList = new ArrayList<TopicIdea>();
            Iterator<BookHighLight> iterator = holder.getMap().values().iterator();
            while (iterator.hasNext()) {
                BookHighLight highLight = iterator.next();
                // Fills in a missing unique key so it can be compared with the server's
                // uniqueCheck.
                if (TextUtils.isEmpty(highLight.unique)) {
                    highLight.unique = CloudHelper.getHighLight_Uni(CloudHelper.getFileUnique(bookItem), highLight.positionS, highLight.positionE);
                }
                if (highLight.isPrivate() || TextUtils.isEmpty(highLight.remark)) {
                    // 私密
                    continue;
                }
                boolean isServerContains = false;
                if (serverList != null) {
                    for (int i = 0; i < serverList.size(); i++) {
                        TopicIdea serverIdeaBean = serverList.get(i);
                        // A server idea counts as the same remark only if it belongs to the
                        // current user and has the same unique key.
                        if (serverIdeaBean.user_id.equals(uid) && serverIdeaBean.uniqueCheck.equals(highLight.unique)) {
                            // 服务器有
                            isServerContains = true;
                            break;
                        }
                    }
                }

                if (!isServerContains) {
                    // The placeholder carries only the unique key of the unsynced remark.
                    TopicIdea ideaBean = new TopicIdea();
                    ideaBean.uniqueCheck = highLight.unique;
                    addList.add(ideaBean);
                }
            }
        }

        return addList;
    }

    @Override
    protected boolean isValidUnique(int chapterId, Double groupId, String unique) {
        // Requires setParagraphGroup to have been called. Returns true when the group holds a
        // highlight with this unique key in this chapter and group.
        if (paragraphGroup.get(chapterId, groupId, unique) == null) {
            return false;
        }
        return true;
    }

    /**
     * True only when a holder exists for the paragraph and that holder reports this note as its
     * minimum highlight.
     */
    private boolean isMinHighLight(int chapterId, Double paragraphId, BookHighLight note) {

        {
            ParagraphHolder holder = null;
            if (paragraphGroup != null) {
                holder = paragraphGroup.getHolder(chapterId, paragraphId);
            }
            return holder != null && holder.isMinHighLight(note);
        }
    }

    /**
     * Called before every new load and on exit.
     */
    public void cancelLoadList() {
        if (request != null) {
            request.cancel();
            request = null;
        }
    }

    @Override
    public void exit() {
        // Base cleanup runs first, then the pending paragraph request is cancelled.
        super.exit();
        cancelLoadList();
    }

}
