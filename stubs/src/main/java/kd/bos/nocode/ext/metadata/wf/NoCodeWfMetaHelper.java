// Stand-in for the Kingdee Cosmic platform: reads and writes a no-code workflow model as a map / JSON.
package kd.bos.nocode.ext.metadata.wf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.nocode.ext.metadata.wf.edges.NoCodeWfSequenceEdge;
import kd.bos.nocode.ext.metadata.wf.nodes.*;

/**
 * The model map: {id, name, key, needPublishNewVersion?, procInstId?, cells: [...]}; each cell carries "type",
 * which picks its class (TYPES). Properties a class does not know are kept and written back.
 */
public final class NoCodeWfMetaHelper {
    public static final String TYPE = "type";
    private static final Map<String, Class<? extends NoCodeWfGraphCell>> TYPES = new LinkedHashMap<>();

    static {
        TYPES.put("start", NoCodeWfNodeStart.class);
        TYPES.put("end", NoCodeWfNodeEnd.class);
        TYPES.put("audit", NoCodeWfNodeAudit.class);
        TYPES.put("notify", NoCodeWfNodeNotify.class);
        TYPES.put("calculate", NoCodeWfNodeCalculate.class);
        TYPES.put("updateBill", NoCodeWfNodeUpdateBill.class);
        TYPES.put("newBill", NoCodeWfNodeNewBill.class);
        TYPES.put("queryData", NoCodeWfNodeQueryData.class);
        TYPES.put("gateway", NoCodeWfNodeGateway.class);
        TYPES.put("judge", NoCodeWfNodeJudge.class);
        TYPES.put("userInput", NoCodeWfNodeUserInput.class);
        TYPES.put("apiInvoke", NoCodeWfNodeApiInvoke.class);
        TYPES.put("sequenceEdge", NoCodeWfSequenceEdge.class);
    }

    private NoCodeWfMetaHelper() {
    }

    public static NoCodeWfMetaData deserializeFromMap(Map<String, Object> map, Object unused) {
        JSONObject j = copy(map);
        NoCodeWfMetaData meta = new NoCodeWfMetaData();
        meta.setId(j.getString("id"));
        meta.setName(j.getString("name"));
        meta.setKey(j.getString("key"));
        meta.setNeedPublishNewVersion(j.getBooleanValue("needPublishNewVersion"));
        meta.setProcInstId(j.getString("procInstId"));
        List<NoCodeWfGraphCell> cells = new ArrayList<>();
        JSONArray a = j.getJSONArray("cells");
        for (int i = 0; a != null && i < a.size(); i++) {
            cells.add(readCell(a.getJSONObject(i)));
        }
        meta.cells(cells);
        meta.read(j);
        return meta;
    }

    public static Map<String, Object> serializeToMap(NoCodeWfMetaData meta) {
        JSONObject out = new JSONObject(true);
        if (meta.read() != null) {
            out.putAll(meta.read());
        }
        put(out, "id", meta.getId());
        put(out, "name", meta.getName());
        put(out, "key", meta.getKey());
        if (meta.isNeedPublishNewVersion() || out.containsKey("needPublishNewVersion")) {
            out.put("needPublishNewVersion", meta.isNeedPublishNewVersion());
        }
        put(out, "procInstId", meta.getProcInstId());
        JSONArray cells = new JSONArray();
        for (NoCodeWfGraphCell c : meta.cells()) {
            cells.add(writeCell(c));
        }
        out.put("cells", cells);
        return out;
    }

    public static String serializeToString(NoCodeWfMetaData meta) {
        return JSON.toJSONString(serializeToMap(meta));
    }

    public static String serializeToString(NoCodeWfNode node) {
        return JSON.toJSONString(writeCell(node));
    }

    public static NoCodeWfNodeStart getStartNode(NoCodeWfMetaData meta) {
        for (NoCodeWfNode n : meta.getNodes()) {
            if (n instanceof NoCodeWfNodeStart) {
                return (NoCodeWfNodeStart) n;
            }
        }
        return null;
    }

    private static NoCodeWfGraphCell readCell(JSONObject j) {
        Class<? extends NoCodeWfGraphCell> type = TYPES.get(j.getString(TYPE));
        if (type == null) {
            type = j.containsKey("source") ? NoCodeWfEdge.class : NoCodeWfNode.class;
        }
        JSONObject bean = new JSONObject(new LinkedHashMap<>(j));
        Object disp = bean.remove("disp");
        NoCodeWfGraphCell cell = bean.toJavaObject(type);
        if (disp instanceof JSONObject && cell instanceof NoCodeWfNode) {
            ((NoCodeWfNode) cell).setDisp((NoCodeWfNode) ((JSONObject) disp).toJavaObject(type));
        }
        cell.read(j);
        return cell;
    }

    private static JSONObject writeCell(NoCodeWfGraphCell cell) {
        JSONObject out = new JSONObject(true);
        if (cell.read() != null) {
            out.putAll(cell.read());
        }
        ((JSONObject) JSON.toJSON(cell)).forEach((k, v) -> put(out, k, v));
        TYPES.forEach((code, c) -> {
            if (c == cell.getClass()) {
                out.put(TYPE, code);
            }
        });
        return copy(out);
    }

    private static void put(JSONObject out, String k, Object v) {
        if (v == null) {
            out.remove(k);
        } else {
            out.put(k, v);
        }
    }

    /** A deep copy as fastjson objects, keys in order, nulls left out. */
    private static JSONObject copy(Map<String, Object> map) {
        return JSON.parseObject(JSON.toJSONString(map), Feature.OrderedField);
    }
}
