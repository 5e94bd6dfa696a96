package kd.bos.svc.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 以attachId缓存的下载鉴权参数（HandleFactory读取同一缓存项）
 */
public class PermissionParam {

    private static DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));

    private PermissionParam() {
    }

    /**
     * 获取鉴权参数，没有时返回空Map
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getPermissionParam(String attachId) {
        String json = StringUtils.isBlank(attachId) ? null : redisCache.get(attachId);
        if (StringUtils.isBlank(json)) {
            return new HashMap<>();
        }
        return SerializationUtils.fromJsonString(json, Map.class);
    }

    public static void removePermissionParam(String attachId) {
        if (StringUtils.isNotBlank(attachId)) {
            redisCache.remove(attachId);
        }
    }
}
