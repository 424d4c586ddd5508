/*
 * Turns theme resources into drawables for AbsTheme: it rebuilds selector XML as a
 * StateListDrawable whose images come from a skin directory, wraps nine-patch bitmaps, and decodes
 * bitmaps through the VolleyLoader cache. buildStateList maps each item's state attributes via
 * STATE_ID_MAP and resolves its drawable reference to a resource ID. It then asks the theme for
 * that resource's file name and loads the file from the given directory. The theme passed to the
 * constructor supplies the path and nine-patch checks, so its TypedValue must be ready.
 */
package com.torbedor.iReader.theme;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;

import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.BitmapDecoder;
import com.torbedor.iReader.tools.LOG;

import org.xmlpull.v1.XmlPullParser;

import java.util.LinkedHashMap;

import skin.NinePatchChunk;

class ThemeParser {
	private static final String DRAWABLE_TYPE ="drawable";
	private Context appContext;
	/**
	 * Six selector attribute names mapped to Android state IDs; attributes not in this map add no
	 * state.
	 */
	private LinkedHashMap<String, Integer> STATE_ID_MAP;
	private AbsTheme theme;
	
	protected ThemeParser(Context appContext, AbsTheme theme) {
		this.appContext = appContext;
		this.theme = theme;
		initStateMap();
	}
	
	private void initStateMap() {
		STATE_ID_MAP = new LinkedHashMap<String, Integer>();
		STATE_ID_MAP.put("state_pressed", android.R.attr.state_pressed);
		STATE_ID_MAP.put("state_enabled", android.R.attr.state_enabled);
		STATE_ID_MAP.put("state_focused", android.R.attr.state_focused);
		STATE_ID_MAP.put("state_selected", android.R.attr.state_selected);
		STATE_ID_MAP.put("state_window_focused", android.R.attr.state_window_focused);
		STATE_ID_MAP.put("state_checked", android.R.attr.state_checked);
	}
	
	public void setPath(){
	}
	
	protected StateListDrawable buildStateList(XmlResourceParser parser,String path) {
		
		// A trailing slash is ensured so the resource file name can be appended directly.
		if (! path.endsWith("/")) {
			path += "/";
		}
		StateListDrawable selectorDrawable = null;
		try {
			while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					if (parser.getName().equalsIgnoreCase("item")) {
						int count = parser.getAttributeCount();
						// States are packed from slot 0, negated when declared false; unused
						// trailing slots stay 0.
						int[] stateSet = new int[count];
						int stateCount = 0;
						boolean hasDrawable = false;
						for (int i = 0; count > i; i++) {
							String attributeName = parser.getAttributeName(i);
							if (STATE_ID_MAP.containsKey(attributeName)) {
								int stateId = STATE_ID_MAP.get(attributeName);
								stateSet[stateCount++] = parser.getAttributeBooleanValue(i, false) ? stateId : -stateId;
							}
							if (attributeName.equalsIgnoreCase(DRAWABLE_TYPE)) {
								hasDrawable = true;
							}
							// The drawable is loaded only at the item's last attribute, once every
							// state has been collected into stateSet.
							if (hasDrawable && i == count - 1) {
								String drawableName = parser.getAttributeValue(
										"http://schemas.android.com/apk/res/android",
										DRAWABLE_TYPE);
								// The reference must reduce to a numeric ID, as @123 does; a name
								// such as @drawable/bg fails to parse, and the catch below drops
								// the whole selector.
								int drawableId = Integer.parseInt(parseDrawableId(drawableName));
								String resourcePath = theme.resPath(drawableId);
								Bitmap b = loadBitmapFromPath(path+resourcePath);
								// Items whose bitmap cannot be loaded are skipped, and the
								// selector is created only when the first item succeeds, so a file
								// with no loadable item yields null.
								if (b != null) {
									Drawable drawable = null;
									if (theme.is9PathDrawble(drawableId)) {
										drawable = toNinePatchDrawable(b);
									}else{
										drawable = new BitmapDrawable(b);
									}
									
									if (null == selectorDrawable) {
										selectorDrawable = new StateListDrawable();
									}
									selectorDrawable.addState(stateSet, drawable);
								}
							}
						}
					}
				}
				parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
			LOG.I("LOG", "===========State List Drawable===========");
			// Any parse or load error discards the partial selector.
			selectorDrawable = null;
		}
		return selectorDrawable;
	}

	
	protected Bitmap loadBitmapFromPath(String url){
		return null;	
	}
	
	protected Bitmap loadBitmap(String url) {

		// Uses the same 240 dpi scaling as AbsTheme.getOption.
		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inDensity = 240;
		DisplayMetrics display = appContext.getResources().getDisplayMetrics();
		op.inTargetDensity = (int) (display.density * 160);
		op.inScaled = true;
		Bitmap bm = null;
		
		// The URL is the cache key; a miss decodes the file and stores the result for later calls.
		if (VolleyLoader.getInstance().isCached(url)) {
			bm = VolleyLoader.getInstance().get(url, 0, 0);
		}else{
			bm = BitmapDecoder.decode(url, op);
			VolleyLoader.getInstance().addCache(url, bm);
		}
		
		return bm;
	}
	
	private String parseDrawableId(String drawableName){
		
		if (drawableName.startsWith("@")) {
			drawableName = drawableName.substring(1, drawableName.length());
		} else if (drawableName != null && !drawableName.equals("")) {
			String temp[] = drawableName.split("/");
			if (temp.length >= 2) {
				drawableName = temp[1];
			}
		}
		return drawableName;
	}
	
	protected Drawable toNinePatchDrawable(Bitmap bitmap) {
		if (bitmap == null) {
			return  null;
		}
		else {
			Drawable drawable = null;
			try {
				byte[] chunk = bitmap.getNinePatchChunk();
				// A bitmap decoded without a valid nine-patch chunk gives null rather than a plain
				// drawable.
				if (NinePatch.isNinePatchChunk(chunk) == false) {
					return  null;
				}
				NinePatchChunk patchInfo = NinePatchChunk.deserialize(chunk);
				// Padding comes from the deserialized chunk; a failure here is logged and null is
				// returned.
				drawable = new NinePatchDrawable(bitmap, chunk, patchInfo.mPaddings, "XML 9-patch");
				} catch (Exception e) {
					LOG.I("LOG", "====getNineDrawable error====");
				}
			return drawable;
		}
	}
}
