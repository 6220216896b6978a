// Stand-in for the Kingdee Cosmic platform: a base-data reference field.
package kd.bos.metadata.entity.businessfield;

import java.util.Map;

import kd.bos.metadata.entity.commonfield.Field;

public class BasedataField extends Field<Object> {
    public BasedataField(Map<String, Object> props) {
        super(props);
    }
}
