// Stand-in for the host platform's API: builds one SQL statement and collects its parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String piece, Object... values) {
        if (sql.length() > 0) {
            sql.append(' ');
        }
        sql.append(piece);
        Collections.addAll(params, values);
        return this;
    }

    public SqlBuilder appendIn(String field, Object[] values) {
        return appendIn(field, Arrays.asList(values));
    }

    public SqlBuilder appendIn(String field, List<?> values) {
        return append(field + " IN (" + String.join(",", Collections.nCopies(values.size(), "?")) + ")", values.toArray());
    }

    public String getSql() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }
}
