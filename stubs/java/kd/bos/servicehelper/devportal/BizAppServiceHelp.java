package kd.bos.servicehelper.devportal;

import kd.bos.actiondispatcher.HostSettings;

/** Stand-in for the host's app metadata: the app of a form from the setting {@code host.form.apps}. */
public final class BizAppServiceHelp {

    private BizAppServiceHelp() {
    }

    public static String getAppIdByFormNum(String formNum) {
        HostSettings.load();
        if (formNum == null) {
            return null;
        }
        for (String pair : System.getProperty("host.form.apps", "").split(";")) {
            String[] kv = pair.trim().split("=");
            if (kv.length == 2 && kv[0].equals(formNum)) {
                return kv[1];
            }
        }
        return null;
    }
}
