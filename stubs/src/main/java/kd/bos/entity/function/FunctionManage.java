// Stand-in for the Kingdee Cosmic platform: the registered user-defined functions (seed "functions".udfs: [names]).
package kd.bos.entity.function;

import java.util.HashMap;
import java.util.Map;

import kd.bos.stub.Store;

public class FunctionManage {
    public static FunctionManage get() {
        return new FunctionManage();
    }

    public Map<String, BOSUDFunction> getFuncMap() {
        Map<String, BOSUDFunction> m = new HashMap<>();
        Object udfs = Store.map("functions").get("udfs");
        if (udfs instanceof Iterable) {
            for (Object n : (Iterable<?>) udfs) {
                String name = String.valueOf(n);
                m.put(name, () -> name);
            }
        }
        return m;
    }
}
