// Stand-in for the Kingdee Cosmic platform: the registered expression functions: every seeded function type, by id.
package kd.bos.entity.function;

import java.util.LinkedHashMap;
import java.util.Map;

public final class FunctionManage {
    private FunctionManage() {
    }

    public static FunctionManage get() {
        return new FunctionManage();
    }

    public Map<String, BOSUDFunction> getFuncMap() {
        Map<String, BOSUDFunction> out = new LinkedHashMap<>();
        for (FunctionType t : FunctionTypes.get().getFunctionTypes()) {
            out.put(t.getId(), t::getId);
        }
        return out;
    }
}
