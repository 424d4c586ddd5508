/*
 * Adds no behavior of its own; the given views go straight to ViewPagesAdapter.
 */
package com.torbedor.iReader.local.filelocal;

import android.view.View;

import com.torbedor.iReader.ui.adapter.ViewPagesAdapter;

import java.util.List;

/**
 * 本地书导入页的两页（智能导入、手机目录），页面是事先建好的 View
 */
public class LocalBookAdapterViewPager extends ViewPagesAdapter {

	public LocalBookAdapterViewPager(List<View> views) {
		super(views);
	}
}
