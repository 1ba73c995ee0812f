/*
 * Holds one side of a card change, read from the JSON that an old change bill entry keeps for
 * before and after. The JSON keys match the property names, such as useDepartment, storePlace and
 * originalVal.
 */
package kd.fi.fa.business.model;

import java.math.BigDecimal;
import java.util.List;

/**
 * A card's values before or after a change, as an old change bill entry records them in JSON.
 */
public class FaCard {

    /**
     * One element per department in the JSON array, each with a department id and a person id. The
     * list is null when the key is absent.
     */
    private List<FaUseDepartment> useDepartment;

    /**
     * The id fields are primitive longs, so a key that is absent stays 0, while the BigDecimal
     * fields stay null. For example, the entry '{"assetcat":10001}' leaves storePlace and
     * useStatus at 0 and originalVal at null.
     */
    private long storePlace;

    private long assetcat;

    private long useStatus;

    private BigDecimal originalVal;

    private BigDecimal preResidualVal;

    private BigDecimal preUsingAmount;

    public List<FaUseDepartment> getUseDepartment() {
        return useDepartment;
    }

    public void setUseDepartment(List<FaUseDepartment> useDepartment) {
        this.useDepartment = useDepartment;
    }

    public long getStorePlace() {
        return storePlace;
    }

    public void setStorePlace(long storePlace) {
        this.storePlace = storePlace;
    }

    public long getAssetcat() {
        return assetcat;
    }

    public void setAssetcat(long assetcat) {
        this.assetcat = assetcat;
    }

    public long getUseStatus() {
        return useStatus;
    }

    public void setUseStatus(long useStatus) {
        this.useStatus = useStatus;
    }

    public BigDecimal getOriginalVal() {
        return originalVal;
    }

    public void setOriginalVal(BigDecimal originalVal) {
        this.originalVal = originalVal;
    }

    public BigDecimal getPreResidualVal() {
        return preResidualVal;
    }

    public void setPreResidualVal(BigDecimal preResidualVal) {
        this.preResidualVal = preResidualVal;
    }

    public BigDecimal getPreUsingAmount() {
        return preUsingAmount;
    }

    public void setPreUsingAmount(BigDecimal preUsingAmount) {
        this.preUsingAmount = preUsingAmount;
    }
}
