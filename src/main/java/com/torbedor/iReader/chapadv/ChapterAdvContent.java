/*
 * Plain holder pairing an integer type code with a string content.
 */
package com.torbedor.iReader.chapadv;

public class ChapterAdvContent {
    public int mType;
    public String mContent;
}
