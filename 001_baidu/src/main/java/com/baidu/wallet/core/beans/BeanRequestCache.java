package com.baidu.wallet.core.beans;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide store of flow requests by key.
 */
public class BeanRequestCache {

    private static final BeanRequestCache sInstance = new BeanRequestCache();

    private final Map<String, BeanRequestBase> mCache = new HashMap<String, BeanRequestBase>();

    private BeanRequestCache() {
    }

    public static BeanRequestCache getInstance() {
        return sInstance;
    }

    public synchronized void addBeanRequestToCache(String key, BeanRequestBase request) {
        mCache.put(key, request);
    }

    /** The request stored under the key, or null. */
    public synchronized BeanRequestBase getBeanRequestFromCache(String key) {
        return mCache.get(key);
    }

    public synchronized void removeBeanRequestFromCache(String key) {
        mCache.remove(key);
    }

    /** Empties the cache when the pay flow is left. */
    public synchronized void clearPaySdkRequestCache() {
        mCache.clear();
    }
}
