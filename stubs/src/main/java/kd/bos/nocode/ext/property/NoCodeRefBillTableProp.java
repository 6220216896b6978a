// Stand-in for the Kingdee Cosmic platform: the property of a table of referenced rows.
package kd.bos.nocode.ext.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class NoCodeRefBillTableProp extends DynamicProperty {
    private final String id;
    private final String sourceForm;

    public NoCodeRefBillTableProp(String name, String id, String sourceForm) {
        super(name, "table");
        this.id = id;
        this.sourceForm = sourceForm;
    }

    public String getId() {
        return id;
    }

    public String getSourceForm() {
        return sourceForm;
    }
}
