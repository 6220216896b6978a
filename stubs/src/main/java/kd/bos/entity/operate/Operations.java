// Stand-in for the Kingdee Cosmic platform: the operations of an entity type (seed form "operations": {key: type}).
package kd.bos.entity.operate;

import java.util.Map;

public class Operations {
    private final Map<String, Object> ops;

    public Operations(Map<String, Object> ops) {
        this.ops = ops;
    }

    /** The key of the operation of type save, or null. */
    public String getSave() {
        for (Map.Entry<String, Object> e : ops.entrySet()) {
            if ("save".equals(e.getValue())) {
                return e.getKey();
            }
        }
        return null;
    }
}
