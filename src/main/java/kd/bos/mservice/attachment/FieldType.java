package kd.bos.mservice.attachment;

/**
 * 单据文件映射中的附件控件类型
 */
public enum FieldType {
    AttachmentPanel("attachmentpanel"),
    AttachmentEdit("attachmentfield");

    private final String value;

    FieldType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
