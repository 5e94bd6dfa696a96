/*
 * Registers an SDK module named kd.bos.svc.attachment through its annotation, listing the
 * attachment service, web action, form control, field and service-helper packages it includes.
 */
package kd.bos.svc.attachment;

import kd.sdk.annotation.SdkModule;
import kd.sdk.module.Module;

@SdkModule(name = "kd.bos.svc.attachment",
        desc = "附件模块",
        includePackages = {"kd.bos.service.attachment",
                "kd.bos.web.actions",
                "kd.bos.form.control",
                "kd.bos.form.field",
                "kd.bos.form.mcontrol.mobtable.tablecolumn",
                "kd.bos.servicehelper",
                "kd.bos.servicehelper.attachment"})
public class AttachmentModule implements Module {
}
