/*
 * Drives three parameter forms through FormView with their plugins: the attachment
 * server-parameter form, the upload-limit dialog and the preview-config dialog. Each test opens a
 * form, sets model values or clicks controls, then checks model values, visibility, shown child
 * forms, notifications and the data returned on close. The server-parameter test also covers a
 * child-form round trip. The current limit JSON goes out to the child as custom parameters, and
 * the map the child returns is written back both as JSON and as readable text.
 */
package kd.bos.form.plugin.param;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.HostTestSupport;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

class ParamFormsTest extends HostTestSupport {

    /**
     * Null customParams leave the show parameter as built, which is how a form is opened with no
     * parameters.
     */
    private static FormView open(String formId, Map<String, Object> customParams, AbstractFormPlugin plugin) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        if (customParams != null) {
            p.setCustomParams(customParams);
        }
        return FormView.open(p, plugin);
    }

    @Test
    void serverParamFormFillsDefaultsAndTakesUploadLimitFromChild() throws Exception {
        // A stored maxuploadsize of 0 is shown as 100 once the form opens, and the stored limit
        // JSON is rendered as the day-limit sentence.
        params("{\"maxuploadsize\":0,\"uploadlimitcontent\":\"{\\\"daylimit\\\":\\\"100\\\"}\"}");
        FormView view = open("bos_attach_serverparam", null, new AttachmentServerParamPlugin());
        assertEquals(100, view.getModel().getValue("maxuploadsize"));
        assertEquals("每天限制上传100次", view.getModel().getValue("uploadlimit"));

        view.click("uploadlimit");
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("bos_attach_uploadlimit", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        // The child receives the parsed limit JSON, not the raw string, as its custom parameters.
        assertEquals(Map.of("daylimit", "100"), shown.getCustomParams());

        // Closing the child with only a minute limit replaces the stored JSON wholesale, so the
        // day limit disappears from both the content and the text.
        view.closeChild(shown, Map.of("minutelimit", "5"));
        assertEquals("{\"minutelimit\":\"5\"}", view.getModel().getValue("uploadlimitcontent"));
        assertEquals("每分钟限制上传5次", view.getModel().getValue("uploadlimit"));

        // Clearing the display text also clears the stored JSON behind it.
        view.getModel().setValue("uploadlimit", "");
        assertEquals("", view.getModel().getValue("uploadlimitcontent"));
    }

    @Test
    void uploadLimitFormAcceptsOnlyPositiveIntegers() {
        FormView view = open("bos_attach_uploadlimit", null, new AttachUploadLimitPlugin());
        // 1.5 is not a positive integer, so OK shows a notification and the dialog stays open.
        view.getModel().setValue("secondlimit", "1.5");
        view.click("btnok");
        assertEquals(List.of("“每秒钟限制上传次数”字段值类型为正整数。"), view.getNotifications());
        assertFalse(view.isClosed());

        view.getModel().setValue("secondlimit", "3");
        view.click("btnok");
        // Every limit key is returned, with empty strings for the ones left blank.
        assertEquals(Map.of("secondlimit", "3", "minutelimit", "", "hourlimit", "", "daylimit", ""), view.getReturnData());
        assertTrue(view.isClosed());
    }

    @Test
    void previewConfigFormShowsWpsPanelAndRequiresAppId() {
        FormView view = open("bos_attach_previewconfig",
                map("previewtype", "2", "wps.appid", " ", "wps.appsecret", "sec"), new AttachPreviewConfigPlugin());
        assertTrue(view.isVisible("wpsconfigflex"));
        assertFalse(view.isVisible("flexpanelap"));

        view.click("btnok");
        assertEquals(List.of("应用ID不能为空。"), view.getNotifications());
        assertFalse(view.isClosed());

        view.getModel().setValue("wpsappid", "app1");
        view.click("btnok");
        // wps.previewstyle comes back as "0" though it was never passed in, so the form fills that
        // default.
        assertEquals(Map.of("previewtype", "2", "wps.appid", "app1", "wps.appsecret", "sec", "wps.previewstyle", "0"),
                view.getReturnData());
        assertTrue(view.isClosed());
    }

    @Test
    void previewConfigFormWithoutParamsSwitchesTypeAndReturnsIt() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bos_attach_previewconfig");
        // Custom params set explicitly to null; the form must still open and react to changes.
        p.setCustomParams(null);
        FormView view = FormView.open(p, new AttachPreviewConfigPlugin());
        view.getModel().setValue("previewtype", "2");
        assertTrue(view.isVisible("wpsconfigflex"));
        assertEquals("0", view.getModel().getValue("wpspreviewstyle"));

        view.getModel().setValue("previewtype", "0");
        view.click("btnok");
        // With type 0 only previewtype is returned and the WPS keys are left out.
        assertEquals(Map.of("previewtype", "0"), view.getReturnData());
    }
}
