// Stand-in for the host platform's API: entity metadata, read from entities.json on the class path.
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MetadataServiceHelper {
    private static final Map<String, DynamicObjectType> TYPES = new HashMap<>();

    static {
        try (InputStream in = MetadataServiceHelper.class.getResourceAsStream("/entities.json")) {
            JSONObject all = JSONObject.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (String name : all.keySet()) {
                // "like": the same metadata as another entity over the same table
                String like = all.getJSONObject(name).getString("like");
                TYPES.put(name, new DynamicObjectType(name, all.getJSONObject(like != null ? like : name), 0));
            }
        } catch (IOException e) {
            throw new IllegalStateException("entity metadata entities.json not readable", e);
        }
    }

    public static DynamicObjectType getDataEntityType(String entityName) {
        DynamicObjectType type = TYPES.get(entityName);
        if (type == null) {
            throw new IllegalArgumentException("no entity metadata for " + entityName);
        }
        return type;
    }
}
