// Stand-in for the Kingdee Cosmic platform: designer metadata helpers.
package kd.bos.nocode.ext.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.dao.MetadataDao;

public final class FormMetadataUtils {
    private FormMetadataUtils() {
    }

    /** The tables of a form's designer metadata (referenced-bill tables and entries): id, key, name, type, billEntityId. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> getTableMetas(Map<String, Object> md) {
        List<Map<String, Object>> out = new ArrayList<>();
        Map<String, Object> em = (Map<String, Object>) md.get("entitymeta");
        for (Map<String, Object> i : em == null ? new ArrayList<Map<String, Object>>() : (List<Map<String, Object>>) em.get("Items")) {
            String type = String.valueOf(i.get("_Type_"));
            if (type.equals("NoCodeRefBillTable") || type.endsWith("EntryEntity")) {
                Map<String, Object> t = new HashMap<>();
                t.put("id", i.get("Id"));
                t.put("key", i.get("Key"));
                t.put("name", i.get("Name"));
                t.put("type", type);
                t.put("billEntityId", i.get("BillEntityIdEx"));
                out.add(t);
            }
        }
        return out;
    }

    public static Map<String, Object> getMetadataById(String formId) {
        return MetadataDao.loadDesignerMetadata(formId);
    }
}
