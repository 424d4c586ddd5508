/*
 * Renders one in-progress download row: title, book name, a status line and a tail icon, all
 * derived from the item's downloadStatus. updateView is the single entry point and must come after
 * updateListener, because every click handler calls the stored listener. For status 1 or -2, voice
 * chapters show a progress string from the batch download manager. Other items animate the byte
 * count from the last target size to the current one over two seconds, using a ValueAnimator kept
 * on the holder.
 */
package com.torbedor.iReader.batch.adapter;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.ui.view.DownloadingStatusView;
import com.torbedor.iReader.cartoon.download.CartoonDownloadManager;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.entity.ChapterBean;
import downloadlistener.DownloadActionListener;

public class DownloadingViewHolder extends RecyclerView.ViewHolder {
    public static final String TAG = DownloadingViewHolder.class.getSimpleName();
    private TextView titleText;
    private TextView bookNameText;
    private TextView statusText;
    private TextView pauseHintText;
    private ImageView clearButton;
    private DownloadingStatusView tailView;
    private View itemRoot;
    private DownloadActionListener clickListener;
    private View dividerView;
    public DownloadData mChapter;
    private ValueAnimator animator;
    /**
     * The byte count the last animation counted towards; the next animation starts from it. Only
     * animateProgress assigns it, and it is never reset.
     */
    private long lastFileSize;
    private static final int ANIMATION_DURATION = 2000;


    public DownloadingViewHolder(View itemView) {
        super(itemView);
        itemRoot = itemView;
        titleText = (TextView) itemView.findViewById(R.id.tv_download_title);
        bookNameText = (TextView) itemView.findViewById(R.id.tv_download_book_name);
        statusText = (TextView) itemView.findViewById(R.id.tv_download_status);
        pauseHintText = (TextView) itemView.findViewById(R.id.tv_download_status_pause_hint);
        clearButton = (ImageView) itemView.findViewById(R.id.iv_download_clear);
        tailView = (DownloadingStatusView) itemView.findViewById(R.id.iv_tail);
        dividerView = itemView.findViewById(R.id.download_divider);
    }


    /**
     * The item is stored first because DownloadingAdapter.updateView matches rows by this field.
     * The holder argument is only passed through to the click binding.
     */
    public void updateView(DownloadData mChapter, DownloadingViewHolder holder) {
        this.mChapter = mChapter;
        bindData(mChapter);
        updateTailState(mChapter);
        bindClickListeners(mChapter, holder);
    }

    /**
     * 必须调用
     * Must be called
     */
    public void updateListener(DownloadActionListener listener) {
        this.clickListener = listener;
    }

