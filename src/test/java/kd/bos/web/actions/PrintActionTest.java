/*
 * Drives the print web action over HTTP, and the PrintService through DispatchServiceHelper,
 * against the running host. The first test registers print services for account 100001 and syncs
 * printers for a registered and an unknown service. It then queues jobs and reads them back per
 * service, updates one job's status and the print count, and checks that print.limit refuses
 * another user while the default user may still register. The second test covers template image
 * upload and download, formula validation, permission refusals, cache clearing by group and key, a
 * print task file that only its user may download, and opening a temp file through open.do.
 */
package kd.bos.web.actions;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.HostTestSupport;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.web.DispatchServiceHelper;

class PrintActionTest extends HostTestSupport {

    private static final String JSON = "application/json";

    @Test
    void printServiceCallsAnswerFromThePrintServer() throws Exception {
        // Registration answers with the service id in the "id" field.
        assertEquals("s1", post("print/registerService.do",
                "{\"accountId\":\"100001\",\"serviceId\":\"s1\",\"serviceName\":\"office\"}", "Content-Type", JSON).json().getString("id"));
        // The printers value is itself a JSON string, so the posted body holds
        // "printers":"{\"p1\":\"HP\"}" rather than a nested object.
        String printers = "\"printers\":\"{\\\"p1\\\":\\\"HP\\\"}\"";
        assertEquals(true, post("print/syncPrinter.do", "{\"serviceId\":\"s1\"," + printers + "}", "Content-Type", JSON).json().get("successful"));
        // s9 was never registered, so syncing its printers is expected to fail.
        assertEquals(false, post("print/syncPrinter.do", "{\"serviceId\":\"s9\"," + printers + "}", "Content-Type", JSON).json().get("successful"));
        assertEquals(true, post("print/syncConfig.do", "{\"accountId\":\"100001\",\"serviceId\":\"s1\"," + printers + "}",
                "Content-Type", JSON).json().get("successful"));
        // s3 is registered only so that one job belongs to another service; it must not show up in
        // s1's job list.
        post("print/registerService.do", "{\"accountId\":\"100001\",\"serviceId\":\"s3\"}", "Content-Type", JSON);
        // The returned job id is kept for the status update. The last argument comes back as the
        // job's fileUrl in the job list.
        String job = (String) DispatchServiceHelper.invokeBOSService("PrintService", "addPrintJob", "100001", "s1", "p1", "u1");
        DispatchServiceHelper.invokeBOSService("PrintService", "addPrintJob", "100001", "s1", "p1", "u2");
        DispatchServiceHelper.invokeBOSService("PrintService", "addPrintJob", "100001", "s3", "p1", "u3");
        // Both new s1 jobs start as "waiting", and the s3 job is left out. Map equality ignores
        // the order in which jobs are listed.
        assertEquals(Map.of("u1", "waiting", "u2", "waiting"), jobs("s1"));
        // Only the job whose id was returned first changes; u2 stays waiting.
        assertEquals(true, get("print/updateStatus.do?jobId=" + job + "&status=done").json().get("successful"));
        assertEquals(Map.of("u1", "done", "u2", "waiting"), jobs("s1"));
        // An unknown job id gives successful=false, not an error status.
        assertEquals(false, get("print/updateStatus.do?jobId=j9&status=done").json().get("successful"));
        assertEquals(true, get("print/updatePrintCount.do?id=1&formid=bos_demo_bill&billtypeid=b").json().get("successful"));

        // With print.limit on, OTHER_USER is refused with the template permission message. The
        // default user can still register s2, even without an accountId in the body.
        System.setProperty("print.limit", "true");
        try {
            Resp refused = post("print/registerService.do", "{\"serviceId\":\"s2\"}", "Content-Type", JSON, "X-User-Id", OTHER_USER);
            assertEquals("无权限访问打印模板", refused.json().getString("description"));
            assertEquals("s2", post("print/registerService.do", "{\"serviceId\":\"s2\"}", "Content-Type", JSON).json().getString("id"));
        } finally {
            System.clearProperty("print.limit");
        }
    }

    /** File url to status of the jobs a print client of the service polls. */
    private static Map<String, String> jobs(String serviceId) throws Exception {
        // The job list is a plain JSON array. Collectors.toMap throws IllegalStateException on a
        // repeated key, so two jobs of one service with the same fileUrl would fail this helper.
        return JSONArray.parseArray(get("print/getPrintJobs.do?accountId=100001&serviceId=" + serviceId).text()).stream()
                .map(JSONObject.class::cast).collect(Collectors.toMap(j -> j.getString("fileUrl"), j -> j.getString("status")));
    }

