// Stand-in for the Kingdee Cosmic platform: a number field.
package kd.bos.metadata.entity.commonfield;

import java.math.BigDecimal;
import java.util.Map;

public class DecimalField extends Field<BigDecimal> {
    public DecimalField(Map<String, Object> props) {
        super(props);
    }
}
