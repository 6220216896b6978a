// Stand-in for the Kingdee Cosmic platform: runs a bill view's operations (seed form "operations": {opKey: type}) on the store.
package kd.bos.mvc.bill;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.stub.Data;
import kd.bos.stub.Store;

public final class BillOperations {
    private BillOperations() {
    }

    /** Types: save, saveandnew, new, copy, delete. A failure is shown on the bill view with its reason. */
    public static OperationResult invoke(IFormView view, String opKey) {
        OperationResult r = new OperationResult();
        Map<String, Object> op = EntityMetadataCache.getDataEntityOperate(view.getFormId(), opKey);
        IDataModel model = view.getModel();
        String type = op == null ? null : String.valueOf(op.get("type"));
        if (op == null || model == null || !model.isDataLoaded()) {
            r.setMessage("操作不可用：" + opKey);
        } else if ("save".equals(type) || "saveandnew".equals(type)) {
            DynamicObject d = model.getDataEntity();
            String missing = missing(view.getFormId(), d);
            if (missing != null) {
                r.setMessage("请填写“" + missing + "”");
            } else {
                r.getSuccessPkIds().add(Data.save(d));
                view.showSuccessNotification("保存成功");
                if ("saveandnew".equals(type)) {
                    model.createNewData();
                    view.updateView();
                }
            }
        } else if ("delete".equals(type)) {
            Object pk = model.getDataEntity().getPkValue();
            if (pk == null || !Data.delete(view.getFormId(), pk)) {
                r.setMessage("数据不存在");
            } else {
                r.getSuccessPkIds().add(pk);
                view.showSuccessNotification("删除成功");
            }
        } else if ("new".equals(type) || "copy".equals(type)) {
            if ("new".equals(type)) {
                model.createNewData();
            } else {
                ((BillModel) model).copyData();
            }
            view.updateView();
        } else {
            r.setMessage("操作不可用：" + opKey);
        }
        if (!r.isSuccess()) {
            view.showErrorNotification(r.getMessage());
        }
        return r;
    }

    /** The first property the form marks "mustInput" that has no value, or null. */
    private static String missing(String formId, DynamicObject d) {
        JSONObject form = Store.form(formId);
        for (Object o : form.getJSONArray("properties") == null ? new java.util.ArrayList<>() : form.getJSONArray("properties")) {
            JSONObject p = (JSONObject) o;
            Object v = d.get(p.getString("name"));
            if (p.getBooleanValue("mustInput") && (v == null || "".equals(v))) {
                return p.getString("name");
            }
        }
        return null;
    }
}
