package com.torbedor.iReader.read.Tts;

/**
 * Span of text being read. Start and end are opaque position strings, and the across-page fields
 * track reading that continues onto the next page.
 */
public class TTSRange
{
    public String positionStart;//tts播放起始 位置
    public String positionEnd;//tts播放的结束位置

    public boolean acrossPage;//tts播放 是否 跨页播放
    public boolean hasAcrossPage;//是否 播放 过跨页播放
    public float acrossProgressS;//跨页 播放 前一页 播放进度 fix 重新绘制
    public float acrossProgressE;//结束绘制
    
    public TTSRange(String positionStart, String positionEnd)
    {
        this.positionStart = positionStart;
        this.positionEnd = positionEnd;
    }

    public void setAcrossPage(boolean acrossPage)
    {
        this.acrossPage = acrossPage;
    }

}
