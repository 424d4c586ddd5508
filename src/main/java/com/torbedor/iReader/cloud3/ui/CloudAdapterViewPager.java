/*
 * Serves a fixed list of prebuilt page views to a ViewPager: instantiateItem adds the view at a
 * position to the container and returns that same view as the page key, isViewFromObject matches
 * by identity, and destroyItem removes it again.
 */
package com.torbedor.iReader.cloud3.ui;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class CloudAdapterViewPager extends PagerAdapter {

	private List<View> pages = null;

	public CloudAdapterViewPager(List<View> pages) {
		super();
		this.pages = pages;
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public int getCount() {
		// A null list yields zero pages rather than an exception.
		return pages == null ? 0 : pages.size();
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView(pages.get(position));
	}

	@Override
	public int getItemPosition(Object object) {
		return super.getItemPosition(object);
	}

	@Override
	public CharSequence getPageTitle(int position) {
 
		String text = "";
		
		// Titles are fixed for positions 0 to 3; any other position gets an empty title, whatever
		// the list size.
		switch (position) {
		case 0:
			text = "书籍";
			break;
		case 1:
			text = "有声";
			break;
		case 2:
			text = "预订";
			break;
		case 3:
			text = "笔记本";
		default:
			break;
		}
		
		return text;
	}

	@Override
	public Object instantiateItem(ViewGroup viewGroup, int position) {
		viewGroup.addView(pages.get(position));
		return pages.get(position);
	}

}
