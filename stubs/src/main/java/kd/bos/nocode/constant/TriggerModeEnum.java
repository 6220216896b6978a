// Stand-in for the Kingdee Cosmic platform: how a no-code workflow starts.
package kd.bos.nocode.constant;

public enum TriggerModeEnum {
    BILL("bill", "表单触发"), TIME("time", "定时触发"), NONE("", "");

    private final String code;
    private final String name;

    TriggerModeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() { return code; }
    public String getName() { return name; }

    /** NONE for an unknown or missing code. */
    public static TriggerModeEnum getByCode(String code) {
        for (TriggerModeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return NONE;
    }
}
