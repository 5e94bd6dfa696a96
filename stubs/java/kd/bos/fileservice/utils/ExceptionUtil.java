package kd.bos.fileservice.utils;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the host platform's preview error helper. */
public final class ExceptionUtil {

    private ExceptionUtil() {
    }

    /** Answers {"status":"error","description":msg}. */
    public static Map<String, Object> setErrorInfo(String msg) {
        Map<String, Object> info = new HashMap<>();
        info.put("status", "error");
        info.put("description", msg);
        return info;
    }
}
