// Stand-in for the Kingdee Cosmic platform: builds no-code rule records (entity bos_nocode_rule) from what a designer sends.
package kd.bos.nocode.mservice;

import java.util.Collection;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.nocode.utils.NcEntityTypeUtil;

public class NoCodeRuleService {
    private static final String[] FIELDS = {"id", "name", "formid", "ruletype", "valuetype", "expression", "depfldkeys", "affectfldkeys", "trueaction"};

    /**
     * data: formId, ruleId (to update), depfldkeys (list or text); type 1 (business rule): fieldKey (the field it sets), ruleInfo
     * (JSON {valueType, value}; valueType 1 is a field's default-value formula, stored with valuetype "1", else "0"; valueType 2
     * looks up another form and needs value.relationFormId, filterInfos and result); type 2 (form rule): name (1-12 characters), expression, trueaction,
     * affectfldkeys. Null without a formId.
     */
    public DynamicObject genRule(Map<String, Object> data, int type) {
        JSONObject d = new JSONObject(data);
        if (d.getString("formId") == null) {
            return null;
        }
        MainEntityType t = new MainEntityType("bos_nocode_rule");
        for (String f : FIELDS) {
            t.addProperty(new DynamicProperty(f, "id".equals(f) ? "integer" : "text"));
        }
        DynamicObject o = new DynamicObject(t);
        if (d.getString("ruleId") != null && !d.getString("ruleId").isEmpty()) {
            o.setPkValue(d.getLong("ruleId"));
        }
        o.set("formid", NcEntityTypeUtil.getRealBillEntityId(d.getString("formId")));
        o.set("depfldkeys", keys(d.get("depfldkeys")));
        if (type == 1) {
            JSONObject info = JSON.parseObject(d.getString("ruleInfo"));
            if (info != null && info.getIntValue("valueType") == 2) {
                JSONObject value = info.getJSONObject("value");
                require(value.getString("relationFormId"), "relationFormId is null");
                require(keys(value.get("filterInfos")), "filterInfos is null");
                require(keys(value.get("result")), "result is null");
            }
            o.set("ruletype", "1");
            o.set("valuetype", info != null && info.getIntValue("valueType") == 1 ? "1" : "0");
            o.set("expression", d.getString("ruleInfo"));
            o.set("affectfldkeys", d.getString("fieldKey"));
        } else {
            String name = d.getString("name");
            require(name, "name is null");
            if (name.length() > 12) {
                throw new KDBizException("name is too long");
            }
            o.set("name", name);
            o.set("ruletype", "0");
            o.set("valuetype", "0");
            o.set("expression", d.get("expression") == null ? null : JSON.toJSONString(d.get("expression")));
            o.set("trueaction", d.get("trueaction") == null ? null : JSON.toJSONString(d.get("trueaction")));
            o.set("affectfldkeys", keys(d.get("affectfldkeys")));
        }
        return o;
    }

    /** A list of keys joined with commas; text as it is; empty as null. */
    private static String keys(Object v) {
        String s = v instanceof Collection ? String.join(",", ((Collection<?>) v).stream().map(String::valueOf).toArray(String[]::new))
                : v == null ? null : String.valueOf(v);
        return s == null || s.isEmpty() || "{}".equals(s) ? null : s;
    }

    private static void require(String v, String message) {
        if (v == null || v.trim().isEmpty()) {
            throw new KDBizException(message);
        }
    }
}
