/*
 * Fills frealcardmasterid on the rows of the table that the given bill type names, using one
 * UPDATE on the fa route. Each row gets the fmasterid of the t_fa_card_real row whose fid equals
 * its frealcardid.
 */
package kd.fi.fa.business.service;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.fa.business.FaUpgradeMasterIdBillTypeEnum;
import kd.fi.fa.business.service.api.FaBillUpdateCardMasterIdUpgradeService;

/**
 * Sets each row's real card master id from its real card, where the row has none yet (0 or null).
 */
public class FaBillUpdateCardMasterIdUpgradeServiceImpl implements FaBillUpdateCardMasterIdUpgradeService {

    private final FaUpgradeMasterIdBillTypeEnum billType;

    public FaBillUpdateCardMasterIdUpgradeServiceImpl(FaUpgradeMasterIdBillTypeEnum billType) {
        this.billType = billType;
    }

    @Override
    public void executeUpgradeService() {
        String table = billType.getTableName();
        // Without the EXISTS guard, a row whose real card is missing would have its id set to NULL
        // by the empty subquery. Rows that already hold a nonzero id are skipped, so a second run
        // changes nothing.
        String sql = "UPDATE " + table + " SET frealcardmasterid = (SELECT r.fmasterid FROM t_fa_card_real r WHERE r.fid = " + table + ".frealcardid)"
                + " WHERE (frealcardmasterid = 0 OR frealcardmasterid IS NULL)"
                + " AND EXISTS (SELECT 1 FROM t_fa_card_real r WHERE r.fid = " + table + ".frealcardid)";
        DB.execute(DBRoute.of("fa"), sql);
    }
}
