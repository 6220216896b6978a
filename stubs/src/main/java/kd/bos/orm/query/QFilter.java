// Stand-in for the Kingdee Cosmic platform: a query condition, evaluated in memory; paths may go through reference fields (ref.prop).
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter like(String property, String value) {
        return new QFilter(property, "like", "%" + value + "%");
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter f) {
        nests.add(new Object[]{"and", f});
        return this;
    }

    public QFilter or(QFilter f) {
        nests.add(new Object[]{"or", f});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** The value at a path such as "ref.prop" (null when a step is missing). */
    public static Object valueAt(DynamicObject obj, String path) {
        Object v = obj;
        for (String step : path.split("\\.")) {
            if (!(v instanceof DynamicObject)) {
                return null;
            }
            v = ((DynamicObject) v).get(step);
        }
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    public boolean test(DynamicObject obj) {
        boolean r = compare(valueAt(obj, property));
        for (Object[] n : nests) {
            boolean o = ((QFilter) n[1]).test(obj);
            r = "and".equals(n[0]) ? r && o : r || o;
        }
        return r;
    }

    public static boolean testAll(QFilter[] filters, DynamicObject obj) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(obj)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean compare(Object actual) {
        switch (cp) {
            case "is null":
                return actual == null || "".equals(actual);
            case "is not null":
                return actual != null && !"".equals(actual);
            case "in":
                return values().stream().anyMatch(x -> cmp(actual, x) == 0);
            case "not in":
                return values().stream().noneMatch(x -> cmp(actual, x) == 0);
            case "like":
            case "ftlike":
                return actual != null && String.valueOf(actual).matches(
                        ("\\Q" + value + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"));
            case "not like":
                return !new QFilter(property, "like", value).compare(actual);
            default:
                if (actual == null || value == null) {
                    return ("!=".equals(cp) || "<>".equals(cp)) != (actual == value);
                }
                int c = cmp(actual, value);
                switch (cp) {
                    case "=":
                        return c == 0;
                    case "!=":
                    case "<>":
                        return c != 0;
                    case ">":
                        return c > 0;
                    case ">=":
                        return c >= 0;
                    case "<":
                        return c < 0;
                    case "<=":
                        return c <= 0;
                    default:
                        throw new IllegalArgumentException("unsupported compare: " + cp);
                }
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            List<Object> l = new ArrayList<>();
            Collections.addAll(l, (Object[]) value);
            return l;
        }
        return Collections.singletonList(value);
    }

    private static int cmp(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : -1;
        }
        try {
            if (a instanceof Number || b instanceof Number) {
                return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
            }
        } catch (NumberFormatException e) {
            // not numbers: compare as text
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.valueOf(a.toString()).compareTo(Boolean.valueOf(b.toString()));
        }
        return a.toString().compareTo(b.toString());
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value;
    }
}
