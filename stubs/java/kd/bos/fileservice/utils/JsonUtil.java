package kd.bos.fileservice.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

/** Stand-in for the host platform's response writers of the file service. */
public final class JsonUtil {

    private JsonUtil() {
    }

    public static void writeResponseJson(HttpServletResponse response, String json) throws IOException {
        response.setContentType("application/json;charset=utf-8");
        OutputStream out = response.getOutputStream();
        out.write(json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Copies the stream to the response and closes it. */
    public static void writeResponseStream(HttpServletResponse response, InputStream in) throws IOException {
        try (InputStream src = in) { // a null stream writes nothing
            if (src != null) {
                src.transferTo(response.getOutputStream());
                response.getOutputStream().flush();
            }
        }
    }
}
