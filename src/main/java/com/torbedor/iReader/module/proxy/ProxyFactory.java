package com.torbedor.iReader.module.proxy;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out one instance of each proxy class. A proxy is made on first request; it finds its
 * module itself, so a proxy made before its module was registered looks again on each call.
 */
public class ProxyFactory {

    private static final ConcurrentHashMap<Class<?>, Object> sProxies = new ConcurrentHashMap<>();

    public static <T> T createProxy(Class<T> proxyClass) {
        Object proxy = sProxies.get(proxyClass);
        if (proxy == null) {
            try {
                proxy = proxyClass.newInstance();
            } catch (Exception e) {
                throw new IllegalArgumentException("not a proxy: " + proxyClass, e);
            }
            Object prev = sProxies.putIfAbsent(proxyClass, proxy);
            if (prev != null) {
                proxy = prev;
            }
        }
        return proxyClass.cast(proxy);
    }
}
