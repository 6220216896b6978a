/*
 * Replays form-designer events against the scenario in formdesigner/rules.json and checks what the
 * designer sends back. Each test starts from a freshly parsed scenario, swaps in its events and
 * runs them through NoCodeHost. It then reads client-method arguments, success and error notes,
 * and Store rows. Most helpers delegate to FormDesignerTest. ev also turns JSON-looking string
 * values into parsed JSON, and ids flattens a column tree into a bracketed string. The areas
 * covered are themes, form numbers, look-ups, field trees, form and business rules, and
 * associations.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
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

/** The form designer's themes, numbers, look-ups, field tree, rules and associations, over formdesigner/rules.json. */
class FormDesignerRulesTest {
    /**
     * Reloaded before every test, so seed edits such as the extra form in the extension-number
     * test stay local to one test.
     */
    private JSONObject sc;

    @BeforeEach
    void load() throws IOException {
        sc = JSON.parseObject(new String(Files.readAllBytes(Paths.get("src/test/resources/formdesigner/rules.json")), StandardCharsets.UTF_8));
    }

    private List<JSONObject> run(JSONObject... events) {
        // Each call replaces the events but keeps the seed, so two runs in one test share the same
        // starting data.
        sc.put("events", Arrays.asList(events));
        return NoCodeHost.run(sc);
    }

    /** A designer event: type, then key/value pairs; a value "{..." or "[..." is parsed as JSON. */
    private static JSONObject ev(String type, Object... kv) {
        for (int i = 1; i < kv.length; i += 2) {
            // Only odd indexes are values. A string starting with { or [ becomes JSON, for example
            // "{\"formId\":\"F1\"}" becomes a JSONObject. matches needs the whole string and '.'
            // skips newlines, so multi-line JSON stays a string.
            kv[i] = kv[i] instanceof String && ((String) kv[i]).matches("[{\\[].*") ? JSON.parse((String) kv[i]) : kv[i];
        }
        return FormDesignerTest.ev(type, kv);
    }

    private static JSONObject custom(String key, String arg) {
        return new JSONObject().fluentPut("type", "customEvent").fluentPut("key", key).fluentPut("eventArgs", arg);
    }

    private static List<Object> args(List<JSONObject> out, String method) {
        // One entry per call, in order. The first argument is round-tripped through JSON text, so
        // typed objects come back as plain JSON values.
        return FormDesignerTest.calls(out, method).stream().map(c -> JSON.parse(JSON.toJSONString(c.getJSONArray("args").get(0))))
                .collect(Collectors.toList());
    }

    private static JSONObject arg(List<JSONObject> out, String method) {
        return (JSONObject) FormDesignerTest.arg(out, method);
    }

    private static List<String> notes(List<JSONObject> out, String type) {
        return FormDesignerTest.notes(out, type);
    }

    /** The ids of a column list, children in brackets. */
    private static String ids(JSONArray cols) {
        // Recurses into option.children, so a column with two children prints as
        // "cust[cust.cname,cust.owner]". Every column must carry an option object.
        return cols.stream().map(c -> (JSONObject) c).map(c -> c.getString("id") + (c.getJSONObject("option").containsKey("children")
                ? ids(c.getJSONObject("option").getJSONArray("children")) : "")).collect(Collectors.joining(",", "[", "]"));
    }

    private static List<String> ruleIds(Object rules) {
        return ((JSONArray) rules).stream().map(r -> ((JSONObject) r).getString("ruleId")).collect(Collectors.toList());
    }

    @Test
    void userThemeIsReadSetAndStyledOnThePage() {
        List<JSONObject> out = run(custom("getUserTheme", null), custom("setUserTheme", "2"), custom("getUserTheme", null),
                custom("setUserTheme", "green"), custom("getUserTheme", null), custom("getThemeCSS", "dark"), custom("getThemeCSS", ""));
        // Three reads: the starting theme, then the theme after each set. The last set is stored
        // for later reads.
        assertEquals("[{\"themeNum\":\"blue\"},{\"themeNum\":\"dark\"},{\"themeNum\":\"green\"}]",
                JSON.toJSONString(args(out, "getUserTheme")));
        // An empty CSS argument yields the parse-error text instead of a style.
        assertEquals(Arrays.asList(".t{color:black}", "参数解析异常： 不存在参数 themeNum"), args(out, "getThemeCSS"));
        // The CSS call is keyed by the page id of the first output record.
        assertEquals(out.get(0).getString("page"), FormDesignerTest.calls(out, "getThemeCSS").get(0).getString("key"));
        assertEquals("{\"themeNum\":\"green\"}", Store.map("appCache").getJSONObject("bos").getString("theme1001"));
    }

