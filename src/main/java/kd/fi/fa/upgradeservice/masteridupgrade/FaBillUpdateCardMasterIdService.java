/*
 * Shared base for the master-id upgrade services. doUpgradeService builds the business upgrade
 * service for the given bill type and runs it. Any exception becomes a failed UpgradeResult; each
 * subclass only supplies the enum value.
 */
package kd.fi.fa.upgradeservice.masteridupgrade;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;
import kd.fi.fa.business.FaUpgradeMasterIdBillTypeEnum;
import kd.fi.fa.business.service.FaBillUpdateCardMasterIdUpgradeServiceImpl;
import kd.fi.fa.business.service.api.FaBillUpdateCardMasterIdUpgradeService;

public class FaBillUpdateCardMasterIdService {

    private static Log log = LogFactory.getLog(FaBillUpdateCardMasterIdService.class);

    /**
     * Exceptions are caught rather than rethrown, so callers learn of a failure only from the
     * returned result, whose error info holds the stack trace.
     */
    protected UpgradeResult doUpgradeService(FaUpgradeMasterIdBillTypeEnum billTypeEnum) {
        UpgradeResult result = new UpgradeResult();
        try {
            FaBillUpdateCardMasterIdUpgradeService upgradeService = new FaBillUpdateCardMasterIdUpgradeServiceImpl(billTypeEnum);
            upgradeService.executeUpgradeService();
        } catch (Exception e) {
            result.setSuccess(false);
            log.info("UPGRADE_ERROR");
            result.setErrorInfo("UPGRADE_ERROR:" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return result;
    }

}
