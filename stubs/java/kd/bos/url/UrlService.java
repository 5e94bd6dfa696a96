package kd.bos.url;

import kd.bos.actiondispatcher.HostSettings;

/** Stand-in for the host's url service: this machine's address from the settings. */
public final class UrlService {

    private UrlService() {
    }

    /** {@code http://127.0.0.1:<host.port><host.contextpath>}. */
    public static String getDomainContextUrl() {
        HostSettings.load();
        return "http://127.0.0.1:" + System.getProperty("host.port") + System.getProperty("host.contextpath", "");
    }

    public static String getAttachmentFullUrl(String path) {
        if (path == null || path.startsWith("http")) {
            return path;
        }
        return getDomainContextUrl() + "/attachment/download.do?path=" + path;
    }
}
