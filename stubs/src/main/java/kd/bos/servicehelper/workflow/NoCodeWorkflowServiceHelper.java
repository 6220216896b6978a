// Stand-in for the Kingdee Cosmic platform: workflow services over the store ("processModels", "procDefs", "procInsts", "tasks").
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.exception.KDBizException;
import kd.bos.stub.Store;
import kd.bos.workflow.api.model.MacroItem;
import kd.bos.workflow.api.model.NodeMacro;
import kd.bos.workflow.api.model.ProcPublishResult;
import kd.bos.workflow.api.model.ProcessDefinitionInfo;
import kd.bos.workflow.api.model.ProcessModel;
import kd.bos.workflow.api.model.ValidateResultItem;

/**
 * Seed "processModels": [{id, name, number, entityId, appId, data (the model JSON, text or object)}];
 * "procDefs": [{id, modelId, entityId, version, data}] (published versions); "procInsts": [{id, modelId, procDefId?, ...}].
 */
public final class NoCodeWorkflowServiceHelper {
    private NoCodeWorkflowServiceHelper() {
    }

    /** Starts the seeded process model for a bill: records a new process instance. */
    public static void tryTriggerProcess(long modelId, String businessKey, String operation) {
        // Here triggering only appends an instance row to "procInsts"; no node runs and no task is
        // created, whereas the platform starts the workflow itself.
        JSONObject model = Store.find("processModels", "id", modelId);
        if (model == null) {
            throw new KDBizException("流程不存在：" + modelId);
        }
        JSONObject inst = new JSONObject(true);
        inst.put("id", Store.newId());
        inst.put("modelId", modelId);
        inst.put("entityNumber", model.getString("entityId"));
        inst.put("businessKey", businessKey);
        inst.put("operation", operation);
        Store.list("procInsts").add(inst);
    }

    /** The stored model, or null when there is none with this id. */
    public static ProcessModel getProcess(long id) {
        JSONObject m = Store.find("processModels", "id", id);
        if (m == null) {
            return null;
        }
        ProcessModel pm = new ProcessModel();
        pm.setId(id);
        Object name = m.get("name");
        pm.setName(name instanceof Map ? JSON.parseObject(JSON.toJSONString(name), LocaleString.class) : new LocaleString((String) name));
        pm.setNumber(m.getString("number"));
        pm.setEntityId(m.getString("entityId"));
        pm.setAppId(m.getString("appId"));
        pm.setBusinessId(m.getString("businessId"));
        pm.setData(text(m.get("data")));
        return pm;
    }

    /** Writes the model (a new id when it has none); returns its id. */
    public static Long saveProcess(ProcessModel pm) {
        long id = pm.getId() == null || pm.getId() == 0 ? Store.newId() : pm.getId();
        JSONObject m = Store.find("processModels", "id", id);
        if (m == null) {
            m = new JSONObject(true);
            m.put("id", id);
            Store.list("processModels").add(m);
        }
        m.put("name", pm.getName() == null ? null : pm.getName().getLocaleValue());
        m.put("number", pm.getNumber());
        m.put("entityId", pm.getEntityId() != null ? pm.getEntityId() : m.getString("entityId"));
        m.put("appId", pm.getAppId() != null ? pm.getAppId() : m.getString("appId"));
        m.put("businessId", pm.getBusinessId());
        m.put("orgId", pm.getOrgId());
        m.put("data", pm.getData());
        return id;
    }

    /**
     * Publishes the stored model as a new version. Checked: every node other than an end node has an outgoing edge;
     * failures come back per node and nothing is published.
     */
    public static ProcPublishResult publishProcess(long id, Map<String, Object> config) {
        JSONObject m = model(id);
        JSONArray cells = cells(m.get("data"));
        ProcPublishResult r = new ProcPublishResult();
        for (Object o : cells) {
            JSONObject c = (JSONObject) o;
            if (c.containsKey("source") || "end".equals(c.getString("type"))) {
                continue;
            }
            boolean out = cells.stream().anyMatch(e -> c.getString("id").equals(((JSONObject) e).getString("source")));
            if (!out) {
                ValidateResultItem item = new ValidateResultItem();
                item.setNodeId(c.getString("id"));
                item.setNodeName(c.getString("name"));
                item.setMessage("节点没有后续连线");
                item.setProperty("name");
                r.getValidateResult().add(item);
            }
        }
        r.setSuccess(r.getValidateResult().isEmpty());
        if (r.isSuccess()) {
            JSONObject def = new JSONObject(true);
            def.put("id", Store.newId());
            def.put("modelId", id);
            def.put("entityId", m.getString("entityId"));
            def.put("version", definitions(id).size() + 1);
            def.put("data", text(m.get("data")));
            Store.list("procDefs").add(def);
        }
        return r;
    }

    /** Puts the model's current data into its latest published version; a model never published throws. */
    public static void updateLatestProcessDefaultScheme(long id) {
        List<JSONObject> defs = definitions(id);
        if (defs.isEmpty()) {
            throw new KDBizException("流程未发布：" + id);
        }
        defs.get(defs.size() - 1).put("data", text(model(id).get("data")));
    }

    public static ProcessDefinitionInfo getProcessDefinitionInfoById(long id) {
        JSONObject d = Store.find("procDefs", "id", id);
        if (d == null) {
            throw new KDBizException("流程定义不存在：" + id);
        }
        return info(d);
    }

