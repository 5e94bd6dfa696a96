package kd.bos.svc.attachment.preview;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * WPS预览签名：按key升序拼接所有_w_参数（key=value，无分隔符），末尾追加_w_secretkey=密钥，
 * 以密钥做HMAC-SHA1，Base64后再URL编码。
 */
public class WpsPerviewSignture {

    private WpsPerviewSignture() {
    }

    public static String getSignature(Map<String, String> params, String appSecret) {
        StringBuilder content = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if (entry.getKey().startsWith("_w_")) {
                content.append(entry.getKey()).append('=').append(entry.getValue());
            }
        }
        content.append("_w_secretkey=").append(appSecret);
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(appSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            byte[] signature = mac.doFinal(content.toString().getBytes(StandardCharsets.UTF_8));
            return URLEncoder.encode(Base64.getEncoder().encodeToString(signature), "UTF-8");
        } catch (GeneralSecurityException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException("wps signature", e);
        }
    }
}
