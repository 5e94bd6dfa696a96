package kd.bos.mservice.attachment;

/**
 * 单据文件映射的同步状态
 */
public enum SyncStatus {
    Success("1");

    private final String value;

    SyncStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
