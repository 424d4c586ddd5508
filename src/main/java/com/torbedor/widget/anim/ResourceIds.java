package com.torbedor.widget.anim;

/**
 * This is a helper class which hard codes resource ids by name.
 */
public final class ResourceIds {


    /**
     * String resource ids
     */
    public static final class StringIds {
        /**
         * This is a fixed literal. It does not follow the generated id if resource ids change.
         */
        public static final int app_name = 0x7f090015;
    }
}
