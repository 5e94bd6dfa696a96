/*
 * Blocks an operation when temporary attachments uploaded for the page have expired. It gathers
 * names from two sources held in operation variables. For the attachment field, the remote proxy
 * lists timed-out attachments by page id. For the attachment panel, each temp-file URL is checked
 * against the temp file cache. All names go into one message, reported once against the first data
 * entity.
 */
package kd.bos.service.operation.validate;

import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidataErrorCode;
import kd.bos.mservice.svc.attach.IAttachmentFieldModelProxy;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;

public class TempAttTimeOutValidator extends AbstractValidator {

    @Override
    public void validate() {
        // With no data entities there is nothing to attach an error to, so validation ends.
        if (getDataEntities().length <= 0) {
            return;
        }

        // Setting the system property op.tempattvalidator.disable to true skips the whole check.
        if (Boolean.getBoolean("op.tempattvalidator.disable")) {
            return;
        }

        // Only the first entity receives the error, because the attachment data comes from
        // operation variables, not from each entity.
        ExtendedDataEntity entity = getDataEntities()[0];

        Boolean hasTimeoutAtt = false;
        StringBuilder timeoutMessage = new StringBuilder(ResManager.loadKDString("临时附件已超时，请重新上传以下文件:\r\n",
                "TempAttTimeOutValidator_0", "bos-mservice-operation", new Object[0]));

        // 单据附件域
        if (getOption().containsVariable("AttachmentField")) {
            String attachmentFieldString = getOption().getVariableValue("AttachmentField");
            Map<String, Object> attachmentField = SerializationUtils.fromJsonString(attachmentFieldString, Map.class);

            IAttachmentFieldModelProxy attachmentFieldService = ServiceFactory.getService(IAttachmentFieldModelProxy.class);
            // The field variable must carry a PageId, because the proxy looks up timed-out
            // attachments by page.
            String pageId = attachmentField.get("PageId").toString();
            List<DynamicObject> timeOutAttList =  attachmentFieldService.getTimeOutAttList(pageId);
            if (!CollectionUtils.isEmpty(timeOutAttList)) {
                for (DynamicObject attDynamicObj : timeOutAttList) {
                    timeoutMessage.append(attDynamicObj.getLocaleString("name").getLocaleValue()).append("\r\n");
                    hasTimeoutAtt = true;
                }
            }
        }

        // 单据附件面板
        if (getOption().containsVariable("AttachmentPanel")) {
            String attachmentPanelString = getOption().getVariableValue("AttachmentPanel");
            Map<String, Object> attachmentPanel = SerializationUtils.fromJsonString(attachmentPanelString, Map.class);

            Map<String, Object> attachmentInfo = (Map<String, Object>) attachmentPanel.get("AttachmentInfo");

            // AttachmentInfo maps each key to a list of attachment maps; every list is scanned and
            // the key itself is unused.
            for (Map.Entry<String, Object> info: attachmentInfo.entrySet()) {
                List<Map<String, Object>> attachments = (List<Map<String, Object>>) info.getValue();
                for (Map<String, Object> attach : attachments) {
                    String tempUrl = (String)attach.get("url");
                    // Only URLs containing configKey are treated as temp-cache entries; saved
                    // attachments with other URLs are skipped.
                    if (StringUtils.isNotBlank(tempUrl) && tempUrl.contains("configKey")) {
                        TempFileCache downLoad = CacheFactory.getCommonCacheFactory().getTempFileCache();
                        // A temp URL no longer in the cache counts as timed out, and its name is
                        // appended on its own line.
                        if (!downLoad.exists(tempUrl)) {
                            timeoutMessage.append(attach.get("name")).append("\r\n");
                            hasTimeoutAtt = true;
                        }
                    }
                }
            }
        }

        // The error code and the message are set only when at least one name was added, so the
        // heading text alone never becomes an error.
        if (hasTimeoutAtt) {
            entity.setValidataErrorCode(ValidataErrorCode.AttTimeout);
            addErrorMessage(entity, timeoutMessage.toString());
        }
    }

}
