// Stand-in for the host platform's API: how a list (a picker) is shown, with its filters.
package kd.bos.list;

public class ListShowParameter {
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }
}
