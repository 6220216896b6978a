// Stand-in for the Kingdee Cosmic platform: a category of designer element types.
package kd.bos.metadata.domainmodel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Category {
    private final String id;
    private final List<ElementType> elementTypes = new ArrayList<>();

    public Category(Map<String, Object> m) {
        id = (String) DomainModelType.value(m, "Id");
        for (Map<String, Object> e : DomainModelType.list(m, "ElementTypes")) {
            elementTypes.add(new ElementType(e));
        }
    }

    public String getId() {
        return id;
    }

    public List<ElementType> getElementTypes() {
        return elementTypes;
    }
}