    /** The definition an instance runs: its procDefId, else the latest version of its model. */
    public static ProcessDefinitionInfo getProcessDefinitionInfoByProcInstId(long procInstId) {
        JSONObject inst = Store.find("procInsts", "id", procInstId);
        if (inst == null) {
            throw new KDBizException("流程实例不存在：" + procInstId);
        }
        if (inst.get("procDefId") != null) {
            return getProcessDefinitionInfoById(inst.getLongValue("procDefId"));
        }
        List<JSONObject> defs = definitions(inst.getLongValue("modelId"));
        if (defs.isEmpty()) {
            throw new KDBizException("流程实例不存在：" + procInstId);
        }
        return info(defs.get(defs.size() - 1));
    }

    /** The published versions whose form is formId. */
    public static List<ProcessDefinitionInfo> getProcessDefinitionsByTriggerMode(String formId, String triggerMode) {
        // triggerMode is not read in this stub, so every published version of the form comes back
        // whatever its trigger mode, unlike the platform, which selects by it.
        List<ProcessDefinitionInfo> out = new ArrayList<>();
        for (Object o : Store.list("procDefs")) {
            JSONObject d = (JSONObject) o;
            if (formId != null && formId.equals(d.getString("entityId"))) {
                out.add(info(d));
            }
        }
        return out;
    }

    public static List<NodeMacro> getNodeMacros(long modelId, String type) {
        JSONObject m = Store.find("processModels", "id", modelId);
        return m == null ? new ArrayList<>() : macros(cells(m.get("data")), type);
    }

    public static List<NodeMacro> getNodeMacros(String modelJson, String type) {
        return macros(cells(modelJson), type);
    }

    /**
     * modelType is not read in this stub; the node JSON alone is parsed as a one-cell list.
     */
    public static List<NodeMacro> getNodeMacros(String modelType, String nodeJson, String type) {
        return macros(new JSONArray().fluentAdd(JSON.parseObject(nodeJson)), type);
    }

    /**
     * From the nodes, numbered <nodeId><type> (variables ${proc.<number>[.<item>]}): ExecuteResult -> the node's
     * outParams as items; NodeName -> every node; Assignee -> audit and userInput nodes.
     */
    private static List<NodeMacro> macros(JSONArray cells, String type) {
        List<NodeMacro> out = new ArrayList<>();
        for (Object o : cells) {
            JSONObject c = (JSONObject) o;
            String nodeType = c.getString("type");
            if (c.containsKey("source") || c.getString("id") == null) {
                continue;
            }
            NodeMacro m = new NodeMacro();
            m.setNodeId(c.getString("id"));
            if ("ExecuteResult".equals(type)) {
                JSONArray params = c.getJSONArray("outParams");
                if (params == null || params.isEmpty()) {
                    continue;
                }
                m.setNumber(c.getString("id") + type);
                for (Object p : params) {
                    JSONObject j = (JSONObject) p;
                    MacroItem item = new MacroItem();
                    item.setNumber(j.getString("number"));
                    item.setName(j.getString("name"));
                    item.setDataType(j.getString("type"));
                    m.getItems().add(item);
                }
            } else if ("NodeName".equals(type) || "Assignee".equals(type) && ("audit".equals(nodeType) || "userInput".equals(nodeType))) {
                m.setNumber(c.getString("id") + type);
            } else {
                continue;
            }
            out.add(m);
        }
        return out;
    }

    private static JSONObject model(long id) {
        JSONObject m = Store.find("processModels", "id", id);
        if (m == null) {
            throw new KDBizException("流程不存在：" + id);
        }
        return m;
    }

    private static List<JSONObject> definitions(long modelId) {
        List<JSONObject> out = new ArrayList<>();
        for (Object o : Store.list("procDefs")) {
            if (String.valueOf(modelId).equals(((JSONObject) o).getString("modelId"))) {
                out.add((JSONObject) o);
            }
        }
        return out;
    }

    private static ProcessDefinitionInfo info(JSONObject d) {
        ProcessDefinitionInfo i = new ProcessDefinitionInfo();
        i.setId(d.getLong("id"));
        i.setModelId(d.getLong("modelId"));
        i.setEntityId(d.getString("entityId"));
        i.setData(text(d.get("data")));
        return i;
    }

    private static String text(Object data) {
        return data == null || data instanceof String ? (String) data : JSON.toJSONString(data);
    }

    private static JSONArray cells(Object data) {
        String t = text(data);
        JSONObject j = t == null ? null : JSON.parseObject(t);
        JSONArray a = j == null ? null : j.getJSONArray("cells");
        return a == null ? new JSONArray() : a;
    }

    /** The open task of this user on the activity of the instance; 0 when there is none. */
    public static Long getTaskIdByProcessInstanceIdAndActivityIdAndUserId(Long procInstId, String activityId, long userId) {
        for (Object o : Store.list("tasks")) {
            JSONObject t = (JSONObject) o;
            if (String.valueOf(procInstId).equals(t.getString("procInstId")) && String.valueOf(activityId).equals(t.getString("activityId"))
                    && userId == t.getLongValue("userId") && !"completed".equals(t.getString("state"))) {
                return t.getLong("id");
            }
        }
        return 0L;
    }
}
