// Stand-in for the host platform's API: the data of an open form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    Object getValue(String key);

    /** Sets a header field, or the field on its entry's current row. */
    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);
}
