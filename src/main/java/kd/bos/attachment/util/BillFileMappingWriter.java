package kd.bos.attachment.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 单据文件映射（bos_bill_file_mapping）维护
 */
public class BillFileMappingWriter {

    private BillFileMappingWriter() {
    }

    /**
     * 文件删除后移除该路径的映射记录
     *
     * @param path 文件路径
     * @param fileType 文件类别（attach：附件）
     * @return 移除的记录数
     */
    public static int removeMappingRecord(String path, String fileType) {
        return DeleteServiceHelper.delete("bos_bill_file_mapping", new QFilter[] {new QFilter("path", "=", path)});
    }
}
