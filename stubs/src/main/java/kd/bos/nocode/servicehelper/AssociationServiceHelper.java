// Stand-in for the Kingdee Cosmic platform: field associations between forms (seed "associations": [{sourceFormId, sourceFieldKey, targetFormId, targetFieldKey}]).
package kd.bos.nocode.servicehelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.Tuple;
import kd.bos.exception.KDBizException;
import kd.bos.stub.Store;

public final class AssociationServiceHelper {
    private AssociationServiceHelper() {
    }

    /** Removes the associations that involve the given fields of the form, on either side. */
    public static void deleteAssociations(String formId, List<String> fieldKeys) {
        Store.list("associations").removeIf(o -> side((JSONObject) o, "source", formId, fieldKeys)
                || side((JSONObject) o, "target", formId, fieldKeys));
    }

    private static boolean side(JSONObject a, String side, String formId, List<String> keys) {
        return formId != null && formId.equals(a.getString(side + "FormId")) && keys.contains(a.getString(side + "FieldKey"));
    }

    /** Target field key to source field key, for the target form. */
    public static Map<String, String> getAssociatedFields(String targetFormId) {
        Map<String, String> m = new HashMap<>();
        for (Object o : Store.list("associations")) {
            JSONObject a = (JSONObject) o;
            if (a.getString("targetFormId").equals(targetFormId)) {
                m.put(a.getString("targetFieldKey"), a.getString("sourceFieldKey"));
            }
        }
        return m;
    }

    /** Whether the field is associated, and the field on the other side. */
    public static Tuple<Boolean, String> existAssociation(String formId, String fieldKey) {
        for (Object o : Store.list("associations")) {
            JSONObject a = (JSONObject) o;
            for (String[] s : new String[][]{{"source", "target"}, {"target", "source"}}) {
                if (a.getString(s[0] + "FormId").equals(formId) && a.getString(s[0] + "FieldKey").equals(fieldKey)) {
                    return new Tuple<>(true, a.getString(s[1] + "FieldKey"));
                }
            }
        }
        return new Tuple<>(false, null);
    }

    public static void deleteAssociation(String sourceFormId, String sourceFieldKey) {
        Store.list("associations").removeIf(o -> sourceFormId.equals(((JSONObject) o).getString("sourceFormId"))
                && sourceFieldKey.equals(((JSONObject) o).getString("sourceFieldKey")));
    }

    /** Associates the fields; a target field that already holds data in the target's bills is refused. */
    public static void updateAssociation(String sourceFormId, String sourceFieldKey, String targetFormId, String targetFieldKey) {
        if (Store.rows(targetFormId).stream().anyMatch(r -> r.get(targetFieldKey) != null)) {
            throw new KDBizException("targetFieldKey has data");
        }
        deleteAssociation(sourceFormId, sourceFieldKey);
        Store.list("associations").add(new JSONObject().fluentPut("sourceFormId", sourceFormId).fluentPut("sourceFieldKey", sourceFieldKey)
                .fluentPut("targetFormId", targetFormId).fluentPut("targetFieldKey", targetFieldKey));
    }
}
