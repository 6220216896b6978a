// Stand-in for the Kingdee Cosmic platform: a database table's schema (column name to SQL type, any case).
package kd.bos.dataentity.metadata.database;

import java.util.Map;
import java.util.TreeMap;

public class DbMetadataTable {
    private final String name;
    private final Map<String, String> columns = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public DbMetadataTable(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getColumns() {
        return columns;
    }
}
