package kd.bos.servicehelper;

/**
 * 附件信息：文件名、大小和存储路径
 */
public class AttachmentDto {

    private String filename;
    private long size;
    private String resourcePath;

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    public void setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
    }
}
