// Stand-in for the Kingdee Cosmic platform: an in-memory data set; where/count/range run over the rows given.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataSet implements AutoCloseable {
    private static final Pattern TOKEN = Pattern.compile("\\s*(\\(|\\)|'(?:[^']|'')*'|!=|=|[\\w.$]+|\\S)");
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int cursor;

    DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    /** The rows matching a filter of "field like 'p%'", "field = 'v'", "!=", joined by AND / OR, with parentheses. */
    public DataSet where(String expr) {
        List<String> tokens = new ArrayList<>();
        Matcher m = TOKEN.matcher(expr);
        int end = 0;
        while (m.find() && m.start() == end) {
            tokens.add(m.group(1));
            end = m.end();
        }
        if (expr.substring(end).trim().length() > 0) {
            throw new IllegalArgumentException("bad filter: " + expr);
        }
        int[] pos = {0};
        Predicate<Row> p = or(tokens, pos);
        if (pos[0] != tokens.size()) {
            throw new IllegalArgumentException("bad filter: " + expr);
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            if (p.test(new Row(meta, r))) {
                out.add(r);
            }
        }
        return new DataSet(meta, out);
    }

    private Predicate<Row> or(List<String> t, int[] pos) {
        Predicate<Row> p = and(t, pos);
        while (pos[0] < t.size() && "OR".equalsIgnoreCase(t.get(pos[0]))) {
            pos[0]++;
            p = p.or(and(t, pos));
        }
        return p;
    }

    private Predicate<Row> and(List<String> t, int[] pos) {
        Predicate<Row> p = cond(t, pos);
        while (pos[0] < t.size() && "AND".equalsIgnoreCase(t.get(pos[0]))) {
            pos[0]++;
            p = p.and(cond(t, pos));
        }
        return p;
    }

    private Predicate<Row> cond(List<String> t, int[] pos) {
        if (pos[0] < t.size() && "(".equals(t.get(pos[0]))) {
            pos[0]++;
            Predicate<Row> p = or(t, pos);
            expect(t, pos, ")");
            return p;
        }
        if (pos[0] + 3 > t.size()) {
            throw new IllegalArgumentException("bad filter near the end");
        }
        String field = t.get(pos[0]++);
        meta.indexOf(field);
        String op = t.get(pos[0]++);
        String lit = t.get(pos[0]++);
        if (!lit.startsWith("'")) {
            throw new IllegalArgumentException("bad value " + lit);
        }
        String value = lit.substring(1, lit.length() - 1).replace("''", "'");
        if ("like".equalsIgnoreCase(op)) {
            Pattern like = Pattern.compile(Pattern.quote(value).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"), Pattern.DOTALL);
            return r -> r.getString(field) != null && like.matcher(r.getString(field)).matches();
        }
        if ("=".equals(op) || "!=".equals(op)) {
            boolean eq = "=".equals(op);
            return r -> value.equals(r.getString(field)) == eq;
        }
        throw new IllegalArgumentException("bad operator " + op);
    }

    private static void expect(List<String> t, int[] pos, String s) {
        if (pos[0] >= t.size() || !s.equals(t.get(pos[0]))) {
            throw new IllegalArgumentException("expected " + s);
        }
        pos[0]++;
    }

    public DataSet copy() {
        return new DataSet(meta, new ArrayList<>(rows));
    }

    /** The number of non-null values of the field (distinct ones when asked). */
    public int count(String field, boolean distinct) {
        int i = meta.indexOf(field);
        Set<Object> seen = new HashSet<>();
        int n = 0;
        for (Object[] r : rows) {
            if (r[i] != null && (!distinct || seen.add(r[i]))) {
                n++;
            }
        }
        return n;
    }

    /** length rows from start (0-based). */
    public DataSet range(int start, int length) {
        int from = Math.max(0, Math.min(start, rows.size()));
        return new DataSet(meta, new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + Math.max(0, length)))));
    }

    public boolean hasNext() {
        return cursor < rows.size();
    }

    public Row next() {
        return new Row(meta, rows.get(cursor++));
    }

    @Override
    public void close() {
        cursor = rows.size();
    }
}
