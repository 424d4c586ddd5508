/*
 * Counts and pages one book's ideas for a chapter, grouped by reading position as percent keys.
 * Counts come from the PercentGroup given to setPercentGroup and from per-chapter maps of percent
 * key to idea count, where a fraction range start..end is matched against keys scaled by RATE.
 * loadList drives paging: buildPercentKeys picks the percent keys for the next request, the reply
 * is stored in ServerIdeaTable on the worker callback, then merged into serverIdeaMap and handed
 * to the listener. The paging state in requestPage, currentPage, totalPages and pageBoundaries
 * persists across calls and is reset only when page 1 is requested.
 */
package com.torbedor.iReader.idea;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.idea.bean.IdeaBodyBean;
import com.torbedor.iReader.idea.bean.IdeaItem;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.idea.bean.PercentGroup;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.idea.bean.TopicIdea;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.BaseHttpRequest;

import java.math.BigDecimal;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import app.idea.db.IdeaDatabase;
import app.idea.db.ServerIdeaTable;

/**
 * 对所有想法做百分比聚合，适用于单本书维度加载
 *
 */
public class PercentIdeaLoader extends BaseIdeaLoader {
    /**
     * 获取idea条数
     * @param chapterIndex  章节Index
     * @param end 结束百分比
     * @param start 起始百分比
     * @return 数量
     */
    public int getNum(int chapterIndex, Double end, Double start) {
        int number = 0;
        // With the switch off or no server book id, only local ideas are counted; a zero from
        // getTotalNum also falls back to the local count instead of adding the server count.
        if (SPHelper.getInstance().isIdeaSwitchOn() && bookItem.mBookID != 0) {
            int totalIdeaCount = getTotalNum(chapterIndex, end, start);
            if (totalIdeaCount == 0) {
                number = getLocalNum(chapterIndex, end, start);
            } else {
                int serverIdeaCount = getServerNum(chapterIndex, end, start);
                number = totalIdeaCount + serverIdeaCount;
            }
        } else {
            number = getLocalNum(chapterIndex, end, start);
        }
        return number;
    }

    /**
     * 获取本地idea条数
     * @param chapterIndex  章节Index
     * @param end 结束百分比
     * @param start 起始百分比
     * @return 数量
     */
    protected int getLocalNum(int chapterIndex, Double end, Double start) {
        return percentGroup.getNum(chapterIndex, end, start, false);
    }

    /**
     * 获取远端idea条数
     * @param chapterIndex  章节Index
     * @param end 结束百分比
     * @param start 起始百分比
     *  @return 数量
     */
    protected int getServerNum(int chapterIndex, Double end, Double start) {
        return percentGroup.getNum(chapterIndex, end, start, true);
    }

    /**
     * 远端idea条数
     * @param numMap 服务端映射关系
     * @param chapterIndex 章节 Index
     * @param end 结束百分比
     * @param start 起始百分比
     *  @return 数量
     */
    protected int countPercentIdeas(ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> numMap, int chapterIndex,
            Double end, Double start) {
        int count = 0;
        if (numMap != null) {
            ConcurrentHashMap<Double, Integer> percentIdeaMap = numMap.get(chapterIndex);
            if (percentIdeaMap == null) {
                return 0;
            }
            Set<Double> keys = ((AbstractMap<Double, Integer>) percentIdeaMap).keySet();
            Iterator<Double> iterator = keys.iterator();
            for (; iterator.hasNext();) {
                Double key = iterator.next();
                // Keys are percents, so the fractions are scaled by 100: start 0.1 and end 0.2
                // select keys in (10, 20], excluding 10 and including 20. Start is converted to
                // float before scaling, while end stays double.
                if (key != null && key > (start.floatValue() * 100.0F) && key <= end * 100) {
                    Integer valueCount = percentIdeaMap.get(key);
                    count += valueCount == null ? 0 : valueCount;
                }
            }
        }
        return count;
    }

