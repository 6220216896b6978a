// Stand-in for the Kingdee Cosmic platform: an expression function (seed "functions".types).
package kd.bos.entity.function;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;

public class FunctionType {
    private final String id;
    private final String name;
    private final String def;
    private final String returnType;
    private final String desc;
    private final String runClass;
    private final String settingFormId;
    private final int seq;
    private final String groupId;

    public FunctionType(JSONObject j) {
        id = j.getString("id");
        name = j.getString("name");
        def = j.getString("def");
        returnType = j.getString("returnType");
        desc = j.getString("desc");
        runClass = j.getString("runClass");
        settingFormId = j.getString("settingFormId");
        seq = j.getIntValue("seq");
        groupId = j.getString("groupId");
    }

    public String getId() {
        return id;
    }

    public LocaleString getName() {
        return new LocaleString(name);
    }

    public String getDef() {
        return def;
    }

    public String getReturnType() {
        return returnType;
    }

    public LocaleString getDesc() {
        return new LocaleString(desc);
    }

    public String getRunClass() {
        return runClass;
    }

    public String getSettingFormId() {
        return settingFormId;
    }

    public int getSeq() {
        return seq;
    }

    public String getGroupId() {
        return groupId;
    }
}
