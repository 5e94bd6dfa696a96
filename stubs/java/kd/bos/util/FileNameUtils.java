package kd.bos.util;

/** Stand-in for the host's attachment naming: tenant, account, a unique folder, then the name. */
public final class FileNameUtils {

    private FileNameUtils() {
    }

    public static String getAttachmentFileName(String tenantCode, String accountId, String uuid, String fileName) {
        return "/" + tenantCode + "/" + accountId + "/attachments/" + uuid + "/" + fileName;
    }
}
