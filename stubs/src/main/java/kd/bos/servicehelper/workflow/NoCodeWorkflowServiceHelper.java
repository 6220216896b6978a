// Stand-in for the Kingdee Cosmic platform: workflow services over the store ("processModels", "procDefs", "procInsts", "tasks").
package kd.bos.servicehelper.workflow;

import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.bos.stub.Store;
import kd.bos.workflow.api.model.ProcessDefinitionInfo;

public final class NoCodeWorkflowServiceHelper {
    private NoCodeWorkflowServiceHelper() {
    }

    /** Starts the seeded process model for a bill: records a new process instance. */
    public static void tryTriggerProcess(long modelId, String businessKey, String operation) {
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

    /** The definition a process instance runs ("procDefs": [{id, modelId, entityId, data: model JSON}]). */
    public static ProcessDefinitionInfo getProcessDefinitionInfoByProcInstId(long procInstId) {
        JSONObject inst = Store.find("procInsts", "id", procInstId);
        JSONObject def = inst == null ? null : Store.find("procDefs", "id", inst.get("procDefId"));
        if (def == null) {
            throw new KDBizException("流程实例不存在：" + procInstId);
        }
        ProcessDefinitionInfo info = new ProcessDefinitionInfo();
        info.setId(def.getLong("id"));
        info.setModelId(def.getLong("modelId"));
        info.setEntityId(def.getString("entityId"));
        info.setData(def.get("data") == null ? null : JSONObject.toJSONString(def.get("data")));
        return info;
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
