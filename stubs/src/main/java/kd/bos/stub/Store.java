// Stand-in for the Kingdee Cosmic platform: the one in-memory store behind all stand-ins, seeded from a scenario.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class Store {
    private static JSONObject seed = new JSONObject();

    private Store() {
    }

    /** Replaces the whole store with a scenario's "seed" object. */
    public static synchronized void reset(JSONObject newSeed) {
        seed = newSeed == null ? new JSONObject() : newSeed;
    }

    public static synchronized JSONObject seed() {
        return seed;
    }

    /** A top-level list of the seed, created when absent (forms, users, grants ...). */
    public static synchronized JSONArray list(String key) {
        JSONArray a = seed.getJSONArray(key);
        if (a == null) {
            a = new JSONArray();
            seed.put(key, a);
        }
        return a;
    }

    /** A top-level object of the seed, created when absent (settings, models ...). */
    public static synchronized JSONObject map(String key) {
        JSONObject o = seed.getJSONObject(key);
        if (o == null) {
            o = new JSONObject();
            seed.put(key, o);
        }
        return o;
    }

    /** The first element of list(key) whose field equals value (compared as strings), or null. */
    public static synchronized JSONObject find(String key, String field, Object value) {
        for (Object o : list(key)) {
            JSONObject j = (JSONObject) o;
            if (value != null && String.valueOf(value).equals(j.getString(field))) {
                return j;
            }
        }
        return null;
    }

    /** The stored rows of one entity (seed "bills": {entity: [rows]}), created when absent. */
    @SuppressWarnings("unchecked")
    public static synchronized List<Map<String, Object>> rows(String entity) {
        JSONObject bills = map("bills");
        JSONArray a = bills.getJSONArray(entity);
        if (a == null) {
            a = new JSONArray();
            bills.put(entity, a);
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : a) {
            out.add((Map<String, Object>) o);
        }
        return out;
    }

    /** A form (seed "forms") by id or number, or null. */
    public static synchronized JSONObject form(String idOrNumber) {
        JSONObject f = find("forms", "id", idOrNumber);
        return f != null ? f : find("forms", "number", idOrNumber);
    }

    /** A new id, unique in this run. */
    public static synchronized long newId() {
        long id = seed.getLongValue("nextId");
        id = id == 0 ? 100000L : id;
        seed.put("nextId", id + 1);
        return id;
    }
}
