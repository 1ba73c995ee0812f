// Stand-in for the host platform's API: one row of a data set; field names are case-insensitive.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

public class Row {
    private final Map<String, Object> values;

    Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String field) {
        return values.get(field.toLowerCase());
    }

    public String getString(String field) {
        Object v = get(field);
        return v == null ? null : v.toString();
    }

    public Long getLong(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
    }

    public Integer getInteger(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString().trim());
    }

    public Date getDate(String field) {
        return (Date) get(field);
    }

    public BigDecimal getBigDecimal(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }
}
