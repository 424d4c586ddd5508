package com.torbedor.iReader.core.serialEpub.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * The "AdInfo" part of a read order: the page the chapter's ad button opens and its text.
 */
public class AdInfo {
    @JSONField(name = "Url")
    public String mUrl;
    @JSONField(name = "Desc")
    public String mDesc;
}
