// Stand-in for the Kingdee Cosmic platform: workflow variable helpers.
package kd.bos.nocode.utils;

import kd.bos.nocode.constant.WfConsts;

public final class WfUtils {
    private WfUtils() {
    }

    /** The id variable of a reference variable: ${model.f} -> ${model.f.id}, ${proc.n.f} -> ${proc.n.f_id}. */
    public static String appendId(String var) {
        if (var == null || !var.endsWith("}")) {
            return var;
        }
        String head = var.substring(0, var.length() - 1);
        return head + (var.startsWith("${model.") ? ".id}" : "_id}");
    }

    /** The whole text is one variable. */
    public static boolean isVar(String text) {
        return text != null && WfConsts.varPattern.matcher(text.trim()).matches();
    }
}
