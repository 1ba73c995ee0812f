// Stand-in for the host platform's API: an entity or entry type read from the entity metadata (table, key, properties, entries).
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class DynamicObjectType {
    private final String name;
    private final String table;
    private final String pk;
    // the column holding the parent's key, for an entry
    private final String fk;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();
    private final Map<String, DynamicObjectType> entries = new LinkedHashMap<>();
    // values a new object starts with
    private final Map<String, Object> defaults = new LinkedHashMap<>();

    public DynamicObjectType(String name, JSONObject def, int depth) {
        this.name = name;
        this.table = def.getString("table");
        this.pk = def.getString("pk") != null ? def.getString("pk") : new String[]{"fid", "fentryid", "fdetailid"}[depth];
        this.fk = depth == 0 ? null : new String[]{null, "fid", "fentryid"}[depth];
        JSONArray props = def.getJSONArray("props");
        for (int i = 0; props != null && i < props.size(); i++) {
            DynamicProperty p = new DynamicProperty(props.getString(i));
            properties.put(p.getName(), p);
        }
        if (depth > 0) {
            properties.putIfAbsent("seq", new DynamicProperty("seq"));
        }
        if (def.getJSONObject("defaults") != null) {
            defaults.putAll(def.getJSONObject("defaults"));
        }
        JSONObject entryDefs = def.getJSONObject("entries");
        if (entryDefs != null) {
            for (String entry : entryDefs.keySet()) {
                entries.put(entry, new DynamicObjectType(entry, entryDefs.getJSONObject(entry), depth + 1));
            }
        }
    }

    public String getName() {
        return name;
    }

    public String getTable() {
        return table;
    }

    public String getPk() {
        return pk;
    }

    public String getFk() {
        return fk;
    }

    public Map<String, DynamicProperty> getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String propName) {
        return properties.get(propName);
    }

    public Map<String, Object> getDefaults() {
        return defaults;
    }

    public Map<String, DynamicObjectType> getEntries() {
        return entries;
    }
}