    @Test
    void extensionNumberGetsTheCountOfTheMasterForm() {
        // Adds an extension form F1x whose master is F1, so the master F1 has one extension.
        sc.getJSONObject("seed").getJSONArray("forms").add(JSON.parseObject("{\"id\":\"F1x\",\"number\":\"crm_order_ext\",\"appId\":\"A1\",\"masterId\":\"F1\",\"designMeta\":{}}"));
        List<JSONObject> out = run(ev("autoFormNumber", "formNumber", "crm_order", "tag", "_ext", "formId", "F1"),
                ev("autoFormNumber", "formNumber", "crm_order", "tag", "_ext", "formId", "F9", "masterId", ""),
                ev("autoFormNumber", "formNumber", "crm_order", "tag", "_ext", "formId", "F9", "masterId", "F1"));
        // For F1 and for F9 with master F1 the count suffix is added. F9 with an empty masterId
        // keeps the plain number.
        assertEquals(Arrays.asList("crm_order2", "crm_order", "crm_order2"), args(out, "autoFormNumber"));
    }

    @Test
    void filterLookUpListConfigQueryAndSvgLinesComeFromTheStore() {
        List<JSONObject> out = run(ev("getFilterItemLook", "formId", "F2", "param", "{\"fieldName\":\"cname\"}"),
                ev("listconfig", "formId", "F2"), ev("listconfig", "formId", "F9"),
                ev("query", "formId", "F2", "param", "{\"search\":\"甲\"}"), ev("getSvgLine"), ev("getFilterItemLook", "formId", "F9"));
        JSONObject look = arg(out, "filterItemLook");
        // Look-up values come back in stored order for field cname of form F2.
        assertEquals("甲,乙", look.getJSONArray("data").stream().map(v -> ((JSONObject) v).getString("name")).collect(Collectors.joining(",")));
        assertEquals("F2", look.getJSONObject("args").getString("realFormId"));
        assertEquals("owner", arg(out, "setListConfig").getJSONObject("data").getJSONArray("columns").getJSONObject(1).getString("key"));
        assertEquals(1, arg(out, "setQuery").getJSONObject("data").getIntValue("totalCount"));
        JSONArray lines = arg(out, "getSvgLine").getJSONArray("data");
        // The fifth SVG line links F1 to F2 through field cust.
        assertEquals("F1>F2:cust", lines.getJSONObject(4).getString("source") + ">" + lines.getJSONObject(4).getString("target") + ":"
                + lines.getJSONObject(4).getString("fieldKey"));
        // Exactly one error note is recorded, even though two events name the missing form F9.
        assertEquals(Arrays.asList("表单不存在：F9"), notes(out, "error"));
    }

    @Test
    void fieldTreeFromTheSavedFormAndFromUnsavedContent() {
        JSONObject saved = arg(run(ev("listTreeConfig", "formId", "F1")), "setListTreeConfig");
        assertEquals("[amount,cust[cust.cname,cust.owner,cust.orders,cust.buyer,cust.lead],phone,idno,lines[lines.cname]]", ids(saved.getJSONArray("data")));
        JSONArray cols = saved.getJSONArray("data");
        // The second child of cust, cust.owner, is flagged refSelf.
        assertTrue(cols.getJSONObject(1).getJSONObject("option").getJSONArray("children").getJSONObject(1).getJSONObject("option").getBooleanValue("refSelf"));
        assertEquals("[\"67\",\"83\"]|[]", cols.getJSONObject(2).getJSONObject("option").getString("compareTypes") + "|"
                + cols.getJSONObject(3).getJSONObject("option").getString("compareTypes"));
        // A copy of F1's designer metadata goes in as unsaved content with an empty formId. With
        // sourceType formula, only amount and the table show.
        JSONObject content = MetadataDao.copy(MetadataDao.loadDesignerMetadata("F1"));
        JSONArray fresh = arg(run(ev("listTreeConfig", "formId", "", "param", "{\"sourceType\":\"formula\"}", "content", content)), "setListTreeConfig")
                .getJSONArray("data");
        assertEquals("[amount,tbl[tbl.cname_t1,tbl.qty_t1]]", ids(fresh));
        assertEquals("NoCodeRefBillTable|F2|客户名", fresh.getJSONObject(1).getString("type") + "|" + fresh.getJSONObject(1).getJSONObject("option")
                .getString("sourceForm") + "|" + fresh.getJSONObject(1).getJSONObject("option").getJSONArray("children").getJSONObject(0).getString("caption"));
    }

