// Stand-in for the Kingdee Cosmic platform: list column configs of the approver pickers, a form's direct fields, and the extra display fields every referenced form offers (seed "refBillExtraFields": [{key, caption}]).
package kd.bos.nocode.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.nocode.ext.metadata.entity.helper.DispProp;
import kd.bos.stub.Store;

public final class ListConfigUtils {
    private ListConfigUtils() {
    }

    /** The form's fields by name (not the pk). */
    public static Map<String, IDataEntityProperty> getDirectFields(String formNumber) {
        Map<String, IDataEntityProperty> out = new LinkedHashMap<>();
        for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(formNumber).getProperties()) {
            if (!"id".equals(p.getName())) {
                out.put(p.getName(), p);
            }
        }
        return out;
    }

    public static List<Map<String, Object>> getWfUserApproverListConfig() {
        return columns("name", "姓名", "number", "工号");
    }

    public static List<Map<String, Object>> getWfOrgApproverListConfig() {
        return columns("name", "名称", "number", "编码");
    }

    public static List<Map<String, Object>> getWfAppRoleApproverListConfig() {
        return columns("roleName", "角色名称", "roleDesc", "描述");
    }

    public static List<Map<String, Object>> getWfNodeApproverListConfig() {
        return columns("fieldName", "字段", "fieldType", "类型");
    }

    /** Columns {key, name} from key/caption pairs. */
    private static List<Map<String, Object>> columns(String... pairs) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            Map<String, Object> c = new LinkedHashMap<>();
            c.put("key", pairs[i]);
            c.put("name", pairs[i + 1]);
            out.add(c);
        }
        return out;
    }

    public static void addExtraFieldsForRefBill(String formId, JSONArray data) {
        for (Object o : Store.list("refBillExtraFields")) {
            DispProp p = new DispProp();
            p.setProperyKey(((JSONObject) o).getString("key"));
            p.setPropertyCaption(((JSONObject) o).getString("caption"));
            data.add(p);
        }
    }
}
