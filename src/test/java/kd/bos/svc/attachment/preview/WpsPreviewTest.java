/*
 * Checks attachment/preview.do under two preview configurations read from system parameters. With
 * type 2, a docx answers a JSON URL carrying the app id, a file id and an HMAC-SHA1 signature. The
 * file-info callback for that id then returns the name and size of the bd_attachment record linked
 * through a bos_bill_file_mapping row. A png under the same configuration is still served
 * directly. With type 1 the answer is a success JSON whose URL points at the configured server.
 */
package kd.bos.svc.attachment.preview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.HostTestSupport;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class WpsPreviewTest extends HostTestSupport {

    @Test
    void wpsPreviewAnswersSignedUrlAndItsCallbackGetsTheFileInfo() throws Exception {
        params("{\"previewconfig\":\"{\\\"previewtype\\\":\\\"2\\\",\\\"wps.appid\\\":\\\"app1\\\",\\\"wps.appsecret\\\":\\\"sec1\\\"}\"}");
        String path = uploaded("plan.docx", "docx bytes".getBytes(StandardCharsets.UTF_8));
        DynamicObject att = new DynamicObject("bd_attachment");
        // The callback reports this size of 10, not the uploaded byte count.
        att.set("size", 10);
        SaveServiceHelper.save(new DynamicObject[] {att});
        // The mapping ties the path to the saved attachment's key, which becomes the file id in
        // the preview URL.
        map(path, "plan.docx", att.getPkValue());

        JSONObject answer = get("attachment/preview.do?path=" + enc(path)).json();
        String url = answer.getString("url");
        assertTrue(url.startsWith("https://wwo.wps.cn/office/w/" + att.getPkValue() + "?_w_appid=app1&_w_id="), url);
        // Pulls out the value of a query parameter, up to the next & or the end of the URL.
        String wId = url.replaceAll(".*_w_id=([^&]+).*", "$1");
        String signature = url.replaceAll(".*_w_signature=([^&]+).*", "$1");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("sec1".getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        // The signature is the Base64 of an HMAC-SHA1, keyed by the secret, over the parameters
        // written as key=value with no separators in the order _w_appid, _w_id, _w_secretkey; for
        // example, id 7 signs "_w_appid=app1_w_id=7_w_secretkey=sec1".
        String expected = Base64.getEncoder().encodeToString(mac.doFinal(
                ("_w_appid=app1_w_id=" + wId + "_w_secretkey=sec1").getBytes(StandardCharsets.UTF_8)));
        // The URL carries the signature URL-encoded, since Base64 output may contain +, / and =.
        assertEquals(URLEncoder.encode(expected, "UTF-8"), signature);
        assertEquals(expected, URLDecoder.decode(signature, "UTF-8"));

        JSONObject file = get("attachment/fileInfoForWps.do?_w_id=" + wId).json().getJSONObject("file");
        assertEquals("plan.docx", file.getString("name"));
        assertEquals(10, file.getIntValue("size"));
        // The download URL holds the path unencoded, followed by a kdedcba parameter.
        assertTrue(file.getString("download_url").startsWith(BASE + "attachment/download.do?path=" + path + "&kdedcba="));

        String png = uploaded("p.png", new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        map(png, "p.png", att.getPkValue());
        // png is not a WPS type, so the image itself is served rather than a JSON URL.
        assertEquals("image/png", get("attachment/preview.do?path=" + enc(png)).header("Content-Type"), "not a WPS type");
    }

    /** The row the platform writes when a bill holding the file is saved. */
    private static void map(String path, String fileName, Object attPkId) {
        DynamicObject mapping = new DynamicObject("bos_bill_file_mapping");
        mapping.set("path", path);
        mapping.set("syncStatus", "1");
        mapping.set("fieldtype", "attachmentfield");
        mapping.set("filename", fileName);
        mapping.set("attPkId", attPkId);
        SaveServiceHelper.save(new DynamicObject[] {mapping});
    }

    @Test
    void cloudHubPreviewAnswersTheServiceUrl() throws Exception {
        // The server URL points at this test host's own "hub" path, so the answer can be checked
        // against BASE.
        params("{\"previewconfig\":\"{\\\"previewtype\\\":\\\"1\\\",\\\"yunHome.serverUrl\\\":\\\"" + BASE
                + "hub\\\",\\\"yunHome.apiGateway.clientId\\\":\\\"c1\\\"}\"}");
        String path = uploaded("hub.docx", "docx bytes".getBytes(StandardCharsets.UTF_8));
        JSONObject answer = get("attachment/preview.do?path=" + enc(path)).json();
        assertEquals("success", answer.getString("status"));
        assertTrue(answer.getString("url").startsWith(BASE + "hub"), answer.toJSONString());
    }
}
