package kd.bos.dataentity.resource;

/** Stand-in for the host's text resources: gives back the default text it is handed. */
public final class ResManager {

    private ResManager() {
    }

    /**
     * This stub always returns defaultText and ignores resourceId, project and args, unlike the
     * host platform, which looks the text up by resourceId.
     */
    public static String loadKDString(String defaultText, String resourceId, String project, Object... args) {
        return defaultText;
    }
}
