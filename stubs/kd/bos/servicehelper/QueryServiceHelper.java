// Stand-in for the host platform's API: queries rows of an entity's selected properties.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return ORM.query(entityName, selectFields, filters);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = ORM.query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
