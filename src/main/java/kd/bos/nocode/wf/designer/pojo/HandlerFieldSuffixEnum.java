/*
 * Handler field suffixes, each with the text shown after a handler name; toString puts "$" before
 * the constant name, for example "$org_manager".
 */
package kd.bos.nocode.wf.designer.pojo;

/**
 * 处理人 二级 级联 枚举
 *
 */
public enum HandlerFieldSuffixEnum {

    // 后缀名 后缀名称
    superior("的直接上级"),
    org(""),
    org_manager("的负责人"),
    ;

    // 后缀名称
    private final String suffixDesc;

    // 构造函数
    HandlerFieldSuffixEnum(String suffixDesc) {
        this.suffixDesc = suffixDesc;
    }
    
    public String toString() {
    	return "$" + super.toString();
    }

    public String getSuffixDesc() {
        return suffixDesc;
    }


    // 根据后缀名获取后缀描述
    public static String getSuffixDescByConstant(String constant) {
        for (HandlerFieldSuffixEnum value : HandlerFieldSuffixEnum.values()) {
            if (value.name().equalsIgnoreCase(constant)) {
                return value.getSuffixDesc();
            }
        }
        // Null or unknown names give the empty string, the same as org.
        return "";
    }

}
