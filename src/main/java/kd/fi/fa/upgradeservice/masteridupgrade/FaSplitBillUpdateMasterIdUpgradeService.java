/*
 * Runs the shared master-id upgrade for the SPLIT_BF_ENTRY bill type before the upgrade SQL
 * executes.
 */
package kd.fi.fa.upgradeservice.masteridupgrade;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.fa.business.FaUpgradeMasterIdBillTypeEnum;

/**
 * @description 资产拆分单升级服务
 **/
public class FaSplitBillUpdateMasterIdUpgradeService extends FaBillUpdateCardMasterIdService implements IUpgradeService {

    /**
     * All four arguments are ignored. Failures come back inside the result rather than as a thrown
     * exception.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName){
        return doUpgradeService(FaUpgradeMasterIdBillTypeEnum.SPLIT_BF_ENTRY);
    }
}
