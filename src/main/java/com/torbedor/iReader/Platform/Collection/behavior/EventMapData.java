/*
 * Plain holder for the fields of a click or show event. BEvent.toJson copies each non-null field
 * under its own name, writes blocks as an array of objects, and writes ext as a nested object.
 */
package com.torbedor.iReader.Platform.Collection.behavior;

import java.util.List;
import java.util.Map;

/**
 * 点击/曝光事件的数据：所在页面、被点的资源、所在区块及扩展字段。
 * {@link BEvent#clickEvent(EventMapData)} and {@link BEvent#showEvent(EventMapData)} record it.
 */
public class EventMapData {
    public String page_type;
    public String page_name;
    public String page_key;
    public String cli_res_type;
    public String cli_res_name;
    public String cli_res_id;
    public String cli_res_pos;
    public String block_type;
    public String block_name;
    public String block_id;
    public String block_pos;
    public String biz_type;
    public List<ExposeBlock> blocks;
    public Map<String, String> ext;
}
