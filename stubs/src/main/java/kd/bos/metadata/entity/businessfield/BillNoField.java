// Stand-in for the Kingdee Cosmic platform: the bill number field.
package kd.bos.metadata.entity.businessfield;

import java.util.Map;

import kd.bos.metadata.entity.commonfield.Field;

public class BillNoField extends Field<Object> {
    public BillNoField(Map<String, Object> props) {
        super(props);
    }
}
