// Stand-in for the Kingdee Cosmic platform: a designer element type (field kind) with its base type and accept rules.
package kd.bos.metadata.domainmodel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ElementType {
    private final String id;
    private final String baseType;
    private final Map<String, Object> accept;
    private final List<Property> properties = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public ElementType(Map<String, Object> m) {
        id = (String) DomainModelType.value(m, "Id");
        baseType = (String) DomainModelType.value(m, "BaseType");
        accept = (Map<String, Object>) DomainModelType.value(m, "Accept");
        for (Map<String, Object> p : DomainModelType.list(m, "Properties")) {
            properties.add(new Property(p));
        }
    }

    public String getId() {
        return id;
    }

    public String getBaseType() {
        return baseType;
    }

    public Map<String, Object> getAccept() {
        return accept;
    }

    public List<Property> getProperties() {
        return properties;
    }
}
