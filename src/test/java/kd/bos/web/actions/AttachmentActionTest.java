package kd.bos.web.actions;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.HostTestSupport;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.LogServiceImpl;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.attachment.extend.permission.FilePermissionParam;
import kd.bos.service.attachment.extend.permission.IFilePermissionExtension;
import kd.bos.service.attachment.extend.permission.PermissionResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.web.actions.utils.FileReqLimitUtil;

class AttachmentActionTest extends HostTestSupport {

    private static final byte[] HELLO = "hello attachment".getBytes(StandardCharsets.UTF_8);

    @Test
    void uploadStoresUnderFreshTenantPathAndDownloadGivesBytesBack() throws Exception {
        String path = uploaded("a b.txt", HELLO);
        assertTrue(path.startsWith("/demo/100001/"), path);
        assertTrue(path.endsWith("/a b.txt"), path);
        // Uploading the same name and bytes again gives a different path, so each upload gets its
        // own folder.
        assertFalse(path.equals(uploaded("a b.txt", HELLO)));
        Resp resp = get("attachment/download.do?path=" + enc(path));
        assertArrayEquals(HELLO, resp.bytes());
        // The name is sent in the RFC 5987 filename* form, with the space percent-encoded.
        assertEquals("attachment;filename*=UTF-8''a%20b.txt", resp.header("Content-Disposition"));
    }

    @Test
    void uploadRefusals() throws Exception {
        // One refusal per rule: no extension, a built-in forbidden type, a forbidden character,
        // and OTHER_USER lacking the upload right on the form.
        assertEquals("noext文件无后缀名，不支持上传。", refusal(upload("attachment/upload.do", "noext", HELLO)));
        assertEquals("不允许上传该文件类型：exe。", refusal(upload("attachment/upload.do", "a.exe", HELLO)));
        assertEquals("文件名不能包含下列任何字符：*。", refusal(upload("attachment/upload.do", "a*.txt", HELLO)));
        assertEquals("无“演示单据”的“上传”权限，请联系管理员。",
                refusal(upload("attachment/upload.do?fId=bos_demo_bill", "a.txt", HELLO, "X-User-Id", OTHER_USER)));
        // maxuploadsize 0 still lets the small files below through, and doc is added to the
        // forbidden types.
        params("{\"maxuploadsize\":0,\"forbidfiletype\":\"doc\"}");
        byte[] ole = {(byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0, 0, 0, 0, 0};
        // The same bytes pass under a .wps name but are refused as doc under a .png name, so the
        // type check weighs the content against the extension.
        assertEquals("success", upload("attachment/upload.do", "a.wps", ole).json().getString("status"));
        assertEquals("不允许上传该文件类型：doc。", refusal(upload("attachment/upload.do", "a.png", ole)));
        params("{\"maxuploadsize\":1}");
        // With a limit of 1, 1024 * 1024 + 1 = 1048577 bytes is one byte over, and the message
        // starts with that actual size.
        assertTrue(refusal(upload("attachment/upload.do", "big.txt", new byte[1024 * 1024 + 1])).startsWith("附件大小(1048577)"));
    }

    @Test
    void tempStorageUploadAnswersTempUrlThatDownloadsSameBytes() throws Exception {
        // Both actions store into temp storage and answer a tempfile download URL.
        for (String action : new String[] {"attachment/upload.do?tempstorage=true", "attachment/uploadFile.do"}) {
            JSONObject json = upload(action, "t.txt", HELLO).json();
            String url = json.getString("url");
            assertTrue(url.startsWith(BASE + "tempfile/download.do?configKey="), url);
            assertArrayEquals(HELLO, get(url).bytes());
        }
    }

    /** Keeps the permission parameters that uploads hand on. */
    public static class PermissionRecorder implements IFilePermissionExtension {
        /**
         * Static because the instance is created from the class name set in the test, so the test
         * can only reach it through this list; the copy-on-write list allows adds while the test
         * reads it.
         */
        static final List<FilePermissionParam> PARAMS = new java.util.concurrent.CopyOnWriteArrayList<>();

        public void dealPermissionParam(List<FilePermissionParam> params) {
            PARAMS.addAll(params);
        }

        public PermissionResult checkPermission(FilePermissionParam param) {
            // Always passes, so the recorder never blocks an upload.
            return PermissionResult.pass();
        }
    }

    @Test
    void uploadHandsItsFormAndAppToThePermissionExtension() throws Exception {
        System.setProperty("file.permission.ext.impl.classname", PermissionRecorder.class.getName());
        try {
            String url = upload("attachment/upload.do?fId=bos_demo_bill&appId=bos", "f.txt", HELLO).json().getString("url");
            // Takes the last entry, since earlier uploads may have added entries before this one.
            FilePermissionParam param = PermissionRecorder.PARAMS.get(PermissionRecorder.PARAMS.size() - 1);
            assertEquals(List.of("bos_demo_bill", "bos", url), List.of(param.getFId(), param.getAppId(), param.getPath()));
        } finally {
            System.clearProperty("file.permission.ext.impl.classname");
        }
    }

    @Test
    void upload2StoresAStreamWithoutRequest() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Called with null as the second argument and a response built by response(), so the JSON
        // answer lands in out.
        new AttachmentAction().upload2("s.txt", null, new ByteArrayInputStream(HELLO), response(out));
        JSONObject json = com.alibaba.fastjson.JSON.parseObject(out.toString(StandardCharsets.UTF_8));
        assertEquals("success", json.getString("status"));
        assertArrayEquals(HELLO, FileServiceFactory.getAttachmentFileService().getInputStream(json.getString("url")).readAllBytes());
    }