    @Test
    void templateImagesAndPrintFiles() throws Exception {
        byte[] png = AttachmentActionTest.png();
        // The response status "1" marks a saved image, and its rcId is the key for downloading it
        // again.
        JSONObject saved = upload("print/upload.do?printtplid=tpl+1", "logo.png", png).json();
        assertEquals("1", saved.getString("status"));
        Resp image = get("print/download.do?rcId=" + saved.getString("rcId"));
        // The content type carries a charset suffix even for PNG bytes.
        assertEquals("image/png;charset=utf-8", image.header("Content-Type"));
        assertArrayEquals(png, image.bytes());
        // The same bytes under a .txt name come back with status "0".
        assertEquals("0", upload("print/upload.do?printtplid=t", "a.txt", png).json().getString("status"));
        // The domain model text is expected to include the uploaded image's file name.
        assertTrue(get("print/getDomainModel.do").text().contains("logo.png"));
        // Of the two formulas, only the unbalanced "(b" should be listed under errors.
        JSONObject formulas = post("print/validatePrintFormula.do",
                "{\"cellType\":\"Detail\",\"dataSource\":\"ds\",\"formulaData\":[\"sum(a)\",\"(b\"]}", "Content-Type", JSON).json();
        assertEquals(List.of("(b"), formulas.getJSONArray("errors"));
        // "a+" repeated 6000 times plus a final "a" is a valid 12001-character formula, so a long
        // input still reports only "(b".
        assertEquals(List.of("(b"), post("print/validatePrintFormula.do", "{\"formulaData\":[\"" + "a+".repeat(6000)
                + "a\",\"(b\"]}", "Content-Type", JSON).json().getJSONArray("errors"));
        // deleteFile with no parameters is refused for the default user with the template
        // permission message.
        assertEquals("无权限访问打印模板", get("print/deleteFile.do").json().getString("description"));
        // Each data source key has a _ds and a _refds field in the PrtDsGroup cache group.
        for (String field : List.of("a_ds", "a_refds", "b_ds", "c_ds", "c_refds")) {
            cache().put("PrtDsGroup", field, "{}");
        }
        // cacheKey=a,b should clear both fields of a and of b, while c's two fields stay.
        assertEquals("cache clear success. ", get("print/download.do?downloadType=clearCache&cacheGroup=PrtDsGroup&cacheKey=a,b").text());
        // Arrays.asList is used because List.of rejects the null values that cleared fields give.
        assertEquals(Arrays.asList(null, null, null, "{}", "{}"), Stream.of("a_ds", "a_refds", "b_ds", "c_ds", "c_refds")
                .map(f -> cache().get("PrtDsGroup", f)).collect(Collectors.toList()));

        String path = uploaded("task.pdf", "%PDF task".getBytes(StandardCharsets.UTF_8));
        // The task result is cached under "PrtTaskResult:" plus the task id, with its owner userId
        // 2001 and one attachment pointing at the stored path.
        cache().put("PrtTaskResult:task1", SerializationUtils.toJsonString(map("userId", "2001", "formId", "bos_demo_bill",
                "appId", "bos", "attach", List.of(map("attachId", "a1", "fileName", "task.pdf", "filePath", path)))));
        assertEquals("%PDF task", get("print/download.do?taskId=task1&attachId=a1").text());
        // The refusal must hold on both the normal and the mobile download path; the empty string
        // adds no parameter.
        for (String mobile : List.of("", "&isMobile=true")) {
            assertEquals("NO Permission!", get("print/download.do?taskId=task1&attachId=a1" + mobile, "X-User-Id", OTHER_USER)
                    .json().getString("errorCode"));
        }

        String temp = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("o.pdf", "%PDF open".getBytes(), 60);
        // The id is everything after "id=" in the temp file's URL.
        String id = temp.substring(temp.indexOf("id=") + 3);
        // open.do gets the base download URL and the id separately; the base here is this host's
        // own tempfile download.
        assertEquals("%PDF open", get("print/open.do?url=" + enc(BASE + "tempfile/download.do?configKey=tempfile") + "&id=" + id).text());
        // The same address but port 1, with another path, is refused with a message that names no
        // URL.
        assertEquals("不允许从该地址获取文件。", AttachmentActionTest.refusal(get("print/open.do?url=" + enc("http://127.0.0.1:1/f?a=1") + "&id=1")));
    }
}
