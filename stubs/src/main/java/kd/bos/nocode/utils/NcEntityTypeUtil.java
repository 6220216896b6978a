// Stand-in for the Kingdee Cosmic platform: no-code forms, their fields and the reference pickers, from the store's forms.
package kd.bos.nocode.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.stub.Data;
import kd.bos.stub.Store;

/** Seed "forms": [{id, number, name, appId, modelType ("NoCodeModel" unless said), properties}], "apps": [{id, name}]. */
public final class NcEntityTypeUtil {
    /** The header fields: a reference shows one value per record, so nothing under a table. */
    private static final Predicate<IDataEntityProperty> HEADER_FIELDS = p -> !(p.getParent() instanceof EntryType);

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

    /** The option every column gets: a reference names its form and whether it is multi-select; encrypted / desensitised flags (seed property custom). */
    public static Map<String, Object> defaultOptionCustom(IDataEntityProperty property) {
        Map<String, Object> option = new LinkedHashMap<>();
        if (property instanceof INoCodeRefBillProp) {
            option.put("billEntityId", ((INoCodeRefBillProp) property).getBillEntityId());
            option.put("isMulti", ((INoCodeRefBillProp) property).isMultiSelect());
        }
        for (String flag : new String[]{"isEncryptField", "isDesensitizeField"}) {
            if (property instanceof DynamicProperty && Boolean.TRUE.equals(((DynamicProperty) property).getCustomProperty(flag))) {
                option.put(flag, true);
            }
        }
        return option;
    }

    /** The form's fields (not the pk) that pass the filter, each with its data type and the default option, then customised. */
    public static List<ShowColumnInfo> getShowColumnsWithCustom(String formId, Predicate<IDataEntityProperty> filter,
            Function<IDataEntityProperty, Map<String, Object>> optionCustom, BiConsumer<IDataEntityProperty, ShowColumnInfo> infoCustom,
            boolean unusedWithGroups) {
        return columns(EntityMetadataCache.getDataEntityType(formId), filter, optionCustom, infoCustom);
    }

    /** The same for an entity type built from unsaved designer content. */
    public static List<ShowColumnInfo> getShowColumnsWithCustom(BillEntityType type, Predicate<IDataEntityProperty> filter,
            Function<IDataEntityProperty, Map<String, Object>> optionCustom, BiConsumer<IDataEntityProperty, ShowColumnInfo> infoCustom,
            boolean unusedWithGroups, Map<String, Object> unusedContent) {
        return columns(type, filter, optionCustom, infoCustom);
    }

    /** The form's columns, typed, with the default option. */
    public static List<ShowColumnInfo> getShowColumns(String formId, String unusedParentKey) {
        return getShowColumnsWithCustom(formId, HEADER_FIELDS, NcEntityTypeUtil::defaultOptionCustom, (p, info) -> {
            info.setType(getDataType(p));
            info.setTypeCaption(getDataTypeCaption(p));
        }, false);
    }

