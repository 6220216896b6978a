// Stand-in for the Kingdee Cosmic platform: the workflow processes of a form (seed "processes": [{id, number, name, entityNumber}]).
package kd.bos.nocode.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Store;

public final class NoCodeWorkflowServiceUtil {
    private NoCodeWorkflowServiceUtil() {
    }

    public static List<Map<String, Object>> getProcessesByEntityNumber(String entityNumber) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : Store.list("processes")) {
            JSONObject p = (JSONObject) o;
            if (p.getString("entityNumber").equals(entityNumber)) {
                Map<String, Object> m = new HashMap<>();
                m.put("id", p.get("id"));
                m.put("number", p.get("number"));
                m.put("name", p.get("name"));
                out.add(m);
            }
        }
        return out;
    }
}