    @Test
    void savedFormWithATableGivesTheTablesColumnsInItsFormulaTree() {
        JSONArray saved = arg(run(ev("listTreeConfig", "formId", "F1", "param", "{\"sourceType\":\"formula\"}")), "setListTreeConfig")
                .getJSONArray("data");
        // In the formula tree of saved F1 the table sits at index 4, so subList(4, 5) isolates it.
        assertEquals("[tbl[tbl.cname_t1,tbl.qty_t1]]", ids(new JSONArray(saved.subList(4, 5))));
        assertEquals("NoCodeRefBillTable", saved.getJSONObject(4).getString("type"));
        // The displayed property list keeps the output's own key spelling, properyKey.
        JSONArray shown = (JSONArray) args(run(ev("propertyClick", "propertyName", "PropsDisplay", "param", "{\"BillEntityIdEx\":\"F1\"}")), "setRefPropDisp").get(0);
        assertEquals(Arrays.asList("amount", "cust", "phone", "idno", "lines"), shown.stream()
                .map(p -> ((JSONObject) p).getString("properyKey")).collect(Collectors.toList()));
    }

    @Test
    void rulesAreReadSavedReadBackAndDeleted() {
        List<JSONObject> out = run(ev("getBizRule", "data", "{\"formId\":\"F1\",\"fieldKey\":\"amount\"}"),
                ev("saveFormRule", "data", "{\"formId\":\"F1\",\"name\":\"新规则\",\"expression\":[{\"fieldKey\":\"cust\"}],\"depfldkeys\":[\"cust\"],\"affectfldkeys\":[\"amount\"]}"),
                ev("saveFormRule", "data", "{\"formId\":\"F1\"}"),
                ev("getFormRules", "data", "{\"formId\":\"F1\"}"),
                ev("deleteFormRule", "ruleId", 11), ev("deleteBizRule", "data", "{\"ruleId\":\"15\"}"),
                ev("deleteBizRule", "data", "{\"formId\":\"F1\",\"fieldKey\":\"amount\"}"),
                ev("getBizRule", "data", "{\"formId\":\"F1\",\"fieldKey\":\"amount\"}"), ev("getBizRules", "data", "{\"formId\":\"F1\"}"));
        List<Object> defaults = args(out, "setDefValueForFormula");
        // The first getBizRule runs before the deletes, so rule 14 for amount is still there. The
        // later read returns an empty object.
        assertEquals(14, ((JSONObject) defaults.get(0)).getIntValue("bizRuleId"));
        assertEquals(new JSONObject(), defaults.get(1));
        // MapSortField fixes the key order so the string comparison does not depend on map order.
        assertEquals("{\"affectfldkeys\":\"amount\",\"depfldkeys\":\"cust\",\"ruleId\":\"100000\"}", JSON.toJSONString(arg(out, "setRuleInfo"),
                com.alibaba.fastjson.serializer.SerializerFeature.MapSortField));
        assertEquals(Arrays.asList("保存成功", "删除成功", "删除成功"), notes(out, "success"));
        // The saveFormRule with only a formId fails on the missing name, and only that save is
        // rejected.
        assertEquals(Arrays.asList("请输入规则名称"), notes(out, "error"));
        JSONArray read = (JSONArray) args(out, "setFormRules").get(0);
        // Read back after both saves and before the deletes: the seeded rules plus the new one
        // with id 100000.
        assertEquals(Arrays.asList("11", "12", "13", "100000"), ruleIds(read));
        assertEquals("cust", read.getJSONObject(3).getJSONArray("expression").getJSONObject(0).getString("fieldKey"));
        assertEquals(Arrays.asList("11", "15"), Arrays.asList(args(out, "deleteFormRule").get(0), args(out, "deleteBizRule").get(0)));
        assertEquals("[[]]", JSON.toJSONString(args(out, "setBizRules")));
        // deleteFormRule removed rule 11 from bos_nocode_rule, leaving 12, 13 and the new rule.
        assertEquals(Arrays.asList(12L, 13L, 100000L), Store.rows("bos_nocode_rule").stream().map(r -> ((Number) r.get("id")).longValue())
                .collect(Collectors.toList()));
    }

