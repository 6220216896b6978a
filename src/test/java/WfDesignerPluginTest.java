import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

/** The workflow designer plug-in through NoCodeHost, on the seed and model under wf/plugin. */
class WfDesignerPluginTest {
    private static final String DIR = "src/test/resources/wf/plugin/";

    private static JSONObject read(String name) {
        try {
            return JSON.parseObject(new String(Files.readAllBytes(Paths.get(DIR + name)), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject seed() {
        JSONObject seed = read("seed.json");
        for (String k : new String[]{"processModels", "procDefs"}) {
            seed.getJSONArray(k).getJSONObject(0).put("data", read("model.json"));
        }
        return seed;
    }

    /** Events in JSON with ' for "; a "content" of MODEL is the seeded model, else the model given. */
    static List<JSONObject> run(JSONObject seed, String params, String events, JSONObject content) {
        JSONArray evs = JSON.parseArray(events.replace('\'', '"'));
        for (Object e : evs) {
            if ("MODEL".equals(((JSONObject) e).get("content"))) {
                ((JSONObject) e).put("content", content == null ? read("model.json") : content);
            }
            ((JSONObject) e).put("key", "nocodewfdesigner");
        }
        JSONObject sc = JSON.parseObject(("{'context':{'userId':'1001'},'open':{'plugin':'kd.bos.nocode.wf.designer.NoCodeWfDesignerPlugin',"
                + "'formId':'bos_nocode_wfdesigner','params':" + params + ",'controls':{'nocodewfdesigner':"
                + "'kd.bos.nocode.ext.wf.control.NoCodeWfDesigner'}}}").replace('\'', '"'));
        sc.put("seed", seed);
        sc.put("events", evs);
        return NoCodeHost.run(sc);
    }

    static List<JSONObject> run(String events) {
        return run(seed(), "{'wfmodelId':'900001'}", events, null);
    }

    /** The first argument of each call of the client method. */
    static List<Object> calls(List<JSONObject> out, String method) {
        return out.stream().filter(o -> method.equals(o.getString("method")))
                .map(o -> o.getJSONArray("args") == null ? null : o.getJSONArray("args").get(0)).collect(Collectors.toList());
    }

    static List<String> notes(List<JSONObject> out) {
        return out.stream().filter(o -> "notification".equals(o.getString("kind")) || "exception".equals(o.getString("kind")))
                .map(o -> o.getString("message")).collect(Collectors.toList());
    }

    static JSONObject data(List<JSONObject> out, String method) {
        List<Object> c = calls(out, method);
        assertEquals(1, c.size(), out.toString());
        return (JSONObject) JSON.toJSON(c.get(0));
    }

    static JSONObject cell(JSONObject model, String id) {
        return (JSONObject) model.getJSONArray("cells").stream().filter(c -> id.equals(((JSONObject) c).getString("id"))).findFirst().get();
    }

    // issue 3, job 1
    @Test
    void openSendsTheModelTheExpressionMetaAndTheInitialSync() {
        List<JSONObject> out = run("[]");
        JSONArray args = out.stream().filter(o -> "open".equals(o.getString("method"))).findFirst().get().getJSONArray("args");
        assertEquals(28, args.getJSONObject(0).getJSONArray("cells").size());
        assertTrue(args.getJSONObject(1).getJSONObject("expression").containsKey("functionTypes"), args.getString(1));
        assertEquals("${model.id}", args.getJSONObject(2).getJSONObject("variables").getJSONArray("start1").getJSONObject(0).getString("value"));
        assertFalse(args.getJSONObject(2).containsKey("errors"));
        assertEquals("[targetFormId is empty]", notes(run(seed(), "{}", "[]", null)).toString());
        assertEquals("[找不到对应页面，请检查]", notes(run(seed(), "{'wfmodelId':'abc'}", "[]", null)).toString());
    }

    // issue 3, job 2
    @Test
    void aRunningInstanceOpensReadOnlyWithEachNodesHandleStatus() {
        List<JSONObject> out = run(seed(), "{'wfmodelId':'920001-1'}", "[]", null);
        JSONObject model = data(out, "open");
        assertEquals("running", cell(model, "audit1").getString("handleStatus"));
        assertEquals("todo", cell(model, "end1").getString("handleStatus"));
        assertEquals("920001", model.getString("procInstId"));
        assertTrue(out.stream().anyMatch(o -> "VIEW".equals(o.getString("status"))), out.toString());
    }

    // issue 3, job 3
    @Test
    void saveValidatesThenUpdatesOrPublishesAndTheNextOpenShowsIt() {
        JSONObject bad = read("model.json");
        cell(bad, "notify1").remove("name");
        List<JSONObject> out = run(seed(), "{'wfmodelId':'900001'}", "[{'type':'designerBarClick','barItemKey':'save','content':'MODEL'}]", bad);
        assertEquals("[存在有1条错误，请修复后再发布]", notes(out).toString());
        assertEquals("[{\"msg\":\"名称不能为空\",\"prop\":\"name\",\"type\":\"error\"}]",
                data(out, "setSyncData").getJSONObject("errors").getString("notify1"));
        assertEquals(1, calls(out, "closeWfSaveLoading").size());

        JSONObject seed = seed();
        out = run(seed, "{'wfmodelId':'900001'}", "[{'type':'designerBarClick','barItemKey':'save','content':'MODEL'}]", null);
        assertEquals("[更新成功]", notes(out).toString());
        assertEquals(1, seed.getJSONArray("procDefs").size());

        JSONObject changed = read("model.json");
        cell(changed, "notify1").put("content", "已办结");
        out = run(seed, "{'wfmodelId':'900001'}", "[{'type':'designerBarClick','barItemKey':'save','content':'MODEL'}]", changed);
        assertEquals("[发布成功]", notes(out).toString());
        assertEquals(2, seed.getJSONArray("procDefs").size());
        assertEquals("已办结", cell(data(run(seed, "{'id':'900001'}", "[]", null), "open"), "notify1").getString("content"));

        changed.getJSONArray("cells").removeIf(c -> "e14".equals(((JSONObject) c).getString("id")));
        cell(changed, "notify1").put("content", "再改");
        out = run(seed, "{'wfmodelId':'900001'}", "[{'type':'designerBarClick','barItemKey':'save','content':'MODEL'}]", changed);
        assertEquals("[存在有1条错误，请修复后再发布]", notes(out).toString());
        assertTrue(data(out, "setSyncData").getJSONObject("errors").getString("api1").contains("节点没有后续连线"), out.toString());
        assertEquals(2, seed.getJSONArray("procDefs").size());
    }

    // issue 3, job 4
    @Test
    void runNowSavesForTheTimerElseOnlyTriggers() {
        JSONObject seed = seed();
        List<JSONObject> out = run(seed, "{'wfmodelId':'900001'}", "[{'type':'designerBarClick','barItemKey':'save','param':{'pkid':'timer'},'content':'MODEL'},"
                + "{'type':'designerBarClick','barItemKey':'save','param':{'pkid':'2'}}]", null);
        assertEquals("[执行成功, 执行成功]", notes(out).toString());
        JSONArray insts = seed.getJSONArray("procInsts");
        assertEquals("timer", insts.getJSONObject(1).getString("operation"));
        assertEquals("bizOperate", insts.getJSONObject(2).getString("operation"));
        assertEquals("2", insts.getJSONObject(2).getString("businessKey"));
        assertEquals(2, calls(out, "closeWfSaveLoading").size());
    }

    // issue 3, job 5
    @Test
    void syncSendsTheListedNodesVariablesAndErrors() {
        JSONObject m = read("model.json");
        cell(m, "audit1").remove("participant");
        JSONObject d = data(run(seed(), "{'wfmodelId':'900001'}", "[{'type':'sync','nodeIds':['audit1'],'types':['variables','errors'],'content':'MODEL'}]", m), "setSyncData");
        assertEquals("[audit1]", d.getJSONObject("variables").keySet().toString());
        assertEquals("审批人不能为空", d.getJSONObject("errors").getJSONArray("audit1").getJSONObject(0).getString("msg"));
    }
}
