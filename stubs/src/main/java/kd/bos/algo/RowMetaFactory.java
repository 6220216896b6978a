// Stand-in for the Kingdee Cosmic platform: makes the columns of a data set.
package kd.bos.algo;

public final class RowMetaFactory {
    private RowMetaFactory() {
    }

    public static RowMeta createRowMeta(String[] fields, DataType[] types) {
        return new RowMeta(fields);
    }
}
