// Stand-in for the Kingdee Cosmic platform: no-code forms, their fields and the reference pickers, from the store's forms.
package kd.bos.nocode.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.stub.Store;

/** Seed "forms": [{id, number, name, appId, modelType ("NoCodeModel" unless said), properties}], "apps": [{id, name}]. */
public final class NcEntityTypeUtil {
    private NcEntityTypeUtil() {
    }

    public static String getRealBillEntityNumber(String formId) {
        JSONObject f = Store.form(formId);
        return f == null || f.getString("number") == null ? formId : f.getString("number");
    }

    public static boolean isFormExist(String formId) {
        return formId != null && Store.form(formId) != null;
    }

    /** A form the no-code platform designed (modelType NoCodeModel, the default). */
    public static boolean isNoCodeBill(String entityNumber) {
        JSONObject f = Store.form(entityNumber);
        return f != null && "NoCodeModel".equals(f.getString("modelType") == null ? "NoCodeModel" : f.getString("modelType"));
    }

    /** The pk and the fields of a form, comma separated, for a select. */
    public static String getDisplayProperties(String formNumber) {
        List<String> names = new ArrayList<>();
        EntityMetadataCache.getDataEntityType(formNumber).getProperties().forEach(p -> names.add(p.getName()));
        return String.join(",", names);
    }

    /** The option every column gets: a reference names its form and whether it is multi-select. */
    public static Map<String, Object> defaultOptionCustom(IDataEntityProperty property) {
        Map<String, Object> option = new LinkedHashMap<>();
        if (property instanceof INoCodeRefBillProp) {
            option.put("refFormId", ((INoCodeRefBillProp) property).getBillEntityId());
            option.put("isMulti", ((INoCodeRefBillProp) property).isMultiSelect());
        }
        return option;
    }

    /** The form's fields (not the pk) that pass the filter, each with the default option, then customised. */
    public static List<ShowColumnInfo> getShowColumnsWithCustom(String formId, Predicate<IDataEntityProperty> filter,
            Function<IDataEntityProperty, Map<String, Object>> optionCustom, BiConsumer<IDataEntityProperty, ShowColumnInfo> infoCustom,
            boolean unusedWithGroups) {
        List<ShowColumnInfo> out = new ArrayList<>();
        for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(formId).getProperties()) {
            if ("id".equals(p.getName()) || !filter.test(p)) {
                continue;
            }
            ShowColumnInfo info = new ShowColumnInfo();
            info.setId(p.getName());
            info.setCaption(p.getDisplayName().getLocaleValue());
            info.setVisible(true);
            info.getOption().putAll(optionCustom.apply(p));
            infoCustom.accept(p, info);
            out.add(info);
        }
        return out;
    }

    public static List<ShowColumnInfo> buildRefBillPropsDataWithInfoCustom(String formId, BiConsumer<IDataEntityProperty, ShowColumnInfo> infoCustom) {
        return getShowColumnsWithCustom(formId, p -> true, NcEntityTypeUtil::defaultOptionCustom, infoCustom, false);
    }

    /** Apps with their forms; with parentId (an app) only that app's forms; ignoreCosmicForm "true" leaves out forms not of no-code. */
    public static NoCodeTreeNode buildRefBillTreeData(String appId, String parentId, String ignoreCosmicForm) {
        boolean ignore = Boolean.parseBoolean(ignoreCosmicForm);
        NoCodeTreeNode root = new NoCodeTreeNode(parentId == null || parentId.isEmpty() ? "0" : parentId, null);
        for (Object o : Store.list("apps")) {
            JSONObject app = (JSONObject) o;
            if (root.getValue().equals("0") || root.getValue().equals(app.getString("id"))) {
                NoCodeTreeNode a = new NoCodeTreeNode(app.getString("id"), app.getString("name"));
                for (JSONObject f : forms(app.getString("id"), null)) {
                    if (!ignore || isNoCodeBill(f.getString("id"))) {
                        a.getChildren().add(new NoCodeTreeNode(f.getString("id"), f.getString("name")));
                    }
                }
                if (root.getValue().equals("0")) {
                    root.getChildren().add(a);
                } else {
                    root.getChildren().addAll(a.getChildren());
                }
            }
        }
        return root;
    }

    /** The forms of the app (param "appId" else the designer's app) whose name holds param "search": {data: [{id, number, name}]}. */
    public static JSONObject buildRefBillData(Map<String, Object> param, String appId) {
        Object app = param.get("appId") != null ? param.get("appId") : appId;
        JSONArray data = new JSONArray();
        for (JSONObject f : forms(app == null ? null : app.toString(), (String) param.get("search"))) {
            JSONObject j = new JSONObject(true);
            j.put("id", f.getString("id"));
            j.put("number", f.getString("number"));
            j.put("name", f.getString("name"));
            data.add(j);
        }
        JSONObject out = new JSONObject(true);
        out.put("data", data);
        return out;
    }

    private static List<JSONObject> forms(String appId, String search) {
        List<JSONObject> out = new ArrayList<>();
        for (Object o : Store.list("forms")) {
            JSONObject f = (JSONObject) o;
            String name = f.getString("name");
            if (appId != null && appId.equals(f.getString("appId")) && (search == null || name != null && name.contains(search))) {
                out.add(f);
            }
        }
        return out;
    }
}
