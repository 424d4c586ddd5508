/*
 * Pairs an attribute name with the resource id that its value refers to.
 */
package com.torbedor.iReader.theme.entity;


public class AttrRef {
    public AttrRef(String key, int attrVaueRefResId) {
        attrName = key;
        refResId = attrVaueRefResId;
    }

    public String attrName;
    public int refResId;
}
