// Stand-in for the Kingdee Cosmic platform: creates objects by class name.
package kd.bos.dataentity;

public final class TypesContainer {
    private TypesContainer() {
    }

    public static Object createInstance(String className) throws ReflectiveOperationException {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }
}
