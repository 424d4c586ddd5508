/*
 * Loads idea counts and idea lists for one book, and leaves the kind of anchor (the type T and the
 * group id) to subclasses. loadNumAndContent first cancels any count request still running. It
 * then picks a window of chapters near the current one that numBean has not loaded yet and fetches
 * it. In onSuccessOnThread it replaces the book's rows in ServerIdeaTable, and only after that
 * merges the counts into numBean and notifies the listener. getList and getMergedIdeaList join
 * locally cached ideas with server ones, pairing the current user's server copies with local ones
 * by unique.
 */
package com.torbedor.iReader.idea;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.idea.bean.IdeaItem;
import com.torbedor.iReader.idea.bean.IdeaNumBean;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.idea.bean.TopicIdea;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpConstants;
import app.cloud.sync.CloudHelper;
import app.idea.db.IdeaDatabase;
import app.idea.db.ServerIdeaTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public abstract class BaseIdeaLoader<T> {
	/**
	 * Passed to the parser and to the table delete; in mergeLocalAndServer it decides whether the
	 * user's own server ideas are always dropped, or only when a local twin exists.
	 */
	protected boolean isMergeMode;
	/**
	 * Uniques of ideas the user deleted. The set belongs to the caller, which keeps changing it
	 * after construction, so filterServerList always reads its current contents.
	 */
	protected TreeSet<String> deleteSet;
	/**
	 * Computed once from the book; while it is empty, filterServerList leaves server lists
	 * untouched.
	 */
	private String fileUnique;
	protected BookItem bookItem;
	protected IdeaNumBean numBean;
	/**
	 * The count request in flight, or null. Success, failure and cancel all reset it to null, and
	 * cancelLoadNum relies on that.
	 */
	private IdeaJsonParser numRequest;
	/**
	 * Chapters covered by the running count request; buildNumUrl fills it and both result
	 * callbacks clear it.
	 */
	protected ArrayList<Integer> loadedChapterIds;
	/**
	 * Window sizes for buildNumUrl: how many chapters to look back, how far past the current
	 * chapter the first missing one may lie, and how many chapters past startChapterId one request
	 * may span (4 means up to 5 chapters).
	 */
	public static int sFetcherPre = 1;
	public static int sFetcherAfter = 1;
	public static int sFetcherStep = 4;

	public BaseIdeaLoader(BookItem bookItem, TreeSet<String> delSet) {
		this.bookItem = bookItem;
		this.numBean = new IdeaNumBean();
		this.loadedChapterIds = new ArrayList<Integer>();
		this.fileUnique = CloudHelper.getFileUnique(bookItem);
		this.deleteSet = delSet;
	}

	public IdeaNumBean getNumBean() {
		return numBean;
	}

	public void loadNumAndContent(final int curChapterId, final IdeaManager.OnNumLoadedListener listener) {
		if (bookItem == null || bookItem.mBookID == 0) {
			return;
		}
		// Cancel before the checks, so a stale request is dropped even when one of the checks
		// below returns early.
		cancelLoadNum();

		if (!SPHelper.getInstance().isIdeaSwitchOn())
			return;

		int type = getNetType();
		if (type == HttpConstants.NET_TYPE_INVALID) {
			return;
		}

		if (curChapterId <= 0)
			return;

		numRequest = new IdeaJsonParser(bookItem, isMergeMode);
		numRequest.setOnHttpJsonEventListener(new JsonResponseListener<IdeaNumBean>() {

			@Override
			public JsonResponse<IdeaNumBean> onSuccessOnThread(JsonResponse<IdeaNumBean> resoult) {
				// Runs before onSuccess, so the table already holds the new ideas when the
				// listener is told.
				IdeaDatabase.getInstance().openOrCreateDatabase(false);
				if (resoult.body == null) {
					return resoult;
				}
				// The stored rows for this book and the chapters the response reports as loaded
				// are deleted before the new list is inserted.
				ServerIdeaTable.getInstance().delete(bookItem.mBookID, isMergeMode,
						resoult.body == null ? null : resoult.body.getLoadedChapter());
				ServerIdeaTable.getInstance().insert(resoult.body.getList());
				return resoult;
			}

			@Override
			public void onFail(int errorType, String errorMsg) {
				loadedChapterIds.clear();
				numRequest = null;
			}

			@Override
			public void onSuccess(JsonResponse<IdeaNumBean> resoult) {
				// A failing merge is only logged; the listener still hears of success and
				// loadedChapterIds is still cleared.
				try {
					numBean.addAll(resoult.body);
				} catch (Exception e) {
					e.printStackTrace();
				}

				loadedChapterIds.clear();
				if (listener != null) {
					listener.onNumLoaded(true, resoult.body == null ? null : resoult.body.getLoadedChapter());
				}
				numRequest = null;
			}

			@Override
			public void onHttpEvent(BaseHttpRequest request, int event, Object data) {

			}
		});
		// Building the URL also records the requested chapters in loadedChapterIds.
		String url = buildNumUrl(curChapterId);
		numRequest.getUrlString(url);
	}

	/**
	 * Picks the chapter range for the next count request, or returns null when no missing chapter
	 * lies close enough to the current one.
	 */
	private String buildNumUrl(int curChapterId) {
		// Defaults 1, 1, 4, at chapter 10 with nothing loaded: min = 9, max = 13, so chapters 9 to
		// 13 are requested with step=4.
		int min = Math.max(1, curChapterId - sFetcherPre);
		// When the current chapter is already known, start after it: with 10 loaded, min becomes
		// 11.
		if (numBean.isLoadedNumFromServer(curChapterId)) {
			min = curChapterId + 1;
		}

		// Skip leading chapters that are already loaded. max is fixed at this point, so the loop
		// never looks past sFetcherAfter+1 chapters while min grows.
		int max = min + sFetcherAfter;
		for (int i = min; i <= max; i++) {
			if (!numBean.isLoadedNumFromServer(i)) {
				break;
			}
			min += 1;
		}

		// At chapter 10 with 9, 10 and 11 loaded, min reaches 12, which is past 11, so there is
		// nothing to ask for.
		if (min > curChapterId + sFetcherAfter) {
			return null;
		}

		// stop the range right before the lowest chapter already loaded
		max = min + sFetcherStep;
		// The downward scan lets its last hit set max: asking for 11 to 15 with 13 and 15 loaded
		// ends at max = 12.
		for (int i = max; i >= min; i--) {
			if (numBean.isLoadedNumFromServer(i)) {
				max = i - 1;
			}
		}

		// Reached when chapter min is itself loaded, since the scan then sets max to min - 1.
		if (min > max) {
			return null;
		}

		for (int i = min; i <= max; i++) {
			loadedChapterIds.add(i);
		}

		String url = URL.appendURLParam(getNumUrl());
		url += "&bookId=" + bookItem.mBookID;
		url += "&startChapterId=" + min;
		// step counts chapters after startChapterId, so chapters 9 to 13 are sent as step=4.
		url += "&step=" + Math.max(0, max - min);
		url += "&usr=" + Account.getInstance().getUserName();
		// Full data is requested only on Wi-Fi; any other network type sends 0.
		url += "&fetchData=" + (getNetType() == HttpConstants.NET_TYPE_WIFI ? 1 : 0);
		return url;
	}

	/**
	 * 章节id加一级目录id加二级目录id加笔记位置信息序列加当前页等组装连接获取相应的笔记
	 * 
	 * @param first_pare(一级目录id) 段落目录的id非段落id
	 * @param second_pare(二级目录id)
	 */
	protected String buildContentUrl(int sectionid, Double first_pare, T second_pare, int page, int numPerPage) {
		// Returns an empty string, not null, when the subclass gives no value parameter.
		String value = URL.appendURLParam(getContentUrl());
		String valueParam = getValueParam(sectionid, first_pare, second_pare, page, numPerPage);
		if (TextUtils.isEmpty(valueParam)) {
			return "";
		}
		value += "&bookId=" + bookItem.mBookID;
		value += "&usr=" + Account.getInstance().getUserName();
		value += "&chapterId=" + (sectionid);
		value += "&size=" + (numPerPage);
		value += "&value=" + (valueParam);
		// A page key from the subclass, when it is non-null, replaces the page number.
		value += "&page=" + (getPageKey() == null ? page : getPageKey());
		return value;
	}

	public abstract int getNum(int section_id, Double group_id, T text_id);

	/**
	 * Adds the dynamic and the server count maps of numBean and clamps the sum at zero: a dynamic
	 * -2 with a server count of 1 gives 0.
	 */
	protected int getTotalNum(int sectionId, Double groupId, T textRange) {
		int num = getNumFromMap(numBean.getDynamicNumMap(), sectionId, groupId, textRange);
		int serverNum = getNumFromMap(numBean.getNumMap(), sectionId, groupId, textRange);
		num += serverNum;
		return Math.max(num, 0);
	}

	protected abstract int getNumFromMap(ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> map,
			int sectionId, Double groupId, T textRange);

	protected abstract int getGroupNum(int sectionId, Double groupId, T textRange);

	protected abstract String getNumUrl();

	protected abstract boolean isValidUnique(int chapterIndex, Double groupId, String uniqueCheck);

	protected abstract int getLocalNum(int sectionid, Double group_id, T text_id);

	public abstract void loadList(int sectionid, Double group_id, T text_id, int page,
			int numPerPage, String uniques, final IdeaManager.OnIdeasLoadedListener listener);

	/**
	 * Server ideas are read only while the idea switch is on. If reading them throws, the local
	 * list is merged on its own.
	 */
	public ArrayList<IdeaItem> getList(int sectionid, Double group_id, T text_id) {
		ArrayList<LocalIdeaBean> local = getLocalList(sectionid, group_id, text_id);
		ArrayList<TopicIdea> server = null;
		if (SPHelper.getInstance().isIdeaSwitchOn()) {
			try {
				server = getServerList(sectionid, group_id, text_id);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return mergeLocalAndServer(local, server);
	}

	/**
	 * Does nothing when no request is in flight.
	 */
	public void cancelLoadNum() {
		if (numRequest != null) {
			numRequest.cancel();
			numRequest = null;
		}
	}

	public void exit() {
		cancelLoadNum();
	}
	
	protected abstract String getContentUrl();

	protected abstract String getValueParam(int sectionid, Double group_id, T text_id, int page, int numPerPage);

	/**
	 * 获取缓存的笔记列表
	 */
	protected abstract ArrayList<LocalIdeaBean> getLocalList(int sectionid, Double group_id, T text_id);

	protected abstract ArrayList<TopicIdea> getServerList(int sectionid, Double group_id, T text_id);

	/**
	 * Same as getList, but takes a server list the caller already has, and drops it when the
	 * switch is off.
	 */
	protected ArrayList<IdeaItem> getMergedIdeaList(int sectionid, Double group_id, T text_id,
			ArrayList<TopicIdea> server) {
		ArrayList<LocalIdeaBean> local = getLocalList(sectionid, group_id, text_id);
		if (!SPHelper.getInstance().isIdeaSwitchOn()) {
			server = null;
		}
		return mergeLocalAndServer(local, server);
	}

	/**
	 * Returns null when there is nothing to show. Otherwise it returns local ideas newest first,
	 * followed by the remaining server ideas newest first. Server ideas with the current user's id
	 * (case-insensitive) or without a cycle id count as the user's own. Outside merge mode they
	 * are always removed; in merge mode only when a local idea has the same unique. Either way,
	 * the first matching local idea takes the server's topic, circle, like, author, VIP and level
	 * fields. The server list passed in is changed in place.
	 */
	private ArrayList<IdeaItem> mergeLocalAndServer(ArrayList<LocalIdeaBean> local, ArrayList<TopicIdea> server) {
		if (server == null && local == null) {
			return null;
		}

		if (local != null) {
			Iterator<LocalIdeaBean> iterator = local.iterator();
			while (iterator.hasNext()) {
				LocalIdeaBean localIdeaBean = iterator.next();
				// Local ideas format remark and server ideas format content, both into
				// remarkFormat.
				localIdeaBean.remarkFormat = ZyEditorHelper.fromHtml(localIdeaBean.remark);
			}
		}

		if (server != null) {
			Iterator<TopicIdea> iterator = server.iterator();
			while (iterator.hasNext()) {
				TopicIdea topicIdea = iterator.next();
				topicIdea.remarkFormat = ZyEditorHelper.fromHtml(topicIdea.content);
			}
		}
		ArrayList<IdeaItem> data = new ArrayList<IdeaItem>();
		// local is non-null here, because the case where both are null has already returned.
		if (server == null) {
			Collections.sort(local, ideaTimeComparator);
			data.addAll(local);
			return data;
		}

		String userId = Account.getInstance().getUserName();
		for (int i = 0; i < server.size(); i++) {
			TopicIdea service = server.get(i);
			String id = service.getUserId();
			// && binds tighter than ||, so this reads as (own, non-empty user id) or (empty cycle
			// id).
			if (!TextUtils.isEmpty(id) && id.equalsIgnoreCase(userId) || TextUtils.isEmpty(service.getCycleId())) {
				if (!isMergeMode) {

					// i-- makes the loop revisit the index that the next idea has shifted into.
					server.remove(i--);
					int localSize = local == null ? 0 : local.size();
					for (int j = 0; j < localSize; j++) {
						if (local.get(j).getUnique().equalsIgnoreCase(service.getUnique())) {
							local.get(j).topic_id = service.topic_id;
							local.get(j).circle_id = service.circle_id;
							local.get(j).likeNum = service.likeNum;
							local.get(j).isAuthor = service.isAuthor;
							local.get(j).liked = service.liked;
							local.get(j).is_vip = service.is_vip;
							local.get(j).level = service.level;
							break;
						}
					}
				} else {
					if (local != null) {
						for (int k = 0; k < local.size(); k++) {
							if (local.get(k).getUnique().equalsIgnoreCase(service.getUnique())) {
								server.remove(i--);
								local.get(k).topic_id = service.topic_id;
								local.get(k).circle_id = service.circle_id;
								local.get(k).likeNum = service.likeNum;
								local.get(k).isAuthor = service.isAuthor;
								local.get(k).liked = service.liked;
								local.get(k).is_vip = service.is_vip;
								local.get(k).level = service.level;
								break;
							}
						}
					}
				}
			}
		}

		if (local != null) {
			Collections.sort(local, ideaTimeComparator);
			data.addAll(local);
		}
		Collections.sort(server, ideaTimeComparator);
		data.addAll(server);
		// An empty result is reported as null, the same as the case where both lists are null.
		return data.size() == 0 ? null : data;
	}
	
	private int getNetType() {
		return Device.getNetType();
	};

	/**
	 * Sorts by getIdeaTime, larger first.
	 */
	private Comparator ideaTimeComparator = new Comparator<IdeaItem>() {

		@Override
		public int compare(IdeaItem lhs, IdeaItem rhs) {
			return lhs.getIdeaTime() > rhs.getIdeaTime() ? -1 : 1;
		}
	};

	/**
	 * Drops the current user's own server ideas that carry a uniqueCheck and are either listed in
	 * deleteSet (matched by getUnique) or rejected by isValidUnique for this chapter and group.
	 * Other users' ideas and ideas without a uniqueCheck stay. The list is changed in place and
	 * returned.
	 */
	protected ArrayList<TopicIdea> filterServerList(int sectionId, Double groupId, ArrayList<TopicIdea> server) {
		if (server != null && !TextUtils.isEmpty(fileUnique)) {
			String userId = Account.getInstance().getUserName();
			for (int i = 0; i < server.size(); i++) {
				TopicIdea topicIdea = server.get(i);
				String user = topicIdea.user_id;
				String unique = topicIdea.uniqueCheck;
				if (!TextUtils.isEmpty(unique) && user != null && user.equalsIgnoreCase(userId)) {
					if (deleteSet == null || !deleteSet.contains(topicIdea.getUnique())) {
						if (isValidUnique(sectionId, groupId, unique)) {
							continue;
						}
					}

					server.remove(topicIdea);
					// Step back, because remove shifted the next idea into index i.
					i--;
					continue;
				}
			}
		}
		return server;
	}

	protected abstract ArrayList<TopicIdea> getFilteredServerList(int sectionId, Double groupId, T textRange,
			ArrayList<TopicIdea> topicIdeas);

	protected abstract String getPageKey();
}
