package kd.bos.service.attachment.extend.permission;

import java.util.List;

/**
 * 文件鉴权扩展：上传后登记鉴权参数，下载前校验权限。
 */
public interface IFilePermissionExtension {

    /**
     * 上传成功后处理文件的鉴权参数
     */
    void dealPermissionParam(List<FilePermissionParam> filePermissionParamList);

    /**
     * 校验文件权限
     */
    PermissionResult checkPermission(FilePermissionParam filePermissionParam);
}
