package kd.bos.permission.api;

/**
 * Stand-in for the host's permission service: grants from the setting
 * {@code host.permission.grants}, {@code user|app|form|item} separated by ';', '*' for any (an asked '*' means any app). No
 * grant, no permission.
 */
public class PermissionServiceImpl implements PermissionService {

    @Override
    public boolean checkPermission(long userId, String appId, String formId, String permItemId) {
        String grants = System.getProperty("host.permission.grants", "");
        String[] asked = {String.valueOf(userId), appId, formId, permItemId};
        for (String grant : grants.split(";")) {
            String[] parts = grant.trim().split("\\|");
            if (parts.length == 4 && matches(parts, asked)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(String[] grant, String[] asked) {
        for (int i = 0; i < grant.length; i++) {
            if (!"*".equals(grant[i]) && !"*".equals(asked[i]) && !grant[i].equals(asked[i])) {
                return false;
            }
        }
        return true;
    }
}
