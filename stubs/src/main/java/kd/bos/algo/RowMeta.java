// Stand-in for the Kingdee Cosmic platform: the columns of a data set.
package kd.bos.algo;

import java.util.Arrays;
import java.util.List;

public class RowMeta {
    private final List<String> fields;

    RowMeta(String[] fields) {
        this.fields = Arrays.asList(fields);
    }

    /** The column's index; an unknown column throws. */
    int indexOf(String field) {
        int i = fields.indexOf(field);
        if (i < 0) {
            throw new IllegalArgumentException("no field " + field);
        }
        return i;
    }
}
