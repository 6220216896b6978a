// Stand-in for the Kingdee Cosmic platform: the app log service (a class here, so a service factory can create it); records into store "appLogs".
package kd.bos.log.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.stub.Store;

public class ILogService {
    public void addLog(AppLogInfo info) {
        JSONArray logs = Store.list("appLogs");
        synchronized (logs) {
            logs.add(JSON.toJSON(info));
        }
    }
}
