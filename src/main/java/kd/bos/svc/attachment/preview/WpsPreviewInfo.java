package kd.bos.svc.attachment.preview;

/**
 * WPS预览的文件信息：附件id、下载地址、文件名和大小
 */
public class WpsPreviewInfo {

    private final String id;
    private final String downloadUrl;
    private final String name;
    private final long size;

    public WpsPreviewInfo(String id, String downloadUrl, String name, Long size) {
        this.id = id;
        this.downloadUrl = downloadUrl;
        this.name = name;
        this.size = size == null ? 0L : size;
    }

    public String getId() {
        return id;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }
}
