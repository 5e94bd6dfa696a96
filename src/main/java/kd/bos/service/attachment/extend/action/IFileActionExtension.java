package kd.bos.service.attachment.extend.action;

/**
 * 文件操作扩展：下载时决定返回给客户端的文件名。
 */
public interface IFileActionExtension {

    /**
     * 按文件路径和原文件名获取下载文件名
     */
    String getFileName(String path, String fileName);

    /**
     * 按原文件名获取下载文件名
     */
    String getFileName(String fileName);
}
