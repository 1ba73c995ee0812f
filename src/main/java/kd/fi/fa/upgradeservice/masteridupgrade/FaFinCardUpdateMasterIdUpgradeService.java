/*
 * Runs the shared master-id upgrade for the CARD_FIN bill type before the upgrade SQL executes.
 */
package kd.fi.fa.upgradeservice.masteridupgrade;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.fa.business.FaUpgradeMasterIdBillTypeEnum;

/**
 * @description 财务卡片升级服务
 **/
public class FaFinCardUpdateMasterIdUpgradeService extends FaBillUpdateCardMasterIdService implements IUpgradeService {

    /**
     * The version, iteration, database key and file name are ignored. Any error is reported
     * through the result.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName){

        return doUpgradeService(FaUpgradeMasterIdBillTypeEnum.CARD_FIN);
    }

}
