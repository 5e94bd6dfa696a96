package kd.bos.service;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.actiondispatcher.HostSettings;

/**
 * Stand-in for the host's service registry: one instance per service name, its class named by
 * the setting {@code service.<name>}; found by interface (its simple name) or by name, and
 * called by reflection.
 */
public final class ServiceFactory {

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        HostSettings.load();
    }

    private ServiceFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        return (T) getService(type.getSimpleName());
    }

    public static Object getService(String name) {
        return SERVICES.computeIfAbsent(name, n -> {
            String className = System.getProperty("service." + n);
            if (className == null) {
                throw new IllegalArgumentException("no service " + n);
            }
            try {
                return Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("service " + n + " cannot start", e);
            }
        });
    }

    /** Calls the named service's public method of that name whose parameters take the arguments. */
    @SuppressWarnings("unchecked")
    public static <T> T invoke(String name, String methodName, Object... args) {
        Object service = getService(name);
        Object[] params = args == null ? new Object[0] : args;
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && accepts(m.getParameterTypes(), params)) {
                try {
                    return (T) m.invoke(service, params);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException) {
                        throw (RuntimeException) cause;
                    }
                    throw new IllegalStateException(cause);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("no method " + name + "." + methodName + " for " + params.length + " arguments");
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null && !wrap(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        return type == boolean.class ? Boolean.class : type == long.class ? Long.class
                : type == int.class ? Integer.class : type == double.class ? Double.class : Object.class;
    }
}
