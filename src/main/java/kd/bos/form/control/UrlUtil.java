package kd.bos.form.control;

/**
 * url工具
 */
public class UrlUtil {

    private UrlUtil() {
    }

    /**
     * 取url查询串中参数的值，没有时返回null
     */
    public static String getParam(String url, String name) {
        if (url == null || url.indexOf('?') < 0) {
            return null;
        }
        for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return pair.substring(eq + 1);
            }
        }
        return null;
    }
}
