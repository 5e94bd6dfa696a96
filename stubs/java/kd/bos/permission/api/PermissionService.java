package kd.bos.permission.api;

/** Stand-in for the host's permission service interface. */
public interface PermissionService {

    boolean checkPermission(long userId, String appId, String formId, String permItemId);
}
