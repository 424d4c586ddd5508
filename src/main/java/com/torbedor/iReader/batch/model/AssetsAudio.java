/*
 * Holds a serializable list of integer asset ids read from the JSON key assetList.
 */
package com.torbedor.iReader.batch.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.List;

public class AssetsAudio implements Serializable {

    @JSONField(name = "assetList")
    public List<Integer> assetList;

    public AssetsAudio() {
    }
}