    private static List<ShowColumnInfo> columns(MainEntityType type, Predicate<IDataEntityProperty> filter,
            Function<IDataEntityProperty, Map<String, Object>> optionCustom, BiConsumer<IDataEntityProperty, ShowColumnInfo> infoCustom) {
        List<ShowColumnInfo> out = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if ("id".equals(p.getName()) || !filter.test(p)) {
                continue;
            }
            ShowColumnInfo info = new ShowColumnInfo();
            info.setId(p.getName());
            info.setCaption(p.getDisplayName().getLocaleValue());
            info.setVisible(true);
            info.setType(getDataType(p));
            info.setTypeCaption(getDataTypeCaption(p));
            info.getOption().putAll(optionCustom.apply(p));
            infoCustom.accept(p, info);
            out.add(info);
        }
        return out;
    }

    /** A reference target "app,form" names the form after the comma. */
    public static String getRealBillEntityId(String billEntityId) {
        return billEntityId == null ? null : billEntityId.substring(billEntityId.lastIndexOf(',') + 1);
    }

    public static boolean existProperty(MainEntityType type, String prop) {
        return type != null && prop != null && type.getProperties().containsKey(prop);
    }

    /** An attachment column gets its name and size as sub-columns. */
    public static void addAttachmentSubProps(List<ShowColumnInfo> columns, ShowColumnInfo column) {
        if (column != null && "attachment".equals(column.getType())) {
            List<ShowColumnInfo> subs = new ArrayList<>();
            for (String s : new String[]{"name", "size"}) {
                ShowColumnInfo c = new ShowColumnInfo();
                c.setId(column.getId() + "." + s);
                c.setCaption(s);
                c.setType(s.equals("size") ? "number" : "text");
                subs.add(c);
            }
            column.getOption().put("children", subs);
        }
    }

    public static List<ShowColumnInfo> buildRefBillPropsDataWithInfoCustom(String formId, BiConsumer<IDataEntityProperty, ShowColumnInfo> infoCustom) {
        return getShowColumnsWithCustom(formId, HEADER_FIELDS, NcEntityTypeUtil::defaultOptionCustom, infoCustom, false);
    }

    /** Apps with their forms; with parentId (an app) only that app's forms; ignoreCosmicForm "true" leaves out forms not of no-code. */
    public static NoCodeTreeNode buildRefBillTreeData(String appId, String parentId, String ignoreCosmicForm) {
        boolean ignore = Boolean.parseBoolean(ignoreCosmicForm);
        NoCodeTreeNode root = new NoCodeTreeNode("root", parentId == null || parentId.isEmpty() ? "0" : parentId, null, new ArrayList<>());
        for (Object o : Store.list("apps")) {
            JSONObject app = (JSONObject) o;
            if (root.getValue().equals("0") || root.getValue().equals(app.getString("id"))) {
                NoCodeTreeNode a = new NoCodeTreeNode(app.getString("name"), app.getString("id"), root.getValue(), new ArrayList<>());
                for (JSONObject f : forms(app.getString("id"), null)) {
                    if (!ignore || isNoCodeBill(f.getString("id"))) {
                        a.getChildren().add(new NoCodeTreeNode(f.getString("name"), f.getString("id"), a.getValue(), new ArrayList<>()));
                    }
                }
                if (root.getValue().equals("0")) {
                    root.getChildren().add(a);
                } else {
                    root.getChildren().addAll(a.getChildren());
                }
            }
        }
        if (root.getValue().equals("0")) {
            root.getChildren().add(new NoCodeTreeNode("人员", "bos_user", root.getValue(), new ArrayList<>()));
            root.getChildren().add(new NoCodeTreeNode("组织", "bos_adminorg", root.getValue(), new ArrayList<>()));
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

    /** Workflow data types: a reference is user, org or refbill; integer/decimal number; boolean bool; else the seed's word. */
    public static String getDataType(IDataEntityProperty p) {
        if (p instanceof INoCodeRefBillProp) {
            String ref = ((INoCodeRefBillProp) p).getBillEntityNumber();
            return isRefBillOfUser(ref) ? "user" : isRefBillOfOrg(ref) ? "org" : "refbill";
        }
        String t = p instanceof DynamicProperty ? ((DynamicProperty) p).getType() : "text";
        return "integer".equals(t) || "decimal".equals(t) ? "number" : "boolean".equals(t) ? "bool" : t;
    }

    private static final Map<String, String> TYPE_CAPTIONS = new HashMap<>();

    static {
        String[] pairs = {"text", "文本", "number", "数字", "date", "日期", "bool", "逻辑", "combo", "选项", "user", "人员",
                "org", "组织", "pk", "记录", "refbill", "关联表单"};
        for (int i = 0; i < pairs.length; i += 2) {
            TYPE_CAPTIONS.put(pairs[i], pairs[i + 1]);
        }
    }

    public static String getDataTypeCaption(IDataEntityProperty p) {
        return getDataTypeCaption(getDataType(p), defaultOptionCustom(p));
    }

    /** "[文本]" ...; a refbill names its form: "[关联表单：<form>]", else "[关联表单]". */
    public static String getDataTypeCaption(String type, Map<String, Object> option) {
        if ("refbill".equals(type) && option != null && option.get("billEntityId") != null) {
            return String.format("[关联表单：%s]", getFormCaption((String) option.get("billEntityId")));
        }
        String c = TYPE_CAPTIONS.get(type);
        return String.format("[%s]", c == null ? String.valueOf(type) : c);
    }

    /** The items a type word brings by itself: none (a field's items come with its option). */
    public static List<ValueMapItem> getSelectItems(String type) {
        return new ArrayList<>();
    }

    public static boolean isRefBill(String type) {
        return "refbill".equals(type) || "user".equals(type) || "org".equals(type);
    }

    public static boolean isMultiRefBill(String type, Map<String, Object> option) {
        return isRefBill(type) && option != null && Boolean.TRUE.equals(option.get("isMulti"));
    }

    public static boolean isRefBillOfUser(String formId) {
        return "bos_user".equals(getRealBillEntityNumber(formId));
    }

    public static boolean isRefBillOfOrg(String formId) {
        return "bos_adminorg".equals(getRealBillEntityNumber(formId));
    }

    /** The form's name, or the id when there is no such form; an "appId," prefix is dropped. */
    public static String getFormCaption(String formId) {
        JSONObject f = formId == null ? null : Store.form(formId.substring(formId.indexOf(',') + 1));
        return f == null || f.getString("name") == null ? formId : f.getString("name");
    }

    /** The form's entity type, null when there is no such form. */
    public static BillEntityType getMainEntityType(String formId) {
        if (formId == null || Store.form(formId.substring(formId.indexOf(',') + 1)) == null) {
            return null;
        }
        BillEntityType t = new BillEntityType(formId.substring(formId.indexOf(',') + 1));
        EntityMetadataCache.getDataEntityType(t.getName()).getProperties().forEach(t::addProperty);
        return t;
    }

    public static IDataEntityProperty findProperty(BillEntityType dt, String name) {
        return dt.findProperty(name);
    }

    /** Columns of the form: the pk (type "pk") first, then the fields passing the filter, with type and option. */
    public static List<ShowColumnInfo> getShowColumnsIncludePk(String formId, Predicate<IDataEntityProperty> filter) {
        List<ShowColumnInfo> out = new ArrayList<>();
        BillEntityType dt = getMainEntityType(formId);
        if (dt == null) {
            return out;
        }
        ShowColumnInfo pk = new ShowColumnInfo();
        pk.setId(dt.getPrimaryKey().getName());
        pk.setCaption("内码");
        pk.setType("pk");
        out.add(pk);
        out.addAll(getShowColumnsWithCustom(formId, filter, NcEntityTypeUtil::defaultOptionCustom, (p, info) -> {
            info.setType(getDataType(p));
            info.setTypeCaption(getDataTypeCaption(info.getType(), info.getOption()));
        }, false));
        return out;
    }

    /** The form's fields as reference columns (no pk). */
    public static List<ShowColumnInfo> buildRefBillPropsData(String formId) {
        List<ShowColumnInfo> out = getShowColumnsIncludePk(formId, HEADER_FIELDS);
        out.removeIf(c -> "pk".equals(c.getType()));
        return out;
    }

    /** The shown value of a record: its dispProp (else "name"), or the pk when there is no such record. */
    public static String getBillCaption(String entityId, String pk, String dispProp) {
        Object row = Store.rows(Data.key(entityId)).stream().filter(r -> String.valueOf(r.get("id")).equals(pk)).findFirst()
                .map(r -> r.get(dispProp == null || dispProp.isEmpty() ? "name" : dispProp)).orElse(null);
        return row == null ? pk : String.valueOf(row);
    }

    public static boolean isRecPk(String value) {
        return value != null && value.matches("\\d+");
    }

    public static boolean isFormRecExist(String formId, String pk) {
        return formId != null && Data.byPk(formId, pk) != null;
    }

    /** The expression that runs: the part before "@@" (after it comes the shown text). */
    public static String getRuntimeExpression(String expression) {
        return expression == null ? null : expression.split("@@")[0];
    }

    /** A sample value of the variable's type, as an expression literal. */
    public static Object getMockDataByType(JSONObject variable) {
        String type = variable == null ? null : variable.getString("type");
        if ("number".equals(type)) {
            return 1;
        }
        if ("bool".equals(type)) {
            return true;
        }
        return "date".equals(type) ? "\"2024-01-01\"" : "\"" + type + "\"";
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
