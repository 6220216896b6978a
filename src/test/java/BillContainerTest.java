import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Store;

class BillContainerTest {
    /** Runs a scenario with the bill seed (user 1001 unless the scenario gives a context). */
    static List<JSONObject> run(String scenario) {
        JSONObject s = JSON.parseObject(scenario);
        try {
            s.put("seed", JSON.parseObject(new String(Files.readAllBytes(Paths.get("src/test/resources/bill/seed.json")), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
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
        return out.stream().filter(o -> matches(o, kind)).reduce((a, b) -> b).orElse(null);
    }

    private static boolean matches(JSONObject o, String kind) {
        String[] k = kind.split(":");
        return k[0].equals(o.getString("kind")) && (k.length == 1 || k[1].equals(o.getString("name")));
    }

    static JSONObject row(String entity, long id) {
        return (JSONObject) Store.map("bills").getJSONArray(entity).stream()
                .filter(o -> ((JSONObject) o).getLongValue("id") == id).findFirst().orElse(null);
    }
}
