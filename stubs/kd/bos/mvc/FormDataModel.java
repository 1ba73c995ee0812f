// Stand-in for the host platform's form runtime: the data of an open form; setting a value fires the plug-ins' propertyChanged.
package kd.bos.mvc;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class FormDataModel implements IDataModel {
    private final DynamicObjectType type;
    private final FormView view;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private DynamicObject data;

    FormDataModel(DynamicObjectType type, FormView view) {
        this.type = type;
        this.view = view;
    }

    void setDataEntity(DynamicObject data) {
        this.data = data;
        currentRows.clear();
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    /** Adds a row to the entry, makes it current and returns its index. */
    public int createNewEntryRow(String entryKey) {
        getEntryEntity(entryKey).addNew();
        int row = getEntryEntity(entryKey).size() - 1;
        currentRows.put(entryKey, row);
        return row;
    }

    /** The entry that holds a field, or null for a header field. */
    String entryOf(String key) {
        for (DynamicObjectType entry : type.getEntries().values()) {
            if (entry.getProperty(key) != null) {
                return entry.getName();
            }
        }
        return null;
    }

    DynamicProperty property(String key) {
        String entry = entryOf(key);
        DynamicProperty p = entry == null ? type.getProperty(key) : type.getEntries().get(entry).getProperty(key);
        if (p == null) {
            throw new IllegalArgumentException("no field '" + key + "' on " + type.getName());
        }
        return p;
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        return entry == null ? data.get(key) : getEntryEntity(entry).get(getEntryCurrentRowIndex(entry)).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        setValue(key, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    /** Sets a field (a reference by its id) on an entry row, which becomes current; fires propertyChanged when the value changes. */
    @Override
    public void setValue(String key, Object value, int row) {
        DynamicProperty p = property(key);
        String entry = entryOf(key);
        DynamicObject target = entry == null ? data : getEntryEntity(entry).get(row);
        if (entry != null) {
            currentRows.put(entry, row);
        }
        Object old = target.getRaw(key);
        // A reference given by id is stored under key_id without loading the referenced object,
        // which the platform's model does.
        target.set(p.isReference() && !(value instanceof DynamicObject) ? key + "_id" : key, value);
        if (!Objects.equals(old, target.getRaw(key))) {
            view.propertyChanged(new PropertyChangedArgs(p, new ChangeData(row)));
        }
    }
}
