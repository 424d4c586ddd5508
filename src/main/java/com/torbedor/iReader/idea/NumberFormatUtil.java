/*
 * Formats a float scale as text, truncating toward zero at seven decimals before converting back
 * to float.
 */
package com.torbedor.iReader.idea;


import java.math.BigDecimal;

/** @Description 数值工具类 */
public class NumberFormatUtil {

    public NumberFormatUtil() {
    }

    public static String getScaleFloat(float scale) {
        BigDecimal bd = new BigDecimal(scale);
        BigDecimal result = bd.setScale(7, BigDecimal.ROUND_DOWN); // 保留7位小数，舍位方式
        return String.valueOf(result.floatValue()); // 输出浮点型

    }

}
