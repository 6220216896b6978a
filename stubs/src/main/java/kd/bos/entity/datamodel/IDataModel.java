// Stand-in for the Kingdee Cosmic platform: the data model behind a form view.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    MainEntityType getDataEntityType();

    DynamicObject getDataEntity();

    boolean isDataLoaded();

    void createNewData();

    void setValue(String key, Object value);

    void updateCache();

    void beginInit();

    void endInit();

    void setDataChanged(boolean changed);
}
