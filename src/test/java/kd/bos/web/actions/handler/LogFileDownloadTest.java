/*
 * Checks attachment downloads that are backed by log records. Each test stores a log entity whose
 * creator is user 2001, or puts a print entry straight into the cache, and puts permission
 * parameters in the cache under an attach id before calling the download action. An export log
 * file goes only to its creator, and each grant serves a single download. An import log serves its
 * source or its error file depending on fileType. A print task file is refused to any user but the
 * one recorded in the entry.
 */
package kd.bos.web.actions.handler;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

import kd.bos.HostTestSupport;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class LogFileDownloadTest extends HostTestSupport {

    private static final byte[] BYTES = "log file".getBytes(StandardCharsets.UTF_8);

    @Test
    void exportLogFileGoesToItsCreatorOnly() throws Exception {
        String path = uploaded("export.xlsx", BYTES);
        // The log's downloadurl holds a full download URL with the stored path, not the path
        // alone.
        Object pk = log("bos_exportlog", "downloadurl", BASE + "attachment/download.do?path=" + path);
        String attachId = "exportAttachId01";
        grant(attachId, "bos_exportlog", pk, "");
        assertArrayEquals(BYTES, get("attachment/download.do?attachId=" + attachId).bytes());
        // The same attach id without a new grant is refused, so one grant serves one download.
        assertEquals("NO Permission!", get("attachment/download.do?attachId=" + attachId).json().getString("errorCode"));
        // Granting again before the other user's try makes that refusal come from the user, not
        // from a missing grant.
        grant(attachId, "bos_exportlog", pk, "");
        assertEquals("NO Permission!", get("attachment/download.do?attachId=" + attachId, "X-User-Id", OTHER_USER)
                .json().getString("errorCode"));
        // An attach id may instead be the Base64 of "pk@entity". Base64 can contain '+', '/' and
        // '=', so the id is encoded for the query string.
        String encoded = Base64.getEncoder().encodeToString((pk + "@bos_exportlog").getBytes(StandardCharsets.UTF_8));
        assertArrayEquals(BYTES, get("attachment/download.do?attachId=" + enc(encoded)).bytes());
    }

    @Test
    void importLogGivesItsSourceOrErrorFile() throws Exception {
        String err = uploaded("err.xlsx", BYTES);
        String src = uploaded("src.xlsx", "source".getBytes(StandardCharsets.UTF_8));
        // The log's data holds info.k, which is itself a JSON string naming errFile as a download
        // URL and srcFile as a bare path.
        String data = SerializationUtils.toJsonString(map("info", map("k", SerializationUtils.toJsonString(
                map("errFile", BASE + "attachment/download.do?path=" + err, "srcFile", src)))));
        Object pk = log("bos_importlog", "data", data);
        // fileType "srcFile" selects the source file; the empty fileType below gets the error
        // file.
        grant("importAttachId01", "bos_importlog", pk, "srcFile");
        assertEquals("source", get("attachment/download.do?attachId=importAttachId01").text());
        grant("importAttachId02", "bos_importlog", pk, "");
        assertArrayEquals(BYTES, get("attachment/download.do?attachId=importAttachId02").bytes());
    }

    @Test
    void printFileGoesToThePrintingUser() throws Exception {
        String path = uploaded("print.pdf", BYTES);
        // No log entity is saved for print files; the cache entry alone names the path and the
        // user 2001 allowed to fetch it.
        cache().put("printAttachId001", SerializationUtils.toJsonString(map("logEntityNum", "bos_printtask", "path", path,
                "userId", "2001", "formId", "bos_demo_bill", "appId", "bos")));
        assertArrayEquals(BYTES, get("attachment/download.do?attachId=printAttachId001").bytes());
        assertEquals("NO Permission!", get("attachment/download.do?attachId=printAttachId001", "X-User-Id", OTHER_USER)
                .json().getString("errorCode"));
    }

    private static Object log(String entity, String field, String value) {
        // The creator is user 2001, the same user id the print entries in this class name.
        DynamicObject creator = new DynamicObject("bos_user");
        creator.set("id", "2001");
        DynamicObject log = new DynamicObject(entity);
        log.set("creator", creator);
        log.set(field, value);
        SaveServiceHelper.save(new DynamicObject[] {log});
        return log.getPkValue();
    }

    /** The permission parameters the log list leaves in the cache for a download. */
    private static void grant(String attachId, String logEntity, Object pk, String fileType) {
        // The entry is keyed by the attach id alone, so a grant for the same id replaces the
        // previous one.
        cache().put(attachId, SerializationUtils.toJsonString(map("logEntityNum", logEntity, "logPkId", pk,
                "entityNum", "bos_demo_bill", "appId", "bos", "fileType", fileType)));
    }
}
