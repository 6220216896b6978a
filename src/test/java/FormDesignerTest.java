/*
 * Drives the no-code form designer plug-in through NoCodeHost with designer events, then checks
 * what reaches the client and what lands in the stub store. Before each test the scenario is
 * reloaded from seed.json. A test builds events with ev, and when it saves it passes a copy of
 * form F1's designer metadata from content; it runs them with run and filters the returned records
 * with calls, arg or notes. Tests that need a second run from a fresh scenario call load again and
 * edit the seed in between. Persisted effects are read back through Store and MetadataDao after
 * the run.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.dao.MetadataDao;
import kd.bos.stub.Store;
import kd.bos.threads.ThreadPools;

class FormDesignerTest {
    /**
     * Parsed scenario; run overwrites its events entry, and tests edit its seed or open sections
     * before running.
     */
    private JSONObject sc;

    @BeforeEach
    void load() throws IOException {
        // Runs before every test, so one test's edits to the scenario never reach the next; tests
        // that call load themselves get a fresh copy mid-test.
        sc = JSON.parseObject(new String(Files.readAllBytes(Paths.get("src/test/resources/formdesigner/seed.json")), StandardCharsets.UTF_8));
    }

    private JSONObject seed() {
        return sc.getJSONObject("seed");
    }

    /** The designer content of form F1 as seeded, with some items removed. */
    private JSONObject content(String... dropKeys) {
        // The base is the designMeta of index 1 of the seeded forms array, with id F1 and model
        // type NoCodeModel written onto the result.
        JSONObject c = MetadataDao.copy(seed().getJSONArray("forms").getJSONObject(1).getJSONObject("designMeta"));
        c.put("id", "F1");
        c.put("modelType", "NoCodeModel");
        // Items whose Key is in dropKeys are removed. With no arguments nothing is removed;
        // content("tags", "cust") drops exactly those two fields.
        c.getJSONObject("entitymeta").getJSONArray("Items").removeIf(i -> Arrays.asList(dropKeys).contains(((JSONObject) i).getString("Key")));
        return c;
    }

    private static JSONArray items(JSONObject c) {
        return c.getJSONObject("entitymeta").getJSONArray("Items");
    }

    /** Events of the designer control: type, then key/value pairs. */
    static JSONObject ev(String type, Object... kv) {
        // Every event is aimed at the control nocodeformdesigner. kv must alternate String keys
        // and values: an odd length throws ArrayIndexOutOfBoundsException at kv[i + 1], and a
        // non-String key throws ClassCastException.
        JSONObject e = new JSONObject().fluentPut("type", type).fluentPut("key", "nocodeformdesigner");
        for (int i = 0; i < kv.length; i += 2) {
            e.put((String) kv[i], kv[i + 1]);
        }
        return e;
    }

    private List<JSONObject> run(JSONObject... events) {
        // Replaces the events of any earlier run in the same test; run() with no arguments only
        // opens the form.
        sc.put("events", Arrays.asList(events));
        return NoCodeHost.run(sc);
    }

    static List<JSONObject> calls(List<JSONObject> out, String method) {
        return out.stream().filter(o -> method.equals(o.getString("method"))).collect(Collectors.toList());
    }

    static Object arg(List<JSONObject> out, String method) {
        List<JSONObject> c = calls(out, method);
        assertEquals(1, c.size(), out.toString());
        // Exactly one call of the method must be present, and the output is printed if not. The
        // first argument is round-tripped through JSON text, so the caller can cast it to
        // JSONObject or JSONArray.
        return JSON.parse(JSON.toJSONString(c.get(0).getJSONArray("args").get(0)));
    }

    static List<String> notes(List<JSONObject> out, String type) {
        // A record matches on either its type or its kind field, so notes(out, "error") picks
        // error notifications and notes(out, "exception") picks exception records.
        return out.stream().filter(o -> type.equals(o.getString("type")) || type.equals(o.getString("kind")))
                .map(o -> o.getString("message")).collect(Collectors.toList());
    }

    @Test
    void openSendsTheFormTheExpressionMetaAndTheRefBillTree() {
        List<JSONObject> out = run();
        // As read below, argument 0 is the model type, 2 the form data, 3 the expression metadata
        // and 4 the tree of referable bills.
        JSONArray args = calls(out, "open").get(0).getJSONArray("args");
        assertEquals("NoCodeModel", args.get(0));
        JSONObject data = args.getJSONObject(2).getJSONObject("data");
        assertEquals("订单", data.getString("caption"));
        assertEquals("crm", data.getString("appNum"));
        assertEquals("cname", items(data).getJSONObject(4).getString("PropsDisplay"));
        assertEquals("ABS", args.getJSONObject(3).getJSONObject("expression").getJSONArray("functionTypes").getJSONObject(0)
                .getJSONArray("types").getJSONObject(0).getString("id"));
        JSONArray apps = args.getJSONObject(4).getJSONObject("refBillData").getJSONArray("children");
        assertEquals("F1", apps.getJSONObject(0).getJSONArray("children").getJSONObject(1).getString("value"));
        assertEquals("bos_adminorg", apps.getJSONObject(3).getString("value"));
        // Exactly one setCaption command is expected, carrying the form caption with the 配置：
        // prefix.
        assertEquals(Arrays.asList("配置：订单"), out.stream().filter(o -> "setCaption".equals(o.getString("command")))
                .map(o -> o.getJSONArray("args").getString(0)).collect(Collectors.toList()));
    }

    @Test
    void saveByBarCtrlSAndButtonPublishesRenamesTheMenuAndLogs() throws InterruptedException {
        JSONObject c = content();
        c.getJSONObject("formmeta").put("Name", "订单2");
        // Three saves: the bar item, Ctrl+S (keyCode 83) and the save button. Each one publishes,
        // which gives three success notes, three showDesignerError calls and three meta log rows.
        List<JSONObject> out = run(ev("designerBar", "barItemKey", "save", "content", c), ev("keyDown", "ctrl", true, "keyCode", 83),
                new JSONObject().fluentPut("type", "click").fluentPut("key", "save"));
        // The store is checked only after ThreadPools reports idle within 5000 ms.
        assertTrue(ThreadPools.awaitIdle(5000));
        assertEquals(Arrays.asList("发布成功", "发布成功", "发布成功"), notes(out, "success"));
        assertEquals(3, calls(out, "showDesignerError").size());
        // The new formmeta Name 订单2 appears both as the first menu name of app A1 and as F1's
        // stored caption.
        assertEquals("订单2", Store.find("apps", "id", "A1").getJSONArray("menus").getJSONObject(0).getString("name"));
        assertEquals("IDE", Store.list("appLogs").getJSONObject(0).getString("bizAppID"));
        assertEquals(3, Store.list("metaLogs").size());
        assertEquals("订单2", MetadataDao.loadDesignerMetadata("F1").get("caption"));
    }

    @Test
    void saveAsTemplateSavesACopyUnderANewIdInTheTemplateApp() {
        // Dropping cust is what lets this template save through; the same request with full
        // content is refused in aFormReferencingOtherFormsIsNotSavedAsTemplate.
        JSONObject c = content("cust").fluentPut("saveAsTemplate", true).fluentPut("templateConfig", new JSONObject());
        List<JSONObject> out = run(ev("designerBar", "barItemKey", "save", "content", c));
        assertEquals(Arrays.asList("保存成功"), notes(out, "success"));
        // The copy is filed under app TPL with a new id, so it is found by appId and not by id.
        JSONObject tpl = Store.find("forms", "appId", "TPL");
        JSONObject md = (JSONObject) MetadataDao.loadDesignerMetadata(tpl.getString("id"));
        assertEquals("F1", md.getJSONObject("templateConfig").getString("sourceId"));
        // In the copy, the second formmeta item's TriggerProcess is emptied and the first entity
        // item loses its TableName.
        assertEquals("", md.getJSONObject("formmeta").getJSONArray("Items").getJSONObject(1).getString("TriggerProcess"));
        assertNull(items(md).getJSONObject(0).get("TableName"));
    }

    @Test
    void previewSavesThenShowsThePreviewUrl() {
        // Both the mobile_preview bar item and the preview button save first, giving two success
        // notes, and then call showPreview; the second URL is checked.
        List<JSONObject> out = run(ev("designerBar", "barItemKey", "mobile_preview", "content", content()),
                new JSONObject().fluentPut("type", "click").fluentPut("key", "preview"));
        List<JSONObject> shown = calls(out, "showPreview");
        assertEquals(2, shown.size());
        assertEquals("http://127.0.0.1:8080/ierp?formId=bos_nocode_preview&targetFormId=F1", shown.get(1).getJSONArray("args").get(0));
        assertEquals(2, notes(out, "success").size());
    }

    @Test
    void saveAndVisitSavesThenOpensTheFormUrl() {
        List<JSONObject> out = run(ev("designerBar", "barItemKey", "saveandvisit", "content", content()));
        assertEquals(Arrays.asList("http://127.0.0.1:8080/ierp/nocode/A1/detail/F1"),
                out.stream().filter(o -> "openUrl".equals(o.getString("kind"))).map(o -> o.getString("url")).collect(Collectors.toList()));
    }

    @Test
    void propertyPickersAnswerFromTheStore() {
        // One picker each: the tree rooted at app A1, a search for 客, display properties for A1,F2
        // and for F9, and the input-form tree. Because arg demands a single call per method, the
        // F9 request must produce no setRefPropDisp and only the deleted-association error.
        List<JSONObject> out = run(
                ev("propertyClick", "propertyName", "BillEntityIdEx", "param", JSON.parseObject("{\"showTree\":\"true\",\"parentId\":\"A1\"}")),
                ev("propertyClick", "propertyName", "billentityidex", "param", JSON.parseObject("{\"search\":\"客\"}")),
                ev("propertyClick", "propertyName", "PropsDisplay", "param", JSON.parseObject("{\"BillEntityIdEx\":\"A1,F2\"}")),
                ev("propertyClick", "propertyName", "PropsDisplay", "param", JSON.parseObject("{\"BillEntityIdEx\":\"F9\"}")),
                ev("propertyClick", "propertyName", "InputForm", "param", new JSONObject()));
        assertEquals(2, ((JSONObject) arg(out, "setRefBillTreeData")).getJSONArray("children").size());
        assertEquals(Arrays.asList("F2"), ((JSONObject) arg(out, "setRefBillData")).getJSONArray("data").stream()
                .map(f -> ((JSONObject) f).getString("id")).collect(Collectors.toList()));
        assertEquals("[\"cname\",\"phone\",\"creator\"]", JSON.toJSONString(((JSONArray) arg(out, "setRefPropDisp")).stream()
                .map(p -> ((JSONObject) p).getString("properyKey")).collect(Collectors.toList())));
        assertEquals(Arrays.asList("当前字段中的属性“关联其他表单”已被删除"), notes(out, "error"));
        JSONObject tree = (JSONObject) arg(out, "setInputForm");
        // The root's first child is not selectable; its second child is the current form $F1.
        // Below that, cust leads to F2 and then owner leads back to F1, giving the path
        // $F1.F2[cust].F1[owner].
        JSONObject current = tree.getJSONArray("children").getJSONObject(0).getJSONArray("children").getJSONObject(1);
        assertEquals("$F1", current.getString("value"));
        JSONObject cust = current.getJSONArray("children").getJSONObject(0);
        assertEquals("[客户]客户", cust.getString("name"));
        assertEquals("$F1.F2[cust].F1[owner]", cust.getJSONArray("children").getJSONObject(0).getString("value"));
        assertFalse(tree.getJSONArray("children").getJSONObject(0).getBooleanValue("selectable"));
    }

    @Test
    void designerCallsSwitchTypesTriggerProcessesAndInputContent() {
        // canSwitchFieldTypes takes field key then current type. getInputContent with a path
        // answers the referenced form's caption, and with an empty string it gives the
        // must-not-be-empty error.
        List<JSONObject> out = run(ev("call", "actionId", "canSwitchFieldTypes", "param", Arrays.asList("memo", "NoCodeTextField")),
                ev("call", "actionId", "getTriggerProcess"),
                ev("call", "actionId", "getInputContent", "param", "$F1.F2[cust]"),
                ev("call", "actionId", "getInputContent", "param", ""));
        assertEquals(Arrays.asList("NoCodeTextAreaField", "NoCodeDecimalField", "NoCodeIntegerField", "NoCodeDateField",
                "NoCodeRefBillField", "NoCodeMulRefBillField_F2"), ((JSONObject) arg(out, "setSwitchFieldTypes")).getJSONArray("memo"));
        assertEquals("订单审批", ((JSONArray) arg(out, "setTriggerProcess")).getJSONObject(0).getString("name"));
        assertEquals("客户", ((JSONObject) arg(out, "setInputContent")).getString("caption"));
        assertEquals(Arrays.asList("当前字段中的属性“录入表单记录”不可为空"), notes(out, "error"));
    }

    @Test
    void propertyEditorsOpenWithTheDesignerParameters() {
        // Both editors open as showForm records; hasRight is true for the number-rule editor and
        // false for the text editor, and the second carries fromProFormDesigner as the string
        // "true".
        List<JSONObject> out = run(ev("propertyEdit", "propertyName", "BasdataNumber", "param", JSON.parseObject("{\"formId\":\"bos_numberrule\"}")),
                ev("propertyEdit", "propertyName", "Name", "param", JSON.parseObject("{\"formId\":\"bos_text\"}")));
        List<JSONObject> forms = out.stream().filter(o -> "showForm".equals(o.getString("kind"))).collect(Collectors.toList());
        assertEquals("bos_numberrule", forms.get(0).getString("formId"));
        assertEquals(Arrays.asList(true, false), forms.stream().map(f -> f.getBoolean("hasRight")).collect(Collectors.toList()));
        assertEquals("true", forms.get(1).getJSONObject("params").getString("fromProFormDesigner"));
    }

    // ---- rules

    @Test
    void switchableTypesNarrowWhenTheColumnHoldsData() throws IOException {
        // Pairs of field key and current type, in the same form as the call above.
        String keys = "[\"amount\",\"NoCodeDecimalField\",\"odate\",\"NoCodeDateField\",\"cust\",\"NoCodeRefBillField\"]";
        JSONObject with = (JSONObject) arg(run(ev("call", "actionId", "canSwitchFieldTypes", "param", JSON.parseArray(keys))), "setSwitchFieldTypes");
        // With the seeded rows, amount may only become an integer, odate only a text type, and
        // cust nothing at all. MapSortField sorts keys so the string compare is stable.
        assertEquals("{\"amount\":[\"NoCodeIntegerField\"],\"cust\":[],\"odate\":[\"NoCodeTextField\",\"NoCodeTextAreaField\"]}",
                JSON.toJSONString(with, com.alibaba.fastjson.serializer.SerializerFeature.MapSortField));
        load();
        // Without the second sql entry of the seed the lists widen to every other type, so that
        // entry is what makes these columns hold data.
        seed().getJSONArray("sql").remove(1);
        JSONObject without = (JSONObject) arg(run(ev("call", "actionId", "canSwitchFieldTypes", "param", JSON.parseArray(keys))), "setSwitchFieldTypes");
        assertEquals(Arrays.asList("NoCodeTextField", "NoCodeTextAreaField", "NoCodeIntegerField", "NoCodeRefBillField", "NoCodeMulRefBillField_F2"),
                without.getJSONArray("amount"));
        assertEquals(Arrays.asList("NoCodeTextField", "NoCodeTextAreaField", "NoCodeDecimalField", "NoCodeIntegerField", "NoCodeMulRefBillField_F2"),
                without.getJSONArray("cust"));
    }

    @Test
    void deletedMultiRefFieldsLoseTheirAssociationsAndNewOnesTakeTheirDefaults() throws IOException {
        // tags and cust are dropped and a new multi-ref field named more is added; afterwards only
        // the association whose source is cust is left.
        JSONObject c = content("tags", "cust");
        items(c).add(JSON.parseObject("{\"Id\":\"e6\",\"Key\":\"more\",\"Name\":\"更多\",\"_Type_\":\"NoCodeMulRefBillField_F2\"}"));
        run(ev("designerBar", "barItemKey", "save", "content", c));
        assertEquals(Arrays.asList("cust"), Store.list("associations").stream().map(a -> ((JSONObject) a).getString("sourceFieldKey")).collect(Collectors.toList()));
        JSONObject more = items((JSONObject) MetadataDao.loadDesignerMetadata("F1")).getJSONObject(4);
        // The NoCodeMulRefBillField_F2 type is stored split: type NoCodeMulRefBillField,
        // BillEntityIdEx F2 and PropsDisplay defaulting to cname. The three values are joined with
        // | so one assertion covers all of them.
        assertEquals("NoCodeMulRefBillField|F2|cname", more.getString("_Type_") + "|" + more.getString("BillEntityIdEx") + "|" + more.getString("PropsDisplay"));
        load();
        JSONObject bad = content();
        // The suffix F9 names no seeded form, so the save raises an exception that quotes the
        // item's Name 旧.
        items(bad).add(JSON.parseObject("{\"Id\":\"e7\",\"Key\":\"gone\",\"Name\":\"旧\",\"_Type_\":\"NoCodeMulRefBillField_F9\"}"));
        List<JSONObject> out = run(ev("designerBar", "barItemKey", "save", "content", bad));
        assertEquals(Arrays.asList("“旧”中的属性“关联其他表单”已被删除"), notes(out, "exception"));
    }

    @Test
    void aFormReferencingOtherFormsIsNotSavedAsTemplate() {
        JSONObject c = content().fluentPut("saveAsTemplate", true).fluentPut("templateConfig", new JSONObject());
        List<JSONObject> out = run(ev("designerBar", "barItemKey", "save", "content", c));
        // The referencing item e4 is flagged through showDesignerError, and no form is written to
        // app TPL.
        assertEquals(Arrays.asList("当前表单存在关联表单或表格，无法保存为模板"), notes(out, "error"));
        assertTrue(((JSONObject) arg(out, "showDesignerError")).containsKey("e4"));
        assertNull(Store.find("forms", "appId", "TPL"));
    }

    @Test
    void saveErrorsAreCountedAndShownPerItem() {
        JSONObject c = content();
        // Item 2 is given the Key amount, which the rule tests below query as a field of F1, and
        // exactly that item, e2, is reported as an error.
        items(c).getJSONObject(2).put("Key", "amount");
        // The content rides on the Ctrl+S keyDown event itself.
        List<JSONObject> out = run(ev("keyDown", "ctrl", true, "keyCode", 83, "content", c));
        assertEquals(Arrays.asList("存在有1条错误，请修复后再发布"), notes(out, "error"));
        assertEquals("[\"e2\"]", JSON.toJSONString(((JSONObject) arg(out, "showDesignerError")).keySet()));
        JSONObject table = content();
        // A table pointing at the unknown form F9 yields one error, on e8.
        items(table).add(JSON.parseObject("{\"Id\":\"e8\",\"Key\":\"tbl\",\"Name\":\"明细\",\"_Type_\":\"NoCodeRefBillTable\",\"BillEntityIdEx\":\"F9\"}"));
        out = run(ev("designerBar", "barItemKey", "save", "content", table));
        assertEquals(Arrays.asList("存在有1条错误，请修复后再发布"), notes(out, "error"));
        assertEquals("[\"e8\"]", JSON.toJSONString(((JSONObject) arg(out, "showDesignerError")).keySet()));
    }

    @Test
    void noIdOrDeployingIsRefused() throws IOException {
        // With empty open params there is no formId, so opening fails with the exception formId is
        // empty.
        sc.getJSONObject("open").put("params", new JSONObject());
        assertEquals(Arrays.asList("formId is empty"), notes(run(), "exception"));
        load();
        // While deploying is set, the save is refused, and the message appears both as a message
        // record and as an error notification.
        seed().getJSONObject("settings").put("deploying", true);
        List<JSONObject> out = run(ev("designerBar", "barItemKey", "save", "content", content()));
        assertEquals(Arrays.asList("平台正在进行系统升级，暂不允许进行此操作，请稍后再试"), notes(out, "message"));
        assertEquals(Arrays.asList("平台正在进行系统升级，暂不允许进行此操作，请稍后再试"), notes(out, "error"));
    }
}
