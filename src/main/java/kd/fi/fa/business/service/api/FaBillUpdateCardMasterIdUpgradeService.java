package kd.fi.fa.business.service.api;

/**
 * Fills the real card master id on the rows of one bill type.
 */
public interface FaBillUpdateCardMasterIdUpgradeService {

    /**
     * The shown implementation only touches unset rows, so it may be run again.
     */
    void executeUpgradeService();
}
