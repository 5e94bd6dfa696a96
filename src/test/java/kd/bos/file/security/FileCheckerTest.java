/*
 * Checks the upload-time content checks that system properties named check.file.<kind> switch on.
 * Each test turns on only the kinds it needs through on(), and the AfterEach method clears all
 * four, so no switch leaks into the next test. Refusals are read from the JSON that
 * attachment/upload.do answers by comparing its status and description. The picture check is seen
 * instead by reading the stored file back through the attachment file service.
 */
package kd.bos.file.security;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionJavaScript;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.HostTestSupport;
import kd.bos.fileservice.FileServiceFactory;

class FileCheckerTest extends HostTestSupport {

    private static final String MALICIOUS = "上传失败，文件中存在恶意信息，安全校验不通过。";
    private static final byte[] CSV = "=1+cmd|' /C calc'!A0\n".getBytes(StandardCharsets.UTF_8);

    @AfterEach
    void checksOff() {
        // Lists every kind that on() is called with in this class, so each test starts with all
        // checks off.
        for (String kind : new String[] {"security", "zip", "pdf", "picture"}) {
            System.clearProperty("check.file." + kind);
        }
    }

    private static void on(String kind) {
        System.setProperty("check.file." + kind, "true");
    }

    /**
     * Passes the file name as the assertion message, so a failure shows which upload was not
     * refused as expected.
     */
    private static void assertRefused(String expected, String name, byte[] content) throws Exception {
        JSONObject json = upload("attachment/upload.do", name, content).json();
        assertEquals("error", json.getString("status"), name);
        assertEquals(expected, json.getString("description"), name);
    }

    /**
     * Builds an in-memory zip holding one entry; closing the stream at the end of the try block
     * writes the zip's directory before the bytes are taken.
     */
    private static byte[] zip(String entry, byte[] content) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (var zip = new java.util.zip.ZipOutputStream(out)) {
            zip.putNextEntry(new java.util.zip.ZipEntry(entry));
            zip.write(content);
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    @Test
    void formulaCsvIsRefusedOnlyWithTheSecurityCheckOn() throws Exception {
        // The same bytes are first uploaded with no check on, then refused once only the security
        // check is on.
        uploaded("formula.csv", CSV);
        on("security");
        assertRefused(MALICIOUS, "formula.csv", CSV);
    }

    @Test
    void eachCheckRefusesItsKindOfBadFile() throws Exception {
        on("security");
        on("zip");
        on("pdf");
        byte[] sheet = "<worksheet><c><f>HYPERLINK(\"http://x\",\"y\")</f></c></worksheet>".getBytes(StandardCharsets.UTF_8);
        // A workbook-shaped zip whose sheet holds a HYPERLINK formula gets the same
        // malicious-content message as the CSV.
        assertRefused(MALICIOUS, "link.xlsx", zip("xl/worksheets/sheet1.xml", sheet));

        byte[] exe = {0x4D, 0x5A, (byte) 0x90, 0x00, 1, 2, 3, 4};
        // The expected text names both the archive and the entry inside it, so the zip check reads
        // entry names within the archive.
        assertRefused("bad.zip压缩包内包含evil.exe文件在系统配置黑名单范围内，不支持上传。", "bad.zip", zip("evil.exe", exe));

        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            // An open action that runs script is what the PDF check refuses.
            doc.getDocumentCatalog().setOpenAction(new PDActionJavaScript("app.alert('x');"));
            doc.save(pdf);
        }
        assertRefused(MALICIOUS, "script.pdf", pdf.toByteArray());

        // The file is named .png, yet the message names exe, so the type reported comes from the
        // content rather than the extension.
        assertRefused("不允许上传该文件类型：exe。", "fake.png", exe);
    }

    @Test
    void pictureCheckStampsSecurityWatermark() throws Exception {
        BufferedImage img = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        on("picture");
        String url = uploaded("pic.png", png.toByteArray());
        byte[] stored;
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
            stored = in.readAllBytes();
        }
        // The stored bytes differ from the upload but still decode as an image, and that
        // difference is how the watermark stamp is detected.
        assertFalse(java.util.Arrays.equals(png.toByteArray(), stored));
        assertNotNull(ImageIO.read(new ByteArrayInputStream(stored)));
    }
}
