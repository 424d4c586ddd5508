/*
 * RecyclerView holder that shows one handwritten note page as a zoomable bitmap, loaded
 * asynchronously through the presenter. The image view's tag records which NotePage is currently
 * bound. On rebind, the previous page's load is cancelled and its bitmap recycled before the new
 * load starts. Because one listener instance serves every load of this holder, it compares page
 * numbers with the tag and ignores results for pages no longer shown.
 */
package app.ui.notepage;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.cartoon.view.ZoomImageView;
import com.torbedor.iReader.handwrite.engine.NotePage;
import com.torbedor.iReader.handwrite.widget.LinearLayoutGestureDetector;
import com.torbedor.iReader.ui.extension.view.MaterialProgressBar;
import com.torbedor.iReader.ui.presenter.NotebookBrowserPresenter;

import handwrite.notebitmap.NoteBitmapUtils;
import handwrite.notebitmap.NotePageBitmapLoader;

/**
 * description：note 页面ViewHolder
 */
public class NotePageViewHolder extends RecyclerView.ViewHolder {

    private ZoomImageView imageView;
    private LinearLayoutGestureDetector failLayout;
    private MaterialProgressBar progressBar;

    private NotebookBrowserPresenter presenter;

    public NotePageViewHolder(View itemView, NotebookBrowserPresenter presenter) {
        super(itemView);
        this.presenter = presenter;
        imageView = (ZoomImageView) itemView.findViewById(R.id.img);
        failLayout = (LinearLayoutGestureDetector) itemView.findViewById(R.id.fail_layout);
        progressBar = (MaterialProgressBar) itemView.findViewById(R.id.progress);
    }

    public void bindData(NotePage data, int position) {
        // If the recycled holder still shows an earlier page, its load is cancelled and its bitmap
        // recycled. The page's background reference is then cleared so it does not keep the
        // recycled bitmap.
        NotePage invalidData = (NotePage) imageView.getTag();
        if (invalidData != null) {
            presenter.cancelLoadNotePageBitmap(invalidData);
            Bitmap bitmap = imageView.getBitmap();
            if (bitmap != null) {
                bitmap.recycle();
            }
            invalidData.setBackground(null);
            imageView.setTag(null);
        }

        imageView.setTag(data);

        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
        // For vertical page turning, the page is scaled to the display width and keeps its aspect
        // ratio. For example, with a display 1080 wide and a 540×720 page, the scale is 2.0 and
        // the item becomes 1080×1440. Other modes fill the parent.
        if (NoteBitmapUtils.getPageTurnType() == NoteBitmapUtils.PAGE_TURN_TYPE_VERTICAL) {
            double percentage = (double) DeviceInfor.DisplayWidth(APP.getAppContext()) / (double) data.getWidth();
            layoutParams.width = (int) (data.getWidth() * percentage);
            layoutParams.height = (int) (data.getHeight() * percentage);
        } else {
            layoutParams.width = RecyclerView.LayoutParams.MATCH_PARENT;
            layoutParams.height = RecyclerView.LayoutParams.MATCH_PARENT;
        }
        itemView.setLayoutParams(layoutParams);

        // The old image is cleared and the progress bar shown before loading, so the previous page
        // is not seen while the new one loads.
        imageView.setImageBitmap(null);
        progressBar.setVisibility(View.VISIBLE);

        presenter.loadNotePageBitmap(data, loadListener);
    }

    private NotePageBitmapLoader.BitmapLoadListener loadListener = new NotePageBitmapLoader.BitmapLoadListener() {
        @Override
        public void onBitMapLoadComplete(int code, NotePage notePage) {
            // Only code 110202 takes the branch that displays the page's background bitmap. The
            // bitmap is shown only when the page number matches the tagged page. The visibility of
            // the image and fail layout is set regardless of that match.
            if (code == 110202) {
                NotePage tagNotePage = (NotePage) imageView.getTag();
                if (tagNotePage.mPageNum == notePage.mPageNum) {
                    NotePage.PicInfo background = notePage.getBackground();
                    Bitmap bitmap = background.bitmap;
                    imageView.setImageBitmap(bitmap);
                    progressBar.setVisibility(View.GONE);
                }
                imageView.setVisibility(View.VISIBLE);
                failLayout.setVisibility(View.GONE);
            } else {
                // Any other code shows the fail layout and hides the image. This happens only when
                // a page came back and it matches the tagged page.
                NotePage tagNotePage = (NotePage) imageView.getTag();
                if (notePage != null && tagNotePage.mPageNum == notePage.mPageNum) {
                    imageView.setImageBitmap(null);
                    imageView.setVisibility(View.GONE);
                    failLayout.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
            }
        }
    };

}
