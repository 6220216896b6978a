// Stand-in for the Kingdee Cosmic platform: a control of a form; the host delivers client events to it through fire.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {
    protected String key;
    protected IFormView view;
    protected final List<ClickListener> clickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** A client event for this control; true when a listener took it. */
    public boolean fire(String type, JSONObject event) {
        if ("click".equals(type)) {
            clickListeners.forEach(l -> l.click(new EventObject(this)));
            return !clickListeners.isEmpty();
        }
        return false;
    }
}
