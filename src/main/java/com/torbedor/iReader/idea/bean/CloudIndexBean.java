package com.torbedor.iReader.idea.bean;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.JNI.runtime.BookHighLight;

/**
 * 云同步标注数据 <br>
 * 
 */
public class CloudIndexBean extends BookHighLight {

    /**
     * Adds nothing to BookHighLight, so only the type marks the data as cloud-synced annotations.
     */
    public CloudIndexBean() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }
}
