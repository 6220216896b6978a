// Stand-in for the Kingdee Cosmic platform: a designer domain model (categories of element types).
package kd.bos.metadata.domainmodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DomainModelType {
    private final String id;
    private final List<Category> categories = new ArrayList<>();

    /** From the JSON map {Id, Categories: [{Id, ElementTypes: [{Id, BaseType, Accept, Properties: [{PropertyName, Editor}]}]}]}. */
    public DomainModelType(Map<String, Object> m) {
        id = (String) value(m, "Id");
        for (Map<String, Object> c : list(m, "Categories")) {
            categories.add(new Category(c));
        }
    }

    public static DomainModelType fromMap(Map<String, Object> m) {
        return new DomainModelType(m);
    }

    /** The serializer's types for a domain model: this stand-in needs none (see fromMap). */
    public static List<IDataEntityType> getDomainModelTypeEntityTypes() {
        return new ArrayList<>();
    }

    public String getId() {
        return id;
    }

    public List<Category> getCategories() {
        return categories;
    }

    public ElementType getElementType(String elementTypeId) {
        for (Category c : categories) {
            for (ElementType e : c.getElementTypes()) {
                if (e.getId() != null && e.getId().equalsIgnoreCase(elementTypeId)) {
                    return e;
                }
            }
        }
        return null;
    }

    static Object value(Map<String, Object> m, String key) {
        if (m.containsKey(key)) {
            return m.get(key);
        }
        return m.get(Character.toLowerCase(key.charAt(0)) + key.substring(1));
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> list(Map<String, Object> m, String key) {
        Object v = value(m, key);
        return v == null ? Collections.emptyList() : (List<Map<String, Object>>) v;
    }
}
