// Stand-in for the Kingdee Cosmic platform: workflow variable types.
package kd.bos.nocode.ext.util;

public final class WfFieldTypeUtils {
    private WfFieldTypeUtils() {
    }

    /** A reference to records: refbill, user or org. */
    public static boolean isRefBill(String type) {
        return "refbill".equals(type) || "user".equals(type) || "org".equals(type);
    }
}
