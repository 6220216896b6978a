// Stand-in for the Kingdee Cosmic platform: the no-code REST API's query, filter look-up, list config and reference lines, over the store.
package kd.bos.nocode.restapi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.nocode.ext.ExtEntityItemTypes;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Data;
import kd.bos.stub.Store;

/** Params: filter [{field, op, value}], search (text held by any field), page_no / page_size (1 / 20). */
public class RestApiWrap {
    /** {data: RestApiQueryResult} of the form's records that match. */
    public Map<String, Object> query(String formId, Map<String, Object> param) {
        form(formId);
        JSONObject p = new JSONObject(param);
        List<QFilter> filters = new ArrayList<>();
        JSONArray f = p.getJSONArray("filter");
        for (int i = 0; f != null && i < f.size(); i++) {
            JSONObject c = f.getJSONObject(i);
            filters.add(new QFilter(c.getString("field"), c.getString("op") == null ? "=" : c.getString("op"), c.get("value")));
        }
        String search = p.getString("search");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject o : Data.query(formId, filters.toArray(new QFilter[0]))) {
            Map<String, Object> row = o.toMap();
            if (search == null || search.isEmpty() || row.values().stream().anyMatch(v -> v instanceof String && ((String) v).contains(search))) {
                rows.add(row);
            }
        }
        int pageNo = p.getInteger("page_no") == null ? 1 : p.getInteger("page_no");
        int pageSize = p.getInteger("page_size") == null ? 20 : p.getInteger("page_size");
        int from = Math.min(rows.size(), (pageNo - 1) * pageSize);
        RestApiQueryResult r = new RestApiQueryResult();
        r.setRows(new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + pageSize))));
        r.setPageNo(pageNo);
        r.setPageSize(pageSize);
        r.setTotalCount(rows.size());
        r.setLastPage(from + pageSize >= rows.size());
        return data(r);
    }

    /** {data: [{value, name}]}: the distinct values the records hold in param "fieldName" (a reference by its record's name). */
    public Map<String, Object> getFilterItemLook(String formId, Map<String, Object> param) {
        form(formId);
        String field = (String) param.get("fieldName");
        Map<String, Object> values = new LinkedHashMap<>();
        for (DynamicObject o : Data.all(formId)) {
            Object v = o.get(field);
            if (v instanceof DynamicObject) {
                values.put(String.valueOf(((DynamicObject) v).getPkValue()), ((DynamicObject) v).get("name"));
            } else if (v != null) {
                values.put(String.valueOf(v), v);
            }
        }
        JSONArray out = new JSONArray();
        values.forEach((v, n) -> out.add(new JSONObject(true).fluentPut("value", v).fluentPut("name", n)));
        return data(out);
    }

    /** {data: {formId, name, columns: [{key, name, type}]}}. */
    public Map<String, Object> listConfig(String formId, Map<String, Object> param) {
        JSONObject form = form(formId);
        JSONArray columns = new JSONArray();
        for (IDataEntityProperty prop : EntityMetadataCache.getDataEntityType(formId).getProperties()) {
            if (!"id".equals(prop.getName())) {
                columns.add(new JSONObject(true).fluentPut("key", prop.getName())
                        .fluentPut("name", prop.getDisplayName().getLocaleValue()).fluentPut("type", ExtEntityItemTypes.getFieldType(prop)));
            }
        }
        return data(new JSONObject(true).fluentPut("formId", form.getString("id")).fluentPut("name", form.getString("name"))
                .fluentPut("columns", columns));
    }

    /** {data: [{source, target, fieldKey, fieldName}]}: a line for every field of a stored form that refers to another stored form. */
    public Map<String, Object> getSvgLine() {
        JSONArray lines = new JSONArray();
        for (Object o : Store.list("forms")) {
            String id = ((JSONObject) o).getString("id");
            for (IDataEntityProperty prop : EntityMetadataCache.getDataEntityType(id).getProperties()) {
                if (prop instanceof INoCodeRefBillProp && Store.form(((INoCodeRefBillProp) prop).getBillEntityId()) != null) {
                    lines.add(new JSONObject(true).fluentPut("source", id).fluentPut("target", ((INoCodeRefBillProp) prop).getBillEntityId())
                            .fluentPut("fieldKey", prop.getName()).fluentPut("fieldName", prop.getDisplayName().getLocaleValue()));
                }
            }
        }
        return data(lines);
    }

    private static JSONObject form(String formId) {
        JSONObject form = Store.form(formId);
        if (form == null) {
            throw new KDBizException("表单不存在：" + formId);
        }
        return form;
    }

    private static Map<String, Object> data(Object data) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("data", JSON.toJSON(data));
        return out;
    }
}
