// Stand-in for the Kingdee Cosmic platform: the message center (seed "messageChannels": [{number, name, enable}]).
package kd.bos.servicehelper.workflow;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Store;

public final class MessageCenterServiceHelper {
    private MessageCenterServiceHelper() {
    }

    /** The enabled channels: number -> name. */
    public static Map<String, Object> getEnableChannel() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Object o : Store.list("messageChannels")) {
            JSONObject c = (JSONObject) o;
            if (c.getBooleanValue("enable")) {
                out.put(c.getString("number"), c.getString("name"));
            }
        }
        return out;
    }
}
