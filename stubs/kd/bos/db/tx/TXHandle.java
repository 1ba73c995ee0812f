// Stand-in for the host platform's API: one transaction, owned or joined.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.exception.KDException;

public class TXHandle implements AutoCloseable {
    private final Connection con;
    // the handle that opened the transaction; this one when it is the owner
    private final TXHandle owner;
    private boolean rollback;
    private boolean closed;

    TXHandle(Connection con) {
        this.con = con;
        this.owner = this;
    }

    TXHandle(TXHandle owner) {
        this.con = owner.con;
        this.owner = owner;
    }

    Connection connection() {
        return con;
    }

    public void commit() {
        if (owner == this && !rollback) {
            try {
                con.commit();
            } catch (SQLException e) {
                throw new KDException(e.getMessage(), e);
            }
        }
    }

    public void markRollback() {
        owner.rollback = true;
    }

    /** Rolls back when marked, otherwise commits what is not yet committed; a joined handle leaves that to the owner. */
    @Override
    public void close() {
        if (owner != this || closed) {
            return;
        }
        closed = true;
        TX.closed(this);
        try (Connection c = con) {
            if (rollback) {
                c.rollback();
            } else {
                c.commit();
            }
        } catch (SQLException e) {
            throw new KDException(e.getMessage(), e);
        }
    }
}
