// Stand-in for the Kingdee Cosmic platform: an expression function (seed "functions".types).
package kd.bos.entity.function;

import kd.bos.dataentity.entity.LocaleString;

public class FunctionType {
    private String id;
    private String name;
    private String def;
    private String returnType;
    private String desc;
    private String runClass;
    private String settingFormId;
    private int seq;
    private String groupId;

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
