package kd.bos.login.utils;

/** Stand-in for the host's tenant-aware system properties (the login package's form). */
public final class SystemPropertyUtils {

    private SystemPropertyUtils() {
    }

    public static String getProptyByTenant(String key, String tenantId) {
        return kd.bos.session.SystemPropertyUtils.getProptyByTenant(key, tenantId);
    }
}