    @Test
    void downloadAnswersAndLogsEachCase() throws Exception {
        LogServiceImpl logs = (LogServiceImpl) ServiceFactory.getService("ILogService");
        // Counts the existing log rows so that only this test's four downloads are compared.
        int before = logs.getLogs().size();
        String path = uploaded("d.txt", HELLO);
        assertEquals("附件不存在！", get("attachment/download.do?path=/demo/none.txt").text());
        assertEquals("参数错误：缺少path参数。", refusal(get("attachment/download.do")));
        Resp refused = get("attachment/download.do?fId=bos_demo_bill&path=" + enc(path), "X-User-Id", OTHER_USER);
        assertEquals("NO Permission!", refused.json().getString("errorCode"));
        assertArrayEquals(HELLO, get("attachment/download.do?fId=bos_demo_bill&path=" + enc(path)).bytes());
        // Polls up to 50 times at 20 ms, about one second, for the four log rows to appear.
        for (int i = 0; i < 50 && logs.getLogs().size() < before + 4; i++) {
            Thread.sleep(20); // the log is written after the answer is sent
        }
        List<AppLogInfo> added = logs.getLogs().subList(before, logs.getLogs().size());
        assertEquals(4, added.size());
        assertEquals("下载文件d.txt成功", added.get(3).getOpDescription());
        // Rows follow request order: missing file, missing path, refused, then success.
        assertEquals("下载文件none.txt失败", added.get(0).getOpDescription());
        assertTrue(added.get(2).getOpDescription().endsWith("失败"));
        assertEquals("bos", added.get(3).getBizAppID());
        // %252F decodes once to %2F, a slash-only path, and that path gets the permission refusal.
        assertEquals("NO Permission!", get("attachment/download.do?path=%252F").json().getString("errorCode"));
    }

    @Test
    void downloadRateLimitRefusesTheRequestPastTheLimit() throws Exception {
        String path = uploaded("r.txt", HELLO);
        // With minutelimit 2, the first two downloads in the minute succeed and the third is
        // refused.
        params("{\"downloadlimitcontent\":\"{\\\"minutelimit\\\":\\\"2\\\"}\"}");
        for (int i = 0; i < 2; i++) {
            assertArrayEquals(HELLO, get("attachment/download.do?path=" + enc(path)).bytes());
        }
        assertEquals("下载过于频繁且次数超过限制，请稍后再试。", refusal(get("attachment/download.do?path=" + enc(path))));
        // The limiter keeps its counters in this cache, and the allkey entry holds the counter
        // keys as a JSON array.
        DistributeSessionlessCache limits = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("FileReqLimitUtil", null);
        String keys = "limit:count:allkey:downloadlimitcontent";
        // Inserts a fake key at the front of the list, so the next request has to drop it as
        // expired.
        limits.put(keys, limits.get(keys).replace("[", "[\"limit:count:expired\","));
        get("attachment/download.do?path=" + enc(path), "X-User-Id", "4002");
        assertFalse(limits.get(keys).contains("limit:count:expired"), limits.get(keys));
        // Restoring the default parameters removes the limit, so the same user can download again.
        params(DEFAULT_PARAMS);
        assertArrayEquals(HELLO, get("attachment/download.do?path=" + enc(path)).bytes());
    }

    @Test
    void uploadSizePerMinuteLimitRefusesTheUploadPastIt() throws Exception {
        // With 40 as the per-minute size limit, the first 30-byte upload fits, but 30 + 30 = 60
        // exceeds it, so the same user's second upload is refused.
        System.setProperty("filesize.minute.limit", "40");
        try {
            String user = "4001";
            assertEquals("success", upload("attachment/upload.do", "m1.txt", new byte[30], "X-User-Id", user).json().getString("status"));
            assertEquals("上传过于频繁且次数超过限制，请稍后再试。",
                    refusal(upload("attachment/upload.do", "m2.txt", new byte[30], "X-User-Id", user)));
        } finally {
            System.clearProperty("filesize.minute.limit");
        }
    }

