package kd.bos.param;

import java.util.Map;

import kd.bos.actiondispatcher.HostSettings;

/** Stand-in for the host's parameter reader: all public parameters. */
public final class ParameterReader {

    private ParameterReader() {
    }

    public static Map<String, Object> loadPublicParameterFromCache() {
        return HostSettings.publicParameters();
    }
}
