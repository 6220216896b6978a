// Stand-in for the Kingdee Cosmic platform: the data model of a bill.
package kd.bos.entity.datamodel;

import java.util.List;

public interface IBillModel extends IDataModel {
    void setPKValue(Object pk);

    void load(Object pk);

    void syncDataFromDB(List<String> fields);
}
