// Stand-in for the Kingdee Cosmic platform: calls a no-code service method by name (RestApiWrap ...).
package kd.bos.nocode.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.nocode.mservice.NoCodeDesignMetadataService;
import kd.bos.nocode.restapi.RestApiWrap;

public final class DispatchApiServiceHelper {
    private DispatchApiServiceHelper() {
    }

    /**
     * In this stub, appPackage and cloud are ignored and only RestApiWrap and
     * NoCodeDesignMetadataService resolve, unlike the platform, which dispatches the call to the
     * named service of the given cloud and app.
     */
    public static Object invokeApiService(String appPackage, String cloud, String serviceName, String methodName, Object... args) {
        Object service;
        if ("RestApiWrap".equals(serviceName)) {
            service = new RestApiWrap();
        } else if ("NoCodeDesignMetadataService".equals(serviceName)) {
            service = new NoCodeDesignMetadataService();
        } else {
            throw new IllegalArgumentException("no service " + serviceName);
        }
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(service, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("no method " + serviceName + "." + methodName);
    }
}
