package kd.bos.service.attachment.extend.permission;

/**
 * 文件鉴权结果
 */
public class PermissionResult {

    private final boolean hasPermission;
    private final String msg;

    public PermissionResult(boolean hasPermission, String msg) {
        this.hasPermission = hasPermission;
        this.msg = msg;
    }

    public static PermissionResult pass() {
        return new PermissionResult(true, "");
    }

    public boolean getHasPermission() {
        return hasPermission;
    }

    public String getMsg() {
        return msg;
    }
}
