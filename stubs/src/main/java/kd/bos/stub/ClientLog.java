// Stand-in for the Kingdee Cosmic platform: what the views sent to the client, in order; the host prints and clears it after each step.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

public final class ClientLog {
    private static final List<JSONObject> SENT = new ArrayList<>();

    private ClientLog() {
    }

    /** Records one thing sent by a page: kind, then name/value pairs. */
    public static void add(String pageId, String kind, Object... pairs) {
        JSONObject j = new JSONObject(true);
        j.put("page", pageId);
        j.put("kind", kind);
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            j.put(String.valueOf(pairs[i]), pairs[i + 1]);
        }
        SENT.add(j);
    }

    public static List<JSONObject> drain() {
        List<JSONObject> out = new ArrayList<>(SENT);
        SENT.clear();
        return out;
    }
}
