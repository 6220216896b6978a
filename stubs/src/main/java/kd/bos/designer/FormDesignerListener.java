// Stand-in for the Kingdee Cosmic platform: what a form designer asks its plug-in (property pickers, editors, numbers).
package kd.bos.designer;

import kd.bos.form.control.events.PropertyEvent;

public interface FormDesignerListener {
    void click(PropertyEvent e);

    void showPropertyEdit(PropertyEvent e);

    String autoFormNumber(String formNumber, String tag, String formId, String masterId);

    int getExtFormCounts(String formId, String masterId);
}
