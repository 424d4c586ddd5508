/*
 * Builds the HTML pages that the reader's native core draws for paid chapters and ad slots, and
 * reports reading events. getFeeHtml picks one of three order templates by layout and screen
 * direction and fills in the chapter title with a preview, a loading hint or a reload link.
 * fillOrderTemplate then substitutes prices, colors, buttons and discount text. loadChapPreRead
 * fetches preview text over HTTP, stores it in the static mCacheReadOrders map and asks the view
 * to refresh that chapter; reloadFeeData clears a cached preview and starts that fetch again. Ad
 * methods pass chapter and book data to the ad proxy or view through Bundles.
 */
package com.torbedor.iReader.ui.presenter;

import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchItem;
import com.torbedor.iReader.JNI.ui.JNIHtmlItem;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.manager.TempAssetManager;
import com.torbedor.iReader.core.serialEpub.bean.ReadOrder;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.BookBrowserFragment;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fetcher.VipBean;
import com.torbedor.iReader.ui.fetcher.VipFetcher;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 阅读器的Presenter
 */
public class BookBrowserPresenter extends FragmentPresenter<BookBrowserFragment> {

	/**
	 * mFeeUnit is compared against these in fillOrderTemplate; any other value hides the bottom
	 * button container.
	 */
	public static final int FEE_UNIT_FULL = 10;  // 付费模式 全本
	public static final int FEE_UNIT_CHAP = 20;  // 付费模式 单章按章节购阅
	/**
	 * When a ReadOrder's mPreReadValue holds this constant, getFeeHtml shows a reload link instead
	 * of preview text.
	 */
	public static final String FEE_PREVIEW_LOAD_ERROR = "fee_preview_load_error";  // 付费模式 内容预览加载失败

	public static final int REFRESH_HTML_CURR_CHAP_ID = -1;  // 刷新C++ 当前章节数据
	public static final int REFRESH_HTML_ALL = -2;  // 刷新C++ 全部数据

	/**
	 * Written as the href of the reload link that getFeeHtml puts on the page when the preview
	 * failed to load.
	 */
	public static final String JNI_LINK_FEE_RELOAD = "fee_reload";  // 付费浮层重新加载
	public static final String JNI_LINK_AD_BUTTON = "ad_button_href";  // 阅读器插屏广告 查看详情按钮
	public static final String JNI_LINK_BATCH_ORDER = "batch_order";  // 付费浮层批量订购跳转详情
	public static final String JNI_LINK_CHAPTER_ORDER = "chapter_order";  // 付费浮层订购与下载跳转详情

	/**
	 * Static, so it is shared by every presenter instance. Keys are the book id string with a
	 * chapter number appended, e.g. book "1001" and chapter 5 give "10015". loadChapPreRead writes
	 * entries; getFeeHtml and reloadFeeData read them.
	 */
	public static HashMap<String, ReadOrder> mCacheReadOrders = new HashMap<>();

	/**
	 * Loaded on the first getFeeHtml call and kept for the presenter's lifetime.
	 */
	private ArrayList<ChapterItem> chapterList;
	/**
	 * Each template is read from the cover directory once and cached; it is read again only while
	 * the cached value is empty.
	 */
	private String defaultOrderTemplate;
	private String horizontalOrderTemplate;
	private String verticalTwoPageOrderTemplate;
	private String orderContentTemplate;

	private VipFetcher.VipLoadListener vipLoadListener;
	private VipFetcher vipFetcher;
	private VipBean vipBean;

	/**
	 * mFeeUnit selects the button set in fillOrderTemplate; mIsPreRead decides whether the fee
	 * page carries preview text or only the title.
	 */
	public int mFeeUnit;
	public boolean mIsPreRead = true;

	public BookBrowserPresenter(BookBrowserFragment view) {
		super(view);
	}

