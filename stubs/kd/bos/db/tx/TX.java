// Stand-in for the host platform's API: transactions bound to the current thread.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;
import kd.bos.exception.KDException;

public class TX {
    private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    /** Joins the thread's open transaction, or opens one. */
    public static TXHandle required() {
        TXHandle current = OPEN.get().peek();
        return current == null ? requiresNew() : new TXHandle(current);
    }

    /** Always opens a transaction of its own. */
    public static TXHandle requiresNew() {
        try {
            Connection con = DB.openConnection();
            con.setAutoCommit(false);
            TXHandle handle = new TXHandle(con);
            OPEN.get().push(handle);
            return handle;
        } catch (SQLException e) {
            throw new KDException(e.getMessage(), e);
        }
    }

    /** The connection of the thread's innermost open transaction, or null. */
    public static Connection currentConnection() {
        TXHandle current = OPEN.get().peek();
        return current == null ? null : current.connection();
    }

    static void closed(TXHandle handle) {
        OPEN.get().remove(handle);
    }
}
