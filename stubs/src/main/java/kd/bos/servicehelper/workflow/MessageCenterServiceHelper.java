// Stand-in for the Kingdee Cosmic platform: the message channels switched on (seed "messageChannels": ["sms", "email" ...]).
package kd.bos.servicehelper.workflow;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.stub.Store;

public final class MessageCenterServiceHelper {
    private MessageCenterServiceHelper() {
    }

    /** The enabled channels by number. */
    public static Map<String, Object> getEnableChannel() {
        Map<String, Object> out = new LinkedHashMap<>();
        Store.list("messageChannels").forEach(c -> out.put(String.valueOf(c), c));
        return out;
    }
}
