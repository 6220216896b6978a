// Stand-in for the Kingdee Cosmic platform: the expression functions (seed "functions": {groups: [...], types: [...]}).
package kd.bos.entity.function;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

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
        String groups = f.getJSONArray("groups") == null ? "[]" : f.getJSONArray("groups").toJSONString();
        String types = f.getJSONArray("types") == null ? "[]" : f.getJSONArray("types").toJSONString();
        for (Object g : JSON.parseArray(groups)) {
            t.functionGroups.add(JSON.parseObject(JSON.toJSONString(g), FunctionGroup.class, Feature.SupportNonPublicField));
        }
        for (Object g : JSON.parseArray(types)) {
            t.functionTypes.add(JSON.parseObject(JSON.toJSONString(g), FunctionType.class, Feature.SupportNonPublicField));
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
