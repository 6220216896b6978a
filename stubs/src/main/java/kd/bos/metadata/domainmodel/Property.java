// Stand-in for the Kingdee Cosmic platform: a property of a designer element type, with its editor settings.
package kd.bos.metadata.domainmodel;

import java.util.HashMap;
import java.util.Map;

public class Property {
    private final String propertyName;
    private final Map<String, Object> editor;

    @SuppressWarnings("unchecked")
    public Property(Map<String, Object> m) {
        propertyName = (String) DomainModelType.value(m, "PropertyName");
        Map<String, Object> e = (Map<String, Object>) DomainModelType.value(m, "Editor");
        editor = e == null ? new HashMap<>() : e;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public Map<String, Object> getEditor() {
        return editor;
    }
}
