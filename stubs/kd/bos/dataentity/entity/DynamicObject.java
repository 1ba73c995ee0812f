// Stand-in for the host platform's API: an entity's data by property name; references load their entity when read.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.ORM;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    /** A row of the given type; a null type makes a plain row, as a query returns. */
    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    private DynamicProperty reference(String name) {
        DynamicProperty p = type == null ? null : type.getProperty(name);
        return p != null && p.isReference() ? p : null;
    }

    public Object get(String name) {
        name = name.toLowerCase();
        if (name.endsWith("_id") && reference(name.substring(0, name.length() - 3)) != null) {
            Object ref = values.get(name.substring(0, name.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        Object value = values.get(name);
        DynamicProperty ref = reference(name);
        if (ref != null && value != null && !(value instanceof DynamicObject)) {
            DynamicObject loaded = ORM.loadOne(ref.getRefEntity(), value);
            if (loaded != null) {
                values.put(name, loaded);
            }
            return loaded;
        }
        if (value == null && type != null && type.getEntries().containsKey(name)) {
            value = new DynamicObjectCollection(type.getEntries().get(name));
            values.put(name, value);
        }
        return value;
    }

    /** Sets a value; {@code x_id} sets the id of reference {@code x}. */
    public void set(String name, Object value) {
        name = name.toLowerCase();
        if (name.endsWith("_id") && reference(name.substring(0, name.length() - 3)) != null) {
            name = name.substring(0, name.length() - 3);
            value = value == null || value.toString().isEmpty() || "0".equals(value.toString()) ? null : Long.valueOf(value.toString());
        }
        values.put(name, value);
    }

    /** The raw stored value: for a reference, the loaded object or its id. */
    public Object getRaw(String name) {
        return values.get(name);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        return v == null ? 0L : v instanceof Number ? ((Number) v).longValue() : v instanceof DynamicObject
                ? ((Number) ((DynamicObject) v).getPkValue()).longValue() : Long.parseLong(v.toString().trim());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        Map<String, Object> shown = new LinkedHashMap<>();
        values.forEach((k, v) -> {
            if (!(v instanceof DynamicObjectCollection)) {
                shown.put(k, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
        });
        return shown.toString();
    }
}
