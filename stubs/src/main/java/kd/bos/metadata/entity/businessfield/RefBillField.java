// Stand-in for the Kingdee Cosmic platform: a reference to another form's bill.
package kd.bos.metadata.entity.businessfield;

import java.util.Map;

import kd.bos.metadata.entity.commonfield.Field;

public class RefBillField extends Field<Object> {
    public RefBillField(Map<String, Object> props) {
        super(props);
    }
}
