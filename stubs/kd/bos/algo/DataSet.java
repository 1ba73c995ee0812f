// Stand-in for the host platform's API: rows read from a query; iterating consumes them.
package kd.bos.algo;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final String[] fieldNames;
    private final List<Row> rows;
    private int next;

    DataSet(String[] fieldNames, List<Row> rows) {
        this.fieldNames = fieldNames;
        this.rows = rows;
    }

    public static DataSet read(ResultSet rs) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        String[] names = new String[meta.getColumnCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = meta.getColumnLabel(i + 1).toLowerCase();
        }
        List<Row> rows = new ArrayList<>();
        while (rs.next()) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (int i = 0; i < names.length; i++) {
                values.put(names[i], rs.getObject(i + 1));
            }
            rows.add(new Row(values));
        }
        return new DataSet(names, rows);
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        return rows.get(next++);
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    /** The rows not yet read, to be read again; this set is left as it is. */
    public DataSet copy() {
        return new DataSet(fieldNames, new ArrayList<>(rows.subList(next, rows.size())));
    }

    public RowMeta getRowMeta() {
        return new RowMeta(fieldNames);
    }

    /** Releases the rows; a closed set reads as empty. */
    @Override
    public void close() {
        rows.clear();
        next = 0;
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right);
    }
}
