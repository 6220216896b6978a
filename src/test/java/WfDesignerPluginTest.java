import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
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

    @Test
    void aRunningInstanceOpensReadOnlyWithEachNodesHandleStatus() {
        List<JSONObject> out = run(seed(), "{'wfmodelId':'920001-1'}", "[]", null);
        JSONObject model = data(out, "open");
        assertEquals("running", cell(model, "audit1").getString("handleStatus"));
        assertEquals("todo", cell(model, "end1").getString("handleStatus"));
        assertEquals("920001", model.getString("procInstId"));
        assertTrue(out.stream().anyMatch(o -> "VIEW".equals(o.getString("status"))), out.toString());
    }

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

        // a removed node or a changed trigger process publishes; a reference query not yet chosen is an error, not a crash
        String save = "[{'type':'designerBarClick','barItemKey':'save','content':'MODEL'}]";
        JSONObject fewer = read("model.json");
        fewer.getJSONArray("cells").removeIf(c -> Arrays.asList("api1", "e14").contains(((JSONObject) c).getString("id")));
        cell(fewer, "e13").put("target", "end1");
        assertEquals("[发布成功]", notes(run(seed(), "{'wfmodelId':'900001'}", save, fewer)).toString());
        JSONObject trigger = read("model.json");
        cell(trigger, "update1").put("triggerProcess", "900002");
        assertEquals("[发布成功]", notes(run(seed(), "{'wfmodelId':'900001'}", save, trigger)).toString());
        JSONObject rela = read("model.json");
        cell(rela, "query1").put("queryModel", "byrela");
        assertEquals("refbillField", data(run(seed(), "{'wfmodelId':'900001'}", save, rela), "setSyncData").getJSONObject("errors")
                .getJSONArray("query1").getJSONObject(0).getString("prop"));
        // publish errors: the start node keeps its own beside those of nodes the walk does not reach
        JSONObject cut = read("model.json");
        cut.put("name", "订单审批2");
        cut.getJSONArray("cells").removeIf(c -> Arrays.asList("e1", "e14").contains(((JSONObject) c).getString("id")));
        assertEquals(2, data(run(seed(), "{'wfmodelId':'900001'}", save, cut), "setSyncData").getJSONObject("errors").getJSONArray("start1").size());
    }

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

    @Test
    void syncSendsTheListedNodesVariablesAndErrors() {
        JSONObject m = read("model.json");
        cell(m, "audit1").remove("participant");
        JSONObject d = data(run(seed(), "{'wfmodelId':'900001'}", "[{'type':'sync','nodeIds':['audit1'],'types':['variables','errors'],'content':'MODEL'}]", m), "setSyncData");
        assertEquals("[audit1]", d.getJSONObject("variables").keySet().toString());
        assertEquals("审批人不能为空", d.getJSONObject("errors").getJSONArray("audit1").getJSONObject(0).getString("msg"));
    }

    @Test
    void propertyPickersSendTheFormsFieldsAndTheRefBillTreeOrList() {
        List<JSONObject> out = run("[{'type':'propertyClick','metaType':'refbillProps','propertName':'nc_kind'},"
                + "{'type':'propertyClick','metaType':'refbilltype','param':{'showTree':'true','ignoreCosmicForm':'true'}},"
                + "{'type':'propertyClick','propertName':'formId','param':{'search':'类'}},{'type':'propertyClick','metaType':'refbillProps'}]");
        assertEquals("ref", ((JSONArray) JSON.toJSON(calls(out, "setRefbillProps").get(0))).getJSONObject(1).getJSONObject("option").getString("editorType"));
        assertEquals("[nc_order, nc_kind]", data(out, "setRefBillTreeData").getJSONArray("children").getJSONObject(0).getJSONArray("children")
                .stream().map(c -> ((JSONObject) c).getString("value")).collect(Collectors.toList()).toString());
        assertEquals("类别", data(out, "setRefBillData").getJSONArray("data").getJSONObject(0).getString("name"));
        assertEquals(3, out.stream().filter(o -> o.getString("step").startsWith("event")).count());
    }

    @Test
    void dataQueryAndFilterLookUpAnswerFromTheFormsRecords() {
        List<JSONObject> out = run("[{'type':'query','formId':'nc_order','param':{'search':'采购','page_no':2,'page_size':1}},"
                + "{'type':'query','formId':'nc_order','param':{'filter':[{'field':'nc_applicant.name','op':'=','value':'李四'}]}},"
                + "{'type':'getFilterItemLook','formId':'nc_order','param':{'fieldName':'nc_dept'}}]");
        List<Object> q = calls(out, "setQuery");
        JSONObject page = ((JSONObject) JSON.toJSON(q.get(0))).getJSONObject("data");
        assertEquals("[2, true, 3]", "[" + page.getIntValue("totalCount") + ", " + page.getBooleanValue("lastPage") + ", "
                + page.getJSONArray("rows").getJSONObject(0).getIntValue("id") + "]");
        assertEquals("出差北京", ((JSONObject) JSON.toJSON(q.get(1))).getJSONObject("data").getJSONArray("rows").getJSONObject(0).getString("nc_title"));
        assertEquals("[{\"value\":\"2001\",\"name\":\"研发部\"},{\"value\":\"2002\",\"name\":\"销售部\"}]", data(out, "filterItemLook").getString("data"));
    }

    // the fixed menus, then the ancestors of the target through the gateway's join
    @Test
    void approverMenuListsTheFixedMenusAndTheAncestorAuditAndFormNodes() {
        JSONArray menus = data(run("[{'type':'participantMenu','nodeId':'notify1','content':'MODEL'}]"), "approverMenu").getJSONArray("data");
        List<String> ids = menus.stream().map(m -> ((JSONObject) m).getString("formNumber")).collect(Collectors.toList());
        assertEquals("[bos_user, bos_adminorg, bos_adminorg, appRole]", ids.subList(0, 4).toString());
        assertEquals("[auditNode, nc_order, nc_order]", ids.subList(4, ids.size()).stream().sorted().collect(Collectors.toList()).toString());
        assertEquals(4, data(run("[{'type':'participantMenu','nodeId':'userInput1','content':'MODEL'}]"), "approverMenu")
                .getJSONArray("data").size() - 1);
    }

    @Test
    void approverCandidatesAreSearchedAndPaged() {
        List<JSONObject> out = run("[{'type':'queryParticipantData','approverType':'user','formNumber':'bos_user','param':{'page_no':1,'page_size':2}},"
                + "{'type':'queryParticipantData','approverType':'node','formNumber':'auditNode','nodeId':'audit1','param':{'page_no':1,'page_size':5},'content':'MODEL'},"
                + "{'type':'queryParticipantData','approverType':'node','formNumber':'nc_order','nodeId':'userInput1','param':{'page_no':1,'page_size':3,'search':'部'}},"
                + "{'type':'queryParticipantData','approverType':'appRole','param':{'page_no':2,'page_size':1}}]");
        List<JSONObject> pages = calls(out, "setQuery").stream().map(o -> ((JSONObject) JSON.toJSON(o)).getJSONObject("data")).collect(Collectors.toList());
        assertEquals("[3, 1, 2, 2]", pages.stream().map(p -> p.getString("totalCount")).collect(Collectors.toList()).toString());
        assertEquals("audit1Assignee", pages.get(1).getJSONArray("rows").getJSONObject(0).getString("id"));
        assertEquals("[nc_dept$org, nc_dept$org_manager]", pages.get(2).getJSONArray("rows").stream()
                .map(r -> ((JSONObject) r).getString("id")).sorted().collect(Collectors.toList()).toString());
        assertEquals("管理员", pages.get(3).getJSONArray("rows").getJSONObject(0).getString("roleName"));
    }

    @Test
    void listConfigFieldTreeTriggerProcessesAndIpList() {
        List<JSONObject> out = run("[{'type':'listconfig','formId':'nc_kind'},{'type':'listconfig','formId':'nope'},"
                + "{'type':'listTreeConfig','formId':'nc_kind'},{'type':'getTriggerProcess','formId':'nc_order'},{'type':'getNoCodeIpList'}]");
        assertEquals("[name, nc_parent]", data(out, "setListConfig").getJSONObject("data").getJSONArray("columns").stream()
                .map(c -> ((JSONObject) c).getString("key")).collect(Collectors.toList()).toString());
        assertTrue(data(out, "setListTreeConfig").getJSONArray("data").getJSONObject(1).getJSONObject("option").getBooleanValue("refSelf"));
        assertEquals("订单审批", ((JSONArray) JSON.toJSON(calls(out, "setTriggerProcess").get(0))).getJSONObject(0).getString("name"));
        assertEquals("[203.0.113.10,203.0.113.11,203.0.113.12]", calls(out, "setNoCodeIpList").toString());
        JSONArray order = data(run("[{'type':'listTreeConfig','formId':'nc_order'}]"), "setListTreeConfig").getJSONArray("data");
        assertEquals("nc_kind.nc_parent", order.getJSONObject(4).getJSONObject("option").getJSONArray("children").getJSONObject(1).getString("id"));
    }

    @Test
    void addNewRefShowsTheNestedBillOnlyForAnInputGrantOnANoCodeBill() {
        List<JSONObject> out = run("[{'type':'addNewRef','formId':'nc_order'},{'type':'addNewRef','formId':'nc_kind'},{'type':'addNewRef','formId':'ext_form'}]");
        JSONObject shown = out.stream().filter(o -> "showForm".equals(o.getString("kind"))).findFirst().get();
        assertEquals("bos_nocode_bill_nested2 Modal ADDNEW", shown.getString("formId") + " " + shown.getString("showType") + " " + shown.getString("status"));
        JSONObject p = shown.getJSONObject("params");
        assertEquals("bos.nocode nc_order wfAddRef ADDNEW", p.getString("ServiceAppId") + " " + p.getString("targetFormId") + " "
                + p.getString("nestedType") + " " + p.getString("Status"));
        assertEquals("[权限不足, 该表单暂时无法新增]", notes(out).toString());
    }

    // against a server on 127.0.0.1
    @Test
    void testApiSendsTheRequestAndTypesTheResponseFields() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/one", x -> reply(x, "{\"name\":\"a\",\"n\":2,\"tags\":[1],\"got\":\"" + x.getRequestHeaders().getFirst("X-Key") + "\"}"));
        server.createContext("/many", x -> reply(x, "{\"data\":{\"list\":[{\"id\":7,\"body\":\"" + new String(readAll(x), StandardCharsets.UTF_8).length() + "\"}]}}"));
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            List<JSONObject> out = run("[{'type':'testApi','node':{'id':'api1','name':'调接口','method':'GET','url':'" + base + "/one@@显示','timeout':5,"
                    + "'queryNumber':'single','requestHeader':[{'name':'X-Key','value':'k1'}]}},"
                    + "{'type':'testApi','node':{'id':'api2','name':'多条','method':'POST','url':'" + base + "/many','timeout':5,'queryNumber':'multi',"
                    + "'multiArgName':'data.list','requestBody':{'enctype':'json','json':'{}'}}},"
                    + "{'type':'testApi','node':{'id':'api3','name':'','method':'GET','url':'ftp://x','timeout':5}}]");
            List<JSONObject> replies = calls(out, "setTestApi").stream().map(o -> (JSONObject) JSON.toJSON(o)).collect(Collectors.toList());
            assertEquals(2, replies.size(), out.toString());
            assertEquals(200, replies.get(0).getJSONObject("requestInfo").getIntValue("statusCode"));
            assertTrue(replies.get(0).getJSONArray("header").stream().anyMatch(h -> "Content-type".equalsIgnoreCase(((JSONObject) h).getString("name"))));
            assertEquals("[got=k1 文本, n=2 数值, name=a 文本, tags=[1] 数组]", fields(replies.get(0)));
            assertEquals("[body=2 文本, id=7 数值]", fields(replies.get(1)));
            assertEquals(1, notes(out).size(), out.toString());
        } finally {
            server.stop(0);
        }
        List<JSONObject> down = run("[{'type':'testApi','node':{'id':'api4','name':'断','method':'GET','url':'http://127.0.0.1:1/x','timeout':5,'queryNumber':'single'}}]");
        assertTrue(notes(down).toString().contains("请求失败"), down.toString());
    }

    private static String fields(JSONObject reply) {
        return reply.getJSONArray("body").stream().map(o -> (JSONObject) o)
                .map(b -> b.getString("name") + "=" + b.getString("value") + " " + b.getString("type")).sorted().collect(Collectors.toList()).toString();
    }

    private static byte[] readAll(com.sun.net.httpserver.HttpExchange x) throws IOException {
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[256];
        for (int n; (n = x.getRequestBody().read(buf)) > 0; ) {
            b.write(buf, 0, n);
        }
        return b.toByteArray();
    }

    private static void reply(com.sun.net.httpserver.HttpExchange x, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().add("Content-Type", "application/json");
        x.sendResponseHeaders(200, b.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(b);
        }
    }

    // rules: a quote in the search is matched as text (no role has one); a bar key other than save is not implemented
    @Test
    void searchWithAQuoteFindsNoneAndAnUnknownBarKeyThrows() {
        List<JSONObject> out = run("[{'type':'queryParticipantData','approverType':'appRole','param':{'page_no':1,'page_size':5,'search':'a\\u0027b'}},"
                + "{'type':'designerBarClick','barItemKey':'publish'}]");
        List<String> types = out.stream().filter(o -> "exception".equals(o.getString("kind"))).map(o -> o.getString("type")).collect(Collectors.toList());
        assertEquals("[org.apache.commons.lang.NotImplementedException]", types.toString());
        assertEquals(0, data(out, "setQuery").getJSONObject("data").getIntValue("totalCount"));
        assertTrue(calls(out, "closeWfSaveLoading").isEmpty());
    }
}
