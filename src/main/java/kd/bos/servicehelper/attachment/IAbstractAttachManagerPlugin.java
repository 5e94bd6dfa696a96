package kd.bos.servicehelper.attachment;

import java.util.List;

import kd.bos.form.control.events.attach.manager.AttachOpEvent;
import kd.bos.mservice.attachment.AttachmentInfo;

/**
 * 附件管理插件：操作回调、业务鉴权和操作后处理
 */
public interface IAbstractAttachManagerPlugin {

    AttachOpEvent checkOpRight(AttachOpEvent event);

    List<AttachmentInfo> checkAttachPerm(List<AttachmentInfo> data);

    void afterDoOperation(AttachOpEvent evt);
}
