/*
 * Tests IAttachmentService both through the dispatch helper, by service and method name, and
 * through the ServiceFactory instance or AttachmentServiceImpl directly. It covers the attachment
 * settings built from system parameters, the storage path layout and its optional root prefix, the
 * watermark and two on/off switches. It also covers copying attachment rows: each copy must point
 * at a new stored file holding the same bytes, and rows whose URL is no stored file are dropped.
 */
package kd.bos.service.attachment;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.HostTestSupport;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.web.DispatchServiceHelper;

class AttachmentServiceTest extends HostTestSupport {

    /**
     * The largest upload size getAttSetting answers; it is returned both when maxuploadsize
     * exceeds it (500) and when maxuploadsize is 0.
     */
    private static final long LIMIT = 104857600L;

    /**
     * Goes through the dispatch layer by name, so the method name must match the service's method
     * exactly, and the arguments travel as an Object array.
     */
    private static Object call(String method, Object... args) {
        return DispatchServiceHelper.invokeBOSService("IAttachmentService", method, args);
    }

    @Test
    void attSettingMergesForbiddenTypesAndCapsSize() throws Exception {
        params("{\"maxuploadsize\":10,\"forbidfiletype\":\"exe,txt\"}");
        Map<?, ?> setting = (Map<?, ?>) call("getAttSetting");
        // The configured types come first in their own order, followed by the built-in list.
        assertEquals(List.of("exe", "txt", "bat", "cmd", "sh", "js", "jsp", "php", "dll"), setting.get("forbidfiletype"));
        // maxuploadsize is read in megabytes: 10 becomes 10 * 1024 * 1024 = 10485760 bytes.
        assertEquals(10L * 1024 * 1024, setting.get("attachmentUploadMaxSize"));

        params("{\"maxuploadsize\":500}");
        assertEquals(LIMIT, ((Map<?, ?>) call("getAttSetting")).get("attachmentUploadMaxSize"));
        params("{\"maxuploadsize\":0}");
        assertEquals(LIMIT, ((Map<?, ?>) call("getAttSetting")).get("attachmentUploadMaxSize"));
    }

    @Test
    void pathWatermarkAndSwitches() throws Exception {
        IAttachmentService service = ServiceFactory.getService(IAttachmentService.class);
        System.setProperty("attachment.rootpath", "att/");
        try {
            // The prefix is placed after a leading slash, followed by demo/100001/attachments, a
            // 32-hex-digit folder and the name as given, spaces included.
            assertTrue(service.createAttFilePath("a b.txt").matches("/att/demo/100001/attachments/[0-9a-f]{32}/a b\\.txt"),
                    service.createAttFilePath("a b.txt"));
        } finally {
            // Cleared in finally so the prefix cannot reach the dispatch path check below.
            System.clearProperty("attachment.rootpath");
        }
        // Without the property the path starts straight at /demo.
        assertTrue(((String) call("createAttFilePath", "x.txt")).matches("/demo/100001/attachments/[0-9a-f]{32}/x\\.txt"));

        assertEquals(Map.of("type", "1", "visible", true, "text", "UNLICENSED"),
                call("getAttachmentWaterMark", "bos_demo_bill"));

        // Read before params sets encrptypath, so this is the default.
        assertFalse(service.isEncrptyPath());
        params("{\"encrptypath\":true}");
        assertEquals(true, call("isEncrptyPath"));

        assertTrue(service.checkFilePermission());
        System.setProperty("check.file.permission", "false");
        try {
            assertEquals(false, call("checkFilePermission"));
        } finally {
            // Restored to "true" rather than cleared, matching the value the direct call saw just
            // above.
            System.setProperty("check.file.permission", "true");
        }
    }

    /**
     * Each row wraps a bd_attachment object under fbasedataid, with ids counting up from 900 so
     * the rows can be told apart.
     */
    private static DynamicObjectCollection rows(String... urls) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (int i = 0; i < urls.length; i++) {
            DynamicObject att = new DynamicObject("bd_attachment");
            att.set("id", 900L + i);
            att.set("name", "f" + i);
            att.set("url", urls[i]);
            DynamicObject row = new DynamicObject("entry");
            row.set("fbasedataid", att);
            rows.add(row);
        }
        return rows;
    }

    /**
     * The reloaded attachment must have a new URL whose file still reads back the original bytes,
     * so the file itself was copied rather than shared.
     */
    private static void assertCopied(Object id, String oldUrl, byte[] content) throws Exception {
        DynamicObject att = BusinessDataServiceHelper.loadSingle(id, "bd_attachment");
        assertNotEquals(oldUrl, att.getString("url"));
        try (var in = FileServiceFactory.getAttachmentFileService().getInputStream(att.getString("url"))) {
            assertArrayEquals(content, in.readAllBytes());
        }
    }

    @Test
    void copiesAttachmentRowsWithTheirFiles() throws Exception {
        byte[] a = "first".getBytes(StandardCharsets.UTF_8);
        byte[] b = "second".getBytes(StandardCharsets.UTF_8);
        String urlA = uploaded("a.txt", a);
        String urlB = uploaded("b.txt", b);
        AttachmentServiceImpl impl = new AttachmentServiceImpl();

        DynamicObjectCollection copy = new DynamicObjectCollection();
        // The middle row's URL "nopath" is no stored file, so only two copies come out.
        impl.copyAttachmentField(rows(urlA, "nopath", urlB), copy);
        assertEquals(2, copy.size());
        assertCopied(copy.get(0).get("fbasedataid_id"), urlA, a);
        assertCopied(copy.get(1).get("fbasedataid_id"), urlB, b);

        DynamicObject bill = new DynamicObject("bill");
        bill.set("attachments", rows(urlA, "nopath", urlB));
        List<Object> ids = impl.newAndCarryAttachmentField(bill,
                new MulBasedataProp("attachments", new DynamicProperty("fbasedataid")));
        assertCopied(ids.get(0), urlA, a);
        // The last id is read from the end because the returned list may hold more entries than
        // the two files copied.
        assertCopied(ids.get(ids.size() - 1), urlB, b);
        // loadSingle may throw for an id with no record, so a throw counts as not saved; exactly
        // the two copies must load.
        long saved = ids.stream().filter(id -> {
            try {
                return BusinessDataServiceHelper.loadSingle(id, "bd_attachment") != null;
            } catch (RuntimeException e) {
                return false;
            }
        }).count();
        assertEquals(2, saved);
    }
}
