// Stand-in for the host platform's API: database access over JDBC to one H2 database.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.db.tx.TX;
import kd.bos.exception.KDException;

/**
 * Every route uses the database named by the system property {@code fa.db.url} (default: an
 * in-memory H2 database). Inside a thread's open transaction each call runs on its connection;
 * outside one, each call commits by itself.
 */
public class DB {
    public static final String URL_PROPERTY = "fa.db.url";
    private static final String DEFAULT_URL = "jdbc:h2:mem:fa;DB_CLOSE_DELAY=-1;LOCK_TIMEOUT=10000";
    // the platform's timestamp escape {ts'2018-08-08  18:08:08'}, which H2 cannot parse
    private static final Pattern TS_ESCAPE = Pattern.compile("\\{ts\\s*'(\\d{4}-\\d{2}-\\d{2})\\s+(\\d{2}:\\d{2}:\\d{2})'\\}");
    private static final AtomicLong NEXT_ID = new AtomicLong(System.currentTimeMillis() << 20);

    @FunctionalInterface
    private interface Work<T> {
        T run(Connection con) throws Exception;
    }

    public static Connection openConnection() throws SQLException {
        return DriverManager.getConnection(System.getProperty(URL_PROPERTY, DEFAULT_URL), "sa", "");
    }

    private static <T> T run(String sql, Work<T> work) {
        Connection joined = TX.currentConnection();
        try {
            if (joined != null) {
                return work.run(joined);
            }
            try (Connection con = openConnection()) {
                return work.run(con);
            }
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e.getMessage() + " [SQL: " + sql + "]", e);
        }
    }

    static String translate(String sql) {
        return TS_ESCAPE.matcher(sql).replaceAll("TIMESTAMP '$1 $2'");
    }

    private static PreparedStatement prepare(Connection con, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = con.prepareStatement(translate(sql));
        bind(ps, params);
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object value = params[i];
            if (value instanceof java.util.Date && !(value instanceof java.sql.Date) && !(value instanceof Timestamp)) {
                value = new Timestamp(((java.util.Date) value).getTime());
            }
            ps.setObject(i + 1, value);
        }
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    public static boolean execute(DBRoute route, SqlBuilder sb) {
        return execute(route, sb.getSql(), sb.getParams());
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return run(sql, con -> {
            try (PreparedStatement ps = prepare(con, sql, params)) {
                return ps.execute();
            }
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return run(sql, con -> {
            try (PreparedStatement ps = con.prepareStatement(translate(sql))) {
                for (Object[] params : paramsList) {
                    bind(ps, params);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, new Object[0], handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(sql, con -> {
            try (PreparedStatement ps = prepare(con, sql, params); ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sb) {
        return queryDataSet(algoKey, route, sb.getSql(), sb.getParams());
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, DataSet::read);
    }

    public static boolean exitsTable(DBRoute route, String tableName) {
        return query(route, "SELECT 1 FROM information_schema.tables WHERE UPPER(table_name) = UPPER(?)",
                new Object[]{tableName}, ResultSet::next);
    }

    /** New unique ids: ascending, drawn from the clock at start-up so that later runs stay above earlier ones. */
    public static long[] genLongIds(String tableName, int count) {
        long first = NEXT_ID.getAndAdd(count);
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = first + i;
        }
        return ids;
    }
}
