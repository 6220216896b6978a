// Stand-in for the Kingdee Cosmic platform: hands a view's events on to its plug-ins.
package kd.bos.form.plugin;

import java.util.List;

public class FormViewPluginProxy {
    protected final List<IFormPlugin> plugins;

    public FormViewPluginProxy(List<IFormPlugin> plugins) {
        this.plugins = plugins;
    }
}