    /**
     * 查询本地idea bean list
     * @param chapterIndex  章节Index
     * @param end 结束百分比
     * @param start 起始百分比
     *    @return list
     */
    protected ArrayList<LocalIdeaBean> queryLocalIdeas(int chapterIndex, Double end, Double start) {
        ArrayList<LocalIdeaBean> percentList = null;
        // The local query takes the raw fractions, while the server table query below takes them
        // scaled by RATE.
        ArrayList<PercentIdeaBean> list = app.idea.db.IdeaManager.getInstance().queryList(bookItem.mID, chapterIndex, start, end);
        // A null query result is passed on as null rather than as an empty list.
        if (list != null) {
            percentList = new ArrayList<LocalIdeaBean>();
            percentList.addAll(list);
        }
        return percentList;
    }

    /**
     * 查询远端idea bean list
     * @param chapterIndex  章节Index
     * @param end 结束百分比
     * @param start 起始百分比
     * @return list
     */
    protected ArrayList<TopicIdea> queryServerIdeas(int chapterIndex, Double end, Double start) {
        ArrayList<TopicIdea>  mList =  ServerIdeaTable.getInstance().queryPercentList(bookItem.mBookID, chapterIndex, start*RATE, end*RATE);
        return mList;
    }

    /**
     * 构建url分页所需要的百分比
     * @param chapterIndex  章节Index
     * @param end 结束百分比
     * @param start 起始百分比
     * @return 百分比字符串
     */
    protected String buildPercentKeys(int chapterIndex, Double end, Double start, int page, int num) {
        // Null means no count data is available for the chapter; an empty string below means no
        // percent key is left to request.
        if(numBean == null || numBean.getNumMap() == null || end == null ) {
            return null;
        }
        ConcurrentHashMap<Double, Integer> percentIdeaMap = numBean.getNumMap().get(chapterIndex);
        if (percentIdeaMap == null) {
            return null;
        }
        // Boundaries are computed once per paging run; loadList sets totalPages back to -1
        // whenever page 1 is requested.
        if (totalPages == -1) {
            //compute page number
            totalPages =  computePageBoundaries(percentIdeaMap, end, start);
        }
        // A percent page holds up to percentsPerPage keys, and its boundary is the largest idea
        // count among them, so once (requestPage - 1) * num reaches it every key on that page is
        // fully fetched. Example: num 20, boundary 30, requestPage 3 gives 40 >= 30, so paging
        // moves to the next percent page at request page 1.
        if (currentPage - 1 < pageBoundaries.size() && (requestPage - 1) * num >= pageBoundaries.get(currentPage - 1)){
            //now go to next percent page
            requestPage = 1;
            currentPage +=1;
        }
        if (currentPage > totalPages) {
            return "";
        }
        Set<Double> keys = ((AbstractMap<Double, Integer>) percentIdeaMap).keySet();
        Iterator<Double> iterator = keys.iterator();
        StringBuffer percents = new StringBuffer();
        // i counts in-range keys so that those of earlier percent pages are skipped; k counts keys
        // examined for this page, including ones left out below, capping them at percentsPerPage.
        int k = 1;
        for (int i = 0; iterator.hasNext() && k <= percentsPerPage;) {
            Double key = iterator.next();
            if (key > (start.floatValue() * 100.0F) && key <= end * RATE) {
                i++;
                if (i > percentsPerPage * (currentPage - 1)) {
                    // new BigDecimal(double) prints the exact decimal expansion of the key.
                    BigDecimal bigDec = new BigDecimal(key);
                    int ideaCountInPercent = percentIdeaMap.get(key).intValue();
                    //group idea count less than idea list (requestPage - 1) * num
                    if(ideaCountInPercent > (requestPage-1) * num) {

                        percents.append(bigDec).append(",");
                    }
                    k++;
                }
            }
        }
        if (TextUtils.isEmpty(percents.toString())) {
            return "";
        }
        // Removes the trailing comma, giving a list such as 10,12.5.
        if (percents.length() > 1) {
            percents.deleteCharAt(percents.length() - 1);
        }
        return percents.toString();
    }


    /**
     * 构建url分页请求page
     * @return 分页请求page
     */
    @Override
    protected String getPageKey() {
        // This is the page within the current percent page; onSuccess advances it after each
        // reply.
        return String.valueOf(requestPage);
    }

