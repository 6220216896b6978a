// Stand-in for the Kingdee Cosmic platform: a no-code table of rows referenced from another form.
package kd.bos.nocode.ext.metadata.entity;

import java.util.Map;

import kd.bos.metadata.entity.Entity;

public class NoCodeRefBillTable extends Entity<Object, Object> {
    public NoCodeRefBillTable(Map<String, Object> props) {
        super(props);
    }

    /** The key of the multi-select reference field behind the table. */
    public String getRefBillKey() {
        return prop("RefBillKey");
    }

    public String getBillEntityIdEx() {
        return prop("BillEntityIdEx");
    }
}
