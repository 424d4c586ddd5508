/*
 * Loading priorities; ZyImageLoader passes NORMAL to each fetch.
 */
package com.torbedor.iReader.cache.glide;

/**
 * 加载优先级
 */
public enum Priority {
    IMMEDIATE, HIGH, NORMAL, LOW
}
