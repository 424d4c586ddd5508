/*
 * Cloud-sync annotation record that adds nothing to the inherited highlight fields.
 */
package com.torbedor.iReader.idea.bean;

import com.torbedor.iReader.JNI.runtime.BookHighLight;

/**
 * 云同步标注数据 <br>
 * 
 */
public class CloudIndexBean extends BookHighLight {

    public CloudIndexBean() {
    }
}
