// Stand-in for the Kingdee Cosmic platform: the column settings of the designer's pickers.
package kd.bos.nocode.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ListConfigUtils {
    private ListConfigUtils() {
    }

    private static List<Map<String, Object>> columns(String... keyAndName) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i = 0; i < keyAndName.length; i += 2) {
            Map<String, Object> c = new LinkedHashMap<>();
            c.put("key", keyAndName[i]);
            c.put("name", keyAndName[i + 1]);
            out.add(c);
        }
        return out;
    }

    /** Picking a node's person field: the field and its type. */
    public static List<Map<String, Object>> getWfNodeApproverListConfig() {
        return columns("fieldName", "字段", "fieldType", "类型");
    }
}
