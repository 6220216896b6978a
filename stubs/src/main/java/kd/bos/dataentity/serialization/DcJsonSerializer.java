// Stand-in for the Kingdee Cosmic platform: reads metadata objects from JSON maps (here: a designer domain model).
package kd.bos.dataentity.serialization;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.metadata.domainmodel.DomainModelType;

public class DcJsonSerializer {
    private final List<IDataEntityType> types;
    private final Binder binder = new Binder();

    public DcJsonSerializer(List<IDataEntityType> types) {
        this.types = types;
    }

    public Binder getBinder() {
        return binder;
    }

    /** With no type given, the map is a domain model. */
    public Object deserializeFromMap(Map<String, Object> map, IDataEntityType type) {
        if (type == null) {
            return DomainModelType.fromMap(map);
        }
        throw new UnsupportedOperationException("deserialize " + type.getName());
    }

    public static class Binder {
        private String lcId;

        public void setLCId(String lcId) {
            this.lcId = lcId;
        }
    }
}
