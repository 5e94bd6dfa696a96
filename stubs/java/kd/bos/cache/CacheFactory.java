package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.actiondispatcher.HostSettings;

/** Stand-in for the host's cache factory: shared in-process caches by region. */
public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    static {
        HostSettings.load();
    }

    private final Map<String, DistributeSessionlessCache> distributed = new ConcurrentHashMap<>();
    private final Map<String, LocalMemoryCache> local = new ConcurrentHashMap<>();
    private volatile TempFileCache tempFileCache;

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return distributed.computeIfAbsent(region, r -> new DistributeSessionlessCache());
    }

    public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type, CacheConfigInfo info) {
        return local.computeIfAbsent(region + "/" + type, k -> new LocalMemoryCache(info));
    }

    public synchronized TempFileCache getTempFileCache() {
        if (tempFileCache == null) {
            tempFileCache = new TempFileCache();
        }
        return tempFileCache;
    }
}