    @Test
    void uploadSizeTotalCountsConcurrentUploads() throws Exception {
        // 2000 requests of size 1 against a limit of 1999 give exactly one refusal only if no
        // concurrent addition to the total is lost.
        System.setProperty("filesize.minute.limit", "1999");
        ExecutorService pool = Executors.newFixedThreadPool(8);
        try {
            // Waits while the clock is past second 50, so the 2000 calls are unlikely to straddle
            // a minute boundary.
            while (LocalTime.now().getSecond() > 50) {
                Thread.sleep(200); // all in one minute's window
            }
            List<Future<Boolean>> refused = new ArrayList<>();
            for (int i = 0; i < 2000; i++) {
                refused.add(pool.submit(() -> {
                    // Each pool thread sets its own request context, so every call is counted for
                    // user 4003.
                    RequestContext.set(context("4003"));
                    // A true result means refused; the loop below counts those.
                    return FileReqLimitUtil.checkLimitReq("uploadFile", 1);
                }));
            }
            int count = 0;
            for (Future<Boolean> f : refused) {
                count += f.get() ? 1 : 0;
            }
            assertEquals(1, count);
        } finally {
            pool.shutdown();
            System.clearProperty("filesize.minute.limit");
        }
    }

    @Test
    void videoRangeAnswersPartialContent() throws Exception {
        byte[] video = new byte[20000];
        new java.util.Random(1).nextBytes(video);
        String path = uploaded("v.mp4", video);
        // The range 100-199 is inclusive, so 100 bytes come back with status 206 and a total of
        // 20000.
        Resp resp = get("attachment/download.do?path=" + enc(path), "Range", "bytes=100-199");
        assertEquals(206, resp.status());
        assertEquals("bytes 100-199/20000", resp.header("Content-Range"));
        assertArrayEquals(java.util.Arrays.copyOfRange(video, 100, 200), resp.bytes());
    }

    @Test
    void formAttachmentDownloadsById() throws Exception {
        String path = uploaded("panel.txt", HELLO);
        DynamicObject row = new DynamicObject("bos_attachment");
        row.set("fattachmentname", "panel.txt");
        row.set("fattachmentsize", HELLO.length);
        row.set("ffileid", path);
        SaveServiceHelper.save(new DynamicObject[] {row});
        // type=attachmentpanel finds the file by the bos_attachment row's key and names the
        // download from fattachmentname.
        Resp resp = get("attachment/download.do?type=attachmentpanel&id=" + row.getPkValue());
        assertArrayEquals(HELLO, resp.bytes());
        assertEquals("attachment;filename*=UTF-8''panel.txt", resp.header("Content-Disposition"));
    }

