// Stand-in for the Kingdee Cosmic platform: a group of expression functions (seed "functions".groups).
package kd.bos.entity.function;

import kd.bos.dataentity.entity.LocaleString;

public class FunctionGroup {
    private String id;
    private String name;
    private int seq;
    private boolean visible = true;
    private boolean expend;

    public String getId() {
        return id;
    }

    public LocaleString getName() {
        return new LocaleString(name);
    }

    public int getSeq() {
        return seq;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isExpend() {
        return expend;
    }
}
