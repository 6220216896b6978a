// Stand-in for the Kingdee Cosmic platform: a kind of field the workflow designer leaves out of its variables.
package kd.bos.mservice.svc.picture;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public interface IPictureProp extends IDataEntityProperty {
}
