/*
 * Holds URL query parameters as a name-to-value string map, which getParams and setParams read and
 * replace as a whole.
 */
package com.torbedor.iReader.wifi.liteserver;


import java.util.Map;

/**
 * 
 * @类名称 : UrlParams
 * @描述: 对URL中的参数解析用的数据类型
 */
public class UrlParams {
    private Map<String, String> params;

    public UrlParams() {
    }

    public static UrlParams parseFromUrl(String url) {
        return null;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public void combineWith(UrlParams target) {

    }

}
