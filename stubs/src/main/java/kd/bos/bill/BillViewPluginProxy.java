// Stand-in for the Kingdee Cosmic platform: hands a bill view's events on to its plug-ins.
package kd.bos.bill;

import java.util.EventObject;
import java.util.List;

import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;

public class BillViewPluginProxy extends FormViewPluginProxy {
    public BillViewPluginProxy(List<IFormPlugin> plugins) {
        super(plugins);
    }

    public void fireAfterLoadData(EventObject e) {
        plugins.forEach(p -> p.afterLoadData(e));
    }
}
