package kd.bos.mservice.attachment;

import java.util.Map;

/**
 * 附件服务
 */
public interface IAttachmentService {

    /**
     * 客户端上传设置：大小上限、禁止类型、白名单和预览配置
     */
    Map<String, Object> getAttSetting();

    /**
     * 按附件类型和附件id获取文件名、大小和路径
     */
    Map<String, Object> getAttachmentInfoById(AttachmentType attachmentType, String pkId);

    /**
     * 生成附件存储路径
     */
    String createAttFilePath(String fileName);

    /**
     * 获取表单的附件水印
     */
    Object getAttachmentWaterMark(String formId);

    /**
     * 是否隐藏附件路径
     */
    boolean isEncrptyPath();

    /**
     * 图片中是否隐藏路径
     */
    boolean isImageEncrptyPath();

    /**
     * 是否校验附件权限
     */
    boolean checkFilePermission();

    /**
     * 是否校验临时文件权限
     */
    boolean checkTempFilePermission();
}
