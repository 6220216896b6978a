// Stand-in for the Kingdee Cosmic platform: the metadata change log (a class here); records into store "metaLogs".
package kd.bos.service.metadata;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Store;

public class MetadataLogService {
    public void addMetaLog(String id, String number, int logType, long logId, int metaType) {
        JSONObject e = new JSONObject();
        e.put("id", id);
        e.put("number", number);
        e.put("logType", logType);
        e.put("logId", logId);
        e.put("metaType", metaType);
        JSONArray logs = Store.list("metaLogs");
        synchronized (logs) {
            logs.add(e);
        }
    }
}
