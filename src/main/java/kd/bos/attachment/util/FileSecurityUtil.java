package kd.bos.attachment.util;

/**
 * 文件安全工具：生成可安全放入响应头的文件名。
 */
public class FileSecurityUtil {

    private FileSecurityUtil() {
    }

    /**
     * 去掉文件名中的回车、换行和引号，防止响应头注入
     */
    public static String getSecurityHeader(String fileName) {
        return fileName == null ? null : fileName.replaceAll("[\\r\\n\"]", "");
    }
}
