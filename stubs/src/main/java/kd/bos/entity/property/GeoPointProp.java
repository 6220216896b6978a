// Stand-in for the Kingdee Cosmic platform: a geographic point property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class GeoPointProp extends DynamicProperty {
    public GeoPointProp(String name) {
        super(name, "geopoint");
    }
}
