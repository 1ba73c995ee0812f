// Stand-in for the host platform's API: table definitions of the bill conversion service, kept in t_botp_tabledefine.
package kd.bos.botp;

import java.sql.ResultSet;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class ConvertDataService {
    private static final DBRoute ROUTE = DBRoute.of("botp");

    /** The table id kept for an entity's table; a new id is added when there is none. */
    public synchronized TableDefine loadTableDefine(String entityNumber, String tableNumber) {
        Object[] key = {entityNumber, tableNumber};
        Long id = DB.query(ROUTE, "SELECT ftableid FROM t_botp_tabledefine WHERE fentitynumber = ? AND ftablenumber = ?", key,
                (ResultSet rs) -> rs.next() ? rs.getLong(1) : null);
        if (id == null) {
            id = DB.genLongIds("t_botp_tabledefine", 1)[0];
            DB.execute(ROUTE, "INSERT INTO t_botp_tabledefine (ftableid, fentitynumber, ftablenumber) VALUES (?, ?, ?)", new Object[]{id, entityNumber, tableNumber});
        }
        return new TableDefine(id);
    }
}
