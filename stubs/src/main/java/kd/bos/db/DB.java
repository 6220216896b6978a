// Stand-in for the Kingdee Cosmic platform: runs SQL for real on the embedded H2 database (MSSQL mode).
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.dataentity.SqlParameter;
import kd.bos.stub.Store;

public final class DB {
    private DB() {
    }

    public static <T> T query(DBRoute route, SqlBuilder sb, ResultSetHandler<T> handler) {
        return query(route, sb.getSql(), sb.getParams(), handler);
    }

    /** params: plain values or SqlParameter, bound in order to the "?" marks. */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        Connection c = H2.connection();
        synchronized (c) {
            try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            } catch (SQLException e) {
                throw new IllegalStateException("SQL failed: " + sql + ": " + e.getMessage(), e);
            }
        }
    }

    /** Runs an update or DDL statement; returns the row count. */
    public static int execute(DBRoute route, String sql, Object... params) {
        Connection c = H2.connection();
        synchronized (c) {
            try (PreparedStatement ps = prepare(c, sql, params)) {
                return ps.executeUpdate();
            } catch (SQLException e) {
                throw new IllegalStateException("SQL failed: " + sql + ": " + e.getMessage(), e);
            }
        }
    }

    public static long genGlobalLongId() {
        return Store.newId();
    }

    private static PreparedStatement prepare(Connection c, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            Object p = params[i];
            ps.setObject(i + 1, p instanceof SqlParameter ? ((SqlParameter) p).getValue() : p);
        }
        return ps;
    }
}
