// Stand-in for the Kingdee Cosmic platform: a no-code field referring to records of another form.
package kd.bos.nocode.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public interface INoCodeRefBillProp extends IDataEntityProperty {
    /** The referenced form's id. */
    String getBillEntityId();

    /** The referenced form's number. */
    String getBillEntityNumber();

    boolean isMultiSelect();

    /** The key of the reference table the field belongs to, if any. */
    String getRefTableKey();

    /** The referenced form's fields shown in the field, comma separated. */
    String getPropsDisplay();
}
