package kd.bos.mservice.attachment;

/**
 * 附件信息及其预览、下载、删除的可见性
 */
public class AttachmentInfo {

    private String fileName;
    private boolean visiablePreview = true;
    private boolean visiableDownload = true;
    private boolean visiableDelete = true;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public boolean isVisiablePreview() {
        return visiablePreview;
    }

    public void setVisiablePreview(boolean visiablePreview) {
        this.visiablePreview = visiablePreview;
    }

    public boolean isVisiableDownload() {
        return visiableDownload;
    }

    public void setVisiableDownload(boolean visiableDownload) {
        this.visiableDownload = visiableDownload;
    }

    public boolean isVisiableDelete() {
        return visiableDelete;
    }

    public void setVisiableDelete(boolean visiableDelete) {
        this.visiableDelete = visiableDelete;
    }
}
