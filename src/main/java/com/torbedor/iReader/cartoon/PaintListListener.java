/*
 * Callback for loading a cartoon's image list. index carries one of the four event codes, paints
 * carries the list and msg carries the text.
 */
package com.torbedor.iReader.cartoon;

/**
 * 卡通图列表的回调
 *
 */
public interface PaintListListener
{
    public final static int PAINT_LIST_HTTP_START = 1;
    public final static int PAINT_LIST_HTTP_ERROR = 2;
    public final static int PAINT_LIST_HTTP_SUCCESS = 3;
    public final static int PAINT_LIST_HTTP_UPDATE_SUCCESS = 4;
    public abstract void onEventCartoonPaintList(int index, ParserPaints paints, String msg);
}
