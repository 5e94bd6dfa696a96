package kd.bos.mservice.attachment;

/**
 * 附件类型：附件面板或附件字段
 */
public enum AttachmentType {
    attachmentpanel,
    attachmentfield;

    /**
     * 按名称取类型，未知名称返回null
     */
    public static AttachmentType getTypeByValue(String value) {
        for (AttachmentType type : values()) {
            if (type.name().equalsIgnoreCase(value)) {
                return type;
            }
        }
        return null;
    }
}
