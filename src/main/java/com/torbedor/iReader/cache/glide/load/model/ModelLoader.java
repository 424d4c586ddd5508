/*
 * Maps a model and a requested width and height to the fetcher that loads its data.
 */
package com.torbedor.iReader.cache.glide.load.model;

import com.torbedor.iReader.cache.glide.load.data.DataFetcher;

/**
 * 把一个模型(如地址)转成取数据的DataFetcher
 */
public interface ModelLoader<T, Y> {
    DataFetcher<Y> getResourceFetcher(T model, int width, int height);
}
