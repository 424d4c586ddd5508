package com.torbedor.iReader.voice.entity;

/**
 * 听书关联的阅读口令：按钮文字、打开书籍用的加密串与类型。
 */
public class ReadSecretKey {

    public String btnText;
    public String encStr;
    public String type;
}
