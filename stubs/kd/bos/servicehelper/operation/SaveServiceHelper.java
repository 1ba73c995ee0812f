// Stand-in for the host platform's API: saves entity objects with their entries.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class SaveServiceHelper {
    public static DynamicObject[] save(DynamicObject[] objects) {
        ORM.save(objects);
        return objects;
    }
}
