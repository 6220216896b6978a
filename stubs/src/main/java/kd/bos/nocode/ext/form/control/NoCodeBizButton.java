// Stand-in for the Kingdee Cosmic platform: a no-code business button; a click runs its operation on the bill page.
package kd.bos.nocode.ext.form.control;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.mvc.SessionManager;

public class NoCodeBizButton extends Button {
    private final String operation;
    private Object pkId;
    private String caption;
    private String parentPageId;

    public NoCodeBizButton(String operation) {
        this.operation = operation;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public void setOperationCaption(String caption) {
        this.caption = caption;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    @Override
    public boolean fire(String type, JSONObject event) {
        IFormView bill = SessionManager.getCurrent().getView(parentPageId);
        if (!"click".equals(type) || bill == null) {
            return super.fire(type, event);
        }
        OperationResult r = bill.invokeOperation(operation);
        view.sendFormAction(bill);
        if (r.isSuccess()) {
            view.showSuccessNotification(caption + " " + pkId);
        }
        return true;
    }
}
