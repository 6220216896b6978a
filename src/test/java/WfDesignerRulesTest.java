/*
 * Checks the workflow designer's load, validation, save and graph-walk rules against one JSON
 * fixture, whose "seed" part refills the stubbed store and whose "model" part is deserialized into
 * workflow metadata. The open helper repeats the load steps in a fixed order: out-param fixup,
 * macros fetched for the serialized model, an initial sync, then after-load conversion. Tests then
 * check sync variables and errors keyed by node id, the node ids that force a new version on save,
 * the cell iterator over a nested gateway, and the KDBizException raised for a broken graph.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaHelper;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeNotify;
import kd.bos.nocode.ext.wf.control.events.WfDesignerMetaSyncEvent;
import kd.bos.nocode.wf.designer.convert.WfModelConvert;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;
import kd.bos.nocode.wf.designer.helper.WfModelIteratorHelper;
import kd.bos.nocode.wf.designer.sync.WfModelSync;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;
import kd.bos.stub.Store;

/** The rules the designer's jobs rest on, driven as the plug-in drives the converters and the sync. */
class WfDesignerRulesTest {
    /**
     * The parsed fixture; tests edit its "model" cells in place before calling model(), so it is
     * reread for every test.
     */
    private JSONObject data;
    /**
     * A new context per test; onBeforeSave records the changed node ids here, and later calls in
     * the same test read them back.
     */
    private WfDesignerCtx ctx;

    @BeforeEach
    void seed() throws IOException {
        // Reading the file again for each test keeps cell edits made by one test out of the next.
        data = JSON.parseObject(new String(Files.readAllBytes(Paths.get("src/test/resources/wf/rules.json")), StandardCharsets.UTF_8));
        Store.reset(data.getJSONObject("seed"));
        ctx = new WfDesignerCtx("app1");
    }

    /**
     * Builds fresh metadata from the current data on each call, so cell edits made before the call
     * are included.
     */
    private NoCodeWfMetaData model() {
        return NoCodeWfMetaHelper.deserializeFromMap(data.getJSONObject("model"), null);
    }

    private static WfDesignerMetaSyncEvent event(List<String> nodeIds, List<String> types, boolean init) {
        // The lists are copied because Collections.emptyList and singletonList are immutable,
        // while ArrayList gives the event lists it can change.
        return new WfDesignerMetaSyncEvent(new ArrayList<>(nodeIds), new ArrayList<>(types), new ArrayList<>(), new HashMap<>(), init);
    }

    /** Open: out params, macros, the initial sync, the display copies. */
    private JSONObject open(NoCodeWfMetaData meta) {
        // The fixup runs before serializeToString, so the model text sent for macros already
        // carries whatever the fixup changed.
        WfModelConvert.fixupOutParams(ctx, meta);
        ctx.setMacros(NoCodeWorkflowServiceHelper.getNodeMacros(NoCodeWfMetaHelper.serializeToString(meta), "ExecuteResult"));
        // The same metadata is passed twice, with no node ids and the init flag set;
        // openGivesVariablesPerNode reads its variables from this result.
        JSONObject sync = WfModelSync.buildSyncData(ctx, meta, meta, event(Collections.emptyList(), Collections.emptyList(), true));
        WfModelConvert.onAfterLoad(ctx, meta);
        return sync;
    }

    /**
     * Collects the "prop" of each error entry for one node; a node with no entry gives an empty
     * set, and the sorted set lets assertEquals ignore order and duplicates.
     */
    private static TreeSet<String> props(JSONObject errors, String nodeId) {
        TreeSet<String> out = new TreeSet<>();
        JSONArray a = errors.getJSONArray(nodeId);
        for (int i = 0; a != null && i < a.size(); i++) {
            out.add(a.getJSONObject(i).getString("prop"));
        }
        return out;
    }

    @Test
    void openGivesVariablesPerNode() {
        JSONObject vars = open(model()).getJSONObject("variables");
        String start = vars.getJSONArray("StartSignalEvent1").toJSONString();
        assertTrue(start.contains("${model.title}") && start.contains("[文本]标题"), start);
        assertTrue(vars.getJSONArray("AuditTask1").toJSONString().contains("${proc.AuditTask1Assignee}"));
        String query = vars.getJSONArray("QueryData1").toJSONString();
        assertTrue(query.contains("${proc.QueryData1NodeName}") && query.contains("${proc.QueryData1ExecuteResult.QueryResult}"), query);
        // A gateway gets no entry at all, not even an empty array.
        assertFalse(vars.containsKey("Gateway1"));
    }

