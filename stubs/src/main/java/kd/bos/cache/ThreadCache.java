// Stand-in for the Kingdee Cosmic platform: a per-thread (per-request) cache; a host clears it per request.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.stub.Store;

public final class ThreadCache {
    private static final ThreadLocal<Map<String, Object>> CACHE = ThreadLocal.withInitial(HashMap::new);
    private static final ThreadLocal<Object> SEED = new ThreadLocal<>();

    private ThreadCache() {
    }

    /** The cached value, computed once per thread (and per store seed). */
    @SuppressWarnings("unchecked")
    public static <T> T get(String key, Supplier<T> supplier) {
        if (SEED.get() != Store.seed()) {
            clear();
            SEED.set(Store.seed());
        }
        Map<String, Object> m = CACHE.get();
        if (!m.containsKey(key)) {
            m.put(key, supplier.get());
        }
        return (T) m.get(key);
    }

    public static void clear() {
        CACHE.get().clear();
    }
}
