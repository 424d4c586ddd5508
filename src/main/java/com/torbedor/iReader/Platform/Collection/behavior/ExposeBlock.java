/*
 * One entry of EventMapData.blocks. BEvent writes its non-null fields as type, id, name and pos.
 */
package com.torbedor.iReader.Platform.Collection.behavior;

/**
 * 曝光事件中的一个区块。
 */
public class ExposeBlock {
    public String type;
    public String id;
    public String name;
    public String pos;
}
