// Stand-in for the Kingdee Cosmic platform: tables of referenced bills in a designed form (store "refTableMetas").
package kd.bos.nocode.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.stub.Store;

public class NoCodeRefBillTableService {
    /** Table names for new referenced-bill tables; a table without a referenced form is an error. */
    public Map<String, Object> generateRefBill(Map<String, Object> content, Map<String, Object> oldContent) {
        Map<String, String> names = new HashMap<>();
        List<ErrorInfo> errors = new ArrayList<>();
        for (Map<String, Object> i : tables(content)) {
            if (i.get("BillEntityIdEx") == null || String.valueOf(i.get("BillEntityIdEx")).isEmpty()) {
                ErrorInfo e = new ErrorInfo(String.format("表格“%s”未选择关联表单", i.get("Name")));
                e.setItemId((String) i.get("Id"));
                errors.add(e);
            } else if (i.get("TableName") == null) {
                names.put((String) i.get("Id"), ("t_nc_" + i.get("Key")).toLowerCase());
            }
        }
        Map<String, Object> r = new HashMap<>();
        r.put("success", errors.isEmpty());
        r.put("errors", errors);
        r.put("tableNames", names);
        return r;
    }

    /** Records the form's referenced-bill tables; a table whose referenced form is not in the store is an error. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> saveRefTableMetas(Map<String, Object> content, Map<String, Object> refBillMap) {
        String formId = (String) ((Map<String, Object>) content.get("formmeta")).get("Id");
        Map<String, String> names = (Map<String, String>) refBillMap.get("tableNames");
        Store.list("refTableMetas").removeIf(o -> formId.equals(((JSONObject) o).getString("formId")));
        List<ErrorInfo> errors = new ArrayList<>();
        for (Map<String, Object> i : tables(content)) {
            if (Store.form(String.valueOf(i.get("BillEntityIdEx"))) == null) {
                ErrorInfo e = new ErrorInfo(String.format("表格“%s”的关联表单不存在", i.get("Name")));
                e.setItemId((String) i.get("Id"));
                errors.add(e);
                continue;
            }
            Object table = i.get("TableName") != null ? i.get("TableName") : names.get(i.get("Id"));
            Store.list("refTableMetas").add(new JSONObject().fluentPut("formId", formId).fluentPut("key", i.get("Key"))
                    .fluentPut("billEntityId", i.get("BillEntityIdEx")).fluentPut("tableName", table));
        }
        Map<String, Object> r = new HashMap<>();
        r.put("success", errors.isEmpty());
        r.put("errors", errors);
        return r;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> tables(Map<String, Object> content) {
        List<Map<String, Object>> out = new ArrayList<>();
        Map<String, Object> em = (Map<String, Object>) content.get("entitymeta");
        for (Map<String, Object> i : (List<Map<String, Object>>) em.get("Items")) {
            if ("NoCodeRefBillTable".equals(i.get("_Type_"))) {
                out.add(i);
            }
        }
        return out;
    }
}
