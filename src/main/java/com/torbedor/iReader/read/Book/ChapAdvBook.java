/*
 * Adds end-of-chapter extras to a local book, keyed by its book id. myRun registers the object as
 * the layout core's chapter patch loader. loadChapterFooter then answers each chapter with an
 * optional templated end block, followed by items from a delegate callback. The advert controller
 * and vote manager are created lazily and shared by the load, save, update and prefetch methods.
 * Several of these return early when bookProperty is null, the book id is 0, or the book is
 * flagged isFineBookNotFromEbk. myRun also empties the chapter directory, at most once a week,
 * when it holds too many files.
 */
package com.torbedor.iReader.read.Book;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchItem;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchLoadCallback;
import com.torbedor.iReader.JNI.util.ScanTool;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.chapadv.ChapterAdvController;
import com.torbedor.iReader.tools.TemplateRenderer;
import com.torbedor.iReader.tools.Util;

import app.chaptervote.ChapterVoteManager;
import app.gift.GiftResponse;
import app.color.BookUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class ChapAdvBook extends BaseLocalBook implements JNIChapterPatchLoadCallback {
	/**
	 * File-count limit for the chapter directory. When the weekly check finds more than 15000
	 * files, the whole directory is deleted; at exactly 15000 it is kept.
	 */
	private static final int MAX_CHAP_DIR_FILES = 15000;

	private ChapterAdvController chapAdv;
	private ChapterVoteManager chapterVote;
	private JNIChapterPatchLoadCallback patchCallback;
	
	private int lastChapIndex  = -1;// 上一章节id

	protected ChapAdvBook(String file) {
		super(file);
	}

	@Override
	public int getCurrChapIndex() {
		// Without a core the index is 0. For book types 5 and 24, the base index is mapped through
		// core.getChapterCatalogIndex, and a negative result is clamped to 0.
		if (core == null) {
			return 0;
		}
		int chapIndex = super.getCurrChapIndex();
		if (core.getBookInfo() != null) {
			if (core.getBookInfo().mBookType == 5 || core.getBookInfo().mBookType == 24) {
				chapIndex = core.getChapterCatalogIndex(chapIndex);
				if (chapIndex < 0) {
					chapIndex = 0;
				}
			}
		}
		return chapIndex;
	}

	/**
	 * Reuses one controller per book across calls. Each call reloads its cache, attaches the
	 * current core and asks for the advert of the chapter after the current one.
	 */
	public void loadChapAdvsertise() {
		if (bookProperty == null || bookItem.mBookID == 0 || isFineBook2()) {
			return;
		}
		if (chapAdv == null) {
			chapAdv = new ChapterAdvController(String.valueOf(bookItem.mBookID));
		}
		chapAdv.loadCache();
		chapAdv.setCore(core);
		chapAdv.check2LoadNextChapAdv(getCurrChapIndex() + 1);
	}
	
	public void loadChapGift (final boolean deviateChapter, final GiftResponse.GiftItem danmaku) {
		if (bookProperty == null || bookItem.mBookID == 0) {
			return;
		}
	}

	public void loadChapterVote() {
		if (bookProperty == null || bookItem.mBookID == 0 || isFineBook2()) {
			return;
		}
		if (chapterVote == null) {
			chapterVote = new ChapterVoteManager(
					String.valueOf(bookItem.mBookID));
		}
		chapterVote.requestChapterVoteOnCurrentChapter(getCurrChapIndex() + 1);
	}

	@Override
	protected int myRun() {
		// The callback is set before the base run, so the core already has this footer source when
		// the book is opened.
		core.setChapterPatchLoadCallback(this);
		int r = super.myRun();
		cleanChapDirIfStale();
		// The cover path is filled in only when none is stored and the file exists at the derived
		// path; an existing value is never replaced.
		if (bookItem.mCoverPath == null) {
			String coverPath = PATH.getCoverPathName(bookItem.mFile);
			if (new File(coverPath).exists()) {
				bookItem.mCoverPath = coverPath;
			}
		}
		
		return r;
	}

	/**
	 * Returns null when the saved text under circle_read_chap_end_text is empty, the raw template
	 * cannot be opened, or the template is empty. Exceptions are also swallowed into null.
	 * Otherwise it fills the href, imgsrc and content placeholders.
	 */
	private JNIChapterPatchItem buildChapEndPatch() {
		JNIChapterPatchItem patchItem = null;

		String content = SPHelper.getInstance().getString(
				"circle_read_chap_end_text", null);
		if (!TextUtils.isEmpty(content)) {
			InputStream in = APP.getAppContext().getResources()
					.openRawResource(R.raw.bbs_gateway);
			if (in == null) {
				return null;
			}
			try {
				String template = Util.readString(in);
				if (!TextUtils.isEmpty(template)) {
					String target;

					ArrayMap<String, String> data = new ArrayMap<String, String>();

					target = URL.URL_BOOK_BBS + bookItem.mBookID
							+ "&pk=client_com_end";
					target = target.replace("http://", "iReaderStore://");
					data.put("href", target);

					target = PATH.getCoverDir() + "bookfeed.png";
					data.put("imgsrc", target);

					target = content;
					data.put("content", target);

					byte[] contentData = TemplateRenderer.render(template,
							data).getBytes("utf-8");
					if (contentData != null) {
						// The rendered page is stored as UTF-8 bytes with both string fields
						// empty.
						patchItem = new JNIChapterPatchItem("", "", contentData);
					}
				}
			} catch (Throwable e) {
			}
		}
		return patchItem;
	}

	@Override
	public List<JNIChapterPatchItem> loadChapterFooter(int chapterIndex) {
		// The end block, when built, always comes first; delegate items follow it.
		ArrayList<JNIChapterPatchItem> listPatch = new ArrayList<JNIChapterPatchItem>();
		try {
				JNIChapterPatchItem bbsPatch = buildChapEndPatch();
			if (bbsPatch != null) {
				listPatch.add(bbsPatch);
			}
			// With no property, a book id of 0 or vertical layout, only the end block is returned,
			// and the delegate callback is not consulted.
			if (bookProperty == null || bookProperty.getBookId() == 0 || BookUtils.isVerticalComposing()) // 书籍的bookid为0,则不加章节投票通知
				return listPatch;

			// Creating both helpers here means later calls such as updateChapterVoted or
			// saveChapAdvMap find an instance, even if loadChapterVote or loadChapAdvsertise never
			// ran.
			if (chapterVote == null) {
				chapterVote = new ChapterVoteManager(
						String.valueOf(bookItem.mBookID));
			}

			if (chapAdv == null) {
				chapAdv = new ChapterAdvController(
						String.valueOf(bookItem.mBookID));
			}
			if(patchCallback != null) {
				List<JNIChapterPatchItem> tempPatchs = patchCallback.loadChapterFooter(chapterIndex);
				// A null or empty delegate list adds nothing.
				if (tempPatchs != null && tempPatchs.size() > 0) {
                    listPatch.addAll(tempPatchs);
                }
			}

		} catch (Throwable e) {
		}
		return listPatch;
	}

	/**
	 * The timestamp is written before the files are counted, so a check happens at most once per
	 * window even if counting or deleting fails. With the stored default of 0, the first run
	 * always checks.
	 */
	private void cleanChapDirIfStale() {
		long last = SPHelper.getInstance().getLong(
				"chap_dir_checked_time", 0);
		long curr = System.currentTimeMillis();
		// 7 × 24 × 3600 × 1000 = 604800000 milliseconds.
		if (curr - last > 604800000) { // 7 days
			SPHelper.getInstance().setLong(
					"chap_dir_checked_time", curr);
			if (ScanTool.getFileCountInDir(PATH.getChapDir()) > MAX_CHAP_DIR_FILES) {
				ScanTool.delFilesInDir(PATH.getChapDir());
			}
		}
	}

	/**
	 * This and the next three methods only forward to helpers that already exist; none of them
	 * creates one.
	 */
	public void checkToClearChapAdvDir() {
		if (isFineBook2())
			return;
		if (chapAdv != null) {
			chapAdv.checkToClearDir();
		}
	}

	public void saveChapAdvMap() {
		if (isFineBook2())
			return;
		if (chapAdv != null) {
			chapAdv.saveChapAdvMap();
		}
	}

	public void updateChapterVoted(int chapIndex) {
		if (isFineBook2())
			return;
		if (chapterVote != null) {
			chapterVote.updateChapterVoted(chapIndex);
		}
	}

	public boolean isGiftSwitchOn() {
		return false;
	}
	
	/**
	 * Asks only existing helpers to prefetch the vote count and the advert for the chapter after
	 * the current one.
	 */
	public void tryLoadNextChapFoot() {
		if (isFineBook2())
			return;
		if (TextUtils.isEmpty(String.valueOf(bookItem.mBookID)))
			return;
		
		if(chapterVote != null) {
			chapterVote.check2LoadNextVoteCount(getCurrChapIndex()+1);
		}
		
		if(chapAdv != null) {
			chapAdv.check2LoadNextChapAdv(getCurrChapIndex()+1);
		}
		
	}

	public void updateShowTimes(String strAdvId) {
		if (isFineBook2())
			return;
		try {
			if (chapAdv != null) {
				chapAdv.updateShowTimes(strAdvId);		
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * A missing property counts as not flagged, so guards that test only this still pass before
	 * the property is known.
	 */
	private boolean isFineBook2() {
		if (bookProperty == null)// 避免bookProperty为空
			return false;
		
		return bookProperty.isFineBookNotFromEbk;
	}

	/**
	 * The delegate's footer items are appended after the end block; passing null stops the
	 * delegation.
	 */
	public void setJNIChapterPatchLoadCallback(
			JNIChapterPatchLoadCallback jniChapterPatchLoadCallback) {
		patchCallback = jniChapterPatchLoadCallback;
	}
}
