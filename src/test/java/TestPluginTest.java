/*
 * Runs the plug-in kd.bos.nocode.TestPlugin on form nc_test as user 1001 against
 * testplugin/seed.json. The tests check that a registered button or toolbar item reports its
 * matching rows as a JSON array inside one success notification.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class TestPluginTest {

    /**
     * Read again on each call, so a test's edits to the seed stay local.
     */
    private static JSONObject seed() throws IOException {
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get("src/test/resources/testplugin/seed.json")), StandardCharsets.UTF_8));
    }

    private static List<JSONObject> run(JSONObject seed, String events) {
        // The events string is spliced into the scenario as JSON, then the seed is attached.
        JSONObject scenario = JSON.parseObject("{\"context\":{\"userId\":\"1001\"},"
                + "\"open\":{\"plugin\":\"kd.bos.nocode.TestPlugin\",\"formId\":\"nc_test\"},\"events\":" + events + "}");
        scenario.put("seed", seed);
        return NoCodeHost.run(scenario);
    }

    private static JSONArray shown(List<JSONObject> out) {
        List<JSONObject> notes = out.stream().filter(o -> "notification".equals(o.getString("kind"))).collect(Collectors.toList());
        // Exactly one notification is allowed, and it must be of type success; its message is
        // parsed as the row array.
        assertEquals(1, notes.size(), out.toString());
        assertEquals("success", notes.get(0).getString("type"));
        return JSON.parseArray(notes.get(0).getString("message"));
    }

    @Test
    void buttonClickShowsTheRowsWhoseReferenceMatches() throws IOException {
        JSONArray rows = shown(run(seed(), "[{\"type\":\"click\",\"key\":\"buttonap\"}]"));
        assertEquals(2, rows.size());
        assertEquals("first", rows.getJSONObject(0).getString("nc_qnjsxxw3da"));
        assertEquals("a", rows.getJSONObject(0).getJSONObject("nc_oy4e60ibne").getString("nc_fbjddywqxm"));
        assertEquals("Zhang San", rows.getJSONObject(0).getJSONObject("nc_ylkynaqwen").getString("name"));
        assertEquals(3, rows.getJSONObject(1).getIntValue("id"));
    }

    @Test
    void toolbarItemClickReachesItemClick() throws IOException {
        JSONArray rows = shown(run(seed(),
                "[{\"type\":\"itemClick\",\"key\":\"tbmain\",\"item\":\"bar_query\"}]"));
        assertEquals(1, rows.size());
        assertEquals("B-1", rows.getJSONObject(0).getString("billno"));
        assertEquals(21, rows.getJSONObject(0).getJSONObject("refbillfield").getIntValue("id"));
    }

    @Test
    void noMatchShowsAnEmptyArrayAndAnUnregisteredKeyReachesNothing() throws IOException {
        JSONObject seed = seed();
        // Changing the nc_kind row's nc_fbjddywqxm to z leaves no matching row, so btntest gives
        // an empty array; btnother produces no output records at all.
        seed.getJSONObject("bills").getJSONArray("nc_kind").getJSONObject(0).put("nc_fbjddywqxm", "z");
        assertEquals(0, shown(run(seed, "[{\"type\":\"click\",\"key\":\"btntest\"}]")).size());
        assertEquals(0, run(seed(), "[{\"type\":\"click\",\"key\":\"btnother\"}]").size());
    }
}
