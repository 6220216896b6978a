/*
 * Drives the bill container plugin through scenarios that NoCodeHost runs, and asserts on the
 * ordered output records and on the Store afterwards. run merges the shared bill seed with a
 * scenario's own seed and supplies a default user context. bc wraps container params and an event
 * list into a scenario that opens form ctr under parent op. first, last, message and row read the
 * records and the stored bills back. Tests cover opening by status, user tasks, saving, copying,
 * deleting, editing, closing, business buttons, share input and nested feedback.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Store;

class BillContainerTest {
    /** Runs a scenario with the bill seed (user 1001 unless the scenario gives a context). */
    static List<JSONObject> run(String scenario) {
        JSONObject s = JSON.parseObject(scenario);
        JSONObject seed;
        try {
            // The path is relative to the working directory, so tests must run from the project
            // root.
            seed = JSON.parseObject(new String(Files.readAllBytes(Paths.get("src/test/resources/bill/seed.json")), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        JSONObject extra = s.containsKey("seed") ? s.getJSONObject("seed") : new JSONObject();
        // Scenario bills are merged per entity, and an entity's array replaces the file's array
        // whole. For example, the share-record seed adds bos_nocode_share_record without touching
        // nc_order.
        seed.getJSONObject("bills").putAll(extra.containsKey("bills") ? extra.getJSONObject("bills") : new JSONObject());
        // "bills" is removed so the next putAll cannot overwrite the merged bills map with the
        // partial one.
        extra.remove("bills");
        seed.putAll(extra);
        s.put("seed", seed);
        // A scenario's context replaces the default entirely. {'userId':'1002'} therefore carries
        // no loginIP or userAgent.
        if (!s.containsKey("context")) {
            s.put("context", JSON.parseObject("{\"userId\":\"1001\",\"loginIP\":\"10.0.0.8\",\"userAgent\":\"Mozilla/5.0\"}"));
        }
        return NoCodeHost.run(s);
    }

    /** The records of a kind ("action:name" for one action), first or last; null when none. */
    static JSONObject first(List<JSONObject> out, String kind) {
        return out.stream().filter(o -> matches(o, kind)).findFirst().orElse(null);
    }

    static JSONObject last(List<JSONObject> out, String kind) {
        // reduce keeps the right-hand element, giving the last match, or null when nothing
        // matches.
        return out.stream().filter(o -> matches(o, kind)).reduce((a, b) -> b).orElse(null);
    }

    private static boolean matches(JSONObject o, String kind) {
        // "action:setPkId" matches kind action with name setPkId. A bare "notification" matches
        // that kind with any name.
        String[] k = kind.split(":");
        return k[0].equals(o.getString("kind")) && (k.length == 1 || k[1].equals(o.getString("name")));
    }

    static JSONObject row(String entity, long id) {
        // Reads the current bills map, so it sees the state left by the last run. It returns null
        // when no row has that id.
        return (JSONObject) Store.map("bills").getJSONArray(entity).stream()
                .filter(o -> ((JSONObject) o).getLongValue("id") == id).findFirst().orElse(null);
    }

    /**
     * Context for the anonymous share-input cases: user 0, a fixed IP, and a share id carried in
     * the query string.
     */
    private static final String ANON = ",'context':{'userId':'0','loginIP':'10.0.0.9','queryString':'noCodeShareId=s1_x7'}";
    private static final String NEW_ORDER = "{'type':'setValue','form':'nc_order','key':'billno','value':'SO-9'}";
    /**
     * Ends with the handler key open, so callers append the quoted user id, as in TASK + "'1001'".
     */
    private static final String TASK = "'procInstId':'501','userTaskActivityId':'input1','userTaskBusinessKey':'2','userTaskCurrentUserId':";

    /** Opens the container with these params (single quotes for double), delivers the events; extra is more scenario. */
    private static List<JSONObject> bc(String params, String events, String extra) {
        // Every single quote becomes a double quote, so no param, event or extra value can contain
        // an apostrophe.
        return run(("{'open':{'plugin':'kd.bos.nocode.form.NoCodeBillContainerPlugin','formId':'ctr','parent':'op','params':{" + params
                + "}},'events':[" + events + "]" + extra + "}").replace('\'', '"'));
    }

    private static List<JSONObject> bc(String params, String events) {
        return bc(params, events, "");
    }

    private static String message(List<JSONObject> out) {
        JSONObject n = last(out, "notification");
        return n == null ? null : n.getString("message");
    }

    private static String click(String... keys) {
        StringBuilder b = new StringBuilder();
        for (String k : keys) {
            // Commas go only between entries: click("a","b") gives
            // "{'type':'click','key':'a'},{'type':'click','key':'b'}".
            b.append(b.length() == 0 ? "" : ",").append("{'type':'click','key':'").append(k).append("'}");
        }
        return b.toString();
    }

    @Test
    void opensTheBillWithItsStatusOrRefuses() {
        List<JSONObject> out = bc("'targetFormId':'nc_order','pkId':'1'", "");
        assertEquals("EDIT", first(out, "showForm").getString("status"));
        assertEquals("contentpanel", first(out, "showForm").getString("targetKey"));
        assertEquals("SO-1", first(out, "bindData").getJSONObject("data").getString("billno"));
        // Lowercase 'copy' still opens as ADDNEW, and the bound data has the bill's fields but no
        // id.
        out = bc("'targetFormId':'nc_order','pkId':'1','Status':'copy'", "");
        assertEquals("ADDNEW", first(out, "bindData").getString("status"));
        assertEquals("{\"billno\":\"SO-1\",\"amount\":10,\"customer\":{\"id\":11,\"name\":\"ACME\",\"city\":\"Berlin\"}}",
                JSON.toJSONString(first(out, "bindData").get("data")));
        out = bc("'targetFormId':'nc_order','pkId':'99'", "");
        assertEquals("数据不存在", message(out));
        assertNull(first(out, "showForm"));
        // Only the extra context's user differs here, so the missing add grant refuses the open
        // and no form is shown.
        out = bc("'targetFormId':'nc_order','Status':'ADDNEW'", "", ",'context':{'userId':'1002'}");
        assertEquals("权限不足", message(out));
        assertNull(first(out, "showForm"));
        // Bill 2 is under a workflow lock. It opens in VIEW with a notice, and a visible record
        // for operatepanel is also emitted.
        out = bc("'targetFormId':'nc_order','pkId':'2'", "");
        assertEquals("流程锁定中，不可编辑", message(out));
        assertEquals("VIEW", first(out, "showForm").getString("status"));
        assertEquals("[\"operatepanel\"]", JSON.toJSONString(first(out, "visible").get("keys")));
    }

    @Test
    void userTaskTakesTheFormFromTheUserInputNodeAndKeepsEditDespiteTheLock() {
        List<JSONObject> out = bc(TASK + "'1001'", "");
        assertEquals("nc_order", first(out, "showForm").getString("formId"));
        assertEquals("EDIT", first(out, "showForm").getString("status"));
        assertEquals("SO-2", first(out, "bindData").getJSONObject("data").getString("billno"));
        out = bc(TASK + "'1002'", "");
        assertEquals("VIEW", first(out, "showForm").getString("status"));
        // 10011 starts with the handler id 1001 but is still treated as a non-handler, so the
        // match must be exact.
        out = bc(TASK + "'10011'", "");
        assertEquals("VIEW", first(out, "showForm").getString("status"));
    }

    @Test
    void saveRunsTheOperationAndSetsThePk() {
        List<JSONObject> out = bc("'targetFormId':'nc_order'", NEW_ORDER + "," + click("btnsave"));
        // The setPkId value is a list, and its first element is the new primary key as text.
        String pk = ((List<?>) last(out, "action:setPkId").get("value")).get(0).toString();
        assertEquals("SO-9", row("nc_order", Long.parseLong(pk)).getString("billno"));
        assertEquals("保存成功", message(out));
        // An iPhone user agent swaps the plain notification for a removal of ShowNotificationMsg
        // plus a mobSaveSuccess action.
        out = bc("'targetFormId':'nc_order'", NEW_ORDER + "," + click("btnsave"), ",'context':{'userId':'1001','userAgent':'Mozilla/5.0 (iPhone)'}");
        assertEquals("ShowNotificationMsg", first(out, "removeAction:ShowNotificationMsg").getString("name"));
        assertNotNull(first(out, "action:mobSaveSuccess"));
        // Submitting without billno stops at the required-field message, and no pk is set.
        out = bc("'targetFormId':'nc_order'", click("btnsubmit"));
        assertEquals("请填写“billno”", message(out));
        assertNull(first(out, "action:setPkId"));
    }

    @Test
    void saveOnAUserTaskCompletesTheTaskOnlyForItsHandler() {
        List<JSONObject> out = bc(TASK + "'1001'", click("btnsave"));
        assertEquals("[\"2\"]", JSON.toJSONString(last(out, "action:setPkId").get("value")));
        assertEquals("completed", Store.find("tasks", "id", 700).getString("state"));
        assertEquals("handle", Store.find("tasks", "id", 700).getString("action"));
        // A non-handler is refused, and task 700 has no state after this run.
        out = bc(TASK + "'1002'", click("btnsave"), ",'context':{'userId':'1002'}");
        assertEquals("您已经不是任务的处理人，不能操作", message(out));
        assertEquals(null, Store.find("tasks", "id", 700).getString("state"));
    }

    @Test
    void saveAndNewNewSaveAndCopyAndCopy() {
        List<JSONObject> out = bc("'targetFormId':'nc_order'", NEW_ORDER + "," + click("btnsaveandnew"));
        // With no pk, save-and-new stores the bill under id 100000 and then clears the view to
        // empty data.
        assertEquals("SO-9", row("nc_order", 100000).getString("billno"));
        assertEquals("{}", JSON.toJSONString(last(out, "updateView").get("data")));
        out = bc("'targetFormId':'nc_order','pkId':'1'", click("btnnew"));
        assertEquals("{}", JSON.toJSONString(last(out, "updateView").get("data")));
        // On bill 1, save-and-copy overwrites row 1 with SO-9. The view then holds a copy carrying
        // the new billno but no id.
        out = bc("'targetFormId':'nc_order','pkId':'1'", NEW_ORDER + "," + click("btnsaveandcopy"));
        assertEquals("SO-9", row("nc_order", 1).getString("billno"));
        assertFalse(last(out, "updateView").getJSONObject("data").containsKey("id"));
        assertEquals("SO-9", last(out, "updateView").getJSONObject("data").getString("billno"));
        out = bc("'targetFormId':'nc_order','pkId':'1','Status':'view'", click("btncopy"));
        assertEquals("SO-1", last(out, "updateView").getJSONObject("data").getString("billno"));
        assertFalse(last(out, "updateView").getJSONObject("data").containsKey("id"));
        // Each of the four clicks is refused for user 1002, which gives exactly four refusal
        // messages.
        out = bc("'targetFormId':'nc_order','pkId':'1','Status':'view'", click("btncopy", "btnnew", "btnsaveandnew", "btnsaveandcopy"),
                ",'context':{'userId':'1002'}");
        assertEquals(4, out.stream().filter(o -> "权限不足".equals(o.getString("message"))).count());
        // With a process instance and user 1003, the three save variants are all refused, and row
        // 1 keeps SO-1.
        out = bc("'targetFormId':'nc_order','pkId':'1','procInstId':'500'", NEW_ORDER + "," + click("btnsave", "btnsaveandcopy", "btnsaveandnew"),
                ",'context':{'userId':'1003'}");
        assertEquals(3, out.stream().filter(o -> "权限不足".equals(o.getString("message"))).count());
        assertEquals("SO-1", row("nc_order", 1).getString("billno"));
    }

    @Test
    void deleteNeedsTheGrantAndNoLockAndRemovesTheWorkflowInfo() {
        // A successful delete closes the window. It removes both the bill row and process instance
        // 500.
        List<JSONObject> out = bc("'targetFormId':'nc_order','pkId':'1'", click("btndel"));
        assertEquals("删除成功", message(out));
        assertNotNull(last(out, "action:closeWindow"));
        assertNull(row("nc_order", 1));
        assertNull(Store.find("procInsts", "id", 500));
        // The locked bill 2 keeps its row and instance 501, and the status is re-sent as VIEW.
        out = bc("'targetFormId':'nc_order','pkId':'2','Status':'view'", click("btndel"));
        assertEquals("流程锁定中，不可删除", message(out));
        assertEquals("VIEW", last(out, "status").getString("status"));
        assertTrue(row("nc_order", 2) != null && Store.find("procInsts", "id", 501) != null);
        out = bc("'targetFormId':'nc_order','pkId':'1','Status':'view'", click("btndel"), ",'context':{'userId':'1002'}");
        assertEquals("权限不足", message(out));
    }

    @Test
    void editReloadsTheBillHidesFieldsAndSetsButtonStates() {
        List<JSONObject> out = bc("'targetFormId':'nc_order','pkId':'1','Status':'VIEW','nested':true,'nestedType':'showInfo'", click("btnedit"),
                ",'pages':[{'formId':'nc_order','pageId':'op'}]");
        // Compared as a set because the order of the control states is not fixed. The last
        // setControlState touches only amount.
        assertEquals(new HashSet<>(Arrays.asList("{\"k\":\"btnsave\",\"v\":\"4\"}", "{\"k\":\"btnsubmit\",\"v\":\"4\"}", "{\"k\":\"btnedit\",\"v\":\"1\"}")),
                ((List<?>) first(out, "action:setControlState").get("value")).stream().map(JSON::toJSONString).collect(Collectors.toSet()));
        assertEquals("[{\"k\":\"amount\",\"v\":\"1\"}]", JSON.toJSONString(last(out, "action:setControlState").get("value")));
        List<JSONObject> states = out.stream().filter(o -> "status".equals(o.getString("kind"))).collect(Collectors.toList());
        // One status record for the opening VIEW, then two EDIT records after the click.
        assertEquals("[VIEW, EDIT, EDIT]", states.stream().map(o -> o.getString("status")).collect(Collectors.toList()).toString());
        assertEquals("SO-1", last(out, "updateView").getJSONObject("data").getString("billno"));
        out = bc("'targetFormId':'nc_order','pkId':'2','Status':'view'", click("btnedit"));
        assertEquals("流程锁定中，不可编辑", message(out));
        out = bc("'targetFormId':'nc_order','pkId':'1','Status':'view'", click("btnedit"), ",'context':{'userId':'1002'}");
        assertEquals("权限不足", message(out));
    }

    @Test
    void closingTheBillClosesTheContainer() {
        List<JSONObject> out = bc("'targetFormId':'nc_order','pkId':'1'", "{'type':'close','form':'nc_order'}");
        // Closing the inner bill yields two close records, and the last one targets the page first
        // shown.
        assertEquals(2, out.stream().filter(o -> "close".equals(o.getString("kind"))).count());
        assertEquals(first(out, "showForm").getString("page"), last(out, "close").getString("page"));
    }

    @Test
    void businessButtonsAreBuiltFromTheDesignAndRunTheirOperation() {
        List<JSONObject> out = bc("'targetFormId':'nc_order','pkId':'1'", click("bizbtn_approve", "bizbtn_none"));
        // The approve button's message comes last. A save notice comes first, and only two
        // notifications appear in all.
        assertEquals("审核 1", message(out));
        assertEquals("保存成功", first(out, "notification").getString("message"));
        assertEquals(2, out.stream().filter(o -> "notification".equals(o.getString("kind"))).count());
    }

    @Test
    void shareInputRecordsTheInputAndReopensItReadOnly() {
        List<JSONObject> out = bc("'targetFormId':'nc_order','Status':'ADDNEW'", NEW_ORDER + "," + click("btnsave"), ANON);
        assertEquals("ADDNEW", first(out, "showForm").getString("status"));
        JSONObject rec = Store.map("bills").getJSONArray("bos_nocode_share_record").getJSONObject(0);
        // Anonymous save writes a share record with the caller IP, share s1, the new bill id
        // 100000 and its own id 100001.
        assertEquals("{\"ip\":\"10.0.0.9\",\"shareid\":\"s1\",\"recordid\":100000,\"id\":100001}", JSON.toJSONString(rec));
        String record = ",'seed':{'bills':{'bos_nocode_share_record':[{'id':5,'ip':'10.0.0.9','shareid':'s1','recordid':'1'}]}}";
        // A seeded share record for this IP and share points at bill 1. The container reopens it
        // read-only, and edit is refused.
        out = bc("'targetFormId':'nc_order','Status':'ADDNEW'", click("btnedit"), ANON + record);
        assertEquals("VIEW", first(out, "showForm").getString("status"));
        assertEquals("SO-1", first(out, "bindData").getJSONObject("data").getString("billno"));
        assertEquals("权限不足", message(out));
        String edit = ",'shares':[{'id':'s1','appId':'app1','formId':'nc_order','add':true,'mode':'INPUT_EDIT'}]";
        // The same record plus a share whose mode is INPUT_EDIT lets edit switch the status to
        // EDIT.
        out = bc("'targetFormId':'nc_order','Status':'ADDNEW'", click("btnedit"), ANON + record.replace("]}}", "]}" + edit + "}"));
        assertEquals("EDIT", last(out, "status").getString("status"));
        // With no shares seeded, the anonymous save is refused.
        out = bc("'targetFormId':'nc_order','Status':'ADDNEW'", NEW_ORDER + "," + click("btnsave"), ANON + ",'seed':{'shares':[]}");
        assertEquals("权限不足", message(out));
        // Builds seed {'shares':[{...,'mode':'ALWAYS'}]} from edit. substring(1) drops the leading
        // comma, and the replace wraps the key in braces. With this share the save succeeds and no
        // share record is written.
        out = bc("'targetFormId':'nc_order','Status':'ADDNEW'", NEW_ORDER + "," + click("btnsave"),
                ANON + ",'seed':" + edit.substring(1).replace("INPUT_EDIT", "ALWAYS").replace("'shares'", "{'shares'") + "}");
        assertEquals("保存成功", message(out));
        assertTrue(Store.rows("bos_nocode_share_record").isEmpty());
    }

    @Test
    void nestedSaveFeedsBackByNestedType() {
        String nested = "'pkId':'11','Status':'EDIT','nested':true,'controlKey':'refctl','targetFormId':'nc_customer','nestedType':";
        String pages = ",'pages':[{'formId':'nc_order','pageId':'op','pkId':1}]";
        // showInfo feeds back to the parent page op by refreshing its view and sending a form
        // action, then closes.
        List<JSONObject> out = bc(nested + "'showInfo'", click("btnsave"), pages);
        assertEquals("op", last(out, "updateView").getString("page"));
        assertEquals("op", last(out, "sendFormAction").getString("of"));
        assertNotNull(last(out, "action:closeWindow"));
        // addRef calls refreshRefList on control refctl in page op. It passes the listed
        // properties plus pkId from customer 11.
        out = bc(nested + "'addRef','saveCallbackProps':'name,city'", click("btnsave"), pages);
        JSONObject call = last(out, "action:InvokeControlMethod");
        assertEquals("op", call.getString("page"));
        assertEquals(JSON.parseObject("{'key':'refctl','methodname':'refreshRefList','args':[{'name':'ACME','pkId':'11','city':'Berlin'}]}"),
                JSON.parseObject(JSON.toJSONString(call.get("value"))));
        // A second open page wf, for nc_customer, receives the wfAddRef callback, and its args are
        // the target form id.
        out = bc(nested + "'wfAddRef','saveCallbackProps':'wf'", click("btnsave"), pages.replace("}]", "},{'formId':'nc_customer','pageId':'wf'}]"));
        call = last(out, "action:InvokeControlMethod");
        assertEquals("wf", call.getString("page"));
        assertEquals("nc_customer", ((java.util.Map<?, ?>) call.get("value")).get("args"));
    }
}
