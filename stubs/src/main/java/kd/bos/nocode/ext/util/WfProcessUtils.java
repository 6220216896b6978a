// Stand-in for the Kingdee Cosmic platform: workflow helpers; a bill's lock from the store ("wfLocks": [{entityNumber, businessKey, status}]).
package kd.bos.nocode.ext.util;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.nocode.constant.WfConsts.WfLockStatusEnum;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeApiInvoke;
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

    /** A value with variables is "real@@display"; the real part (the text before the first "@@"). */
    public static String removeVarSuffix(String text) {
        int i = text == null ? -1 : text.indexOf("@@");
        return i < 0 ? text : text.substring(0, i);
    }

    /** Node ids carry their type as prefix: a user input node's id starts with "userInput". */
    public static boolean isUserInputNode(String nodeId) {
        return nodeId != null && nodeId.toLowerCase().startsWith("userinput");
    }

    public static boolean isOAuth2Node(NoCodeWfNodeApiInvoke node) {
        return "oauth2".equalsIgnoreCase(node.getAuthType());
    }

    public static boolean isBasicAuthNode(NoCodeWfNodeApiInvoke node) {
        return "basic".equalsIgnoreCase(node.getAuthType());
    }

    /** A body that is not what the node expects, shown as one field. */
    public static Map<String, Object> buildErrorBodyMap(String body) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("body", body);
        return m;
    }
}
