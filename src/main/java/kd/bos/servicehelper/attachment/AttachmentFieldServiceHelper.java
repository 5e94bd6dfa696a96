package kd.bos.servicehelper.attachment;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.control.UrlUtil;
import kd.bos.servicehelper.AttachmentDto;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 附件字段帮助类
 */
public class AttachmentFieldServiceHelper {

    private AttachmentFieldServiceHelper() {
    }

    /**
     * 按附件字段附件id（bd_attachment）获取附件信息；下载地址形式的url取其中的path
     */
    public static AttachmentDto getAttachmentInfoByAttPk(Object attPk) {
        DynamicObject att = BusinessDataServiceHelper.loadSingleFromCache(attPk, "bd_attachment", "name,size,url");
        if (att == null) {
            throw new KDException(new ErrorCode("File Not Exist",
                    ResManager.loadKDString("附件不存在！", "AttachmentAction_13", "bos-webactions")));
        }
        AttachmentDto dto = new AttachmentDto();
        dto.setFilename(att.getLocaleString("name").getLocaleValue());
        dto.setSize(att.getLong("size"));
        String url = att.getString("url");
        String path = UrlUtil.getParam(url, "path");
        dto.setResourcePath(StringUtils.isNotBlank(path) ? path : url);
        return dto;
    }
}
