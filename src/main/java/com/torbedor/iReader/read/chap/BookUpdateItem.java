/*
 * Update record for one book: its id, a max id, an update type and an optional map of integer
 * extras created on first add.
 */
package com.torbedor.iReader.read.chap;

import android.support.v4.util.ArrayMap;

public class BookUpdateItem
{
    public static final String BOOK_UPDATE_KEY_MAGIC_ID = "magicId";
    public int mBookId;
    public int mMaxId;
    private ArrayMap<String, Integer> extras;

    public enum UpdateType
    {
        EBK3, MAGIC
    }

    public UpdateType mUpdateType;

    public void add(String key, Integer val)
    {
        if (extras == null)
        {
            extras = new ArrayMap<>();
        }
        extras.put(key, val);
    }

    /**
     * Returns -1 when there are no extras or the key is absent, so a stored -1 cannot be told
     * apart from a missing key.
     */
    public int get(String key)
    {
        if (extras == null || extras.isEmpty())
        {
            return -1;
        }
        Integer value = extras.get(key);
        return value == null ? -1 : value.intValue();
    }
}
