/*
 * A bullet-comment model that turns its HTML content into styled text. For author and official
 * entries it also puts a colored nickname label with an avatar image span in front of that text.
 * getContent parses the content lazily through formatContent and caches the result in finalText,
 * which DanmuRenderer reads on every measure and draw. getBackground builds one rounded background
 * for author, official and own entries and clears it for every other type.
 */
package com.torbedor.iReader.cartoon.danmu.model;

import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.AvatarDrawable;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;

import app.danmu.ui.DanmuUtils;
import app.danmu.ui.MarginImageSpan;

public class Danmu extends DanmuBase{
	public Drawable background;
	private SpannableStringBuilder finalText;
	private AvatarDrawable userDrawable;
	private SpannableStringBuilder formatContnt;
	/** 弹幕表情最大尺寸 */
	private static final int DANMU_MAX_SIZE_EMOT = Util.dipToPixel2(APP.getAppContext(), 30);
	private static final int sRadius = Util.dipToPixel(APP.getAppContext(), 33.3f);
	private static final int sPhotoMarginRight = Util.dipToPixel(APP.getAppContext(), 5);
	private int mBackgroundColor = APP.getResources().getColor(R.color.danmu_bg_color);
	private int mAuthorColor = APP.getResources().getColor(R.color.danmu_author_color);

	public Danmu() {
	}
	
	public Drawable getBackground() {
		// Author, official and the user's own entries get a rounded background, created once and
		// then reused. Any other type resets the public field to null, so a value assigned from
		// outside is not kept.
		if(type == Danmu.TYPE_AUTHOR || type == Danmu.TYPE_OFFICAL
				|| type == Danmu.TYPE_MINE){
			if(background == null){
				background = Util.getShapeRoundBg(0, 0, sRadius, mBackgroundColor);
			}
		} else {
			background = null;
		}
		return background;
	}

	/** 解析html*/
	public void formatContent(){
		// The cast expects fromHtml to return a SpannableStringBuilder, and emoticons are capped
		// at DANMU_MAX_SIZE_EMOT pixels. Calling this again replaces the parsed text, which also
		// discards a label inserted by getContent.
		formatContnt = (SpannableStringBuilder) ZyEditorHelper.fromHtml(content, 1, DANMU_MAX_SIZE_EMOT);
	}
	
	public CharSequence getContent(){
		// Empty content drops the cached result before the content is parsed.
		if (TextUtils.isEmpty(content)) {
			finalText = null;
		}
        if (formatContnt == null) {
            formatContent();
        }
        
		// Normal and own entries return the parsed content unchanged on every call.
		if (type != Danmu.TYPE_AUTHOR && type != Danmu.TYPE_OFFICAL) {
			if (finalText == null)  finalText = new SpannableStringBuilder();
			finalText = formatContnt;
		} else if (TextUtils.isEmpty(finalText)){
		    userDrawable = new AvatarDrawable();
	        userDrawable.setBgBitmap(VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.icon_user_photo));
	        DanmuUtils.setCover(userDrawable, avatar);
	        // finalText now aliases formatContnt, so the insert below edits the parsed content
	        // itself.
	        finalText = formatContnt;
			String user = ":" + (type == Danmu.TYPE_AUTHOR ? Danmu.AUTHOR : "") + userNick + "：";
			finalText.insert(0, user);
			ForegroundColorSpan colorSpan = new ForegroundColorSpan(mAuthorColor);
			// The color covers the whole label, and EXCLUSIVE_INCLUSIVE lets text typed at the
			// label's end take the same color.
			finalText.setSpan(colorSpan, 0, user.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			MarginImageSpan userPhoto = new MarginImageSpan(userDrawable, 0);
			// The author avatar gets no right margin, while an official avatar gets
			// sPhotoMarginRight.
			userPhoto.setMargin(0, type == Danmu.TYPE_AUTHOR ? 0 : sPhotoMarginRight);
			finalText.setSpan(userPhoto, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		
		return finalText;
	}
	
    public int getType() {
        return type;
    }

    /** 是否展示用户头像*/
	boolean isShowUserPhoto(){
		// DanmuRenderer uses this to choose one-sided padding and a text offset of zero, leaving
		// room for the avatar.
		return type == Danmu.TYPE_AUTHOR || type == Danmu.TYPE_OFFICAL;
	}
}
