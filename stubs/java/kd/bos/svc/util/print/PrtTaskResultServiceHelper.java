package kd.bos.svc.util.print;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * Stand-in for the host's print result helper: reads the result the print server left in the
 * distributed cache under {@code PrtTaskResult:<taskId>}.
 */
public final class PrtTaskResultServiceHelper {

    public static final String KEY_PREFIX = "PrtTaskResult:";

    private PrtTaskResultServiceHelper() {
    }

    public static PrtTaskResult getPrtResult(String taskId, boolean remove) {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));
        String json = cache.get(KEY_PREFIX + taskId);
        if (json == null) {
            return null;
        }
        if (remove) {
            cache.remove(KEY_PREFIX + taskId);
        }
        return SerializationUtils.fromJsonString(json, PrtTaskResult.class);
    }
}