    @Test
    void associationFieldsAreOfferedAndUpdated() {
        List<JSONObject> out = run(ev("getAvailableAssociationFields", "sourceFormId", "F1", "sourceFieldKey", "cust", "targetFormId", "F2"),
                ev("updateAssociation", "sourceFormId", "F1", "sourceFieldKey", "cust", "targetFormId", "F2", "targetFieldKey", "buyer"),
                ev("updateAssociation", "sourceFormId", "F1", "sourceFieldKey", "cust", "targetFormId", "F2", "targetFieldKey", "lead"),
                ev("updateAssociation", "sourceFormId", "F1", "sourceFieldKey", "tags", "targetFormId", "", "targetFieldKey", ""));
        JSONObject offered = arg(out, "setAvailableAssociationFields");
        assertEquals("[owner,buyer]|owner", ids(offered.getJSONArray("data")) + "|" + offered.getString("selected"));
        // Linking cust to buyer fails because data already exists. cust to lead and the clearing
        // of tags both succeed.
        assertEquals("[{\"state\":\"failure\",\"message\":\"表单内容已存在数据，无法关联\"},{\"state\":\"success\"},{\"state\":\"success\"}]",
                JSON.toJSONString(args(out, "updateAssociation")));
        assertEquals("[\"cust>lead\",\"lead>src\"]", JSON.toJSONString(Store.list("associations").stream().map(a -> ((JSONObject) a).getString("sourceFieldKey")
                + ">" + ((JSONObject) a).getString("targetFieldKey")).sorted().collect(Collectors.toList())));
    }

    @Test
    void designerMetadataIsLoadedForAnExistingForm() {
        List<JSONObject> out = run(ev("getDesignerMetadata", "formId", "F1"), ev("getDesignerMetadata", "formId", "F9"));
        // Only F1's caption is checked. The F9 event yields no loadDesignerMetadata argument that
        // this assertion reads.
        assertEquals("订单", arg(out, "loadDesignerMetadata").getString("caption"));
    }

    // ---- rules

    @Test
    void rulesOfAFieldComeDependingFirstThenAffectedThenTheRest() {
        List<Object> lists = args(run(ev("getFormRules", "data", "{\"formId\":\"F1\",\"fieldKey\":\"amount\"}"),
                ev("getFormRules", "data", "{\"formId\":\"F1\",\"fieldKey\":\"cust\"}")), "setFormRules");
        // The same three rules are ordered differently for amount and for cust, depending on how
        // each rule relates to that field.
        assertEquals(Arrays.asList("12", "11", "13"), ruleIds(lists.get(0)));
        assertEquals(Arrays.asList("13", "12", "11"), ruleIds(lists.get(1)));
    }

    @Test
    void defaultValueFormulaRuleIsSavedAndReadBack() {
        // ruleInfo is itself a JSON string escaped inside data. getBizRule returns it as text
        // along with the rule id that the save reported.
        List<JSONObject> out = run(ev("saveBizRule", "data", "{\"formId\":\"F1\",\"fieldKey\":\"memo\",\"ruleInfo\":\"{\\\"valueType\\\":1,\\\"value\\\":\\\"title\\\"}\"}"),
                ev("getBizRule", "data", "{\"formId\":\"F1\",\"fieldKey\":\"memo\"}"));
        assertEquals(Arrays.asList("保存成功"), notes(out, "success"));
        JSONObject read = (JSONObject) args(out, "setDefValueForFormula").get(0);
        assertEquals("{\"valueType\":1,\"value\":\"title\"}|" + arg(out, "setRuleInfo").getString("ruleId"), read.getString("bizRule") + "|" + read.get("bizRuleId"));
    }

