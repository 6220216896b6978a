// Stand-in for the Kingdee Cosmic platform: the entry to in-memory data sets.
package kd.bos.algo;

import java.util.List;

public class Algo {
    private Algo() {
    }

    public static Algo create(String name) {
        return new Algo();
    }

    public DataSet createDataSet(List<Object[]> rows, RowMeta meta) {
        return new DataSet(meta, rows);
    }
}
