// Stand-in for the host platform's API: a left join of two data sets, done in memory.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private String leftField;
    private String rightField;
    private String[] leftSelect;
    private String[] rightSelect;

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        this.leftField = leftField;
        this.rightField = rightField;
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftSelect = leftFields;
        this.rightSelect = rightFields;
        return this;
    }

    public DataSet finish() {
        List<Row> rightRows = new ArrayList<>();
        right.forEach(rightRows::add);
        List<Row> joined = new ArrayList<>();
        for (Row l : left) {
            List<Row> matches = new ArrayList<>();
            for (Row r : rightRows) {
                if (l.get(leftField) != null && Objects.equals(String.valueOf(l.get(leftField)), String.valueOf(r.get(rightField)))) {
                    matches.add(r);
                }
            }
            if (matches.isEmpty()) {
                matches.add(null);
            }
            for (Row r : matches) {
                Map<String, Object> values = new LinkedHashMap<>();
                for (String f : leftSelect) {
                    values.put(f.toLowerCase(), l.get(f));
                }
                for (String f : rightSelect) {
                    values.put(f.toLowerCase(), r == null ? null : r.get(f));
                }
                joined.add(new Row(values));
            }
        }
        String[] names = new String[leftSelect.length + rightSelect.length];
        System.arraycopy(leftSelect, 0, names, 0, leftSelect.length);
        System.arraycopy(rightSelect, 0, names, leftSelect.length, rightSelect.length);
        return new DataSet(names, joined);
    }
}
