// Stand-in for the Kingdee Cosmic platform: the design metadata of a no-code business button.
package kd.bos.nocode.ext.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.nocode.ext.form.control.NoCodeBizButton;

public class NoCodeBizButtonAp {
    private final String key;
    private final LocaleString name;
    private final String operation;

    public NoCodeBizButtonAp(String key, String name, String operation) {
        this.key = key;
        this.name = new LocaleString(name);
        this.operation = operation;
    }

    public LocaleString getName() {
        return name;
    }

    public Object buildRuntimeControl() {
        NoCodeBizButton b = new NoCodeBizButton(operation);
        b.setKey(key);
        return b;
    }
}
