// Stand-in for the host platform's API: the field names of a data set.
package kd.bos.algo;

public class RowMeta {
    private final String[] fieldNames;

    RowMeta(String[] fieldNames) {
        this.fieldNames = fieldNames;
    }

    public String[] getFieldNames() {
        return fieldNames.clone();
    }
}
