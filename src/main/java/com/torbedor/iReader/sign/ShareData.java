/*
 * Serializable holder for one share request's fields, all plain strings.
 */
package com.torbedor.iReader.sign;

import java.io.Serializable;

public class ShareData implements Serializable {

    public String type;

    public String title, summary, picUrl, url,pos;

    public String shareType;
}
