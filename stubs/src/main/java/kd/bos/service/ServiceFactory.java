// Stand-in for the Kingdee Cosmic platform: platform services by type (the stand-in services are plain classes).
package kd.bos.service;

public final class ServiceFactory {
    private ServiceFactory() {
    }

    public static <T> T getService(Class<T> type) {
        try {
            return type.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no service " + type.getName(), e);
        }
    }
}
