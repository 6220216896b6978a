// Stand-in for the Kingdee Cosmic platform: the process models a form can trigger (store "processModels" by entityId).
package kd.bos.nocode.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Store;

public final class NoCodeWorkflowServiceUtil {
    private NoCodeWorkflowServiceUtil() {
    }

    /** {id, name, number} of each model whose form is the entity (by id or number). */
    public static List<Map<String, Object>> getProcessesByEntityNumber(String entityNumber) {
        JSONObject form = Store.form(entityNumber);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : Store.list("processModels")) {
            JSONObject m = (JSONObject) o;
            String e = m.getString("entityId");
            if (e != null && (e.equals(entityNumber) || form != null && (e.equals(form.getString("id")) || e.equals(form.getString("number"))))) {
                Map<String, Object> p = new LinkedHashMap<>();
                p.put("id", m.getString("id"));
                p.put("name", m.get("name"));
                p.put("number", m.getString("number"));
                out.add(p);
            }
        }
        return out;
    }
}
