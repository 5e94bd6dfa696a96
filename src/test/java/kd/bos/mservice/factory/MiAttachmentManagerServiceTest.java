/*
 * Checks how checkAttachPerm rewrites the preview, download and delete flags from an attachment's
 * file name. "110.txt", given all flags true, comes back with preview and download on and delete
 * off. "1101.txt" and "120.txt", given all flags false, come back all false.
 */
package kd.bos.mservice.factory;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.mservice.attachment.AttachmentInfo;

class MiAttachmentManagerServiceTest {

    /**
     * Sets all three flags alike, so any flag that differs after the call was changed by
     * checkAttachPerm.
     */
    private static AttachmentInfo info(String name, boolean visible) {
        AttachmentInfo info = new AttachmentInfo();
        info.setFileName(name);
        info.setVisiablePreview(visible);
        info.setVisiableDownload(visible);
        info.setVisiableDelete(visible);
        return info;
    }

    @Test
    void permissionDigitsInNameDecideVisibility() {
        // The input flags are all true, so the false delete flag can only come from the name.
        AttachmentInfo info = new MiAttachmentManagerService().checkAttachPerm(List.of(info("110.txt", true))).get(0);
        assertTrue(info.isVisiablePreview());
        assertTrue(info.isVisiableDownload());
        assertFalse(info.isVisiableDelete());
    }

    @Test
    void otherNamesKeepTheirVisibility() {
        for (String name : new String[] {"1101.txt", "120.txt"}) {
            AttachmentInfo info = new MiAttachmentManagerService().checkAttachPerm(List.of(info(name, false))).get(0);
            assertFalse(info.isVisiablePreview() || info.isVisiableDownload() || info.isVisiableDelete(), name);
        }
    }
}
