package kd.bos.session;

import kd.bos.actiondispatcher.HostSettings;

/**
 * Stand-in for the host's tenant-aware system properties: {@code key.<tenantId>} wins over
 * {@code key}.
 */
public final class SystemPropertyUtils {

    static {
        HostSettings.load();
    }

    private SystemPropertyUtils() {
    }

    public static String getProptyByTenant(String key, String tenantId) {
        String value = tenantId == null ? null : System.getProperty(key + "." + tenantId);
        return value != null ? value : System.getProperty(key);
    }

    public static Boolean getBoolean(String tenantId, String key, Boolean defaultValue) {
        String value = getProptyByTenant(key, tenantId);
        return value == null ? defaultValue : Boolean.valueOf(value.trim());
    }
}
