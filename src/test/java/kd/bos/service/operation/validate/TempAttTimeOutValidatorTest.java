/*
 * Checks TempAttTimeOutValidator against temp files that have or have not outlived their lifetime.
 * BeforeAll saves one file with a 1-second lifetime and one with 600 seconds, then waits past the
 * first one's expiry, so every test shares one expired and one live URL. Each test puts the
 * attachment description into an operate-option variable, and for AttachmentField also into the
 * cache under the page id. It then runs the validator on one bill and checks the error messages
 * and the error code left on the entity.
 */
package kd.bos.service.operation.validate;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.HostTestSupport;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ValidataErrorCode;

class TempAttTimeOutValidatorTest extends HostTestSupport {

    private static final String HEAD = "临时附件已超时，请重新上传以下文件:\r\n";
    private static String expired;
    private static String live;

    @BeforeAll
    static void tempFiles() throws Exception {
        byte[] bytes = "x".getBytes(StandardCharsets.UTF_8);
        // The 1200 ms sleep below makes this 1-second file expired for every test.
        expired = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("old.txt", bytes, 1);
        live = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("new.txt", bytes, 600);
        Thread.sleep(1200);
    }

    /**
     * Set by validate as a side effect, so it is only meaningful right after a validate call.
     */
    private List<String> messages;

    /**
     * The variable name picks the source: AttachmentField carries a JSON with a PageId that names
     * the cache entry, while AttachmentPanel carries the attachments inline.
     */
    private ExtendedDataEntity validate(String variable, String value) {
        OperateOption option = new OperateOption();
        option.setVariableValue(variable, value);
        TempAttTimeOutValidator validator = new TempAttTimeOutValidator();
        ExtendedDataEntity entity = new ExtendedDataEntity(new DynamicObject("bos_demo_bill"));
        validator.setDataEntities(new ExtendedDataEntity[] {entity});
        validator.setOption(option);
        validator.validate();
        messages = validator.getErrorMessages();
        return entity;
    }

    private static String entry(String name, String url) {
        // Builds one attachment JSON object by concatenation, so name and url must not contain
        // quotes.
        return "{\"name\":\"" + name + "\",\"url\":\"" + url + "\"}";
    }

    @Test
    void expiredAttachmentFieldFileIsReported() {
        cache().put("AttachmentField:p1", "[" + entry("old.txt", expired) + "]");
        ExtendedDataEntity entity = validate("AttachmentField", "{\"PageId\":\"p1\"}");
        // Each expired name is listed on its own line after HEAD, with CRLF line endings.
        assertEquals(List.of(HEAD + "old.txt\r\n"), messages);
        assertEquals(ValidataErrorCode.AttTimeout, entity.getValidataErrorCode());

        cache().put("AttachmentField:p2", "[" + entry("new.txt", live) + "]");
        entity = validate("AttachmentField", "{\"PageId\":\"p2\"}");
        assertEquals(List.of(), messages);
        // With no expired file the entity's code stays Common.
        assertEquals(ValidataErrorCode.Common, entity.getValidataErrorCode());
    }

    @Test
    void attachmentPanelReportsOnlyExpiredTempFiles() {
        String panel = "{\"AttachmentInfo\":{\"attachmentpanel\":[" + entry("old.txt", expired) + ","
                + entry("new.txt", live) + "," + entry("kept.txt", "/demo/a/kept.txt") + "]}}";
        ExtendedDataEntity entity = validate("AttachmentPanel", panel);
        assertEquals(List.of(HEAD + "old.txt\r\n"), messages);
        assertEquals(ValidataErrorCode.AttTimeout, entity.getValidataErrorCode());
    }
}