    /**
     * 合并服务端结果，此方法不使用，为了方法统一
     * @param  chapterIndex  章节Index
     * @param  end  结束百分比
     * @param  start  起始百分比
     * @param  serverList  服务端结果list
     * @return 合并后的结果list
     */
    protected ArrayList<TopicIdea> mergeServerIdeas(int chapterIndex, Double end, Double start, ArrayList<TopicIdea> serverList){
        return null;
    }

    /**
     * 校验是否存在本地
     * @param chapterIdx 章节id
     * @param start 百分比分组
     * @param unique 唯一
     * @return 是否存在本地
     */
    @Override
    protected boolean isValidUnique(int chapterIdx, Double start, String unique) {
        // Only the unique value is checked against the local database; the chapter and percent
        // arguments are not used.
        return app.idea.db.IdeaManager.getInstance().queryExist(unique);
    }


    /**
     * Converts a position fraction between 0 and 1 to the percent scale of the count map keys and
     * the server table.
     */
    public static final int RATE = 100;

    /**
     * Server ideas by percent group, collected across the pages of one loadList run: page 1
     * replaces it and later pages append to it.
     */
    private HashMap<Double, ArrayList<TopicIdea>> serverIdeaMap;

    /**
     *每页展示的百分比数量
     */
    private int percentsPerPage = 14;
    /**
     *分页请求的页码
     **/
    private int requestPage = 1;

    /**
     * The request in flight; it is cleared on success, failure or cancellation.
     */
    private PercentIdeaRequest httpRequest;

    private PercentGroup percentGroup;

    /**
     * -1 means the boundaries are not yet computed. currentPage is 1-based, and pageBoundaries
     * holds one maximum idea count per percent page.
     */
    private int totalPages= -1;
    private int currentPage = 1;
    private ArrayList<Double> pageBoundaries = new ArrayList<>();

    public PercentIdeaLoader(BookItem book, TreeSet delIdeaSet) {
        super(book, delIdeaSet);
        // This flag is passed to ServerIdeaTable.delete when the first page replaces stored rows.
        isMergeMode = true;
    }

    public void setPercentGroup(PercentGroup percentGroup) {
        this.percentGroup = percentGroup;
    }
    /**
     * 构建idea num接口url
     * @return 接口url
     */
    @Override
    protected String getNumUrl(){
        return URL.URL_IDEA_NUM_PERCENT;
    }

    /**
     * 构建idea list接口url
     * @return 接口url
     */
    @Override
    protected String getContentUrl() {
        return URL.URL_IDEA_LIST_PERCENT;
    }

