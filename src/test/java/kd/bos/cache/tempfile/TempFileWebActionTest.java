/*
 * Exercises the temporary-file web endpoints end to end. A file put through testPut.do comes back
 * byte for byte from its download URL, and the same URL with print.do streams it under a PDF
 * content type; remove.do then answers a success status. Files saved straight into the temp-file
 * cache, each with a check entry stored under its id, still give their data to the default request
 * but answer the REFUSED JSON to OTHER_USER. A file whose lifetime has run out answers NOT_FOUND.
 */
package kd.bos.cache.tempfile;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import kd.bos.HostTestSupport;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.serialization.SerializationUtils;

class TempFileWebActionTest extends HostTestSupport {

    private static final String REFUSED = "{'success':'false';'errorCode':'NO Permission!'}";
    private static final String NOT_FOUND = "{'success':'false';'errorCode':'NotFound'}";

    @Test
    void putThenDownloadAndPrintStreamTheBytes() throws Exception {
        String url = get("tempfile/testPut.do?content=" + enc("临时内容") + "&filename=t.txt").json().getString("url");
        assertArrayEquals("临时内容".getBytes(StandardCharsets.UTF_8), get(url).bytes());
        Resp print = get(url.replace("download.do", "print.do"));
        assertEquals("application/pdf", print.header("Content-Type"));
        assertEquals("临时内容", print.text());
        assertEquals("{\"status\":\"success\"}", get("tempfile/remove.do").text());
    }

    @Test
    void refusedAndExpiredFilesAnswerTheirJson() throws Exception {
        String printed = save(60);
        // The check entry is keyed by the id parsed from the URL; with it stored, the request
        // without an X-User-Id header still gets the data while OTHER_USER is refused on both
        // download and print.
        cache().put("PrintCheckId:" + id(printed), "{\"userId\":\"2001\"}");
        assertEquals("data", get(printed).text());
        assertEquals(REFUSED, get(printed, "X-User-Id", OTHER_USER).text());
        assertEquals(REFUSED, get(printed.replace("download.do", "print.do"), "X-User-Id", OTHER_USER).text());

        String attached = save(60);
        // The same refusal holds for a TempFileCheckId entry that names a form and app instead of
        // a user.
        cache().put("TempFileCheckId:" + id(attached),
                SerializationUtils.toJsonString(map("entityNum", "bos_demo_bill", "appId", "bos")));
        assertEquals("data", get(attached).text());
        assertEquals(REFUSED, get(attached, "X-User-Id", OTHER_USER).text());

        String expiring = save(1);
        // A 1-second lifetime plus a 1100 ms sleep puts the file past expiry before it is
        // downloaded.
        Thread.sleep(1100);
        assertEquals(NOT_FOUND, get(expiring).text());
    }

    private static String save(int seconds) {
        return BASE + CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl("d.txt", "data".getBytes(StandardCharsets.UTF_8), seconds);
    }

    private static String id(String url) {
        // Takes everything after the first "id=", so id must be the last query parameter; for
        // "...?x=1&id=abc" this gives "abc".
        return url.substring(url.indexOf("id=") + 3);
    }
}
