/*
 * Serves fixed bytes from a local HTTPS server with a freshly generated self-signed key, then
 * calls the attachment upload action in mobile mode with a JSON file list whose download URL
 * points at that server. The call is refused until the server's host:port appears in the
 * attachment.fetch.hosts property. Once allowed, the reply must carry the localId and a temp-file
 * download URL that returns the same bytes, and the cache must map the temp file's id back to that
 * localId. The JVM-wide default HTTPS socket factory and hostname verifier must be the same
 * objects afterwards, even with https.ignore.ssl on.
 */
package kd.bos.web.actions;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import kd.bos.HostTestSupport;

class MobileUploadTest extends HostTestSupport {

    @Test
    void mobileFilesAreFetchedOverHttpsKeptAndListedWithTheirLocalId() throws Exception {
        // "photo bytes" is 11 ASCII characters, so 11 UTF-8 bytes, which matches the fileSize of
        // 11 in the file list.
        byte[] photo = "photo bytes".getBytes(StandardCharsets.UTF_8);
        HttpsServer source = httpsServer(photo);
        // The source's certificate is self-signed. The defaults are captured before any fetch so
        // the closing asserts can show that honouring this flag left the JVM-wide factory and
        // verifier in place.
        System.setProperty("https.ignore.ssl", "true");
        SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
        try {
            String host = "127.0.0.1:" + source.getAddress().getPort();
            String files = "[{\"downloadUrl\":\"http://" + host
                    + "/p.jpg\",\"fileName\":\"p.txt\",\"fileSize\":11,\"localId\":\"L1\"}]";
            // No allow-list property is set yet, so the host is expected to be refused, and the
            // message quotes the rewritten https URL.
            assertEquals("不允许从该地址获取文件：https://" + host + "/p.jpg。",
                    AttachmentActionTest.refusal(get("attachment/uploadFile.do?type=mobile&files=" + enc(files))));
            // The property is a comma-separated list of host:port entries. Putting the test host
            // second shows that a match is not limited to the first entry.
            System.setProperty("attachment.fetch.hosts", "h.example:443," + host);
            JSONObject json = get("attachment/uploadFile.do?type=mobile&files=" + enc(files)).json();
            assertEquals("success", json.getString("status"), json.toJSONString());
            JSONObject file = json.getJSONArray("files").getJSONObject(0);
            assertEquals("L1", file.getString("localId"));
            String url = file.getString("downloadUrl");
            assertTrue(url.startsWith(BASE + "tempfile/download.do?configKey="), url);
            assertArrayEquals(photo, get(url).bytes());
            // The regex keeps the hex id after the last "id=" in the returned URL, so a URL ending
            // in "id=3fa9" gives the key "AttachmentAction:uploadFile:localIds:3fa9", which must
            // hold L1.
            assertEquals("L1", cache().get("AttachmentAction:uploadFile:localIds:" + url.replaceAll(".*id=([0-9a-f]+).*", "$1")));
            // assertSame checks object identity, so even an equal but new factory or verifier
            // would fail here.
            assertSame(factory, HttpsURLConnection.getDefaultSSLSocketFactory());
            assertSame(verifier, HttpsURLConnection.getDefaultHostnameVerifier());
        } finally {
            // Restores the settings that other tests in the same JVM would otherwise see, and
            // stops the server with no delay.
            System.clearProperty("attachment.fetch.hosts");
            System.setProperty("https.ignore.ssl", "false");
            source.stop(0);
        }
    }

    /** An HTTPS server on this machine with a fresh self-signed key, serving {@code body}. */
    private static HttpsServer httpsServer(byte[] body) throws Exception {
        // The key store goes into a new temporary directory, so repeated runs never clash on an
        // existing file.
        Path store = Files.createTempDirectory("tls").resolve("ks.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "s", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-storetype", "PKCS12",
                "-keystore", store.toString(), "-storepass", "secret", "-keypass", "secret").inheritIO().start();
        // A nonzero exit code from keytool fails the test here, instead of later as an unreadable
        // key store.
        assertEquals(0, keytool.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store.toFile())) {
            ks.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Passing null trust managers and a null random source makes JSSE use its defaults; only
        // the server's key material is supplied.
        tls.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, which the test reads back with
        // getAddress().getPort(); backlog 0 means the system default.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            // Every path under "/" gets status 200 with the same body, and Content-Length is set
            // to its exact length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }
}
