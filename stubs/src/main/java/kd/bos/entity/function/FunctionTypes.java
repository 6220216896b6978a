// Stand-in for the Kingdee Cosmic platform: the expression functions, from the store (seed "functionTypes": {groups: [{id, name, seq}], types: [{id, groupId, name, def, returnType, desc, seq}]}).
package kd.bos.entity.function;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.stub.Store;

public class FunctionTypes {
    private final List<FunctionGroup> functionGroups = new ArrayList<>();
    private final List<FunctionType> functionTypes = new ArrayList<>();

    public List<FunctionGroup> getFunctionGroups() { return functionGroups; }
    public List<FunctionType> getFunctionTypes() { return functionTypes; }

    public static FunctionTypes get() {
        FunctionTypes t = new FunctionTypes();
        JSONObject seed = Store.map("functionTypes");
        for (Object o : seed.getJSONArray("groups") == null ? new ArrayList<>() : seed.getJSONArray("groups")) {
            JSONObject g = (JSONObject) o;
            FunctionGroup fg = new FunctionGroup();
            fg.setId(g.getString("id"));
            fg.setName(new LocaleString(g.getString("name")));
            fg.setSeq(g.getIntValue("seq"));
            t.functionGroups.add(fg);
        }
        for (Object o : seed.getJSONArray("types") == null ? new ArrayList<>() : seed.getJSONArray("types")) {
            JSONObject j = (JSONObject) o;
            FunctionType ft = new FunctionType();
            ft.setId(j.getString("id"));
            ft.setGroupId(j.getString("groupId"));
            ft.setName(new LocaleString(j.getString("name")));
            ft.setDesc(new LocaleString(j.getString("desc") == null ? "" : j.getString("desc")));
            ft.setDef(j.getString("def"));
            ft.setReturnType(j.getString("returnType"));
            ft.setRunClass(j.getString("runClass"));
            ft.setSeq(j.getIntValue("seq"));
            t.functionTypes.add(ft);
        }
        return t;
    }

    /** The same functions: the stand-in has no XML function sets. */
    public static FunctionTypes get(String xmlFuncs) {
        return get();
    }
}