    /**
     * 获取idea 列表并回调
     * @param chapterIndex  章节Index
     * @param end 结束百分比
     * @param start 起始百分比
     * @param page 页码
     * @param num 每页数量
     * @param listener listener
     */
    public void loadList(final int chapterIndex, Double end, Double start, final int page, final int num, String loadMoreUrl, final IdeaManager.OnIdeasLoadedListener listener) {
        if (bookItem != null && bookItem.mBookID != 0) {
            // Page 1 starts a new paging run, so the percent-page state is reset before the URL is
            // built.
            if (page == 1) {
                requestPage = 1;
                currentPage = 1;
                totalPages = -1;
            }
            cancelLoadList();
            String contentUrl = buildContentUrl(chapterIndex, end, start, page, num);
            // An empty URL is reported as a finished, empty load; if earlier pages of this run
            // returned server ideas, numBean's chapter counts are updated from them.
            if ((TextUtils.isEmpty(contentUrl) && listener != null)) {
                listener.onIdeasLoaded(true, new ArrayList<IdeaItem>(), page, 0, true);
                if(serverIdeaMap != null && serverIdeaMap.size()>0){
                    numBean.changeNumByServer(chapterIndex,serverIdeaMap, 0);
                }
                return;
            }
            httpRequest = new PercentIdeaRequest(bookItem.mBookID, chapterIndex);
            httpRequest.setOnHttpJsonEventListener(new JsonResponseListener<IdeaBodyBean>() {

                @Override
                public JsonResponse<IdeaBodyBean> onSuccessOnThread(JsonResponse<IdeaBodyBean> result) {
                    // Each non-null group's list goes through filterServerList before its ideas
                    // are collected for storage.
                    ArrayList<Double> groupIds = new ArrayList<>();
                    ArrayList<TopicIdea> ideas = new ArrayList<>();
                    if (result.body != null) {
                        Set<Double> set = result.body.getIdeaBeanList().keySet();
                        Iterator<Double> it = set.iterator();
                        for (; it.hasNext();) {
                            Double group =  it.next();
                            if (group == null) {
                                continue;
                            }
                            groupIds.add(group);
                            ArrayList<TopicIdea> serverIdeas = result.body.getIdeaBeanList().get(group);
                            filterServerList(chapterIndex, group, serverIdeas);
                            if (serverIdeas != null && serverIdeas.size() > 0) {
                                ideas.addAll(serverIdeas);
                            }
                        }
                    }
                    IdeaDatabase.getInstance().openOrCreateDatabase(false);
                    // Only the first page clears the stored range, scaled by RATE; later pages
                    // only add rows.
                    if (page == 1) {
                        //删除网络数据之后，在批量插入。
                        ServerIdeaTable.getInstance().delete(bookItem.mBookID, isMergeMode, chapterIndex, Double.valueOf(start)*RATE, Double.valueOf(end)*RATE);
                    }
                    //sort list 保证百分比有序
                    Util.sortServerIdeaBeanList(ideas);
                    //insert database
                    ServerIdeaTable.getInstance().insert(ideas);

                    return result;
                }

                @Override
                public void onSuccess(JsonResponse<IdeaBodyBean> result) {
                    // Advanced before the end check below, so (requestPage - 1) * num is the
                    // number of ideas per key fetched so far.
                    requestPage++;
                    HashMap<Double, ArrayList<TopicIdea>> bodyIdeas = result.body != null
                            ? result.body.getIdeaBeanList() : new HashMap<Double, ArrayList<TopicIdea>>();
                    //百分比处理的时候，合并最新的数据
                    if (page == 1) {
                        // The first page replaces the map; later pages append to a group's
                        // existing list or add the group.
                        serverIdeaMap = bodyIdeas;
                    } else {
                        HashMap<Double, ArrayList<TopicIdea>> godIdeas =  bodyIdeas;
                        Set<Double> set =  godIdeas.keySet();
                        Iterator<Double> ii = set.iterator();
                        for (;ii.hasNext();) {
                            Double k = ii.next();
                            ArrayList<TopicIdea>  list = serverIdeaMap.get(k);
                            ArrayList<TopicIdea>  novalist = godIdeas.get(k);
                            if (list == null && novalist != null) {
                                serverIdeaMap.put(k, novalist);
                            } else if (list != null && novalist != null){
                                list.addAll(novalist);
                            }
                        }
                    }
                    // The listener receives only this reply's ideas, flattened across groups and
                    // sorted.
                    Iterator<ArrayList<TopicIdea>> it = bodyIdeas.values().iterator();
                    ArrayList<TopicIdea> ideas = new ArrayList<TopicIdea>();
                    while (it.hasNext()) {
                        ArrayList<TopicIdea> tmpList = it.next();
                        if(tmpList != null && tmpList.size()>0){
                            ideas.addAll(tmpList);
                        }
                    }
                    if (listener != null) {
                        //sort list
                        Util.sortServerIdeaBeanList(ideas);
                        boolean isLoadingEnd = false;
                        // Loading ends when the current percent page is exhausted and no later one
                        // exists. Example: num 20 and requestPage 3 after two replies give 40, at
                        // or above a boundary of 30, with currentPage 2 of 2.
                        if (((requestPage - 1) * num) >= pageBoundaries.get(currentPage - 1)
                                && currentPage + 1 > totalPages) {
                            isLoadingEnd = true;
                        }
                        // The reported total is the whole-chapter sum that PercentIdeaRequest
                        // parsed.
                        listener.onIdeasLoaded(true, getMergedIdeaList(chapterIndex, end, start, ideas), page, result.body != null ? result.body.getTotal() : 0, isLoadingEnd);
                    }
                    httpRequest = null;
                }

                @Override
                public void onFail(int errorType, String errorMessage) {
                    if (listener != null) {
                        // A failure reports a null list and leaves requestPage unchanged, so the
                        // same page can be asked for again.
                        listener.onIdeasLoaded(false, null, page, 0, false);
                    }
                    httpRequest = null;
                }

                @Override
                public void onHttpEvent(BaseHttpRequest channel, int eventType, Object param) {

                }
            });
            httpRequest.getUrlString(contentUrl);
        } else {
            if (listener != null) {
                // Without a server book id, the load is reported as finished with a null list.
                listener.onIdeasLoaded(true, null, page, 0, true);
            }
        }
    }

