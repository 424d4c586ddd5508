package com.torbedor.iReader.theme.entity;

import com.android.internal.util.Predicate;

/**
 * Pairs an attribute name with the resource id it references.
 */
public class AttrRef {
    public AttrRef(String key, int attrVaueRefResId) {
        attrName = key;
        refResId = attrVaueRefResId;
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public String attrName;
    public int refResId;
}
