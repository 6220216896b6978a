// Stand-in for the Kingdee Cosmic platform: workflow info of bills (seed "procInsts": [{id, entityNumber, businessKey}], "wfLocks").
package kd.bos.nocode.wf;

import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Store;

public class NoCodeWfService {
    public void deleteWfInfoByEntityNumberAndBusinessKey(String entityNumber, String businessKey) {
        for (String list : new String[]{"procInsts", "wfLocks"}) {
            Store.list(list).removeIf(o -> entityNumber.equals(((JSONObject) o).getString("entityNumber"))
                    && businessKey.equals(((JSONObject) o).getString("businessKey")));
        }
    }
}
