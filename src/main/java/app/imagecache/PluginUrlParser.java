/*
 * A least-recently-used cache. The LinkedHashMap is in access order, so its iteration starts at
 * the least recently used entry, and trimToSize removes from there. currentSize is the sum of
 * sizeOf over the stored values. Subclasses set the unit by overriding sizeOf and hear removals
 * through entryEvicted.
 */
package app.imagecache;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 按容量淘汰最久未用项的内存缓存; 每项的大小由sizeOf决定, 默认为1
 */
public class PluginUrlParser<K, V> {

    /**
     * The third argument, true, moves an entry to the tail on each get or put.
     */
    private final LinkedHashMap<K, V> cache = new LinkedHashMap<K, V>(16, 0.75f, true);
    private final int maxSize;
    private int currentSize;

    public PluginUrlParser(int size) {
        this.maxSize = size;
    }

    protected int sizeOf(V item) {
        return 1;
    }

    /**
     * 某项因超出容量或清空而移出时调用
     */
    protected void entryEvicted(K key, V item) {
    }

    public int getCurrentSize() {
        return currentSize;
    }

    public synchronized V get(K key) {
        return cache.get(key);
    }

    /**
     * 放入一项并返回被替换的旧值; 单项超过总容量时不缓存
     */
    public synchronized V put(K key, V item) {
        int itemSize = item == null ? 0 : sizeOf(item);
        // An item exactly as large as maxSize is refused too. With maxSize 10 and an item of size
        // 10, it is not stored, and any old value under the key stays.
        if (itemSize >= maxSize) {
            entryEvicted(key, item);
            return null;
        }
        V result = cache.put(key, item);
        currentSize += itemSize;
        // Replacing a key's value leaves only the difference in currentSize.
        if (result != null) {
            currentSize -= sizeOf(result);
        }
        trimToSize(maxSize);
        return result;
    }

    public synchronized V remove(K key) {
        V value = cache.remove(key);
        if (value != null) {
            currentSize -= sizeOf(value);
        }
        return value;
    }

    public void clearMemory() {
        trimToSize(0);
    }

    protected synchronized void trimToSize(int size) {
        Iterator<Map.Entry<K, V>> iterator = cache.entrySet().iterator();
        // clearMemory passes 0, so every entry is removed and reported.
        while (currentSize > size && iterator.hasNext()) {
            Map.Entry<K, V> last = iterator.next();
            iterator.remove();
            currentSize -= sizeOf(last.getValue());
            entryEvicted(last.getKey(), last.getValue());
        }
    }
}
