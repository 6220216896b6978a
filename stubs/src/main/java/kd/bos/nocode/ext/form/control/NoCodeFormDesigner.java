// Stand-in for the Kingdee Cosmic platform: the no-code form designer control; the host delivers its client events through fire.
package kd.bos.nocode.ext.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.designer.FormDesignerListener;
import kd.bos.form.IClientViewProxy;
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
import kd.bos.nocode.ext.defvalue.NoCodeFilterConfigEvent;
import kd.bos.nocode.ext.defvalue.NoCodeFilterConfigListener;
import kd.bos.nocode.ext.defvalue.RuleListener;
import kd.bos.nocode.ext.wf.control.events.WfDesignerCommonEvent;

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
     * keyDown {ctrl, keyCode}, autoFormNumber {formNumber, tag, formId, masterId}, the filter and rule requests below.
     * Any of them may carry the designer's current "content".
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
            case "autoFormNumber":
                // the designer asks for a number and sends the answer back to the client
                designerListeners.forEach(l -> getView().getService(IClientViewProxy.class).invokeControlMethod(getKey(), type,
                        l.autoFormNumber(ev.getString("formNumber"), ev.getString("tag"), ev.getString("formId"), ev.getString("masterId"))));
                return !designerListeners.isEmpty();
            default:
                return fireFilterConfig(type, ev) || fireRule(type, ev) || super.fire(type, ev);
        }
    }

    /** Filter, list and query requests {formId, param}; they reach whichever registered listener also takes them. */
    private boolean fireFilterConfig(String type, JSONObject ev) {
        List<NoCodeFilterConfigListener> ls = registered(NoCodeFilterConfigListener.class);
        JSONObject param = ev.getJSONObject("param") == null ? new JSONObject() : ev.getJSONObject("param");
        NoCodeFilterConfigEvent e = new NoCodeFilterConfigEvent(this, ev.getString("formId"), param);
        switch (type) {
            case "getFilterItemLook":
                ls.forEach(l -> l.getFilterItemLook(e));
                break;
            case "listconfig":
                ls.forEach(l -> l.listconfig(e));
                break;
            case "listTreeConfig":
                ls.forEach(l -> l.listTreeConfig(e));
                break;
            case "query":
                ls.forEach(l -> l.query(new WfDesignerCommonEvent(ev.getString("formId"), param)));
                break;
            case "getSvgLine":
                ls.forEach(NoCodeFilterConfigListener::getSvgLine);
                break;
            default:
                return false;
        }
        return !ls.isEmpty();
    }

    /** Rule requests {data} or {ruleId}, association requests {sourceFormId, sourceFieldKey, targetFormId, targetFieldKey}, {formId}. */
    private static final Map<String, BiConsumer<RuleListener, JSONObject>> RULE_EVENTS = new HashMap<>();

    static {
        RULE_EVENTS.put("getBizRule", (l, ev) -> l.getBizRule(ev.getJSONObject("data")));
        RULE_EVENTS.put("getBizRules", (l, ev) -> l.getBizRules(ev.getJSONObject("data")));
        RULE_EVENTS.put("getFormRules", (l, ev) -> l.getFormRules(ev.getJSONObject("data")));
        RULE_EVENTS.put("saveBizRule", (l, ev) -> l.saveBizRule(ev.getJSONObject("data")));
        RULE_EVENTS.put("saveFormRule", (l, ev) -> l.saveFormRule(ev.getJSONObject("data")));
        RULE_EVENTS.put("deleteBizRule", (l, ev) -> l.deleteBizRule(ev.getJSONObject("data")));
        RULE_EVENTS.put("deleteFormRule", (l, ev) -> l.deleteFormRule(ev.getLong("ruleId")));
        RULE_EVENTS.put("getAvailableAssociationFields", (l, ev) -> l.getAvailableAssociationFields(ev.getString("sourceFormId"),
                ev.getString("sourceFieldKey"), ev.getString("targetFormId")));
        RULE_EVENTS.put("updateAssociation", (l, ev) -> l.updateAssociation(ev.getString("sourceFormId"), ev.getString("sourceFieldKey"),
                ev.getString("targetFormId"), ev.getString("targetFieldKey")));
        RULE_EVENTS.put("getDesignerMetadata", (l, ev) -> l.getDesignerMetadata(ev.getString("formId")));
    }

    private boolean fireRule(String type, JSONObject ev) {
        BiConsumer<RuleListener, JSONObject> call = RULE_EVENTS.get(type);
        if (call == null) {
            return false;
        }
        ruleListeners.forEach(l -> call.accept(l, ev));
        return !ruleListeners.isEmpty();
    }

    /** Every listener registered on this control that is also of the given type, once each. */
    private <T> List<T> registered(Class<T> type) {
        List<T> out = new ArrayList<>();
        for (List<?> l : Arrays.asList(createUIElemntListeners, barListeners, callListeners, keyListeners, designerListeners, ruleListeners)) {
            l.stream().filter(type::isInstance).map(type::cast).filter(x -> !out.contains(x)).forEach(out::add);
        }
        return out;
    }
}
