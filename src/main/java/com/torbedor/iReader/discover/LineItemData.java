/*
 * Holds one discover row: the server fields, a focus block, and resId, which only the built-in
 * rows set to pick a local drawable.
 */
package com.torbedor.iReader.discover;

import java.io.Serializable;

/**
 * <pre>
 *     [
 *         {
 *             "id":1,
 *             "title":"圈子",
 *             "url":"",
 *             "icon":"",
 *             "focus":{
 *                 "id":1,
 *                 "isShow":0,
 *                 "paper":"",
 *                 "style":["1 最新底图样式", "2 皮肤底图样式", "3 小红点样式", "4 有纸片样式"]
 *             }
 *         }
 *     ]
 * </pre>
 * */
public class LineItemData implements Serializable {
	
	public int 			id;
	public String 		title;
	public String 		url;
	public String 		icon;
	public FocusInfo 	focus = new FocusInfo();
	
	public int 			resId;
	
	/**
	 * FocusInfo is an inner, non-static class, so serializing it also writes the enclosing
	 * LineItemData it refers to.
	 */
	public class FocusInfo implements Serializable {
		public static final String STYLE_RED_POINT = "focus_style_3";
		public static final String STYLE_PAPER = "focus_style_4";
		
		public int id;
		public boolean isShow;
		public String paper = "";
		public String style;
	}
}
