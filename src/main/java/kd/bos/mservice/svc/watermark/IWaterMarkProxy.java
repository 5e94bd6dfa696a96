package kd.bos.mservice.svc.watermark;

import java.util.Map;

/**
 * 水印服务，由平台提供实现。
 */
public interface IWaterMarkProxy {

    /**
     * 获取表单的附件水印配置
     */
    Map<String, Object> getAttachmentWaterMark(String formId);
}
