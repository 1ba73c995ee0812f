package kd.fi.fa.business.model;

/**
 * A card's use department and use person, as recorded in a change bill's before and after data.
 */
public class FaUseDepartment {

    /**
     * Both ids are primitive, so a pair recorded without a person leaves usePersonId at 0.
     */
    private long useDepartmentId;

    private long usePersonId;

    public long getUseDepartmentId() {
        return useDepartmentId;
    }

    public void setUseDepartmentId(long useDepartmentId) {
        this.useDepartmentId = useDepartmentId;
    }

    public long getUsePersonId() {
        return usePersonId;
    }

    public void setUsePersonId(long usePersonId) {
        this.usePersonId = usePersonId;
    }
}