    /**
     * The handlers capture the item given here, so every rebind replaces them. Row and tail taps
     * both go to onClickDownload; the clear button goes to onClearDownload.
     */
    private void bindClickListeners(final DownloadData mChapter, final DownloadingViewHolder holder) {
        itemRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onClickDownload(mChapter);
            }
        });
        tailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onClickDownload(mChapter);
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onClearDownload(mChapter);
            }
        });
    }

    private void bindData(final DownloadData mChapter) {
        if (mChapter != null) {
            titleText.setText(mChapter.getChapterName());
            // Voice chapters may wrap to two lines; all other items stay on one.
            if (mChapter instanceof ChapterBean) {
                titleText.setMaxLines(2);
                titleText.setEllipsize(TextUtils.TruncateAt.END);
            } else {
                titleText.setMaxLines(1);
                titleText.setEllipsize(TextUtils.TruncateAt.END);
            }

            if (!TextUtils.isEmpty(mChapter.getBookName())) {
                bookNameText.setVisibility(View.VISIBLE);
                bookNameText.setText(mChapter.getBookName());
            } else {
                bookNameText.setVisibility(View.GONE);
            }

            String downloadStateDesc;
            // The status colour is reset and the pause hint hidden first, so a row recycled from
            // status 8 or a progress state does not carry them over.
            statusText.setTextColor(1495409186);
            pauseHintText.setVisibility(View.GONE);
            switch (mChapter.downloadStatus) {
                // Every status except the progress ones cancels the animation, so a running
                // animator cannot overwrite the text set here.
                case 3:
                    cancelAnimation();
                    downloadStateDesc = PluginRely.getAppContext().getResources().getString(R.string.download_state_quenueing);
                    statusText.setText(downloadStateDesc);
                    break;
                // Status 4 leaves the previous status text in place; DownloadingAdapter removes
                // such rows when it receives that status.
                case 4:
                    cancelAnimation();
                    break;
                case 0:
                case 2:
                    cancelAnimation();
                    downloadStateDesc = PluginRely.getAppContext().getResources().getString(R.string.download_state_pause);
                    statusText.setText(downloadStateDesc);
                    break;
                case 8:
                    cancelAnimation();
                    downloadStateDesc = PluginRely.getAppContext().getResources().getString(R.string.download_state_needs_buy);
                    statusText.setTextColor(-1551027);
                    statusText.setText(downloadStateDesc);
                    break;
                case -1:
                    cancelAnimation();
                    downloadStateDesc = PluginRely.getAppContext().getResources().getString(R.string.download_state_error);
                    statusText.setText(downloadStateDesc);
                    break;
                case 1:
                case -2:
                    // Voice chapters show the batch manager's progress string, and show the pause
                    // hint only when that string is non-empty.
                    if (mChapter instanceof ChapterBean) {
                        cancelAnimation();
                        downloadStateDesc = BatchDownloaderManager.instance().getDownloadProgress(((ChapterBean) mChapter).mBookId, mChapter.getChapterId());
                        statusText.setText(downloadStateDesc);

                        pauseHintText.setVisibility(StringUtil.isEmptyNull(downloadStateDesc) ? View.GONE : View.VISIBLE);
                    } else {
                        DOWNLOAD_INFO downloadInfo = CartoonDownloadManager.getInstance().getDownLoadInfo(mChapter.getBookId(), mChapter.getChapterId());
                        // The animation runs only when the total is positive and not below the
                        // current size, for example 3 of 10 MB. Otherwise the status text keeps
                        // its last value.
                        if (null != downloadInfo && downloadInfo.fileTotalSize > 0 && downloadInfo.fileTotalSize >= downloadInfo.fileCurrSize) {
                            //漫画
                            pauseHintText.setVisibility(View.GONE);
                            // The last argument tells whether the cartoon task itself reports
                            // status 1, which can differ from the row's status, such as -2.
                            animateProgress(statusText, downloadInfo.fileCurrSize, downloadInfo.fileTotalSize, downloadInfo.downloadStatus == 1);
                        } else {
                            pauseHintText.setVisibility(View.GONE);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The animator is dropped too, so the next animateProgress builds a new one.
     */
    private void cancelAnimation() {
        if (animator != null) {
            if (animator.isRunning()) {
                animator.cancel();
            }
            animator = null;
        }
    }

    private void animateProgress(final TextView textView, long fileCurrSize, final long fileTotalSize, boolean isRunning) {
        // A new animation starts when none is running or when the task is not running. A running
        // animation for a running task is left to finish, so updates arriving within its two
        // seconds are skipped. The next animation then starts from lastFileSize.
        if (animator == null || !animator.isRunning() || !isRunning) {
            if (animator != null && animator.isRunning()) {
                animator.cancel();
                animator = null;
            }
            // Counts from the previous target to the new size. For example, with lastFileSize 2 MB
            // and fileCurrSize 5 MB, it counts up from 2 to 5 MB in 2000 ms.
            animator = ValueAnimator.ofObject(new FileSizeEvaluator(), lastFileSize, fileCurrSize);
            animator.setDuration(ANIMATION_DURATION);

            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    long animatedValue = (long) animation.getAnimatedValue();
                    // Each frame shows the animated size over the total, both formatted by
                    // Util.fastFileSizeToM, followed by the tap-to-pause prompt.
                    textView.setText(Util.fastFileSizeToM(animatedValue) + "/" + Util.fastFileSizeToM(fileTotalSize) + "  点击暂停");
                }
            });

            animator.start();
            lastFileSize = fileCurrSize;
        }
    }

    /**
     * Maps the download status to a tail state. Status 3 gives 3; statuses 4, 1 and -2 give 1;
     * statuses 0, 2 and 8 give 2; status -1 gives 4; any other status gives 0.
     */
    private void updateTailState(DownloadData mChapter) {
        if (mChapter != null) {
            int state = 0;
            switch (mChapter.downloadStatus) {
                case 3:
                    state = 3;
                    break;
                case 4:
                    state = 1;
                    break;
                case 0:
                case 2:
                    state = 2;
                    break;
                case 8:
                    state = 2;
                    break;
                case -1:
                    state = 4;
                    break;
                case 1:
                case -2:
                    state = 1;
                    break;
                default:
                    break;
            }
            tailView.updateState(state);
        }
    }

    private static class FileSizeEvaluator implements TypeEvaluator<Long> {

        private FileSizeEvaluator() {
        }

        @Override
        public Long evaluate(float fraction, Long startValue, Long endValue) {
            // Linear interpolation, truncated to whole bytes; at fraction 0.5 between 2000 and
            // 5000 it gives 3500.
            return (long) ((startValue + (endValue - startValue) * fraction));
        }
    }

}
