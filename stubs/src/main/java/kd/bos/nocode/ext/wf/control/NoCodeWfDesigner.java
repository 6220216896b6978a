// Stand-in for the Kingdee Cosmic platform: the workflow designer control; hands its client events to the listeners.
package kd.bos.nocode.ext.wf.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.PropertyEvent;
import kd.bos.form.control.events.PropertyListener;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeApiInvoke;
import kd.bos.nocode.ext.wf.control.events.WfDesignerApproverEvent;
import kd.bos.nocode.ext.wf.control.events.WfDesignerBarEvent;
import kd.bos.nocode.ext.wf.control.events.WfDesignerCommonEvent;
import kd.bos.nocode.ext.wf.control.events.WfDesignerMetaSyncEvent;

/**
 * Client events (host event JSON; "content", when present, is the model the designer holds now):
 * designerBarClick {barItemKey, param}; sync {nodeIds, types, init, param}; propertyClick {propertName, metaType, param};
 * query | getFilterItemLook | listconfig | listTreeConfig | getTriggerProcess | addNewRef {formId, param};
 * participantMenu {nodeId}; queryParticipantData | queryParticipant {approverType, formNumber, nodeId, param};
 * testApi {node}; getNoCodeIpList.
 */
public class NoCodeWfDesigner extends Control {
    private final List<NoCodeWfDesignerListener> listeners = new ArrayList<>();
    private final List<PropertyListener> propertyListeners = new ArrayList<>();
    private final List<WfDesignerSyncListener> syncListeners = new ArrayList<>();
    private Map<String, Object> content;

    public void addWfDesignerListeners(NoCodeWfDesignerListener l) {
        listeners.add(l);
    }

    public void addPropertyButtonClickListener(PropertyListener l) {
        propertyListeners.add(l);
    }

    public void addSyncListener(WfDesignerSyncListener l) {
        syncListeners.add(l);
    }

    /** The model the client holds, as sent with the latest event. */
    public Map<String, Object> getContent() {
        return content;
    }

    @Override
    public boolean fire(String type, JSONObject ev) {
        if (ev.containsKey("content")) {
            content = ev.getJSONObject("content");
        }
        JSONObject param = ev.getJSONObject("param") == null ? new JSONObject() : ev.getJSONObject("param");
        String formId = ev.getString("formId");
        switch (type) {
            case "designerBarClick":
                listeners.forEach(l -> l.designerBarClick(new WfDesignerBarEvent(this, ev.getString("barItemKey"), param)));
                break;
            case "sync":
                WfDesignerMetaSyncEvent s = new WfDesignerMetaSyncEvent(strings(ev.getJSONArray("nodeIds")),
                        strings(ev.getJSONArray("types")), new ArrayList<>(), param, ev.getBooleanValue("init"));
                syncListeners.forEach(l -> l.sync(s));
                return !syncListeners.isEmpty();
            case "propertyClick":
                PropertyEvent p = new PropertyEvent(this, ev.getString("propertName"), ev.getString("metaType"), param);
                propertyListeners.forEach(l -> l.click(p));
                return !propertyListeners.isEmpty();
            case "query":
                listeners.forEach(l -> l.query(new WfDesignerCommonEvent(formId, param)));
                break;
            case "getFilterItemLook":
                listeners.forEach(l -> l.getFilterItemLook(new WfDesignerCommonEvent(formId, param)));
                break;
            case "listconfig":
                listeners.forEach(l -> l.listconfig(new WfDesignerCommonEvent(formId, param)));
                break;
            case "listTreeConfig":
                listeners.forEach(l -> l.listTreeConfig(new WfDesignerCommonEvent(formId, param)));
                break;
            case "getTriggerProcess":
                listeners.forEach(l -> l.getTriggerProcess(new WfDesignerCommonEvent(formId, param)));
                break;
            case "addNewRef":
                listeners.forEach(l -> l.addNewRef(new WfDesignerCommonEvent(formId, param)));
                break;
            case "participantMenu":
                listeners.forEach(l -> l.participantMenu(ev.getString("nodeId")));
                break;
            case "queryParticipantData":
            case "queryParticipant":
                WfDesignerApproverEvent a = new WfDesignerApproverEvent(ev.getString("approverType"), ev.getString("formNumber"),
                        ev.getString("nodeId"), param);
                listeners.forEach(l -> {
                    if ("queryParticipant".equals(type)) {
                        l.queryParticipant(a);
                    } else {
                        l.queryParticipantData(a);
                    }
                });
                break;
            case "testApi":
                NoCodeWfNodeApiInvoke node = ev.getJSONObject("node").toJavaObject(NoCodeWfNodeApiInvoke.class);
                listeners.forEach(l -> l.testApi(node));
                break;
            case "getNoCodeIpList":
                listeners.forEach(NoCodeWfDesignerListener::getNoCodeIpList);
                break;
            default:
                return super.fire(type, ev);
        }
        return !listeners.isEmpty();
    }

    private static List<String> strings(JSONArray a) {
        return a == null ? new ArrayList<>() : a.toJavaList(String.class);
    }
}