    @Test
    void downloadAllZipsEachPermittedFileNamedAfterTheForm() throws Exception {
        String a = uploaded("a.txt", HELLO);
        String b = uploaded("b.txt", "bee".getBytes(StandardCharsets.UTF_8));
        // params is JSON whose url array holds one full download URL per file.
        String urls = "{\"url\":[\"" + BASE + "attachment/download.do?path=" + a + "\",\"" + BASE
                + "attachment/download.do?path=" + b + "\"]}";
        Resp resp = get("attachment/downloadAll.do?fId=bos_demo_bill&params=" + enc(urls));
        // The zip's file name starts with the form's name and an underscore, URL-encoded in the
        // header.
        assertTrue(resp.header("Content-Disposition").contains(enc("演示单据_")), resp.header("Content-Disposition"));
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(resp.bytes()));
        ZipEntry first = zip.getNextEntry();
        assertEquals("a.txt", first.getName());
        // Entries follow the order of the url array and keep the files' own names.
        assertArrayEquals(HELLO, zip.readAllBytes());
        assertEquals("b.txt", zip.getNextEntry().getName());
        assertEquals("无“演示单据”的“下载”权限，请联系管理员。",
                refusal(get("attachment/downloadAll.do?fId=bos_demo_bill&params=" + enc(urls), "X-User-Id", OTHER_USER)));
    }

    @Test
    void previewServesImagesAndTextInlineAndRefusesOthers() throws Exception {
        byte[] png = png();
        Resp image = get("attachment/preview.do?path=" + enc(uploaded("p.png", png)));
        assertEquals("image/png", image.header("Content-Type"));
        assertArrayEquals(png, image.bytes());
        assertEquals("inline;filename=\"p.png\"", image.header("Content-Disposition"));
        Resp text = get("attachment/preview.do?path=" + enc(uploaded("t.txt", HELLO)));
        // Text is converted and served as a PDF, which the %PDF start confirms.
        assertEquals("application/pdf;charset=UTF-8", text.header("Content-Type"));
        assertTrue(text.text().startsWith("%PDF"));
        Resp marked = get("attachment/preview.do?fId=bos_demo_bill&path=" + enc(uploaded("p.png", png)));
        assertEquals("image/png", marked.header("Content-Type"));
        // Adding fId changes the bytes while the content type stays png.
        assertFalse(java.util.Arrays.equals(png, marked.bytes()), "licence watermark drawn");
        assertEquals("文件类型不支持预览:.md", refusal(get("attachment/preview.do?path=" + enc(uploaded("w.md", HELLO)))));
        // A docx with no converter available is refused with a message about the document
        // converter.
        assertTrue(refusal(get("attachment/preview.do?path=" + enc(uploaded("w.docx", HELLO)))).contains("document converter"));
        // A path ending in a slash has no file name, so it is refused.
        assertEquals("请求的path中未包含文件信息,文件名不存在", refusal(get("attachment/preview.do?path=/demo/dir/")));
    }

    @Test
    void previewFromTemporaryStorage() throws Exception {
        // The temp URL itself is passed as path, with isFromCache=true.
        String url = upload("attachment/upload.do?tempstorage=true", "c.png", png()).json().getString("url");
        Resp resp = get("attachment/preview.do?isFromCache=true&path=" + enc(url));
        assertEquals("image/png", resp.header("Content-Type"));
        assertArrayEquals(png(), resp.bytes());
    }

    @Test
    void removeExcelPreviewNeedsAnId() throws Exception {
        assertEquals("success", get("attachment/removeExcelPreview.do?id=x1").json().getString("status"));
        assertEquals("the param(id) can not be null!", refusal(get("attachment/removeExcelPreview.do")));
    }

    @Test
    void removeDeletesTheFileAndItsBillMappings() throws Exception {
        String path = uploaded("gone.txt", HELLO);
        DynamicObject mapping = new DynamicObject("bos_bill_file_mapping");
        mapping.set("path", path);
        SaveServiceHelper.save(new DynamicObject[] {mapping});
        assertEquals("success", get("attachment/remove.do?path=" + enc(path)).json().getString("status"));
        assertFalse(FileServiceFactory.getAttachmentFileService().exists(path));
        // Looking the mapping up by path after the removal finds nothing.
        assertEquals(null, BusinessDataServiceHelper.loadSingleFromCache("bos_bill_file_mapping", "path",
                new QFilter[] {new QFilter("path", "=", path)}));
    }

    @Test
    void wpsNotifyIsAnswered() throws Exception {
        assertEquals(200, get("attachment/onNotifyForWps.do?_w_id=1").status());
    }

    @Test
    void hiddenPathsAnswerAnIdThatDownloadAndPreviewResolve() throws Exception {
        // With encrptypath on, uploads answer a 32-hex-digit id instead of a path, and both
        // download and preview accept that id as the path.
        params("{\"encrptypath\":true}");
        String id = uploaded("h.png", png());
        assertTrue(id.matches("[0-9a-f]{32}"), id);
        assertArrayEquals(png(), get("attachment/download.do?path=" + id).bytes());
        assertEquals("image/png", get("attachment/preview.do?path=" + id).header("Content-Type"));
    }

    /**
     * Asserts an error status before reading the description, using the raw text as the failure
     * message.
     */
    static String refusal(Resp resp) {
        JSONObject json = resp.json();
        assertEquals("error", json.getString("status"), resp.text());
        return json.getString("description");
    }

    /**
     * Tests compare bytes from separate calls, so each call must encode the same 40x30 image to
     * the same bytes.
     */
    static byte[] png() throws IOException {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A response that writes into {@code out}. */
    static HttpServletResponse response(ByteArrayOutputStream out) {
        // Only write(int) is implemented, so out collects every byte; isReady returns true, so
        // writers never wait.
        ServletOutputStream stream = new ServletOutputStream() {
            public void write(int b) {
                out.write(b);
            }

            public boolean isReady() {
                return true;
            }

            public void setWriteListener(WriteListener listener) {
            }
        };
        // The proxy answers getOutputStream with the stream and returns null for every other
        // method, so any call to a method with a primitive return type would throw
        // NullPointerException.
        return (HttpServletResponse) Proxy.newProxyInstance(AttachmentActionTest.class.getClassLoader(),
                new Class<?>[] {HttpServletResponse.class}, (p, m, args) -> "getOutputStream".equals(m.getName()) ? stream : null);
    }
}
