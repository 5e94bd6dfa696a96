package kd.bos.form.control.events.attach.manager;

import java.util.List;

import kd.bos.mservice.attachment.AttachmentInfo;

/**
 * 附件操作事件：操作类型及涉及的附件
 */
public class AttachOpEvent {

    private final String opType;
    private final List<AttachmentInfo> data;

    public AttachOpEvent(String opType, List<AttachmentInfo> data) {
        this.opType = opType;
        this.data = data;
    }

    public String getOpType() {
        return opType;
    }

    public List<AttachmentInfo> getData() {
        return data;
    }
}