	/**
	 * Returns the encoded fee page, or null when the chapter list is unavailable or any step
	 * throws. pageHeight is the height budget the native core uses to cut the preview, and
	 * feeTopLayoutHeight becomes the percentage height of the hint paragraph.
	 */
	public JNIHtmlItem getFeeHtml(String bookId, int chapIndex) {
		JNIHtmlItem jniHtmlItem = null;

		// The key appends chapIndex + 1, so index 4 of book "1001" reads key "10015".
		ReadOrder curChapReadOrder = mCacheReadOrders.get(bookId + (chapIndex + 1));

		boolean isVLayout = ConfigMgr.getInstance().getReadConfig().mIsVLayout;
		boolean isHS = ConfigMgr.getInstance().getReadConfig().mScreenDirection == 1;
		boolean enableTwoPage = ConfigMgr.getInstance().getReadConfig().mEnableTwoPage;
		String content = "";
		float pageHeight;
		int feeTopLayoutHeight;
		// Vertical layout on a non-horizontal screen, or horizontal layout on a horizontal screen
		// without two-page mode, uses order_h with a budget of half the display width and no hint
		// height.
		if ((isVLayout && !isHS) || (!isVLayout && isHS && !enableTwoPage)) {
			if (TextUtils.isEmpty(horizontalOrderTemplate)) {
				horizontalOrderTemplate = Util.readString(PATH.getCoverDir() + "order_h.xhtml");
			}
			content = horizontalOrderTemplate;
			pageHeight = DeviceInfor.DisplayWidth() * 0.5f;
			feeTopLayoutHeight = 0;
		} else if (isHS && enableTwoPage) {
			if (TextUtils.isEmpty(verticalTwoPageOrderTemplate)) {
				verticalTwoPageOrderTemplate = Util.readString(PATH.getCoverDir() + "order_v_h.xhtml");
			}
			content = verticalTwoPageOrderTemplate;
			feeTopLayoutHeight = 30;

			if (isVLayout) {
				pageHeight = DeviceInfor.DisplayHeight() * 0.4f;
			} else {
				pageHeight = DeviceInfor.DisplayWidth() * 0.8f;
			}
		} else {
			// The remaining case uses order.xhtml with 45% of display height and a 20% hint
			// height.
			if (TextUtils.isEmpty(defaultOrderTemplate)) {
				defaultOrderTemplate = Util.readString(PATH.getCoverDir() + "order.xhtml");
			}
			content = defaultOrderTemplate;
			pageHeight = DeviceInfor.DisplayHeight() * 0.45f;
			feeTopLayoutHeight = 20;
		}
		if (TextUtils.isEmpty(orderContentTemplate)) {
			orderContentTemplate = Util.readString(PATH.getCoverDir() + "order_content.xhtml");
		}
		// The content template wraps the preview with chapatername and book_content placeholders
		// so the native core can measure it as a page.
		String bookContentBuilder = orderContentTemplate;

		jniHtmlItem = new JNIHtmlItem();
		jniHtmlItem.htmlPath = "";
		try {
			if (chapterList == null) {
				chapterList = mView.mBook.getChapterList(false);
			}
			if (chapterList == null) {
				return null;
			}
			// chapIndex must be a valid index into the chapter list; otherwise get throws and the
			// catch below returns null.
			ChapterItem curWillBuy = chapterList.get(chapIndex);
			String title = curWillBuy.mName;
			if (TextUtils.isEmpty(title)) {
				title = "";
			}
			if (mIsPreRead) {
				if (curChapReadOrder != null && !TextUtils.isEmpty(curChapReadOrder.mPreReadValue)) {
					if (curChapReadOrder.mPreReadValue == FEE_PREVIEW_LOAD_ERROR) {
						// Writes the literal placeholder text50color, which fillOrderTemplate
						// later turns into a real color.
						String preReadFont = "<p class=\"error_hint\" style=\"width:100%;height:" +
								feeTopLayoutHeight + "%;text-align:center;vertical-align: middle;\"><a href=\"" + JNI_LINK_FEE_RELOAD + "\" style=\"color:" +
								"text50color" + ";font-size: 12px;\">" + APP.getString(R.string.idea_loading_fail) + "</a></p>";
						StringBuffer htmlLink = new StringBuffer();
						htmlLink.append("<h1 class=\"text-title-1\">");
						htmlLink.append(title);
						htmlLink.append("</h1>");
						htmlLink.append(preReadFont);
						content = content.replaceAll("book_content", htmlLink.toString());
					} else {
						// The preview exists: fill the content template, encode it, and let the
						// native core keep only what fits above pageHeight.
						bookContentBuilder = bookContentBuilder.replace("chapatername", title);
						bookContentBuilder = bookContentBuilder.replace("book_content", curChapReadOrder.mPreReadValue);
						jniHtmlItem.htmlData = bookContentBuilder.getBytes("utf-8");
						String cutContent = mView.mCore.extractHtmlContentAbove(jniHtmlItem, pageHeight);
						if (!TextUtils.isEmpty(cutContent)) {
							// hasTitle true makes the first kept line the heading and ends the
							// last line with an ellipsis.
							String formatHtml = formatContentHtml(cutContent, true);
							content = content.replace("book_content", formatHtml);
						} else {
							// If nothing fits, the page shows only the title.
							String loadding = "<h1 class=\"text-title-1\">" + title + "</h1>";
							content = content.replaceAll("book_content", loadding);
						}
					}
				} else { // 未获得到章节的预览内容
					// No preview yet: show the title with an in-progress hint until
					// loadChapPreRead refreshes the page.
					String preReadFont = "<p class=\"error_hint\" style=\"width:100%;height:" +
							feeTopLayoutHeight + "%;text-align:center;vertical-align: middle;color:" +
							"text50color" + ";font-size: 12px;\">" + APP.getString(R.string.dealing_tip) + "</p>";
					StringBuffer htmlLink = new StringBuffer();
					htmlLink.append("<h1 class=\"text-title-1\">");
					htmlLink.append(title);
					htmlLink.append("</h1>");
					htmlLink.append(preReadFont);
					content = content.replaceAll("book_content", htmlLink.toString());
				}
				// Runs after the body is inserted, so placeholders inside the injected hint, such
				// as text50color, are also replaced.
				content = fillOrderTemplate(content, curChapReadOrder, isVLayout);
			} else {
				// Without pre-read, the template is filled first and its body becomes only the
				// title heading.
				content = fillOrderTemplate(content, curChapReadOrder, isVLayout);
				StringBuffer htmlLink = new StringBuffer();
				htmlLink.append("<h1 class=\"text-title-1\">");
				htmlLink.append(title);
				htmlLink.append("</h1>");
				content = content.replaceAll("book_content", htmlLink.toString());
			}
			// Any exception above, including the encoding step, makes the method return null.
			jniHtmlItem.htmlData = content.getBytes("utf-8");
		} catch (Exception e) {
			e.printStackTrace();
			jniHtmlItem = null;
		}

		return jniHtmlItem;
	}

