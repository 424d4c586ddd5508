/*
 * WebView whose loadUrl routes addresses. Pages on the local HTTP server load inside the view
 * through DnsManager's fixed URL; other addresses go to the system as an ACTION_VIEW intent. A
 * null or empty URL, or the bare server address, first shows a centred message page. Scroll
 * positions can be read and restored as fractions of the scroll range.
 */
package com.torbedor.iReader.read.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebView;

import app.dns.DnsManager;
import com.torbedor.iReader.tools.Util;
import localserver.LocalServer;

public class BookView_Web extends WebView {
	private int zoomLevel;

	public BookView_Web(Context context) {
		super(context);
		Util.disableAccessibility(context);
	}

	public BookView_Web(Context context,
						AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Util.disableAccessibility(context);
	}

	public BookView_Web(Context context, AttributeSet attrs) {
		super(context, attrs);
		Util.disableAccessibility(context);
	}

	@Override
	public void loadUrl(String url) {
		LocalServer localServer = LocalServer.getInstance();
		// Only a null url returns after the message page; an empty url or the bare server address
		// still goes on to the routing below.
		if (url == null || url.length() < 1 || localServer.getHttpAddr().equalsIgnoreCase(url)) {
			String str = String.format("%s", url);
			String errData = "<html><body><table width='100%25' height='100%25' border=0><tr><td align=center valign=middle><b><br><br>" + str + "</b></td></tr></table></body></html>";

			loadDataWithBaseURL(null, errData, "text/html", "UTF-8", null);
			if (url == null) {
				return;
			}
		}
		if (!url.toLowerCase().contains("b10/app") && url.toLowerCase().contains(localServer.getHttpAddr())) {
			// zoomLevel starts at 0, so the first local load uses that scale. It then becomes -1,
			// and later loads keep the current zoom until setZoom sets a new level; for example, a
			// getScale() of 1.5 gives 150.
			if (zoomLevel >= 0) {
				setInitialScale(zoomLevel);
				zoomLevel = -1;
			} else
				setInitialScale((int) (getScale() * 100));

			super.loadUrl(DnsManager.getInstance().getFixedUrl(url));
		} else {
			try {
				Uri uri = Uri.parse(url);
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				getContext().startActivity(it);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public float getScrollXPercent() {
		float pr = 0;
		int nContentWidth = computeHorizontalScrollRange(); // 内容宽度
		int nCurrentScrollX = getScrollX(); // 当前水平滚动条的位置
		// Example: a scrollX of 300 over a range of 1200 gives 0.25, and scrollXY(0.25, ...) maps
		// it back to 300 when the range is the same.
		if (nContentWidth > 0 && nCurrentScrollX > 0)
			pr = ((nCurrentScrollX) / (float) (nContentWidth));
		return pr;
	}

	public float getScrollYPercent() {

		int nCurrentScrollY = getScrollY(); // 当前垂直滚动条的位置
		int nContentHeight = computeVerticalScrollRange();
		float pr = 0;
		if (nCurrentScrollY > 0 && nContentHeight > 0)
			pr = ((nCurrentScrollY) / (float) (nContentHeight));
		return pr;
	}

	public void scrollXY(final float x, final float y) {
		float scrollX = computeHorizontalScrollRange() * x;
		float scrollY = computeVerticalScrollRange() * y;
		this.scrollTo((int) scrollX, (int) scrollY);
		this.invalidate();
	}

	public void startAutoScroll() {
	}


	public void setZoom(int level) {
		zoomLevel = level;
	}
}
