// Stand-in for the Kingdee Cosmic platform: a data row as the no-code REST map (references as their own maps).
package kd.bos.nocode.restapi.handle;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public final class PropertyHandleUtil {
    private PropertyHandleUtil() {
    }

    public static Map<String, Object> toMap(String pk, String formId, String sep, DynamicObject obj, Set<String> select, boolean withRefs) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", pk);
        for (String name : select) {
            Object v = obj.get(name);
            if (v instanceof DynamicObject) {
                v = withRefs ? ((DynamicObject) v).toMap() : ((DynamicObject) v).getPkValue();
            }
            m.put(name, v);
        }
        return m;
    }
}
