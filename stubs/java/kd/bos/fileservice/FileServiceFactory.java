package kd.bos.fileservice;

import java.nio.file.Paths;

import kd.bos.actiondispatcher.HostSettings;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.extension.FileServiceExtFactory;

/**
 * Stand-in for the host platform's file service factory: one {@link FileService} per kind, each on a local folder
 * ({@code fileservice.attachment.dir}, {@code fileservice.image.dir}; {@code ${host.data.dir}} is expanded).
 */
public final class FileServiceFactory {

    static {
        HostSettings.load();
    }

    private static FileService attachmentService;
    private static FileService imageService;

    private FileServiceFactory() {
    }

    public static synchronized FileService getAttachmentFileService() {
        if (attachmentService == null) {
            attachmentService = new FileService(dir("fileservice.attachment.dir", "attachments"),
                    FileServiceExtFactory.getAttachFileServiceExt());
        }
        return attachmentService;
    }

    public static synchronized FileService getImageFileService() {
        if (imageService == null) {
            imageService = new FileService(dir("fileservice.image.dir", "images"), null);
        }
        return imageService;
    }

    private static java.nio.file.Path dir(String key, String sub) {
        String value = System.getProperty(key);
        value = StringUtils.isBlank(value) ? "${host.data.dir}/" + sub : value.trim();
        return Paths.get(value.replace("${host.data.dir}", System.getProperty("host.data.dir", "target/hostdata")));
    }
}
