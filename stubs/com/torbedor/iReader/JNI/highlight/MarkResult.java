// Stand-in for the reader's native layout engine (not rebuilt here): what creating a highlight did.
package com.torbedor.iReader.JNI.highlight;

/** Filled by LayoutCore.createHighlight: whether the new mark merged others, and which. */
public class MarkResult {
    public boolean merged;
    public long[] delItems;
    public String markPosS;
    public String markPosE;
    public int paragraphMarkType = -1;
    public long paragraphMarkID;

    public boolean isMerged() {
        return merged;
    }

    public long[] getDelItems() {
        return delItems;
    }

    public String getMarkPosS() {
        return markPosS;
    }

    public String getMarkPosE() {
        return markPosE;
    }

    public int getParagraphMarkType() {
        return paragraphMarkType;
    }

    public long getParagraphMarkID() {
        return paragraphMarkID;
    }
}
