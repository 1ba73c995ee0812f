// Stand-in for the host platform's API: new unique ids.
package kd.bos.servicehelper;

import kd.bos.db.DB;

public class DBServiceHelper {
    public static long[] genLongIds(String tableName, int count) {
        return DB.genLongIds(tableName, count);
    }

    public static String[] genStringIds(String tableName, int count) {
        long[] ids = DB.genLongIds(tableName, count);
        String[] result = new String[count];
        for (int i = 0; i < count; i++) {
            result[i] = Long.toString(ids[i], 36).toUpperCase();
        }
        return result;
    }
}
