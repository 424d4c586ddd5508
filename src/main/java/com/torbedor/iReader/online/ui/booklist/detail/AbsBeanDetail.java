/*
 * Serializable base that BeanDetailBook and BeanReplenishBook extend, so BeanDetail can keep both
 * kinds in its lists.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import java.io.Serializable;

/**
 * 书单里的一项（书单中的书、补书），以书籍 id 区分
 */
public class AbsBeanDetail implements Serializable {
    public String mBookId;
}