    public void cancelLoadList() {
        if (httpRequest != null) {
            httpRequest.cancel();
            httpRequest = null;
        }
    }

    /**
     * 计算分页百分比
     * @param percentIdeaMap 章节内的百分比数据
     * @param end 结束百分比
     * @param start 开始百分比
     * @return 页数
     */
    private int computePageBoundaries(ConcurrentHashMap<Double, Integer> percentIdeaMap, Double end, Double start){
        // Splits the in-range keys, in key-set iteration order, into groups of percentsPerPage and
        // records each group's largest idea count. Example: 30 keys in range give boundaries after
        // keys 14 and 28 plus one for the last 2 keys, so 3 pages; no keys in range give 0 pages.
        int count = 0;
        if(percentIdeaMap != null){
            Double biggerCount = 0d;
            pageBoundaries.clear();
            Set<Double> keys = ((AbstractMap<Double, Integer>) percentIdeaMap).keySet();
            Iterator<Double> iterator = keys.iterator();
            for ( ; iterator.hasNext();) {
                Double key = iterator.next();
                if(key > (start*RATE) && key <= end*RATE){
                    count ++;
                    if(biggerCount < percentIdeaMap.get(key)){
                        biggerCount= percentIdeaMap.get(key).doubleValue();
                    }
                    if(count % percentsPerPage == 0){
                        pageBoundaries.add(biggerCount);
                        biggerCount = 0d;
                    }
                }
            }
            // A final partial group still gets its own boundary.
            if (count % percentsPerPage != 0) {
                //add the last page
                pageBoundaries.add(biggerCount);
            }
            // From here count is the number of pages, not the number of keys.
            count = pageBoundaries.size();
        }
        return count;
    }
    /**
     * These overrides narrow the base class's Object start to Double; a start of any other type
     * throws ClassCastException.
     */
    @Override
    protected int getLocalNum(int chapterIndex, Double end, Object start) {
        return getLocalNum(chapterIndex , end, (Double) start);
    }

    @Override
    protected int getNumFromMap(ConcurrentHashMap numMap, int chapterIndex, Double end, Object start) {
        return countPercentIdeas(numMap, chapterIndex, end, (Double) start);
    }

    @Override
    protected int getGroupNum(int chapterIndex, Double end, Object start) {
        return getServerNum(chapterIndex , end, (Double) start);
    }

    @Override
    protected String getValueParam(int chapterIndex, Double end, Object start, int page, int num) {
        return buildPercentKeys(chapterIndex, end, (Double) start, page, num);
    }

    @Override
    protected ArrayList getFilteredServerList(int chapterIndex, Double end, Object start, ArrayList serverList) {
        return mergeServerIdeas(chapterIndex, end, (Double) start, serverList);
    }

    @Override
    protected ArrayList getLocalList(int chapter, Double end, Object start) {
        return queryLocalIdeas(chapter, end, (Double) start);
    }

    @Override
    protected ArrayList getServerList(int chapter, Double end, Object start) {
        return queryServerIdeas(chapter, end, (Double) start);
    }

    @Override
    public int getNum(int chapterIndex, Double end, Object start) {
        return getNum(chapterIndex, end, (Double) start);
    }

    @Override
    public void loadList(int chapterIndex, Double end, Object start, int page, int num, String loadMoreUrl, IdeaManager.OnIdeasLoadedListener listener) {
        loadList(chapterIndex, end, (Double) start, page, num, loadMoreUrl, listener);
    }

    @Override
    public void exit() {
        // Also cancels any pending list request.
        super.exit();
        cancelLoadList();
    }
}
