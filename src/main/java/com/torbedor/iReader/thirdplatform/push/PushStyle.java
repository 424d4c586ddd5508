/*
 * Holds how a push notification looks: a style type string, title, content and background colors,
 * and an optional list of per-entry layouts. onParser fills it from a JSON object whose keys tfc,
 * cfc and bc carry the colors and whose info array carries the entries. The color getters turn the
 * stored strings into color ints. hasStyleColor and hasCustom let callers choose between the
 * default layout and a custom one.
 */
package com.torbedor.iReader.thirdplatform.push;

import android.graphics.Color;
import android.text.TextUtils;

import com.torbedor.iReader.tools.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushStyle implements Serializable {
    public static final int STYLE_TYPE_DEFAULT = 0;
    public static final int STYLE_TYPE_SMALL_PIC = 1;
    public static final int STYLE_TYPE_BIG_PIC = 2;
    public static final int STYLE_TYPE_SMALL_PIC_BUTTON = 3;
    public static final int STYLE_TYPE_BIG_PIC_BUTTON = 4;
    public static final int STYLE_BIGPIC_INDEX = 0;
    public static final int STYLE_SMALLPIC_INDEX = 1;

    /**
     * mPushStyle stores these as strings, with STYLE_ONE as the default; hasCustom checks for
     * STYLE_TWO.
     */
    public static final int STYLE_ONE = 4;
    public static final int STYLE_TWO = 5;

    /**
     * 消息体的背景和文字颜色色值
     */
    public String mBgColor;
    public String mContentColor;
    public String mTitleColor;

    public String mPushStyle = String.valueOf(STYLE_ONE);
    /**
     * Stays null until onParser meets a non-empty info array; a later parse with no array leaves
     * the previous list in place.
     */
    public List<PushStyleInfo> mStyles;

    public PushStyle() {
    }

    /**
     * An inner non-static class: each instance keeps a reference to its PushStyle, so serializing
     * an entry also writes the outer object.
     */
    public class PushStyleInfo implements Serializable {
        public int mIndex;
        public int mType;
        public String mSkipUrl;
        public String mBackgroundColor;
        public String mContentColor;
        public String mTitleColor;
        public String mImgageUrl;
        public String mLeftButtonText;
        public String mLeftButtonSkipUrl;
        public String mRightButtonText;
        public String mRightButtonSkipUrl;
    }

    /**
     * True only when all three colors are non-empty according to StringUtil.isEmptyNull; one
     * missing color makes it return false.
     */
    public boolean hasStyleColor() {
        if (!StringUtil.isEmptyNull(mTitleColor) && !StringUtil.isEmptyNull(mContentColor) && !StringUtil.isEmptyNull(mBgColor)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean hasCustom() {
        // Compares text exactly, so "5" matches but " 5" does not.
        if (!StringUtil.isEmptyNull(mPushStyle) && mPushStyle.equals(String.valueOf(STYLE_TWO))) {
            return true;
        } else {
            return false;
        }
    }

    public int getContentColor() {
        // Returns 0 when the string is empty; otherwise Color.parseColor converts it, for example
        // "#FF0000" gives 0xFFFF0000. Text that parseColor does not recognise throws
        // IllegalArgumentException.
        return StringUtil.isEmptyNull(mContentColor) ? 0 : Color.parseColor(mContentColor);
    }

    public int getTitleColor() {
        return StringUtil.isEmptyNull(mTitleColor) ? 0 : Color.parseColor(mTitleColor);
    }

    public int getBackgroundColor() {
        return StringUtil.isEmptyNull(mBgColor) ? 0 : Color.parseColor(mBgColor);
    }

    public void onParser(String pushStyleType, JSONObject styleJson) {
        mPushStyle = pushStyleType;
        // A null or empty type falls back to STYLE_ONE, stored as "4".
        if (TextUtils.isEmpty(mPushStyle))
            mPushStyle = String.valueOf(STYLE_ONE);

        if (null != styleJson) {
            // With an empty default, a missing key overwrites any earlier color with an empty
            // string, so hasStyleColor then returns false.
            mTitleColor = styleJson.optString("tfc", "");
            mContentColor = styleJson.optString("cfc", "");
            mBgColor = styleJson.optString("bc", "");
            JSONArray mStylesInfo = styleJson.optJSONArray("info");
            // A fresh list replaces any earlier one only when the array has at least one entry.
            if (null != mStylesInfo && mStylesInfo.length() > 0) {
                mStyles = new ArrayList<>();
                int jlen = mStylesInfo.length();
                for (int i = 0; i < jlen; i++) {
                    // An element that is not an object, or that lacks a numeric index or type,
                    // throws JSONException; that element is skipped and the rest still load. For
                    // example, [{"index":0,"type":1},{"type":2}] yields one entry.
                    try {
                        JSONObject ads = mStylesInfo.getJSONObject(i);
                        PushStyleInfo info = new PushStyleInfo();
                        info.mIndex = ads.getInt("index");
                        info.mType = ads.getInt("type");
                        // optString without a default gives an empty string for missing keys. Note
                        // the key mapping: img fills mImgageUrl, and leftButtonLink and
                        // rightButtonLink fill the two button skip URLs.
                        info.mSkipUrl = ads.optString("skipUrl");
                        info.mBackgroundColor = ads.optString("bc");
                        info.mContentColor = ads.optString("cfc");
                        info.mTitleColor = ads.optString("tfc");
                        info.mImgageUrl = ads.optString("img");
                        info.mLeftButtonText = ads.optString("leftButtonText");
                        info.mLeftButtonSkipUrl = ads.optString("leftButtonLink");
                        info.mRightButtonText = ads.optString("rightButtonText");
                        info.mRightButtonSkipUrl = ads.optString("rightButtonLink");
                        mStyles.add(info);
                    } catch (JSONException e) {
                    }
                }
            }
        }
    }
}
