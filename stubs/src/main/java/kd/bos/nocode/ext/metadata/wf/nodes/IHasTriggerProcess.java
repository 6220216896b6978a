// Stand-in for the Kingdee Cosmic platform: a workflow node that may trigger other processes.
package kd.bos.nocode.ext.metadata.wf.nodes;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Store;

public interface IHasTriggerProcess {
    /** Ids of the processes to trigger, comma separated. */
    String getTriggerProcess();

    /** The names of the triggered processes (seed "processModels": {id, name, entityId}) of the form, comma separated. */
    default String getTriggerProcessDisp(String formId) {
        String ids = getTriggerProcess();
        if (ids == null || ids.isEmpty()) {
            return ids;
        }
        List<String> names = new ArrayList<>();
        for (String id : ids.split(",")) {
            JSONObject p = Store.find("processModels", "id", id);
            if (p != null && (p.getString("entityId") == null || p.getString("entityId").equalsIgnoreCase(formId))) {
                Object name = p.get("name");
                names.add(name instanceof JSONObject ? ((JSONObject) name).getString("zh_CN") : String.valueOf(name));
            } else {
                names.add(id);
            }
        }
        return String.join(",", names);
    }
}
