// Stand-in for the Kingdee Cosmic platform: a group of expression functions (seed "functions".groups).
package kd.bos.entity.function;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;

public class FunctionGroup {
    private final String id;
    private final String name;
    private final int seq;
    private final boolean visible;
    private final boolean expend;

    public FunctionGroup(JSONObject j) {
        id = j.getString("id");
        name = j.getString("name");
        seq = j.getIntValue("seq");
        visible = !Boolean.FALSE.equals(j.getBoolean("visible"));
        expend = j.getBooleanValue("expend");
    }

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
