package kd.bos.actiondispatcher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

/** Stand-in for the host's action response helpers. */
public final class ActionUtil {

    private ActionUtil() {
    }

    public static void writeResponseJson(HttpServletResponse response, String json) throws IOException {
        write(response, "application/json;charset=utf-8", json);
    }

    /** Writes a plain result text. */
    public static void writeResponseResult(HttpServletResponse response, String result) throws IOException {
        write(response, "text/plain;charset=utf-8", result);
    }

    private static void write(HttpServletResponse response, String contentType, String text) throws IOException {
        response.setContentType(contentType);
        byte[] bytes = String.valueOf(text).getBytes(StandardCharsets.UTF_8);
        response.getOutputStream().write(bytes);
        response.getOutputStream().flush();
    }
}
