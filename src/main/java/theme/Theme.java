/*
 * Describes a reading theme that is either a plain color (type 1) or a set of page backgrounds.
 * parsePageNum expands each background's page spec into mPageBgList, a map from page number to
 * background. getPageBackground looks pages up in that map, so it returns null until parsePageNum
 * has run on a filled mBgList.
 */
package theme;

import android.graphics.Color;
import android.util.SparseArray;


import java.util.List;

public class Theme {
	public String mId;
	public int mType;/* 1：颜色 */
	public String mName;
	public String mColor;
	public String mCategory;
	public int mPageCount;
	public List<PageBackground> mBgList;
	public boolean mChangePage;
	public boolean mChangeTheme;
	public SparseArray<PageBackground> mPageBgList;

	public boolean isColorTheme(){
		return mType == 1;
	}
	/**
	 * Falls back to white when parsing mColor throws.
	 */
	public int getIntColor(){
		int color = Color.WHITE;
		try{
			color = Color.parseColor(mColor);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return color;
	}

	public Theme(){
	}

	public static class PageBackground{
		public String mPageNum;	//1,2,3 or 1-3
		public String mPortrait;
		public String mLandscape;

		public PageBackground(){
		}
	}
	public PageBackground getPageBackground(int pageNo){
		PageBackground pageBackground = null;
		if(mPageBgList != null){
			pageBackground = mPageBgList.get(pageNo);
		}
		return pageBackground;
	}
	/**
	 * Pages outside 1..100 are dropped, and later list entries overwrite earlier ones. The map is
	 * not cleared, so a second call adds to the earlier results. The first separator found picks
	 * the format: "3-5" gives 3, 4 and 5, "2,7" gives 2 and 7, "98+" gives 98 to 100, and "4"
	 * gives 4. A non-numeric part throws NumberFormatException out of this method.
	 */
	public void parsePageNum(){
		if(mBgList == null || mBgList.isEmpty()){
			return;
		}
		if(mPageBgList == null) {
			mPageBgList = new SparseArray<PageBackground>();
		}
		int max = 100;
		int size = mBgList.size();
		for (int i = 0; i < size; i++) {
			PageBackground pageBackground = mBgList.get(i);
			String page = pageBackground.mPageNum;
			if(page == null || page.length() == 0){
				continue;
			}
			if(page.indexOf('-') != -1){
				String[] split = page.split("-");
				int from = Integer.parseInt(split[0].trim());
				int to = Integer.parseInt(split[1].trim());
				for(int p=from; p<=to; p++){
					if(p > 0 && p <= max)
					mPageBgList.put(p, pageBackground);
				}
			}else if(page.indexOf(',') != -1){
				String[] split = page.split(",");
				for(int j=0, length = split.length; j<length; j++){
					int p = Integer.parseInt(split[j].trim());
					if(p > 0 && p <= max)
					mPageBgList.put(p, pageBackground);
				}
			}else if(page.indexOf('+') != -1){//1+,加号前面的直接是1，加号表示该页和之后面的页都有该背景
				String s = page.substring(0, page.indexOf('+'));
				int p = Integer.parseInt(s.trim());
				for(; p<=max; p++){
					if(p > 0)
					mPageBgList.put(p, pageBackground);
				}
			}else{
				int p = Integer.parseInt(page.trim());
				if(p > 0 && p <= max)
				mPageBgList.put(p, pageBackground);
			}
		}
	}

}
