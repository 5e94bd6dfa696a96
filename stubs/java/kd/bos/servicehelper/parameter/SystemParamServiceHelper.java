package kd.bos.servicehelper.parameter;

import java.util.Map;

import kd.bos.actiondispatcher.HostSettings;

/** Stand-in for the host's system parameter helper: all public parameters. */
public final class SystemParamServiceHelper {

    private SystemParamServiceHelper() {
    }

    public static Map<String, Object> loadPublicParametersFromCache() {
        return HostSettings.publicParameters();
    }
}
