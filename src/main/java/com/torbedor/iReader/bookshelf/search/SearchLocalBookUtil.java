/*
 * Formats reading progress as a percentage string and builds a lower-case pinyin string from a
 * book or folder name.
 */
package com.torbedor.iReader.bookshelf.search;

import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * 书架搜索，工具类
 *
 */

public class SearchLocalBookUtil {
    private static DecimalFormat percentFormat  = new DecimalFormat("0.00");
    private static DecimalFormat integerFormat  = new DecimalFormat("0");
    /**
     * 返回一个百分比，
     */
    public static String createProgress(Float percent) {
        // A zero or null percent yields "0.00"; null fails unboxing and the exception is caught.
        // Otherwise, 0.4567 becomes 45.67 and is formatted with two decimals as "45.67".
        try {
            if (percent == 0f) {
                return "0.00";
            }
            return percentFormat.format((percent * 100));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "0.00";
    }

    /**
     * 获取每一本书的拼音 返回去掉名称引号，且转化为小写的拼音
     */
    public static String getPinYin(String bookName) {
        // Null or empty names give "". Quotation marks are stripped, then tokens of type 2 add
        // their target text and all other tokens add their source text.
        if (TextUtils.isEmpty(bookName))
            return "";
        bookName = PATH.getBookNameNoQuotation(bookName);
        ArrayList<PinYinConverter.PinYinToken> tokens = PinYinConverter.getInstance().get(bookName);
        StringBuilder sb = new StringBuilder();
        if (tokens != null && tokens.size() > 0) {
            for (PinYinConverter.PinYinToken token : tokens) {
                if (2 == token.type) {
                    sb.append(token.target);
                } else {
                    sb.append(token.source);
                }
            }
        }
        return sb.toString().toLowerCase();
    }


}
