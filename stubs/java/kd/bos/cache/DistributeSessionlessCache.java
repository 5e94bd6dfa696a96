package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the host's distributed (redis-like) cache: one in-memory store per region, text
 * values with optional expiry, and groups (hashes) of fields.
 */
public class DistributeSessionlessCache {

    private static final class Entry {
        final String value;
        final long expiresAt;

        Entry(String value, long expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }
    }

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> groups = new ConcurrentHashMap<>();

    public String get(String key) {
        Entry e = entries.get(key);
        if (e == null) {
            return null;
        }
        if (e.expiresAt > 0 && e.expiresAt <= System.currentTimeMillis()) {
            entries.remove(key, e);
            return null;
        }
        return e.value;
    }

    public boolean contains(String key) {
        return get(key) != null;
    }

    public void put(String key, String value) {
        entries.put(key, new Entry(value, 0));
    }

    public void put(String key, String value, int timeoutSeconds) {
        put(key, value, timeoutSeconds, TimeUnit.SECONDS);
    }

    public void put(String key, String value, long timeout, TimeUnit unit) {
        entries.put(key, new Entry(value, System.currentTimeMillis() + unit.toMillis(timeout)));
    }

    /** Lowers the number kept as text by one, keeping its expiry, and answers the new number. */
    public synchronized long decr(String key) {
        String current = get(key);
        Entry e = current == null ? null : entries.get(key);
        long value = (current == null ? 0 : Long.parseLong(current)) - 1;
        entries.put(key, new Entry(String.valueOf(value), e == null ? 0 : e.expiresAt));
        return value;
    }

    public void remove(String... keys) {
        for (String key : keys) {
            entries.remove(key);
            groups.remove(key);
        }
    }

    /** Puts a field of a group (the print designer keeps its data sources so). */
    public void put(String group, String field, String value) {
        groups.computeIfAbsent(group, g -> new ConcurrentHashMap<>()).put(field, value);
    }

    public String get(String group, String field) {
        Map<String, String> g = groups.get(group);
        return g == null ? null : g.get(field);
    }

    /** Removes fields of a group. */
    public void remove(String group, String[] fields) {
        Map<String, String> g = groups.get(group);
        if (g != null) {
            for (String field : fields) {
                g.remove(field);
            }
        }
    }
}
