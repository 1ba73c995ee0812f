// Stand-in for the host platform's API: the picker about to open, for a field on an entry row.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.list.ListShowParameter;

public class BeforeF7SelectEvent extends EventObject {
    private final int row;
    private final ListShowParameter formShowParameter;

    public BeforeF7SelectEvent(Object source, int row, ListShowParameter formShowParameter) {
        super(source);
        this.row = row;
        this.formShowParameter = formShowParameter;
    }

    public int getRow() {
        return row;
    }

    public ListShowParameter getFormShowParameter() {
        return formShowParameter;
    }
}
