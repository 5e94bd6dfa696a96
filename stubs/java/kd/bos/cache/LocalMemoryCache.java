package kd.bos.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the host's local memory cache: entries live {@code timeout} seconds, at most {@code maxMemSize} of them. */
public class LocalMemoryCache {

    private final long lifeMillis;
    private final Map<String, Object[]> entries;

    LocalMemoryCache(CacheConfigInfo info) {
        this.lifeMillis = info.getTimeout() * 1000L;
        int max = info.getMaxMemSize();
        this.entries = new LinkedHashMap<String, Object[]>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Object[]> eldest) {
                return max > 0 && size() > max;
            }
        };
    }

    public synchronized Object get(String key) {
        Object[] e = entries.get(key);
        if (e == null) {
            return null;
        }
        if (lifeMillis > 0 && (long) e[1] <= System.currentTimeMillis()) {
            entries.remove(key);
            return null;
        }
        return e[0];
    }

    public synchronized void put(String key, Object value) {
        entries.put(key, new Object[] {value, System.currentTimeMillis() + lifeMillis});
    }
}
