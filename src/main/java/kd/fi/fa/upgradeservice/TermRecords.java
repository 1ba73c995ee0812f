/*
 * Holds one lease termination record. The contract id, termination date, operating user and
 * operation date are fixed when the object is built. The change mode, renewal end date,
 * amortization date and amortization period are filled in afterwards through setters.
 */
package kd.fi.fa.upgradeservice;

import java.util.Date;

class TermRecords {
    private final long leaseContractId;
    private final Date leaseTerminationDate;
    /**
     * Reads 0 until setChangeModeId is called, so an unset mode cannot be told apart from an
     * explicit id of 0; the same holds for amortizationPeriodId.
     */
    private long changeModeId;
    /**
     * Stays null until its setter is called, like amortizationDate.
     */
    private Date renewalEndDate;
    private Date amortizationDate;
    private long amortizationPeriodId;
    private final long termOperUserId;
    private final Date termOperDate;

    /**
     * The Date arguments are stored as references, so a later change to a caller's Date object
     * shows through the getters.
     */
    public TermRecords(long leaseContractId, Date leaseTerminationDate, long termOperUserId, Date termOperDate) {
        this.leaseContractId = leaseContractId;
        this.leaseTerminationDate = leaseTerminationDate;
        this.termOperUserId = termOperUserId;
        this.termOperDate = termOperDate;
    }

    public void setChangeModeId(long changeModeId) {
        this.changeModeId = changeModeId;
    }

    public void setRenewalEndDate(Date renewalEndDate) {
        this.renewalEndDate = renewalEndDate;
    }

    public void setAmortizationDate(Date amortizationDate) {
        this.amortizationDate = amortizationDate;
    }

    public void setAmortizationPeriodId(long amortizationPeriodId) {
        this.amortizationPeriodId = amortizationPeriodId;
    }

    public long getLeaseContractId() {
        return this.leaseContractId;
    }

    public Date getLeaseTerminationDate() {
        return this.leaseTerminationDate;
    }

    public long getChangeModeId() {
        return this.changeModeId;
    }

    public Date getRenewalEndDate() {
        return this.renewalEndDate;
    }

    public Date getAmortizationDate() {
        return this.amortizationDate;
    }

    public long getAmortizationPeriodId() {
        return this.amortizationPeriodId;
    }

    public long getTermOperUserId() {
        return this.termOperUserId;
    }

    public Date getTermOperDate() {
        return this.termOperDate;
    }
}
