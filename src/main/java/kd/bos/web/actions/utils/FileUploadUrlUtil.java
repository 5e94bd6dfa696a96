package kd.bos.web.actions.utils;

import kd.bos.service.attachment.AttachmentServiceImpl;

/**
 * 上传路径工具
 */
public class FileUploadUrlUtil {

    private FileUploadUrlUtil() {
    }

    /**
     * 是否按客户端给出的路径上传（系统属性file.upload.with.url，默认否：服务端生成路径）
     */
    public static boolean isFileUploadWithUrl() {
        return Boolean.parseBoolean(System.getProperty("file.upload.with.url", "false"));
    }

    /**
     * 在租户、账套下生成新的附件路径
     */
    public static String getAttachmentRandomUrl(String fileName) {
        return new AttachmentServiceImpl().createAttFilePath(fileName);
    }
}
