// Stand-in for the Kingdee Cosmic platform: reads a table's schema from H2's INFORMATION_SCHEMA.
package kd.bos.metadata.dao;

import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public final class AlterTableUtil {
    private AlterTableUtil() {
    }

    /** The table's columns, or null when the table does not exist. */
    public static DbMetadataTable getTableSchema(String routeKey, String tableName, boolean withIndexes) {
        if (tableName == null) {
            return null;
        }
        DbMetadataTable t = new DbMetadataTable(tableName);
        DB.query(new DBRoute(routeKey), "select COLUMN_NAME, DATA_TYPE from INFORMATION_SCHEMA.COLUMNS"
                + " where TABLE_SCHEMA = SCHEMA() and upper(TABLE_NAME) = upper(?)", new Object[]{tableName}, rs -> {
                    while (rs.next()) {
                        t.getColumns().put(rs.getString(1), rs.getString(2));
                    }
                    return null;
                });
        return t.getColumns().isEmpty() ? null : t;
    }
}
