// Stand-in for the Kingdee Cosmic platform: a property referencing another form's bills.
package kd.bos.nocode.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public interface INoCodeRefBillProp extends IDataEntityProperty {
    String getBillEntityId();

    String getRefTableKey();

    boolean isMultiSelect();

    String getPropsDisplay();
}
