/*
 * Contract for loading one resource: loadData blocks until the data is ready, and cleanup releases
 * it afterwards.
 */
package com.torbedor.iReader.cache.glide.load.data;

import com.torbedor.iReader.cache.glide.Priority;

/**
 * 取一份数据: loadData在后台线程阻塞执行, 用完后调用cleanup
 */
public interface DataFetcher<T> {
    T loadData(Priority priority) throws Exception;

    void cleanup();

    /** 数据的缓存标识 */
    String getId();

    void cancel();
}