    @Test
    void lookUpRulesOfTheSameFormNameTableColumnsByTheTableKey() {
        JSONObject content = MetadataDao.copy(MetadataDao.loadDesignerMetadata("F1"));
        // The template fills relationFormId and the result array. A filled result plus a blank
        // form, or a blank result, each test one error.
        String info = "{\\\"valueType\\\":2,\\\"value\\\":{\\\"relationFormId\\\":\\\"%s\\\",\\\"filterInfos\\\":[1],\\\"result\\\":%s}}";
        List<JSONObject> out = run(ev("getBizRules", "data", "{\"formId\":\"F1\"}", "content", content),
                ev("saveBizRule", "data", "{\"formId\":\"F1\",\"fieldKey\":\"memo\",\"depfldkeys\":\"lines.cname\",\"ruleInfo\":\"" + String.format(info, "F1", "[2]") + "\"}"),
                ev("saveBizRule", "data", "{\"formId\":\"F1\",\"fieldKey\":\"memo\",\"depfldkeys\":\"lines.cname\",\"ruleInfo\":\"" + String.format(info, "F2", "[2]") + "\"}"),
                ev("saveBizRule", "data", "{\"formId\":\"F1\",\"ruleInfo\":\"" + String.format(info, "", "[2]") + "\"}"),
                ev("saveBizRule", "data", "{\"formId\":\"F1\",\"ruleInfo\":\"" + String.format(info, "F1", "[]") + "\"}"));
        // A dependency on a table column of the same form is renamed to the table key, so
        // lines.cname becomes tbl.cname_t1.
        assertEquals("tbl.cname_t1,amount", ((JSONArray) args(out, "setBizRules").get(0)).getJSONObject(0).getString("depfldkeys"));
        // With relation form F2 the dependency lines.cname is kept as given.
        assertEquals(Arrays.asList("tbl.cname_t1", "lines.cname"), args(out, "setRuleInfo").stream().map(r -> ((JSONObject) r).getString("depfldkeys"))
                .collect(Collectors.toList()));
        assertEquals(Arrays.asList("请选择要查找的表单", "请录入赋值字段"), notes(out, "error"));
    }

    @Test
    void aLongNumberIsCutToLeaveRoomForTheTagAndTheCount() {
        // A 30-character number forces truncation before the tag and count are added.
        String longNumber = "abcdefghijklmnopqrstuvwxyz0123";
        List<JSONObject> out = run(ev("autoFormNumber", "formNumber", longNumber, "tag", "_ext", "formId", "F9"),
                ev("autoFormNumber", "formNumber", longNumber, "tag", "_ext", "formId", "F9", "masterId", "F1"),
                ev("saveFormRule", "data", "{\"formId\":\"F1\",\"name\":\"一二三四五六七八九十一二三\"}"));
        // Without a master: 21 chars + "_ext" = 25. With master F1 and count 1: 20 chars + "_ext1"
        // = 25.
        assertEquals(Arrays.asList("abcdefghijklmnopqrstu_ext", "abcdefghijklmnopqrst_ext1"), args(out, "autoFormNumber"));
        // The 13-character name exceeds the 12-character limit and is rejected.
        assertEquals(Arrays.asList("规则名称最长支持12个字符"), notes(out, "error"));
    }

    @Test
    void anAssociatedSourceFieldIsOfferedOnlyItsOwnTargetField() {
        JSONObject offered = arg(run(ev("getAvailableAssociationFields", "sourceFormId", "F1", "sourceFieldKey", "tags", "targetFormId", "F2")),
                "setAvailableAssociationFields");
        // tags is already associated, so orders is offered and preselected, and buyer is offered
        // as well.
        assertEquals("[orders,buyer]|orders", ids(offered.getJSONArray("data")) + "|" + offered.getString("selected"));
    }
}
