package kd.bos.param;

import kd.bos.actiondispatcher.HostSettings;

/** Stand-in for the host's system parameter service: the public parameters from the settings file. */
public class SystemParamService {

    public Object loadPublicParameterFromCache(String key) {
        return HostSettings.publicParameters().get(key);
    }
}
