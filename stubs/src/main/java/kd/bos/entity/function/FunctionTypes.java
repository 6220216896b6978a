// Stand-in for the Kingdee Cosmic platform: the expression functions (seed "functions": {groups: [...], types: [...]}).
package kd.bos.entity.function;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Store;

public class FunctionTypes {
    private final List<FunctionGroup> functionGroups = new ArrayList<>();
    private final List<FunctionType> functionTypes = new ArrayList<>();

    public static FunctionTypes get() {
        return from(Store.map("functions"));
    }

    /** From a function description in the same JSON shape. */
    public static FunctionTypes get(String json) {
        return from(JSON.parseObject(json));
    }

    private static FunctionTypes from(JSONObject f) {
        FunctionTypes t = new FunctionTypes();
        for (int i = 0; f.getJSONArray("groups") != null && i < f.getJSONArray("groups").size(); i++) {
            t.functionGroups.add(new FunctionGroup(f.getJSONArray("groups").getJSONObject(i)));
        }
        for (int i = 0; f.getJSONArray("types") != null && i < f.getJSONArray("types").size(); i++) {
            t.functionTypes.add(new FunctionType(f.getJSONArray("types").getJSONObject(i)));
        }
        return t;
    }

    public List<FunctionGroup> getFunctionGroups() {
        return functionGroups;
    }

    public List<FunctionType> getFunctionTypes() {
        return functionTypes;
    }
}
