// Stand-in for the host platform's API: a table known to the bill conversion service.
package kd.bos.botp;

public class TableDefine {
    private final long tableId;

    TableDefine(long tableId) {
        this.tableId = tableId;
    }

    public long getTableId() {
        return tableId;
    }
}
