package kd.bos.service.attachment.extend.permission;

/**
 * 鉴权的文件类型：附件或临时文件
 */
public enum FileTypeEnum {
    ATTACHMENT,
    TEMPFILE
}
