package kd.bos.mservice.svc.attach;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 附件字段模型服务，由平台提供实现。
 */
public interface IAttachmentFieldModelProxy {

    /**
     * 获取页面中临时文件已超时的附件字段附件
     */
    List<DynamicObject> getTimeOutAttList(String pageId);
}
