// Stand-in for the Kingdee Cosmic platform: the compare types of filter conditions that need no value.
package kd.bos.nocode.ext.constant;

public enum CompareTypeEnum {
    EMPTY("empty"), NOT_EMPTY("notempty"), CUR_USER("curuser"), NOT_CUR_USER("notcuruser");

    private final String id;

    CompareTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