	/**
	 * 填充模板定制自定义参数
	 */
	private String fillOrderTemplate(String content, ReadOrder curChapReadOrder, boolean isVLayout) {
		// A price appears only for a logged-in account with a positive price; the price times 100
		// is truncated to whole coins, e.g. 0.5 gives "50" plus the coin label.
		String verticalPrice = "";
		if (Account.getInstance().hasToken() && curChapReadOrder != null && curChapReadOrder.chargingInfo != null && curChapReadOrder.chargingInfo.price > 0) {
			verticalPrice = ((int)(curChapReadOrder.chargingInfo.price * 100)) + APP.getString(R.string.coins) + " ";
		}
		// The ad button appears only when the ad has both a URL and a description.
		if (curChapReadOrder != null && curChapReadOrder.mAdInfo != null
				&& !TextUtils.isEmpty(curChapReadOrder.mAdInfo.mUrl)
				&& !TextUtils.isEmpty(curChapReadOrder.mAdInfo.mDesc)) {
			content = content.replaceAll("ad_button_is_show", "block");
			content = content.replaceAll("ad_button_text", curChapReadOrder.mAdInfo.mDesc);
		} else {
			content = content.replaceAll("ad_button_is_show", "none");
		}
		// The ARGB color int becomes hex, e.g. 0xFFFFFFFF gives "#ffffffff"; fontColor stays
		// without "#" because it is combined with an alpha first.
		String bgColor = "#" + Integer.toHexString(mView.mConfigChanger.getRenderConfig().getBgColor());
		String fontColor = Integer.toHexString(mView.mConfigChanger.getRenderConfig().getFontColor());
		// The alphas 4C, 7F and CC are 76, 127 and 204 out of 255, which match the 30%, 50% and
		// 80% named by the placeholders.
		content = content.replaceAll("filepath", PATH.getCoverDir()).replaceAll("fee_page_hint", APP.getString(R.string.book_pre_read_to_be_continued))
				.replaceAll("text30color", "#" + Util.colorChangeAlpha(fontColor, "4C"))
				.replaceAll("text50color", "#" + Util.colorChangeAlpha(fontColor, "7F"))
				.replaceAll("text80color", "#" + Util.colorChangeAlpha(fontColor, "CC"))
				.replaceAll("text_color", "#" + fontColor)
				.replaceAll("bg_color", bgColor);

		// Vertical layout switches to the _v button and discount images and widens the bottom
		// container to 90%.
		if (isVLayout) {
			content = content.replaceAll("order_btn_bg", "order_btn_bg_v.png").replaceAll("discount.png", "discount_v.png").replaceAll("bottom_bottom_container_width", "90%");
		} else {
			content = content.replaceAll("order_btn_bg", "order_btn_bg.png").replaceAll("bottom_bottom_container_width", "76%");
		}
		// Full-book mode shows one buy button and hides the batch link, with 28 as the side
		// margin; without a price, the button uses the download label.
		if (mFeeUnit == FEE_UNIT_FULL) {
			String replaceAll = content.replaceAll("bottom_button_container_is_show", "block");
			if (TextUtils.isEmpty(verticalPrice)) {
				replaceAll = replaceAll.replaceAll("top_button_title", APP.getString(R.string.book_pre_read_download_chapter));
			} else {
				replaceAll = replaceAll.replaceAll("top_button_title", verticalPrice + APP.getString(R.string.book_pre_read_full_buy));
			}
			content = replaceAll.replaceAll("more_chap_is_show", "none");
			content = content.replaceAll("left_right_margin", "28");
		} else if (mFeeUnit == FEE_UNIT_CHAP) {
			content = content.replaceAll("bottom_button_container_is_show", "block");
			content = content.replaceAll("fee_page_download_more", APP.getString(R.string.book_pre_read_batch_buy));
			if (TextUtils.isEmpty(verticalPrice)) {
				content = content.replaceAll("top_button_title", APP.getString(R.string.book_pre_read_download_chapter));
			} else {
				content = content.replaceAll("top_button_title", verticalPrice + APP.getString(R.string.book_pre_read_buy_chapter));
			}
			content = content.replaceAll("more_chap_is_show", "block");
			content = content.replaceAll("left_right_margin", "3");
		} else {
			// Any other fee unit hides the bottom buttons.
			content = content.replaceAll("bottom_button_container_is_show", "none");
			content = content.replaceAll("left_right_margin", "3");
		}
		// The discount line shows only when discount text exists.
		if (curChapReadOrder != null && curChapReadOrder.chargingInfo != null && !TextUtils.isEmpty(curChapReadOrder.chargingInfo.discountInfo)) {
			content = content.replaceAll("discountTextIsShow", "block");
			content = content.replaceAll("discountText", curChapReadOrder.chargingInfo.discountInfo);
		} else {
			content = content.replaceAll("discountTextIsShow", "none");
		}
		return content;
	}

