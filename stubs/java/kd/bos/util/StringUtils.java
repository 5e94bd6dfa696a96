package kd.bos.util;

/** Stand-in for the host's string helpers (the kd.bos.util form). */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isBlank(String value) {
        return kd.bos.dataentity.utils.StringUtils.isBlank(value);
    }
}
