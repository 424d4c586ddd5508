package com.torbedor.iReader.fileDownload.UI;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The download button of a theme (skin): like UIDownloadStatuTextView, with the progress text
 * given by the caller, 使用 once downloaded (4) and 下载 for a skin whose files are gone (10000).
 */
public class UIDownloadRoundTextView extends UIDownloadStatuTextView {

    public UIDownloadRoundTextView(Context context) {
        super(context);
    }

    public UIDownloadRoundTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setDownload(int status, double progress, String text, boolean useDefaultCorner) {
        super.setDownload(status, progress, text, useDefaultCorner);
    }

    @Override
    protected String labelOf(int status, String progressText) {
        return status == 4 ? "使用" : super.labelOf(status, progressText);
    }
}