	/**
	 * 重新加载付费信息
	 */
	public void reloadFeeData(String bookId, int chapterIndex) {
		// Clearing the cached preview makes getFeeHtml show the in-progress hint; the refresh uses
		// the same chapIndex + 1 number as the cache key.
		if (mCacheReadOrders == null) return;
		ReadOrder readOrder = mCacheReadOrders.get(bookId + (chapterIndex + 1));
		if (readOrder != null && !TextUtils.isEmpty(readOrder.mPreReadValue)) {
			readOrder.mPreReadValue = null;
			mView.refreshFeeHtml(chapterIndex + 1);
		}
		// A nonzero fee unit fetches the preview again; otherwise the view downloads the chapter
		// from its cache using the 0-based index.
		if (readOrder != null && readOrder.downloadInfo != null && readOrder.downloadInfo.feeUnit != 0) {
			loadChapPreRead(bookId, readOrder);
		} else {
			mView.onJNIEventDownChapByCache(chapterIndex);
		}
	}

	public void loadChapPreRead(final String bookId, final ReadOrder readOrder) {
		// Does nothing without a preview URL. bookId must parse as an int, because both failure
		// paths send it as a message argument.
		if (readOrder == null || readOrder.downloadInfo == null || TextUtils.isEmpty(readOrder.downloadInfo.chapterPreReadUrl)) return;
		String url = readOrder.downloadInfo.chapterPreReadUrl;
		HttpChannel channel = new HttpChannel();
		channel.setOnHttpEventListener(new HttpEventListener() {
			@Override
			public void onHttpEvent(BaseHttpRequest client, int event, Object lParam) {
				// Event 0 is a failed request and event 5 a completed one; other events are
				// ignored.
				switch (event) {
					case 0: // 请求失败
						APP.sendMessage(90072, Integer.parseInt(bookId), readOrder.downloadInfo.chapterId);
						break;
					case 5: // 请求完成
						if (lParam == null || !(lParam instanceof String) || mCacheReadOrders == null) {
							APP.sendMessage(90072, Integer.parseInt(bookId), readOrder.downloadInfo.chapterId);
							return;
						}
						// Formatted without a title; getFeeHtml adds the title and ellipsis when
						// it cuts the page.
						String contentHtml = formatContentHtml((String) lParam, false);
						readOrder.mPreReadValue = contentHtml;
						// Stored under book id plus chapterId, then the view redraws that
						// chapter's fee page.
						String buildKey = bookId + readOrder.downloadInfo.chapterId;
						mCacheReadOrders.remove(buildKey);
						mCacheReadOrders.put(buildKey, readOrder);
						if (mView != null) {
							mView.refreshFeeHtml(readOrder.downloadInfo.chapterId);
						}
						break;
				}
			}
		});
		// The request is asynchronous; results arrive only through the listener above.
		channel.getUrlString(url);
	}

