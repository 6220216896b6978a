// Stand-in for the Kingdee Cosmic platform: a kind of field the workflow designer leaves out of its variables.
package kd.bos.nocode.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public interface INoCodeRichTextProp extends IDataEntityProperty {
}
