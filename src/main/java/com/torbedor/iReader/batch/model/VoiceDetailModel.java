/*
 * Builds the list of downloaded chapters for one voice album from its saved chapters-info JSON. It
 * keeps only the chapters whose id is in the album's on-disk resource id list and totals their
 * file sizes. Every result and failure reaches the listener through a post to the application
 * handler. Deletions run on a new thread and report back the same way. Loading a list registers a
 * download observer whose completion callback asks the listener to refresh, and recycle removes
 * that observer, so recycle belongs at the end of the model's use.
 */
package com.torbedor.iReader.batch.model;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.core.download.logic.VoiceDownloadManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.entity.ChapterBean;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceDetailModel extends DownloadDetailModel<ChapterBean> {
	public static final String TAG = VoiceDetailModel.class.getSimpleName();

	private BatchDownloaderManager downloaderManager;
	private IDownloadDetailListener listener;

	public VoiceDetailModel(IDownloadDetailListener listener) {
		this.listener = listener;
		downloaderManager = BatchDownloaderManager.instance();
	}

	/**
	 * 加载章节列表
	 *
	 * @param bookId
	 * @param type
	 */
	@Override
	public void loadChapterListById(final String bookId, final int type) {
		try {
			// The paths depend on type, so the same album id can point at different folders for
			// different types. A missing file is reported to the listener rather than thrown.
			String path = VoiceDownloadManager.instance().createPath(type).getChaptersInfoPath(bookId);
			if (!FILE.isExist(path)) {
				IreaderApplication.getInstance().getHandler().post(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.onLoadChapterListFailed(new Exception(String.format(Locale.CHINESE, "专辑%s的chaptersInfo路径不存在", bookId)));
						}
					}
				});
			} else {
				String json = FILE.read(path);
				if (!TextUtils.isEmpty(json)) {
					List<ChapterBean> chapterList_temp = null;
					try {
						// The fallback below runs only when new JSONObject throws JSONException,
						// for example when the text is a bare array. A missing body, detail or
						// programList key makes an opt call return null, and the resulting
						// exception goes to the outer catch instead.
						String data = new JSONObject(json).optJSONObject("body").optJSONObject("detail").optJSONArray("programList").toString();
						chapterList_temp = JSON.parseArray(data, ChapterBean.class);
					} catch (JSONException e1) {
						e1.printStackTrace();
						// 不是完整的响应结构时，按章节数组直接解析
						try {
							chapterList_temp = JSON.parseArray(json, ChapterBean.class);
						} catch (Exception e) {
							e.printStackTrace();
							IreaderApplication.getInstance().getHandler().post(new Runnable() {
								@Override
								public void run() {
									if (listener != null) {
										listener.onLoadChapterListFailed(e1);
									}
								}
							});
						}
					}

					// Null here means neither parse produced a list.
					if (chapterList_temp == null) {
						IreaderApplication.getInstance().getHandler().post(new Runnable() {
							@Override
							public void run() {
								if (listener != null) {
									listener.onLoadChapterListFailed(new Exception(String.format(Locale.CHINESE, "专辑%s的章节信息不存在", bookId)));
								}
							}
						});
					} else {
						// Only chapters with a downloaded resource are kept, and the break adds
						// each chapter at most once. Example: programList chapters 101, 102 and
						// 103 with resource ids [101, 103] give two chapters, and their storage is
						// the sum of those two files' lengths.
						List<Integer> abkIdList = VoiceDownloadManager.instance().createPath(type).getResourceIdList(bookId);
						long spaceStorage = 0;
						final List<ChapterBean> chapterList = new ArrayList<>();
						for (ChapterBean bean : chapterList_temp) {
							for (int abk : abkIdList) {
								if (abk == bean.mChapterId) {
									String abkPath = VoiceDownloadManager.instance().createPath(type).getResourcePath(bookId, abk);
									File file = new File(abkPath);
									// mSize holds the byte length as a decimal string. File.length
									// gives 0 for a file that does not exist.
									bean.mSize = String.valueOf(file.length());
									bean.mCheckStatus = 0;
									bean.mType = type;
									if (!StringUtil.isEmptyNull(bookId)) {
										// A non-numeric bookId throws NumberFormatException here,
										// which the outer catch reports as a failure.
										bean.mBookId = Integer.parseInt(bookId);
									}

									spaceStorage += file.length();
									chapterList.add(bean);
									break;
								}
							}
						}
						// Copied into finals so the anonymous Runnable can read them.
						final long finalSpaceStorage = spaceStorage;
						final int downloadChapter = chapterList.size();

						// Registered only on a successful load. It must be removed through
						// recycle.
						downloaderManager.addDownloadObserver(downloadStateListener);

						IreaderApplication.getInstance().getHandler().post(new Runnable() {
							@Override
							public void run() {
								if (listener != null) {
									listener.onLoadChapterList(chapterList, downloadChapter, Util.fastFileSizeToM(finalSpaceStorage));
								}
							}
						});
					}

				} else {
					IreaderApplication.getInstance().getHandler().post(new Runnable() {
						@Override
						public void run() {
							if (listener != null) {
								listener.onLoadChapterListFailed(new Exception(String.format(Locale.CHINESE, "专辑%s的chaptersInfo为空", bookId)));
							}
						}
					});
				}
			}
		} catch (Exception e) {
			LOG.E(TAG, "加载专辑详情列表失败 " + e.getMessage());
			IreaderApplication.getInstance().getHandler().post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.onLoadChapterListFailed(new Exception("加载专辑详情列表失败" + e.getMessage()));
					}
				}
			});
		}
	}

	/**
	 * 删除章节列表
	 *
	 * @param list
	 */
	@Override
	public void deleteChapterList(final List<ChapterBean> list) {
		// A null or empty list does nothing and produces no callback.
		if (list != null && !list.isEmpty()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The deletes run one after another on the background thread. deleteSuccessful
					// is posted once after the loop, and the results of deleteChapter are not
					// checked.
					for (ChapterBean item : list) {
						VoiceDownloadManager.instance().createFileManager(item.mType).deleteChapter(String.valueOf(item.mBookId), item.mChapterId);
					}

					IreaderApplication.getInstance().getHandler().post(new Runnable() {
						@Override
						public void run() {
							if (listener != null) {
								listener.deleteSuccessful();
							}
						}
					});
				}
			}).start();
		}
	}

	/**
	 * 删除章节
	 *
	 * @param chapterBean
	 */
	@Override
	public void deleteChapter(ChapterBean chapterBean) {
		// chapterBean must be non-null. Its mType selects the file manager, and mBookId and
		// mChapterId locate the files.
		final ChapterBean finalChapterBean = chapterBean;
		new Thread(new Runnable() {
			@Override
			public void run() {
				VoiceDownloadManager.instance().createFileManager(finalChapterBean.mType).deleteChapter(String.valueOf(finalChapterBean.mBookId), finalChapterBean.mChapterId);

				IreaderApplication.getInstance().getHandler().post(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.deleteSuccessful();
						}
					}
				});
			}
		}).start();
	}

	@Override
	public void recycle() {
		if (downloaderManager != null) {
			downloaderManager.removeDownloadObserver(downloadStateListener);
		}
	}

	/**
	 * Only onCompleted acts, asking the listener to redraw after a chapter finishes downloading.
	 * Every other state change is ignored.
	 */
	private PluginRely.OnDownloadStateChangedListener downloadStateListener = new PluginRely.OnDownloadStateChangedListener() {

		@Override
		public void onWait(int id, int chapterId) {
		}

		@Override
		public void onStop(int id, int chapterId) {
		}

		@Override
		public void onStart(int id, int chapterId) {
		}

		@Override
		public void onProgressChanged(int id, int chapterId, int progress) {
		}

		@Override
		public void onLoadTasker(int batchId, int resId) {
		}

		@Override
		public void onError(int id, int chapterId, Exception e) {
		}

		@Override
		public void onCompleted(int id, int chapterId) {
			if (listener != null) {
				listener.refreshView();
			}
		}

		@Override
		public void onCancelFee(int id, int chapterId) {
		}
	};
}
