// Stand-in for the Kingdee Cosmic platform: the base of form designer plug-ins.
package kd.bos.designer;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.events.PropertyEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractFormDesignerPlugin extends AbstractFormPlugin implements FormDesignerListener {
    protected abstract String getDesignerKey();

    /** A property editor: the form named by the parameter "formId", shown after beforeShowPropertyEdit. */
    @Override
    public void showPropertyEdit(PropertyEvent e) {
        Map<String, Object> param = e.getParam();
        FormShowParameter sp = new FormShowParameter();
        sp.setFormId(param == null ? null : (String) param.get("formId"));
        sp.setCustomParam("propertyName", e.getPropertName());
        beforeShowPropertyEdit(e, sp);
        getView().showForm(sp);
    }

    protected void beforeShowPropertyEdit(PropertyEvent e, FormShowParameter showParameter) {
    }

    /** Tells the designer client the language its preview uses. */
    public void switchPreviewLang(String lang) {
        getView().getService(IClientViewProxy.class).invokeControlMethod(getDesignerKey(), "switchPreviewLang", lang);
    }
}
