// Stand-in for the Kingdee Cosmic platform: records what a view sends to the client.
package kd.bos.mvc.form;

import java.util.Arrays;

import kd.bos.form.IClientViewProxy;
import kd.bos.stub.ClientLog;

public class ClientViewProxy implements IClientViewProxy {
    private final String pageId;

    public ClientViewProxy(String pageId) {
        this.pageId = pageId;
    }

    @Override
    public void addAction(String name, Object param) {
        ClientLog.add(pageId, "action", "name", name, "value", param);
    }

    @Override
    public void removeAction(String name) {
        ClientLog.add(pageId, "removeAction", "name", name);
    }

    @Override
    public void invokeControlMethod(String key, String method, Object... args) {
        ClientLog.add(pageId, "invokeControlMethod", "key", key, "method", method,
                "args", args == null ? null : Arrays.asList(args));
    }
}
