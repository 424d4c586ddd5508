/*
 * Shows one reader skin's detail page: a horizontal gallery of preview images and a single status
 * button that either starts the skin download or applies the downloaded skin. onCreateView reads
 * the title, preview URLs and file path from the arguments, looks up the matching download record
 * and hands it to the inner DownloadStatusHolder, which draws the button and handles its clicks.
 * Progress updates come in through onDownloadStatus and replace the shared downloadInfo state.
 * When the record reaches status 4 while the page is showing, applySkin is called after a short
 * delay. ThemeManager then reports back through skinChangeListener, which either saves the chosen
 * skin or deletes the unpacked skin file.
 */
package com.torbedor.iReader.ui.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.cache.BitmapUtils;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.fileDownload.UI.UIDownloadRoundTextView;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.theme.ITheme;
import com.torbedor.iReader.theme.listener.SkinLoadCallback;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ThemeDetailPresenter;
import com.torbedor.iReader.ui.view.themeDetail.GalleryRecyclerView;
import com.torbedor.iReader.ui.view.themeDetail.PreviewSnapHelper;
import com.torbedor.iReader.ui.view.themeDetail.PlaceholderDrawable;
import com.torbedor.iReader.ui.view.themeDetail.ThemePreviewAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ThemeDetailFragment extends BaseFragment<ThemeDetailPresenter> {
    public static final String THEME_FILE_PATH = "filePath";
    public static final String THEME_PREVIEW_IMAGE = "url";
    public static final String THEME_TITLE = "title";
    private String title = "";
    private GalleryRecyclerView galleryView;
    private PreviewSnapHelper pagerSnapHelper = null;
    private ThemePreviewAdapter previewAdapter;
    private ArrayList<Drawable> previewDrawables;
    private ArrayList<String> previewUrls;

    /**
     * Shared placeholder, used for each preview slot whose bitmap is not cached yet and for the
     * three slots shown when no preview URLs were passed.
     */
    private Drawable placeholderDrawable = new PlaceholderDrawable(Color.parseColor("#F2F2F2"), BitmapFactory.decodeResource(APP.getResources(), R.drawable.logo));
    private DownloadStatusHolder downloadHolder;
    private FileDownloadInfor downloadInfo;
    private String filePath;
    /**
     * Set by applySkin and cleared by both callback outcomes; refreshProgress checks it so that a
     * further progress update does not schedule a second apply while one is in flight.
     */
    private volatile boolean isApplying = false;
    /**
     * Name given to the last applySkin call; onSuccess stores it as the reader skin.
     */
    private String skinName;

    private SkinLoadCallback skinChangeListener = new SkinLoadCallback() {
        @Override
        public void onStart() {
        }

        @Override
        public void onSuccess() {
            // save skin config
            ConfigMgr.getInstance().getGeneralConfig().changeReaderSkinTo(skinName);
            // refresh view
            downloadHolder.bindInfo(downloadInfo);
            // The config already holds the new skin name when message 910035 is posted.
            Message msg = Message.obtain();
            msg.what = 910035;
            APP.sendMessage(msg);
            // Cleared only after saving and rebinding, so from here refreshProgress may schedule
            // an apply again.
            isApplying = false;
        }

        @Override
        public void onFailed() {
            // delete zy.skin
            String filePathName = FileDownloadConfig.getSkinUnzipDstPath(downloadInfo.mShowName)
                    + File.separator + "zy.skin";
            // The record is reset, the button redrawn and the failure toast shown only when the
            // unpacked zy.skin file is actually deleted; otherwise the button keeps its state.
            if (FILE.delete(filePathName)) {
                downloadInfo.mDownload_INFO.reset();
                downloadHolder.bindInfo(downloadInfo);
                APP.showToast(APP.getString(R.string.theme_apply_fail));
            }
            // Cleared whether or not the delete succeeded.
            isApplying = false;
        }
    };

    public ThemeDetailFragment() {
    }

    /**
     * Expects THEME_TITLE and THEME_FILE_PATH as strings and THEME_PREVIEW_IMAGE as a string list.
     */
    public static ThemeDetailFragment newInstance(Bundle bundle) {
        ThemeDetailFragment fragment = newInstance();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Pairs the fragment with its presenter; the public no-argument constructor sets none.
     */
    public static ThemeDetailFragment newInstance() {
        ThemeDetailFragment fragment = new ThemeDetailFragment();
        ThemeDetailPresenter presenter = new ThemeDetailPresenter(fragment);
        fragment.setPresenter(presenter);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Without arguments, title stays empty and previewUrls and filePath stay null, so the
        // gallery shows three placeholders.
        Bundle bundle = getArguments();
        if (bundle != null) {
            title = bundle.getString(THEME_TITLE);
            previewUrls = bundle.getStringArrayList(THEME_PREVIEW_IMAGE);
            filePath = bundle.getString(THEME_FILE_PATH);
        }
        View rootView = inflater.inflate(R.layout.layout_theme_detail, container, false);
        galleryView = (GalleryRecyclerView) rootView.findViewById(R.id.recyclerView);
        downloadHolder = new DownloadStatusHolder();
        downloadHolder.bindView(rootView);
        // A null result is handled in bindInfo, which substitutes a record for the default theme.
        downloadInfo = FileDownloadManager.getInstance().getProperty(filePath);
        downloadHolder.bindInfo(downloadInfo);
        setupRecyclerView();
        return rootView;
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(title);
        mToolbar.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
        mToolbar.onThemeChanged(true);
    }

    @Override
    public void onNavigationClick(View v) {
        getCoverFragmentManager().finishFragmentWithAnimation(this);
    }

    /**
     * Builds a horizontal LinearLayoutManager gallery, attaches PreviewSnapHelper with its current
     * item set to 0, then fills the slots.
     */
    private void setupRecyclerView() {
        previewDrawables = new ArrayList<Drawable>();
        previewAdapter = new ThemePreviewAdapter(getActivity(), previewDrawables);
        galleryView.setAdapter(previewAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        galleryView.setLayoutManager(layoutManager);
        galleryView.setAdapter(previewAdapter);
        pagerSnapHelper = new PreviewSnapHelper();
        pagerSnapHelper.setCurrentItemPos(0);
        pagerSnapHelper.attachToRecyclerView(galleryView);
        loadPreviewImages();
    }

    private void loadPreviewImages() {
        // Each URL gets the slot with its own index, holding either the cached bitmap or the
        // placeholder. Example: with 3 URLs where only the second is cached, the slots start as
        // placeholder, bitmap, placeholder. The first and third slots are replaced as their
        // responses arrive.
        int size = previewUrls == null ? 0 : previewUrls.size();
        if (size == 0) {
            for (int j = 0; j < 3; ++j) {
                previewDrawables.add(placeholderDrawable);
            }
        }
        for (int i = 0; i < size; ++i) {
            // The cache key is derived from the URL, and this local shadows the field filePath.
            // The listener compares the key with response.mCacheKey, so a response for another key
            // leaves this slot alone.
            final String filePath = FileDownloadConfig.getDownloadFullIconPathHashCode(String.valueOf(previewUrls.get(i)));
            Bitmap bitmap = VolleyLoader.getInstance().getCachedBitmap(filePath);
            if (!BitmapUtils.isRecycled(bitmap)) {
                previewDrawables.add(i, new BitmapDrawable(bitmap));
            } else {
                previewDrawables.add(i, placeholderDrawable);
                // Final copy of the index, so the listener replaces exactly this slot.
                final int j = i;
                VolleyLoader.getInstance().get(previewUrls.get(i), filePath, new ImageListener() {
                    @Override
                    public void onResponse(ImageContainer response, boolean isImmediate) {
                        if (!BitmapUtil.isRecycle(response.mBitmap) && response.mCacheKey.equals(filePath)) {
                            previewDrawables.set(j, new BitmapDrawable(response.getBitmap()));
                            previewAdapter.notifyDataSetChanged();
                        }
                    }

                    // Errors are ignored, so the placeholder stays in place.
                    @Override
                    public void onErrorResponse(ErrorVolley error) {
                    }
                }, 0, 0, Bitmap.Config.ARGB_8888);
            }
        }
        // One refresh after all slots are filled; each arriving image also triggers its own
        // refresh.
        previewAdapter.notifyDataSetChanged();
    }


    /**
     * Only updates with the same filePathName as this page's record are taken. The whole
     * DOWNLOAD_INFO is swapped in, then refreshProgress redraws and may start the apply.
     */
    public void onDownloadStatus(FileDownloadInfor infor) {
        if (downloadInfo != null
                && downloadInfo.mDownload_INFO.filePathName.equals(infor.mDownload_INFO.filePathName)) {
            downloadInfo.mDownload_INFO = infor.mDownload_INFO;
            downloadHolder.refreshProgress();
        }
    }

    /**
     * isApplying and skinName are set on every call, but a theme change is requested only for a
     * non-empty name that differs from the current reader skin. The default-theme title selects
     * mode 0 with no path, and any other name selects mode 4 with xpath. The skin_select event and
     * feature task 17 are recorded only when a change was requested.
     */
    public void applySkin(String showName, String xpath) {
        isApplying = true;
        skinName = showName;
        if (!TextUtils.isEmpty(showName) && !ConfigMgr.getInstance().getGeneralConfig().mReaderSkin.equals(showName)) {
            if (showName.equals(APP.getString(R.string.theme_default_title))) {
                ThemeManager.getInstance().setThemeMode(0, null, skinChangeListener);
            } else {
                ThemeManager.getInstance().setThemeMode(4, xpath, skinChangeListener);
            }
            HashMap<String, String> ext = new HashMap<String, String>();
            ext.put("val", showName);
            BEvent.event("skin_select", ext);
            TaskMgr.getInstance().addFeatureTask(17);
        }
    }

    /**
     * Draws and drives the status button from the fragment's downloadInfo field.
     */
    private class DownloadStatusHolder {
        private UIDownloadRoundTextView statusButton;

        private void bindView(View view) {
            statusButton = (UIDownloadRoundTextView) view.findViewById(R.id.tv_download_item_Status);
            statusButton.setOnClickListener(clickListener);
        }

        private void bindInfo(FileDownloadInfor info) {
            double progress = 0d;
            String progressStr = "";
            // With no record, one is built for the default theme, using its title as the show
            // name, status 4 and full progress.
            if (downloadInfo == null) {
                downloadInfo = new FileDownloadInfor(
                        2,
                        null, 0x900,
                        null,
                        null,
                        APP.getString(R.string.theme_default_title),
                        "",
                        "1.0",
                        null,
                        null,
                        0,
                        APP.getString(R.string.theme_default_title),
                        false,
                        null,
                        APP.getString(R.string.theme_default_category), null);
                downloadInfo.mDownload_INFO.downloadStatus = 4;
                progress = 1;
            } else {
                progress = downloadInfo.mDownload_INFO.getDownloadProgress();
                progressStr = DOWNLOAD_INFO.createProgressText(downloadInfo.mDownload_INFO.fileTotalSize, downloadInfo.mDownload_INFO.downloadSize);
            }
            // A skin at status 4 that is not the default and not current, but whose unpacked
            // zy.skin is missing, is moved to status 10000. The click handler then asks the
            // download manager for it again instead of applying it.
            if (!TextUtils.isEmpty(downloadInfo.mShowName)
                    && !downloadInfo.mShowName.equals(ITheme.DEFAULT_SKIN_NAME)
                    && !downloadInfo.mShowName.equals(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin)
                    && downloadInfo.mDownload_INFO.downloadStatus == 4
                    && !FILE.isExist(FileDownloadConfig.getSkinUnzipDstPath(downloadInfo.mShowName) + File.separator + "zy.skin")) {
                downloadInfo.mDownload_INFO.downloadStatus = 10000;
            }
            updateButton(downloadInfo.mShowName, progress, progressStr, downloadInfo.mDownload_INFO.downloadStatus);
        }

        private void updateButton(String showName, double progress, String text, int downloadStatus) {
            boolean useDefaultCorner = false;
            // The current reader skin is drawn with useDefaultCorner true.
            if (showName.equals(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin)) {
                useDefaultCorner = true;
            }
            statusButton.setDownload(downloadStatus, progress, text, useDefaultCorner);
        }

        private void refreshProgress() {
            // Progress and text are recomputed from the total and downloaded sizes of the freshly
            // replaced record.
            double progress = DOWNLOAD_INFO.createDownloadProgress(downloadInfo.mDownload_INFO.fileTotalSize, downloadInfo.mDownload_INFO.downloadSize);
            String text = DOWNLOAD_INFO.createProgressText(downloadInfo.mDownload_INFO.fileTotalSize, downloadInfo.mDownload_INFO.downloadSize);
            // At status 4 the button is not redrawn here; the apply below ends in bindInfo via
            // onSuccess, or onFailed redraws it after a delete.
            if (downloadInfo.mDownload_INFO.downloadStatus != 4) {
                boolean useDefaultCorner = false;
                if (downloadInfo.mShowName.equals(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin)
                        && FILE.isExist(FileDownloadConfig.getSkinUnzipDstPath(downloadInfo.mShowName) + File.separator + "zy.skin")) {
                    useDefaultCorner = true;
                }
                statusButton.setDownload(downloadInfo.mDownload_INFO.downloadStatus, progress, text, useDefaultCorner);
            }
            // Applies a finished download automatically, but only while this page is showing and
            // no apply is running. The 100 ms delay is posted through a Handler on the current
            // thread's looper.
            if (downloadInfo.mDownload_INFO.downloadStatus == 4 && isShowing() && !isApplying) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        applySkin(downloadInfo.mShowName, FileDownloadConfig.getSkinUnzipDstPath(downloadInfo.mShowName) + File.separator + "zy.skin");
                    }
                }, 100);
            }
        }

        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 1， 相同皮肤，不作任何操作
                if (TextUtils.isEmpty(downloadInfo.mShowName) || !downloadInfo.mShowName.equals(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin)) {
                    // 2，不同皮肤
                    // 2.1，皮肤已下载，文件就绪，应用皮肤
                    if (downloadInfo.mDownload_INFO.downloadStatus == 4
                            && (downloadInfo.mShowName.equals(APP.getString(R.string.theme_default_title)) || FILE.isExist(FileDownloadConfig.getSkinUnzipDstPath(downloadInfo.mShowName) + File.separator + "zy.skin"))) {
                        applySkin(downloadInfo.mShowName, FileDownloadConfig.getSkinUnzipDstPath(downloadInfo.mShowName) + File.separator + "zy.skin");
                        // 2.2，皮肤未下载，下载皮肤，并应用皮肤
                    } else {
                        // Also reached at status 4 when a non-default skin's zy.skin is missing;
                        // the record's filePathName is passed to changeStatus.
                        FileDownloadManager.getInstance().changeStatus(downloadInfo.mDownload_INFO.filePathName);
                    }
                }
            }
        };
    }
}
