package com.torbedor.iReader.cache.glide.load.model;

/**
 * 传给{@link ModelLoaderFactory#build}的加载器集合; 现有加载器均不依赖其它加载器
 */
public class GenericLoaderFactory {
}
