// Stand-in for the Kingdee Cosmic platform: no-code entity helpers over the store's forms and apps.
package kd.bos.nocode.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.stub.Store;

public final class NcEntityTypeUtil {
    private NcEntityTypeUtil() {
    }

    public static String getRealBillEntityNumber(String formId) {
        JSONObject f = Store.form(formId);
        return f == null || f.getString("number") == null ? formId : f.getString("number");
    }

    /** A reference target "app,form" names the form after the comma. */
    public static String getRealBillEntityId(String billEntityId) {
        return billEntityId == null ? null : billEntityId.substring(billEntityId.lastIndexOf(',') + 1);
    }

    public static boolean existProperty(MainEntityType type, String prop) {
        return type != null && prop != null && type.getProperties().containsKey(prop);
    }

    public static boolean isFormExist(String formId) {
        return formId != null && (Store.form(formId) != null || MetadataDao.readRow(formId) != null);
    }

    /**
     * Apps with their forms (only forms with designer metadata when ignoreCosmicForm is "true"), then the user and
     * org nodes; with a parentId, that app's forms only.
     */
    public static NoCodeTreeNode buildRefBillTreeData(String appId, String parentId, String ignoreCosmicForm) {
        boolean sub = parentId != null && !parentId.isEmpty();
        NoCodeTreeNode root = new NoCodeTreeNode("root", sub ? parentId : "", null, new ArrayList<>());
        for (Object o : Store.list("apps")) {
            JSONObject app = (JSONObject) o;
            if (sub && !parentId.equals(app.getString("id"))) {
                continue;
            }
            NoCodeTreeNode a = new NoCodeTreeNode(app.getString("name"), app.getString("id"), root.getValue(), new ArrayList<>());
            for (Object f : Store.list("forms")) {
                JSONObject form = (JSONObject) f;
                if (app.getString("id").equals(form.getString("appId"))
                        && (!"true".equals(ignoreCosmicForm) || MetadataDao.readRow(form.getString("id")) != null)) {
                    a.getChildren().add(new NoCodeTreeNode(form.getString("name"), form.getString("id"), a.getValue(), new ArrayList<>()));
                }
            }
            if (sub) {
                root.getChildren().addAll(a.getChildren());
            } else {
                root.getChildren().add(a);
            }
        }
        if (!sub) {
            root.getChildren().add(new NoCodeTreeNode("人员", "bos_user", "", new ArrayList<>()));
            root.getChildren().add(new NoCodeTreeNode("组织", "bos_adminorg", "", new ArrayList<>()));
        }
        return root;
    }

    /** The forms of an app (param "appId", else the given app) whose name contains param "searchText". */
    public static JSONObject buildRefBillData(Map<String, Object> param, String appId) {
        String app = param.get("appId") != null ? String.valueOf(param.get("appId")) : appId;
        String text = param.get("searchText") == null ? "" : String.valueOf(param.get("searchText"));
        JSONArray data = new JSONArray();
        for (Object f : Store.list("forms")) {
            JSONObject form = (JSONObject) f;
            if (String.valueOf(app).equals(form.getString("appId")) && String.valueOf(form.getString("name")).contains(text)) {
                data.add(new JSONObject(true).fluentPut("id", form.getString("id")).fluentPut("name", form.getString("name")));
            }
        }
        return new JSONObject(true).fluentPut("appId", app).fluentPut("data", data);
    }

    /** The columns of a referenced form (its properties but the id). */
    public static List<ShowColumnInfo> buildRefBillPropsData(String formId) {
        return getShowColumns(formId, null);
    }

    public static List<ShowColumnInfo> getShowColumns(String formId, String parentKey) {
        return getShowColumnsWithCustom(formId, p -> true, NcEntityTypeUtil::defaultOptionCustom, (p, i) -> { }, false);
    }

    public static List<ShowColumnInfo> getShowColumnsWithCustom(String formId, Predicate<IDataEntityProperty> filter,
            BiConsumer<IDataEntityProperty, ShowColumnInfo> optionCustom, BiConsumer<IDataEntityProperty, ShowColumnInfo> custom, boolean withChildren) {
        return columns(EntityMetadataCache.getDataEntityType(formId), filter, optionCustom, custom);
    }

    public static List<ShowColumnInfo> getShowColumnsWithCustom(BillEntityType type, Predicate<IDataEntityProperty> filter,
            BiConsumer<IDataEntityProperty, ShowColumnInfo> optionCustom, BiConsumer<IDataEntityProperty, ShowColumnInfo> custom,
            boolean withChildren, Map<String, Object> content) {
        return columns(type, filter, optionCustom, custom);
    }

    private static List<ShowColumnInfo> columns(MainEntityType type, Predicate<IDataEntityProperty> filter,
            BiConsumer<IDataEntityProperty, ShowColumnInfo> optionCustom, BiConsumer<IDataEntityProperty, ShowColumnInfo> custom) {
        List<ShowColumnInfo> out = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if ("id".equals(p.getName()) || !filter.test(p)) {
                continue;
            }
            ShowColumnInfo i = new ShowColumnInfo();
            i.setId(p.getName());
            i.setCaption(p.getDisplayName().toString());
            i.setType(getDataType(p));
            i.setTypeCaption(getDataTypeCaption(p));
            i.setVisible(true);
            optionCustom.accept(p, i);
            custom.accept(p, i);
            out.add(i);
        }
        return out;
    }

    /** A reference column names its form. */
    public static void defaultOptionCustom(IDataEntityProperty p, ShowColumnInfo info) {
        if (p instanceof DynamicComplexProperty) {
            info.getOption().put("billEntityId", ((DynamicComplexProperty) p).getRefEntity());
        }
    }

    /** An attachment column gets its name and size as sub-columns. */
    public static void addAttachmentSubProps(List<ShowColumnInfo> columns, ShowColumnInfo column) {
        if (column != null && "attachment".equals(column.getType())) {
            List<ShowColumnInfo> subs = new ArrayList<>();
            for (String s : new String[]{"name", "size"}) {
                ShowColumnInfo c = new ShowColumnInfo();
                c.setId(column.getId() + "." + s);
                c.setCaption(s);
                c.setType(s.equals("size") ? "decimal" : "text");
                subs.add(c);
            }
            column.getOption().put("children", subs);
        }
    }

    public static String getDataType(IDataEntityProperty p) {
        return p instanceof DynamicComplexProperty ? "refbill" : p instanceof DynamicProperty ? ((DynamicProperty) p).getType() : "text";
    }

    public static String getDataTypeCaption(IDataEntityProperty p) {
        switch (getDataType(p)) {
            case "refbill":
                return "关联表单[]";
            case "integer":
            case "decimal":
                return "数字";
            case "date":
                return "日期";
            default:
                return "文本";
        }
    }

    public static String getRuntimeExpression(String expression) {
        throw new UnsupportedOperationException("NcEntityTypeUtil.getRuntimeExpression is not served by this stand-in yet");
    }

    public static Object getMockDataByType(JSONObject variable) {
        throw new UnsupportedOperationException("NcEntityTypeUtil.getMockDataByType is not served by this stand-in yet");
    }

    public static BillEntityType getMainEntityType(String formId) {
        throw new UnsupportedOperationException("NcEntityTypeUtil.getMainEntityType is not served by this stand-in yet");
    }

    public static List<ShowColumnInfo> getShowColumnsIncludePk(String formId, Predicate<IDataEntityProperty> filter) {
        throw new UnsupportedOperationException("NcEntityTypeUtil.getShowColumnsIncludePk is not served by this stand-in yet");
    }
}
