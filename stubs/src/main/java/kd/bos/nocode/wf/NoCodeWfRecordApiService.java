// Stand-in for the Kingdee Cosmic platform: workflow task records (seed "tasks": [{id, procInstId, activityId, userId, state}]).
package kd.bos.nocode.wf;

import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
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
}
