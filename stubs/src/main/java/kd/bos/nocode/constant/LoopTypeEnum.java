// Stand-in for the Kingdee Cosmic platform: the repeat cycle of a timer-started workflow.
package kd.bos.nocode.constant;

public enum LoopTypeEnum {
    DAY("day", "每天"), WEEK("week", "每周"), MONTH("month", "每月"), YEAR("year", "每年"), NONE("", "");

    private final String code;
    private final String name;

    LoopTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() { return code; }
    public String getName() { return name; }

    /** NONE for an unknown or missing code. */
    public static LoopTypeEnum getByCode(String code) {
        for (LoopTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return NONE;
    }
}
