// Stand-in for the Kingdee Cosmic platform: workflow task records (seed "tasks": [{id, procInstId, activityId, userId, state}]).
package kd.bos.nocode.wf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.bos.nocode.restapi.api.model.ApprovalRecord;
import kd.bos.stub.Store;

public class NoCodeWfRecordApiService {
    public void completeTask(long taskId, String action) {
        JSONObject t = Store.find("tasks", "id", taskId);
        if (t == null || "completed".equals(t.getString("state"))) {
            throw new KDBizException("task not open: " + taskId);
        }
        t.put("state", "completed");
        t.put("action", action);
    }

    /** The approval records of a bill by process instance (seed "approvalRecords": [{procInstId, entityId, pkId, nodeId, handleState, flowChartStatus}]). */
    public Map<Long, List<ApprovalRecord>> getApprovalRecords(String entityId, String pkId) {
        Map<Long, List<ApprovalRecord>> out = new LinkedHashMap<>();
        for (Object o : Store.list("approvalRecords")) {
            JSONObject r = (JSONObject) o;
            if (String.valueOf(entityId).equals(r.getString("entityId")) && String.valueOf(pkId).equals(r.getString("pkId"))) {
                out.computeIfAbsent(r.getLong("procInstId"), k -> new ArrayList<>()).add(r.toJavaObject(ApprovalRecord.class));
            }
        }
        return out;
    }
}
