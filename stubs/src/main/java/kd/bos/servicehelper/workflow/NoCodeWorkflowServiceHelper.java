// Stand-in for the Kingdee Cosmic platform: workflow services over the store ("processModels", "procInsts", "tasks").
package kd.bos.servicehelper.workflow;

import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.bos.stub.Store;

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
}
