// Stand-in for the Kingdee Cosmic platform: workflow helpers; a bill's lock from the store ("wfLocks": [{entityNumber, businessKey, status}]).
package kd.bos.nocode.ext.util;

import com.alibaba.fastjson.JSONObject;

import kd.bos.nocode.constant.WfConsts.WfLockStatusEnum;
import kd.bos.stub.Store;

public final class WfProcessUtils {
    private WfProcessUtils() {
    }

    public static WfLockStatusEnum getWfLockStatus(String formId, Object pk) {
        for (Object o : Store.list("wfLocks")) {
            JSONObject l = (JSONObject) o;
            if (pk != null && String.valueOf(formId).equals(l.getString("entityNumber"))
                    && String.valueOf(pk).equals(l.getString("businessKey")) && "LOCKED".equals(l.getString("status"))) {
                return WfLockStatusEnum.LOCKED;
            }
        }
        return WfLockStatusEnum.UNLOCKED;
    }
}
