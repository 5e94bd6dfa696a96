package kd.bos.servicehelper.permission;

import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;

/** Stand-in for the host's permission helper, over the registered PermissionService. */
public final class PermissionServiceHelper {

    /** The host's view permission item. */
    private static final String VIEW = "47150e89000000ac";

    private PermissionServiceHelper() {
    }

    public static boolean hasSpecificPerm(long userId, String appId, String entityNum, String permItemId) {
        return ServiceFactory.getService(PermissionService.class).checkPermission(userId, appId, entityNum, permItemId);
    }

    /** View permission on the form in any app. */
    public static boolean hasViewPermission(long userId, String entityNum) {
        return hasSpecificPerm(userId, "*", entityNum, VIEW);
    }

    /** 1 when the user holds the item on the form, else 0. */
    public static int checkFunctionPermission(long userId, long orgId, String formId, String permItemId) {
        return hasSpecificPerm(userId, "*", formId, permItemId) ? 1 : 0;
    }
}