    @Test
    void requiredSettingErrorsPerNodeType() {
        NoCodeWfMetaData meta = model();
        open(meta);
        // Saves with no old model, then syncs with null in the third argument and the init flag
        // cleared.
        WfModelConvert.onBeforeSave(ctx, meta, null);
        JSONObject sync = WfModelSync.buildSyncData(ctx, meta, null, event(Collections.emptyList(), Collections.emptyList(), false));
        JSONObject errors = sync.getJSONObject("errors");
        for (String ok : Arrays.asList("StartSignalEvent1", "AuditTask1", "QueryData1", "Gateway1", "Judge1", "Join1", "EndNoneEvent1")) {
            assertEquals(new TreeSet<>(), props(errors, ok), ok);
        }
        assertEquals(new TreeSet<>(Arrays.asList("content", "name", "notifytype", "receiver")), props(errors, "Notify1"));
        assertEquals(new TreeSet<>(Arrays.asList("name", "setting")), props(errors, "Calc1"));
        assertEquals(new TreeSet<>(Arrays.asList("refNodeId", "setting")), props(errors, "Update1"));
        assertEquals(new TreeSet<>(Arrays.asList("formId", "loopby", "setting")), props(errors, "New1"));
        assertEquals(new TreeSet<>(Arrays.asList("inputUser", "refNodeId")), props(errors, "UserInput1"));
        // For Api1 and Judge2 only the message of the first entry is checked.
        assertEquals("API的URL不合法", errors.getJSONArray("Api1").getJSONObject(0).getString("msg"));
        assertEquals("字段引用失效", errors.getJSONArray("Judge2").getJSONObject(0).getString("msg"));
        // The expected total is the 13 props listed above (4+2+2+3+2) plus one entry each for Api1
        // and Judge2.
        assertEquals(15, WfModelSync.calcErrorCount(sync));

        // live validation of one node: only its errors come back
        JSONObject one = WfModelSync.buildSyncData(ctx, meta, null, event(Collections.singletonList("Calc1"),
                Collections.singletonList("errors"), false));
        // With one node id and only "errors" asked for, both the errors and the variables come
        // back keyed by Calc1 alone.
        assertEquals(Collections.singleton("Calc1"), one.getJSONObject("errors").keySet());
        assertEquals(Collections.singleton("Calc1"), one.getJSONObject("variables").keySet());
    }

    @Test
    void newVersionOnlyWhenANodeChanged() {
        NoCodeWfMetaData meta = model();
        open(meta);
        // A serialize/deserialize round trip gives a separate copy with the same content, so
        // saving against it should flag no node.
        NoCodeWfMetaData old = NoCodeWfMetaHelper.deserializeFromMap(NoCodeWfMetaHelper.serializeToMap(meta), null);
        WfModelConvert.onBeforeSave(ctx, meta, old);
        assertTrue(ctx.getNeedPublishNewVersionNodeIds().isEmpty(), ctx.getNeedPublishNewVersionNodeIds().toString());
        assertFalse(meta.isNeedPublishNewVersion());
        assertTrue(ctx.getNeedPublishNewVersionNodeIds().isEmpty());

        // Copied from old rather than meta, so the Notify content is the only difference between
        // the two models.
        NoCodeWfMetaData edited = NoCodeWfMetaHelper.deserializeFromMap(NoCodeWfMetaHelper.serializeToMap(old), null);
        edited.getNodes().stream().filter(n -> n instanceof NoCodeWfNodeNotify).forEach(n -> ((NoCodeWfNodeNotify) n).setContent("hi"));
        // The context is reused, so this call's result must replace the earlier empty set with
        // exactly Notify1.
        WfModelConvert.onBeforeSave(ctx, edited, old);
        assertTrue(edited.isNeedPublishNewVersion());
        assertEquals(Collections.singleton("Notify1"), ctx.getNeedPublishNewVersionNodeIds());
    }

    @Test
    void theWalkReachesEveryCellThroughNestedGateways() {
        JSONArray cells = data.getJSONObject("model").getJSONArray("cells");
        // Index 9 must stay the edge named here; reordering the fixture's cells breaks this test.
        cells.getJSONObject(9).put("target", "G2"); // e5: Judge1 -> G2 (J3) G2e -> Notify1
        // Quotes are swapped so the JSON can be written without escapes; G2e is the null node
        // closing G2, and eC joins the new branch back to Notify1.
        cells.addAll(JSON.parseArray(("[{'type':'gateway','id':'G2','itemId':'G2'},{'type':'sequenceEdge','id':'eA','source':'G2','target':'J3'},"
                + "{'type':'judge','id':'J3','itemId':'J3'},{'type':'sequenceEdge','id':'eB','source':'J3','target':'G2e'},"
                + "{'type':'gateway','id':'G2e','itemId':'G2e','nullNode':true,'parentId':'G2'},"
                + "{'type':'sequenceEdge','id':'eC','source':'G2e','target':'Notify1'}]").replace('\'', '"')));
        TreeSet<String> walked = new TreeSet<>();
        WfModelIteratorHelper.getIterator(model(), ctx).forEachRemaining(c -> walked.add(c.getId()));
        // The expected set holds every cell id, edges included, so the walk must yield edges as
        // well as nodes.
        assertEquals(cells.stream().map(c -> ((JSONObject) c).getString("id")).collect(Collectors.toCollection(TreeSet::new)), walked);
    }

    @Test
    void invalidGraphIsRefused() {
        JSONArray cells = data.getJSONObject("model").getJSONArray("cells");
        // The second-to-last cell now points at an id that no cell has.
        cells.getJSONObject(cells.size() - 2).put("target", "Missing");
        KDBizException e = assertThrows(KDBizException.class, () -> open(model()));
        assertEquals("invalid NoCodeWfMetaData", e.getMessage());

        // The bad target from above is still in place, since data is not reread within a test, so
        // this model carries both faults.
        cells.remove(0);
        // JSONObject implements Map<String, Object>, so it can be passed straight to
        // deserializeFromMap.
        Map<String, Object> noStart = data.getJSONObject("model");
        e = assertThrows(KDBizException.class, () -> WfModelConvert.onAfterLoad(ctx, NoCodeWfMetaHelper.deserializeFromMap(noStart, null)));
        assertEquals("invalid NoCodeWfMetaData", e.getMessage());
    }
}
