// Stand-in for the Kingdee Cosmic platform: the no-code form designer control; the host delivers its client events through fire.
package kd.bos.nocode.ext.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.designer.FormDesignerListener;
import kd.bos.form.control.Control;
import kd.bos.form.control.DesignerBarListener;
import kd.bos.form.control.DesignerCallListener;
import kd.bos.form.control.events.DesignerBarAction;
import kd.bos.form.control.events.DesignerBarEvent;
import kd.bos.form.control.events.DesignerCallEvent;
import kd.bos.form.control.events.KeyPressArgs;
import kd.bos.form.control.events.PropertyEvent;
import kd.bos.form.control.events.ShortCutKeyListener;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.nocode.ext.defvalue.RuleListener;

public class NoCodeFormDesigner extends Control {
    private final List<Object> createUIElemntListeners = new ArrayList<>();
    private final List<DesignerBarListener> barListeners = new ArrayList<>();
    private final List<DesignerCallListener> callListeners = new ArrayList<>();
    private final List<ShortCutKeyListener> keyListeners = new ArrayList<>();
    private final List<FormDesignerListener> designerListeners = new ArrayList<>();
    private final List<RuleListener> ruleListeners = new ArrayList<>();
    private Map<String, Object> content = new HashMap<>();

    public void addCreateUIElemntListener(Object listener) {
        createUIElemntListeners.add(listener);
    }

    public void addBarListener(DesignerBarListener listener) {
        barListeners.add(listener);
    }

    public void addCallListener(DesignerCallListener listener) {
        callListeners.add(listener);
    }

    public void addShortCutKeyListener(ShortCutKeyListener listener) {
        keyListeners.add(listener);
    }

    public void addFormDesignerListeners(FormDesignerListener listener) {
        designerListeners.add(listener);
    }

    public void addRuleListener(RuleListener listener) {
        ruleListeners.add(listener);
    }

    /** The designer content the client sent last (an event's "content"); empty before any. */
    public Map<String, Object> getContent() {
        return content;
    }

    /**
     * Events: designerBar {barItemKey, actionId?}, call {actionId, param}, propertyClick / propertyEdit {propertyName, param},
     * keyDown {ctrl, keyCode}. Any of them may carry the designer's current "content".
     */
    @Override
    public boolean fire(String type, JSONObject ev) {
        if (ev.containsKey("content")) {
            content = MetadataDao.copy(ev.getJSONObject("content"));
        }
        switch (type) {
            case "designerBar":
                DesignerBarAction action = DesignerBarAction.valueOf(ev.getString("actionId") == null ? "Click" : ev.getString("actionId"));
                barListeners.forEach(l -> l.designerBarClick(new DesignerBarEvent(this, action, ev.getString("barItemKey"))));
                return !barListeners.isEmpty();
            case "call":
                callListeners.forEach(l -> l.doCall(new DesignerCallEvent(this, ev.getString("actionId"), ev.get("param"))));
                return !callListeners.isEmpty();
            case "propertyClick":
                designerListeners.forEach(l -> l.click(new PropertyEvent(this, ev.getString("propertyName"), ev.getString("metaType"), ev.getJSONObject("param"))));
                return !designerListeners.isEmpty();
            case "propertyEdit":
                designerListeners.forEach(l -> l.showPropertyEdit(new PropertyEvent(this, ev.getString("propertyName"), ev.getString("metaType"), ev.getJSONObject("param"))));
                return !designerListeners.isEmpty();
            case "keyDown":
                keyListeners.forEach(l -> l.keyDown(new KeyPressArgs(this, ev.getBooleanValue("ctrl"), ev.getIntValue("keyCode"))));
                return !keyListeners.isEmpty();
            default:
                return super.fire(type, ev);
        }
    }
}
