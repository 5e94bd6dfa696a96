package kd.bos.service.attachment.extend.permission;

import javax.servlet.http.HttpServletRequest;

/**
 * 文件鉴权参数
 */
public class FilePermissionParam {

    private final String fId;
    private final String appId;
    private final String path;

    public FilePermissionParam(String fId, String appId, String path, FileTypeEnum fileType, HttpServletRequest request) {
        this.fId = fId;
        this.appId = appId;
        this.path = path;
    }

    public String getFId() {
        return fId;
    }

    public String getAppId() {
        return appId;
    }

    public String getPath() {
        return path;
    }
}