	/**
	 * Splits on newlines and skips empty lines; returns null for empty input. With hasTitle, the
	 * first non-empty line becomes an h1 and the last array element loses its final character in
	 * favour of "...". For example "T\nA\nBC" gives heading T, paragraph A and paragraph "B...".
	 */
	private String formatContentHtml(String content, boolean hasTitle) {
		if (TextUtils.isEmpty(content)) return null;
		String[] split = content.split("\n");
		StringBuffer stringBuffer = new StringBuffer();
		for (int i = 0; i < split.length; i++) {
			String s = split[i];
			if (TextUtils.isEmpty(s)) {
				continue;
			}
			if (hasTitle && stringBuffer.length() <= 0) {
				stringBuffer.append("<h1 class=\"text-title-1\">");
				stringBuffer.append(s);
				stringBuffer.append("</h1>");
			} else {
				stringBuffer.append("<p class=\"bodytext\">");
				if (hasTitle && i == split.length -1) {
					stringBuffer.append(s.substring(0, s.length() - 1) + "...");
				} else {
					stringBuffer.append(s);
				}
				stringBuffer.append("</p>");
			}
		}
		return stringBuffer.toString();
	}

	/**
	 * Creates the listener and fetcher only once. A successful load caches the bean, so later
	 * calls show it without fetching; a failure caches nothing, so the next call fetches again.
	 */
	public void fetchVipBuy() {
		if (vipBean == null) {
			if (vipFetcher == null) {
				vipLoadListener = new VipFetcher.VipLoadListener() {
					@Override
					public void onLoadSuccess(VipBean bean) {
						vipBean = bean;
						showVipBuy(vipBean);
					}

					@Override
					public void onLoadFail() {
						showVipBuy(null);
					}
				};
				vipFetcher = new VipFetcher(vipLoadListener);
			}
			vipFetcher.fetchVip(getBookId(), getCurrentChapterId());
		} else {
			showVipBuy(vipBean);
		}
	}

	/**
	 * A null bean, or one without an active vBuy flag, falls back to onPackOrder(0); the svip flag
	 * is checked before the plain one.
	 */
	public void showVipBuy(VipBean bean) {
		if(getView() == null){
			return;
		}
		if(bean == null){
			getView().onPackOrder(0);
		}else if(bean.svip != null && bean.svip.vBuy == 1){
			getView().showVipDialog(true, bean.svip.isVipUser, bean.svip.isVipBook);
		}else if(bean.vBuy == 1){
			getView().showVipDialog(false, bean.isVipUser, bean.isVipBook);
		}else{
			getView().onPackOrder(0);
		}
	}
	
	public String getBookId() {
		return getView().getBookId();
	}

	public String getCurrentChapterId() {
		return String.valueOf(getView().getCurChapterItemId());
	}

	/**
	 * Returns an empty string when the view has no book or book item.
	 */
	public String getBookName() {
		BookBrowserFragment view = getView();
		AbstractBook book = view.mBook;
		return book == null || book.getBookItem() == null ? "" : book.getBookItem().mName;
	}

	/**
	 * Always reports a "bk" event; books with source 2 also send a bookshelf click event that
	 * includes the limited-free flag.
	 */
	public void eventBK(BookItem bookItem, int preview, String byHand) {
		String bookId = String.valueOf(bookItem.mBookID);

		ArrayMap<String, String> params = new ArrayMap<>();
		params.put("bid", bookId);
		params.put("cid", String.valueOf(preview));
		params.put("src", String.valueOf(bookItem.mBookSrc));
		params.put("bookname", bookItem.mName);
		params.put("tg", byHand);
		BEvent.event("bk", params);


		if (bookItem.mBookSrc == 2) {
			EventMapData data = new EventMapData();
			data.page_type = "bookshelf";
			data.page_name = "书架页";
			data.cli_res_type = "bk";
			data.cli_res_id = bookId;
			data.cli_res_name = bookItem.mName;

			ArrayMap<String, String> extra = new ArrayMap<>();
			extra.put("book_type", "1");
			boolean limitFree = TempAssetManager.getInstance().isLimitFree(bookId);
			extra.put("activity_type", limitFree ? "限免" : "");
			data.ext = extra;
			Util.clickEvent(data);
		}
	}

