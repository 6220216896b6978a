/*
 * Opens NoCodeNestedBillContainerPlugin over a parent page nc_order (page op, pk 2) through
 * BillContainerTest.run and checks the resulting client records. The open params choose the target
 * form, record and input rules. The saves check that the new pk is written back to the parent row,
 * that the parent page is refreshed, and that a process is triggered. Open fields and events are
 * passed as JSON text and spliced into one scenario string.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Store;

class NestedBillContainerTest {
    /**
     * Ends with a comma and no closing brace; run appends the test's own open fields and then
     * closes the object.
     */
    private static final String NESTED = "{\"plugin\":\"kd.bos.nocode.form.NoCodeNestedBillContainerPlugin\",\"formId\":\"nested\",";
    /**
     * Asks the container to write the saved customer into field customer of nc_order row 2,
     * refresh page op, and trigger a process with business key 2.
     */
    private static final String FEEDBACK = "\"targetFormId\":\"nc_customer\",\"update\":true,\"parentFormId\":\"nc_order\",\"parentPkId\":2,"
            + "\"updateField\":\"customer\",\"refresh\":true,\"parentPageId\":\"op\",\"refreshAll\":true,\"trigger\":true,\"triggerPkId\":\"2\"";
    private static final String SAVE = "[{\"type\":\"setValue\",\"form\":\"nc_customer\",\"key\":\"name\",\"value\":\"Umbrella\"},"
            + "{\"type\":\"click\",\"key\":\"btnsubmit\"}]";

    private static List<JSONObject> run(String open, String events) {
        // The scenario always has the parent page open first, so write-back and refresh have a
        // target.
        return BillContainerTest.run("{\"pages\":[{\"formId\":\"nc_order\",\"pageId\":\"op\",\"pkId\":2}],\"open\":" + NESTED + open
                + "},\"events\":" + events + "}");
    }

    @Test
    void opensTheBillWithButtonStatesAndRulesFromTheInputContent() {
        // The rules are two levels of JSON inside a string: the list sits in inputContent, and
        // each rule's value is itself a JSON string, hence the doubled escapes. name is must-input
        // with the literal Bob; city is read-only bound to @city.
        String content = "{\\\"value\\\":[{\\\"fieldName\\\":\\\"name\\\",\\\"compareType\\\":\\\"mustinput\\\",\\\"value\\\":"
                + "\\\"[{\\\\\\\"valueType\\\\\\\":1,\\\\\\\"fieldValue\\\\\\\":\\\\\\\"Bob\\\\\\\"}]\\\"},"
                + "{\\\"fieldName\\\":\\\"city\\\",\\\"compareType\\\":\\\"readonly\\\",\\\"value\\\":\\\"@city\\\"}]}";
        List<JSONObject> out = run("\"status\":\"EDIT\",\"params\":{\"targetFormId\":\"nc_customer\",\"pkId\":\"11\",\"inputContent\":\"" + content + "\"}", "[]");
        // With a pkId and input content, btnsave gets 1 and btnsubmit gets 4; the test below shows
        // the reverse when neither is given.
        assertEquals("[{\"k\":\"btnsave\",\"v\":\"1\"},{\"k\":\"btnsubmit\",\"v\":\"4\"}]", JSON.toJSONString(BillContainerTest.first(out, "action").get("value")));
        JSONObject shown = BillContainerTest.first(out, "showForm");
        assertEquals("EDIT", shown.getString("status"));
        JSONArray rules = shown.getJSONObject("params").getJSONArray("buttonRules");
        // The literal value Bob of valueType 1 becomes 'Bob'@@'Bob'@@1.
        assertEquals("{\"valueType\":1,\"value\":\"'Bob'@@'Bob'@@1\"}", rules.getJSONObject(0).getString("expression"));
        assertEquals("{\"valueType\":1,\"value\":\"@city\"}", rules.getJSONObject(1).getString("expression"));
        // A third rule, which always matches, is appended with actions 4 on period, 5 on name and
        // 3 on city.
        JSONObject force = rules.getJSONObject(2);
        assertEquals("force:true", force.getString("expression"));
        JSONArray actions = JSON.parseArray(force.getString("trueaction"));
        assertTrue(actions.contains(JSON.parseObject("{\"actionType\":4,\"fieldName\":\"period\"}")), actions.toString());
        assertTrue(actions.contains(JSON.parseObject("{\"actionType\":5,\"fieldName\":\"name\"}")));
        assertTrue(actions.contains(JSON.parseObject("{\"actionType\":3,\"fieldName\":\"city\"}")));
        // Record 11 is loaded and bound, with name ACME.
        assertEquals("ACME", BillContainerTest.last(out, "bindData").getJSONObject("data").getString("name"));
    }

    @Test
    void noInputContentGivesNoRulesAndAMissingPkIsReported() {
        List<JSONObject> out = run("\"params\":{\"targetFormId\":\"nc_customer\"}", "[]");
        assertEquals("[{\"k\":\"btnsave\",\"v\":\"4\"},{\"k\":\"btnsubmit\",\"v\":\"1\"}]", JSON.toJSONString(BillContainerTest.first(out, "action").get("value")));
        assertNull(BillContainerTest.first(out, "showForm").getJSONObject("params").get("buttonRules"));
        // Pk 99 has no record, so a 数据不存在 notification replaces the showForm.
        out = run("\"params\":{\"targetFormId\":\"nc_customer\",\"pkId\":\"99\"}", "[]");
        assertEquals("数据不存在", BillContainerTest.first(out, "notification").getString("message"));
        assertNull(BillContainerTest.first(out, "showForm"));
    }

    @Test
    void saveWritesThePkBackRefreshesTheParentAndTriggersTheProcess() {
        List<JSONObject> out = run("\"params\":{" + FEEDBACK + ",\"triggerProcess\":\"77\"}", SAVE);
        JSONObject customer = BillContainerTest.last(out, "updateView").getJSONObject("data").getJSONObject("customer");
        assertEquals("Umbrella", customer.getString("name"));
        // The parent row's customer column now holds the new customer's id.
        assertEquals(customer.getString("id"), BillContainerTest.row("nc_order", 2).getString("customer"));
        assertEquals("2", Store.find("procInsts", "modelId", 77).getString("businessKey"));
        assertEquals("closeWindow", BillContainerTest.last(out, "action").getString("name"));
    }

    @Test
    void aFailedWriteBackOrTriggerShowsItsNotification() {
        // Without update the write-back fails, and no instance of process 77 is started.
        List<JSONObject> out = run("\"params\":{" + FEEDBACK.replace("\"update\":true,", "") + ",\"triggerProcess\":\"77\"}", SAVE);
        assertEquals("更新关联表单记录值失败", BillContainerTest.last(out, "notification").getString("message"));
        assertNull(Store.find("procInsts", "modelId", 77));
        // Process 78 fails to trigger, but the window still closes.
        out = run("\"params\":{" + FEEDBACK + ",\"triggerProcess\":\"78\"}", SAVE);
        assertEquals("触发录入后流程失败", BillContainerTest.last(out, "notification").getString("message"));
        assertEquals("closeWindow", BillContainerTest.last(out, "action").getString("name"));
        // btnsave with name never set fails the required-field check, and the window stays open.
        out = run("\"params\":{" + FEEDBACK + ",\"triggerProcess\":\"77\"}", "[{\"type\":\"click\",\"key\":\"btnsave\"}]");
        assertEquals("请填写“name”", BillContainerTest.last(out, "notification").getString("message"));
        assertNull(BillContainerTest.first(out, "action:closeWindow"));
    }
}
