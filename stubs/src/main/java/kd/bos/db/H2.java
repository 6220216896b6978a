// Stand-in for the Kingdee Cosmic platform: the embedded H2 database behind DB, built from the store.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import kd.bos.metadata.dao.MetadataDao;
import kd.bos.stub.Store;

public final class H2 {
    public static final String URL = "jdbc:h2:mem:nocode;MODE=MSSQLServer;DB_CLOSE_DELAY=-1";
    private static Connection conn;
    private static Object builtFrom;

    private H2() {
    }

    /**
     * The shared connection. The database is (re)built whenever the store holds a new seed: t_meta_formdesign
     * from the designer metadata of the seed's "forms" (MetadataDao), then the seed's "sql" statements in order
     * (business tables and their rows, e.g. "create table t_nc_x (fid bigint, fname varchar(100))").
     */
    public static synchronized Connection connection() {
        try {
            if (conn == null || conn.isClosed()) {
                conn = DriverManager.getConnection(URL, "sa", "");
            }
            if (builtFrom != Store.seed()) {
                builtFrom = Store.seed();
                try (Statement st = conn.createStatement()) {
                    st.execute("DROP ALL OBJECTS");
                    st.execute("CREATE TABLE t_meta_formdesign (fid VARCHAR(64) PRIMARY KEY, fnumber VARCHAR(200),"
                            + " fbizappid VARCHAR(64), fmasterid VARCHAR(64), fdata CLOB)");
                    MetadataDao.seed(conn);
                    for (Object sql : Store.list("sql")) {
                        st.execute(String.valueOf(sql));
                    }
                }
            }
            return conn;
        } catch (SQLException e) {
            throw new IllegalStateException("H2: " + e.getMessage(), e);
        }
    }
}
