// Stand-in for the host platform's API: loads whole entity objects with their entries.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject[] load(Object[] ids, DynamicObjectType type) {
        return ORM.load(type, Arrays.asList(ids)).toArray(new DynamicObject[0]);
    }

    /**
     * selectProperties is ignored here, so every property of the entity is loaded, whereas the
     * host platform's load fills in only the listed properties.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return ORM.load(MetadataServiceHelper.getDataEntityType(entityName), ORM.queryIds(entityName, filters)).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        List<DynamicObject> loaded = ORM.load(type, Arrays.asList(pk));
        return loaded.isEmpty() ? null : loaded.get(0);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] ids, String entityName) {
        return byId(ORM.load(MetadataServiceHelper.getDataEntityType(entityName), Arrays.asList(ids)));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return byId(ORM.load(MetadataServiceHelper.getDataEntityType(entityName), ORM.queryIds(entityName, filters)));
    }

    private static Map<Object, DynamicObject> byId(List<DynamicObject> objects) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        objects.forEach(o -> result.put(o.getPkValue(), o));
        return result;
    }
}
