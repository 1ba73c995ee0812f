// Stand-in for the host platform's API: the organization tree, read from the org table.
package kd.bos.servicehelper.org;

import java.sql.ResultSet;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class OrgUnitServiceHelper {
    /** The org with no parent. */
    public static long getRootOrgId() {
        return DB.query(DBRoute.of("sys"), "SELECT fid FROM t_org_org WHERE fparentid IS NULL OR fparentid = 0 ORDER BY fid",
                (ResultSet rs) -> rs.next() ? rs.getLong(1) : 0L);
    }
}
