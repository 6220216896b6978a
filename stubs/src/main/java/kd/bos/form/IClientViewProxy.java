// Stand-in for the Kingdee Cosmic platform: what a view sends to the client.
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String name, Object param);

    void removeAction(String name);

    void invokeControlMethod(String key, String method, Object... args);
}
