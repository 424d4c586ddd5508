/*
 * Runs a stack of horizontal lanes that scroll bullet comments (danmu) across a view. The
 * constructor builds one DanmuView per lane with alternating durations and shuffled start delays.
 * onLayout stacks the lanes downward and drops any that do not fit, while draw, pause, resume,
 * restart, visibility and release calls are passed to every remaining lane. Data comes through
 * DanmuApi: fetchPageDanmuInfo loads a page's comments from cache or network and routes each to
 * the lane named by its arc, insertDanmu publishes a new comment and appends it, and
 * fetchChapterDanmuInfo refreshes the per-chapter count map. danmuCount, set by addDanmus and
 * raised by each publish, decides whether resume and restart do anything.
 */
package app.danmu.manager;

import android.graphics.Canvas;
import android.text.TextUtils;
import android.view.View;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.danmu.model.Danmu;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.NetUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.CacheReadListener;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;
import app.danmu.DanmuApi;
import app.danmu.ui.DanmuUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class DanmuPathManager {

	private List<DanmuView> danmuPaths;
	private View view;
	private int[] pathSequence;
	private DanmuApi dataManager;
	private HttpChannel publishChannel;
	private int viewWidth;
	/**
	 * Stays Integer.MAX_VALUE until the first onLayout, so getTop returns that value before
	 * layout.
	 */
	private int viewTop = Integer.MAX_VALUE;
	public int getTop() {
		return viewTop;
	}

	/**
	 * Size of the last list given to addDanmus, counted before filtering, plus one per successful
	 * publish; resume and restart do nothing while it is zero.
	 */
	private int danmuCount;
	/**
	 * Lets releaseResource clear the lanes only once; pause and a resume with comments reset it.
	 */
	private boolean resourceReleased;

	public DanmuPathManager() {
		this(null);
	}

	/**
	 * Creates PATH_COUNT (6) lanes. Lane i waits pathSequence[i] * DURATION_DELTA before starting,
	 * so a shuffle beginning {3,0,5} gives delays of 1500, 0 and 2500 ms for lanes 0 to 2.
	 */
	public DanmuPathManager(View view) {
		this.view = view;
		dataManager = new DanmuApi();

		danmuPaths = new ArrayList<DanmuView>();
		pathSequence = DanmuUtils.getSequence(DanmuUtils.PATH_COUNT);
		for (int i = 0; i < DanmuUtils.PATH_COUNT; i++) {
			DanmuView danmuPath = new DanmuView(this.view, pathDuration(i), pathSequence[i] * DanmuUtils.DURATION_DELTA);
			danmuPaths.add(danmuPath);
		}
	}

	/**
	 * Rebinds only when a different view instance is passed, and hands it to each lane through the
	 * lane's own bindView.
	 */
	public void bindView(View view) {
		if (this.view != view) {
			this.view = view;
			for (int i = 0; i < danmuPaths.size(); i++) {
				danmuPaths.get(i).bindView(this.view);
			}
		}
	}

	/**
	 * Even lanes use DURATION_A (4000 ms) and odd lanes DURATION_B (6000 ms), so neighbouring
	 * lanes have different durations.
	 */
	private long pathDuration(int index) {
		return index % 2 == 0 ? DanmuUtils.DURATION_A : DanmuUtils.DURATION_B;
	}

	private boolean hasDanmu() {
	    return danmuCount > 0;
	}
	
	public void onLayout(int l, int t, int r, int b) {
		viewTop = t;
		viewWidth = r - l;
		int size = (danmuPaths == null) ? 0 : danmuPaths.size();
		if (size > 0) {
			// Uses the TOP_OFFSET gap above the first lane unless the view is shorter than
			// TOP_OFFSET + PATH_HEIGHT; then lanes start at t.
			int offset = (b - t) < (DanmuUtils.TOP_OFFSET + DanmuUtils.PATH_HEIGHT) ? 0 : DanmuUtils.TOP_OFFSET;
			// 放不下的路线被移除
			for (int i = size - 1; i >= 0; i--) {
				// Walking from the last lane down lets remove(i) run without shifting lanes not
				// yet visited. In dp, lane 2 spans 14 + 2 * 35 = 84 to 114, so a view 100 tall
				// drops lanes 2 to 5.
				int pt = offset + t + (DanmuUtils.PATH_INTERVAL + DanmuUtils.PATH_HEIGHT) * i;
				int pb = pt + DanmuUtils.PATH_HEIGHT;
				if (pb > b) {
					if (danmuPaths.get(i).getPendingDanmus() != null && danmuPaths.get(i).getPendingDanmus().size() > 0) {
					}
					// Only the constructor adds lanes, so a lane removed here stays gone even if a
					// later layout is taller.
					danmuPaths.remove(i);
				} else {
					danmuPaths.get(i).onLayout(l, pt, r, pb);
				}
			}
		}

		// A single surviving lane is restarted after each layout.
		if (danmuPaths != null && danmuPaths.size() == 1) {
			danmuPaths.get(0).restart();
		}
	}

	public int getWidth() {
		return viewWidth;
	}

	public void onDraw(Canvas canvas) {
		int size = (danmuPaths == null) ? 0 : danmuPaths.size();
		for (int i = 0; i < size; i++) {
			danmuPaths.get(i).draw(canvas);
		}
	}

	public void pause() {
		int size = (danmuPaths == null) ? 0 : danmuPaths.size();
		for (int i = 0; i < size; i++) {
			danmuPaths.get(i).pause();
		}
		// Clearing the flag lets a later releaseResource clear the lanes again.
		resourceReleased = false;
	}

	public void resume() {
		// With no comments loaded, the lanes stay paused and resourceReleased keeps its value.
		if (hasDanmu()) {
			int size = danmuPaths == null ? 0 : danmuPaths.size();
			for (int i = 0; i < size; i++) {
				danmuPaths.get(i).resume();
			}
			resourceReleased = false;
		}
	}
	
	public void restart(){
		if(hasDanmu()){
			int size = danmuPaths == null ? 0 : danmuPaths.size();
			for(int i = 0;i < size;i++){
				danmuPaths.get(i).restart();
			}
		}
	}
	
	public void setVisibility(int visibility) {
		int size = (danmuPaths == null) ? 0 : danmuPaths.size();
		for (int i = 0; i < size; i++) {
			danmuPaths.get(i).setVisibility(visibility);
		}
	}

	public void releaseResource() {
		if (resourceReleased) {
			return;
		}
		int size = (danmuPaths == null) ? 0 : danmuPaths.size();
		for (int i = 0; i < size; i++) {
			danmuPaths.get(i).clear();
		}
        resourceReleased = true;
	}
	
	/**
	 * Keeps only comments for the requested book, chapter and page whose arc lies in
	 * 0..PATH_COUNT-1. isCache is not read here.
	 */
	private void addDanmus(ArrayList<Danmu> danmus, String bookId, int chapterId, int pageIndex, boolean isCache) {
		danmuCount = danmus == null ? 0 : danmus.size();
		for (int i = 0; i < danmuCount; i++) {
			Danmu danmu = danmus.get(i);
			if (danmu != null && bookId.equals(danmu.bookId) && String.valueOf(chapterId).equals(danmu.chapterId)
					&& String.valueOf(pageIndex).equals(danmu.bookPage) && danmu.arc >= 0 && danmu.arc < DanmuUtils.PATH_COUNT) {
				danmu.formatContent();
              	int pathIndex = danmu.arc;
				
				if(danmuPaths.size() == 0){
					LOG.E("mDanmuPath", " mdanmuPath size = 0");
				}else{
					// Folds arc onto the lanes left after layout: with 4 lanes, arc 5 goes to lane
					// 1 and arc 3 stays on lane 3.
					pathIndex = pathIndex < danmuPaths.size() ? pathIndex : danmu.arc % danmuPaths.size();
					if(danmuPaths.get(pathIndex) != null){
						danmuPaths.get(pathIndex).addDanmu(danmu);
					}
				}
				
			}
		}

		// A non-empty list resumes the lanes and sends an APP message, while an empty or null list
		// clears them.
		if (danmuCount > 0) {
			APP.sendEmptyMessage(920015);
			resume();
		} else {
			releaseResource();
		}
	}

	public void fetchPageDanmuInfo(CartoonPaintHead.CartoonPage page) {
		if (page != null && page.mChapter != null) {
			// Cache-then-network if more than DATA_INVALID_TIME has passed since the page's last
			// fetch, otherwise cache only. A fetch time of 0 always counts as stale.
			int requestType = DanmuUtils.isOutTimeDelay(page.mFetchPageDanmuInfoTime,
					DanmuUtils.DATA_INVALID_TIME) ? HttpChannel.CacheMode.CACHE_THEN_NET.getRequstType() : HttpChannel.CacheMode.CACHE_ONLE
					.getRequstType();

			dataManager.getDanmuList(page.mChapter.mBookId, page.mChapter.mChapID, page.mIndex, 
					requestType, new HttpEventListener() {
						@Override
						public void onHttpEvent(BaseHttpRequest absHttpChannel, int event, Object obj) {
							switch (event) {
							case HttpConstants.EVENT_ON_FINISH_STRING:
								ArrayList<Danmu> danmus = dataManager.parseDanmuList(String.valueOf(obj));
								addDanmus(danmus, page.mChapter.mBookId, page.mChapter.mChapID, page.mIndex, false);
								// Stamping the page's fetch time makes calls within the next five
								// minutes use the cache only.
								page.mFetchPageDanmuInfoTime = System.currentTimeMillis();
								break;

							default:
								break;
							}
						}
					}, new CacheReadListener() {

						@Override
						public boolean isCacheAvailable(String obj) {
							boolean result = false;
							// Cached data is applied only if the page was fetched before or the
							// network is unavailable. The return value is true only when the
							// cached list has comments.
							if (page.mFetchPageDanmuInfoTime != 0 || NetUtil.isNetInvalid()) {
								ArrayList<Danmu> danmus = dataManager.parseDanmuList(String.valueOf(obj));
	
								addDanmus(danmus, page.mChapter.mBookId, page.mChapter.mChapID, page.mIndex, true);
	
								result = danmus != null && danmus.size() > 0;
							}
							return result;
						}
					});
		}
	}
	
	/**
	 * 发布弹幕，插入弹幕管理器
	 */
	public void insertDanmu(final String content, final CartoonPaintHead.CartoonPage pageInfo) {
		// Needs a page with a chapter and non-empty text. Keeps the request in publishChannel so
		// cancelPublishDanmu can cancel it.
		if (pageInfo != null && pageInfo.mChapter != null && !TextUtils.isEmpty(content)) {
			APP.showProgressDialog(APP.getString(R.string.launch_danmu));
			publishChannel = dataManager.publisDanmu(content,
					pageInfo.mChapter.mBookId, pageInfo.mChapter.mChapID, pageInfo.mIndex, new HttpEventListener() {

					@Override
					public void onHttpEvent(BaseHttpRequest absHttpChannel, int event, Object obj) {
						switch (event) {
						case HttpConstants.EVENT_ON_FINISH_STRING:
							Danmu danmu = null;
							danmu = dataManager.parseDanmu(String.valueOf(obj));
							if (danmu != null) {
								// Chooses a lane the same way as addDanmus. With no lanes left,
								// the comment is not shown, but the page count and danmuCount
								// still go up.
								if (danmuPaths.size() != 0) {
									int pathIndex = danmu.arc;
									
									pathIndex = pathIndex < danmuPaths.size() ? pathIndex : danmu.arc % danmuPaths.size();
									if(danmuPaths.get(pathIndex) != null){
										danmuPaths.get(pathIndex).appendDanmu(danmu);
									}
								}
								pageInfo.addDanmu();
								danmuCount++;
								APP.sendEmptyMessage(920014);
							}
							break;
						case HttpConstants.EVENT_ON_ERROR:
			                   // The progress dialog is hidden here on error.
			                   APP.hideProgressDialog();
			                   break;
						default:
							break;
						}

					}
				});
            //添加事件统计
			EventMapData data = new EventMapData();
			// The click event is recorded as soon as the request is issued, whatever its outcome.
			data.page_type = "reading";
			data.page_name = pageInfo.mChapter.mBookName;
			data.page_key = pageInfo.mChapter.mBookId;
			data.cli_res_type = "danmaku_launch";
			Util.clickEvent(data);
		}
	}
	
	public void cancelPublishDanmu() {
		if (publishChannel != null) {
			publishChannel.cancel();
		}
	}

	public void fetchChapterDanmuInfo(CartoonPaintHead.CartoonPage page) {
		if (page != null && page.mChapter != null) {
			// Uses the same five-minute freshness rule as fetchPageDanmuInfo, based on the
			// chapter's fetch time.
			int requestType = DanmuUtils.isOutTimeDelay(page.mChapter.mFetchChapterDanmuInfoTime, 
					DanmuUtils.DATA_INVALID_TIME) ? HttpChannel.CacheMode.CACHE_THEN_NET.getRequstType() : HttpChannel.CacheMode.CACHE_ONLE.getRequstType();

			dataManager.getDanmuCount(page.mChapter.mBookId, page.mChapter.mChapID, 
					requestType, new HttpEventListener() {

						@Override
						public void onHttpEvent(BaseHttpRequest absHttpChannel, int event, Object obj) {
							switch (event) {
							case HttpConstants.EVENT_ON_FINISH_STRING:
								HashMap<Integer, HashMap<Integer, Integer>> map = dataManager.parseDanmuChapeterMap(String.valueOf(obj));
								if (map != null) {
									// Replaces the chapter's count map with a new
									// ConcurrentHashMap instead of merging into the old one. If
									// the response has no entry for this chapter, the map is left
									// empty.
									page.mChapter.mChapteDanmuCounts = new ConcurrentHashMap<Integer, Integer>();
									if (map.get(page.mChapter.mChapID) != null) {
										page.mChapter.mChapteDanmuCounts.putAll(map.get(page.mChapter.mChapID));
									}
									page.mChapter.mFetchChapterDanmuInfoTime = System.currentTimeMillis();
									APP.sendEmptyMessage(920015);
								}
								break;
							default:
								break;
							}
						}
					}, new CacheReadListener() {

						@Override
						public boolean isCacheAvailable(String obj) {
							HashMap<Integer, HashMap<Integer, Integer>> map = dataManager.parseDanmuChapeterMap(String.valueOf(obj));
							if (map != null) {
								// The cached map is applied only after an earlier fetch or when
								// the network is unavailable, and the fetch time is not stamped.
								// True is returned for any parsable map, even one not applied.
								if (page.mChapter.mFetchChapterDanmuInfoTime != 0 || NetUtil.isNetInvalid()) {
									page.mChapter.mChapteDanmuCounts = new ConcurrentHashMap<Integer, Integer>();
									if (map.get(page.mChapter.mChapID) != null) {
										page.mChapter.mChapteDanmuCounts.putAll(map.get(page.mChapter.mChapID));
									} 
									APP.sendEmptyMessage(920015);
								}
							}
							return map != null;
						}
					});
		}
	}
}