	/**
	 * 是否显示插屏广告
	 *
	 */
	public boolean isShowAdInsert(AdProxy adProxy, int chapterIndex, int chapterOffset, boolean isChapterEndPage, boolean isNextPage) {
		// Returns false without a proxy; otherwise the proxy decides for the "PAGES" position
		// using the page details.
		boolean result = false;
		if (adProxy != null) {
			Bundle extras = new Bundle();
			extras.putString("position_id", "PAGES");
			extras.putInt("chapter_index", chapterIndex);
			extras.putInt("page_index", chapterOffset);
			extras.putBoolean("is_chapter_last_page", isChapterEndPage);
			extras.putBoolean("is_next_flip", isNextPage);
			result = adProxy.isShowAd(extras);
		}
		return result;
	}

	/**
	 * 加载插屏广告
	 */
	public void loadAdInsert(IAdView adView, int chapterIndex, int chapterOffset, boolean isChapterEndPage, boolean isNextPage) {
		// Extras must be set before loadAd so the load sees the chapter and book data.
		if (adView != null) {
			Bundle extras = new Bundle();
			extras.putInt("chapter_index", chapterIndex);
			extras.putInt("page_index", chapterOffset);
			extras.putBoolean("is_chapter_last_page", isChapterEndPage);
			extras.putBoolean("is_next_flip", isNextPage);
			extras.putString("book_id", getBookId());
			extras.putString("book_name", getBookName());
			adView.setExtras(extras);
			adView.loadAd();
		}
	}

	/**
	 * 插屏广告对应的 html
	 */
	public JNIHtmlItem getAdInsertHtml(IAdView adView) {
		// Returns null without an ad view or transact result; htmlData is whatever byte array the
		// result holds under "html".
		JNIHtmlItem jniHtmlItem = null;
		if (adView != null) {
			Bundle params = new Bundle();
			params.putString("transact_command", "get_html");
			Bundle result = adView.transact(params, null);
			if (result != null) {
				jniHtmlItem = new JNIHtmlItem();
				jniHtmlItem.htmlData = result.getByteArray("html");
				jniHtmlItem.htmlPath = "";
			}
		}
		return jniHtmlItem;
	}

	/**
	 * 是否显示章末广告
	 */
	public boolean isShowAdChapterEnd(AdProxy adProxy, int chapterIndex) {
		// Returns false without a proxy; otherwise the proxy decides for the "CHAPTEREND"
		// position.
		boolean result = false;
		if (adProxy != null) {
			Bundle params = new Bundle();
			params.putString("position_id", "CHAPTEREND");
			params.putInt("chapter_index", chapterIndex);
			result = adProxy.isShowAd(params);
		}
		return result;
	}

	/**
	 * 加载章末广告
	 */
	public void loadAdChapterEnd(IAdView adView) {
		if (adView != null) {
			Bundle extras = new Bundle();
			extras.putString("book_id", getBookId());
			extras.putString("book_name", getBookName());
			adView.setExtras(extras);
			adView.loadAd();
		}
	}

	/**
	 * 章末广告对应的 html
	 */
	public List<JNIChapterPatchItem> getAdChapterEndHtml(IAdView adView) {
		// Wraps the ad HTML in a single patch item with empty strings; returns null when there is
		// no HTML.
		List<JNIChapterPatchItem> results = null;
		if (adView != null) {
			Bundle params = new Bundle();
			params.putString("transact_command", "get_html");
			Bundle result = adView.transact(params, null);
			if (result != null) {
				byte[] htmlByte = result.getByteArray("html");
				if (htmlByte != null) {
					results = new ArrayList<>();
					JNIChapterPatchItem jniHtmlItem = new JNIChapterPatchItem("", "", htmlByte);
					results.add(jniHtmlItem);
				}

			}
		}
		return results;
	}

	public void clickAd(IAdView adView, String url) {
		// Passes the click to the ad view as a click_ad command.
		if (adView != null) {
			Bundle params = new Bundle();
			params.putString("transact_command", "click_ad");
			adView.transact(params, null);
		}
	}
}
