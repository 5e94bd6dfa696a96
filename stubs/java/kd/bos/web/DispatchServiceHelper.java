package kd.bos.web;

import kd.bos.service.ServiceFactory;

/** Stand-in for the host's service dispatch: calls a registered service's method by name. */
public final class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    public static Object invokeBOSService(String serviceName, String methodName, Object... args) {
        return ServiceFactory.invoke(serviceName, methodName, args);
    }

    /** One host here, so every app's service is the same registry's. */
    public static Object invokeBOSServiceByAppId(String appId, String serviceName, String methodName, Object... args) {
        return ServiceFactory.invoke(serviceName, methodName, args);
    }
}
