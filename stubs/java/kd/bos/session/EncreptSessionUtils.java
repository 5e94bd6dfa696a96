package kd.bos.session;

import kd.bos.context.RequestContext;
import kd.bos.utils.EncryptUtil;

/**
 * Stand-in for the host's session tokens in urls: appends {@code kdedcba=<token>}, the current
 * user's id encrypted, which the stand-in dispatcher reads back.
 */
public final class EncreptSessionUtils {

    public static final String TOKEN_KEY = "kdedcba";

    private EncreptSessionUtils() {
    }

    public static String encryptSession(String url) {
        RequestContext rc = RequestContext.get();
        if (url == null || rc == null) {
            return url;
        }
        try {
            String token = EncryptUtil.aesEncrypt(rc.getUserId());
            return url + (url.contains("?") ? "&" : "?") + TOKEN_KEY + "=" + token;
        } catch (Exception e) {
            throw new IllegalStateException("session token", e);
        }
    }
}
