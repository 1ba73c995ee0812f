// Stand-in for the host platform's API: one changed value, with the entry row it is on.
package kd.bos.entity.datamodel.events;

public class ChangeData {
    private final int rowIndex;

    public ChangeData(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
