/*
 * Sets the voucher flag on historical asset split bills in the fa database once.
 * afterExecuteSqlWithResult checks a switch row in t_fa_billparam through noRun and skips the work
 * if it reads 'true'. Otherwise it updates the flag, writes the switch row through insertBillParam
 * and commits both together. Any failure is returned in the result and the transaction is marked
 * for rollback, so the switch is not stored and noRun keeps returning false.
 */
package kd.fi.fa.upgradeservice;

import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * <p> 拆分单记账标识历史数据升级</p>
 */
public class SplitBillUpdateVoucherFlagUpgradeService implements IUpgradeService {

    private static final String CLASS_NAME = "kd.fi.fa.upgradeservice.SplitBillUpdateVoucherFlagUpgradeService";

    private static final Log log = LogFactory.getLog(SplitBillUpdateVoucherFlagUpgradeService.class);

    private static final DBRoute FA_DB_ROUTE = DBRoute.of("fa");

    /**
     * 后置执行
     * 更新拆分单记账标识
     * 存入开关记录
     * @param ver      String
     * @param iteration  String
     * @param dbKey  String  数据库id
     * @param sqlFileName  String
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        TXHandle handle = null;
        try {
            // On the early return below, the finally block closes the handle without a commit,
            // since nothing has been written.
            handle = TX.required();
            if (noRun()) {
                result.setSuccess(Boolean.TRUE);
                result.setLog("split bill update voucher flag finish");
                return result;
            }
            // 更新
            updateVoucherFlag();
            // Inserted after the update, so the switch persists only when the update commits with
            // it.
            insertBillParam();
            handle.commit();
        } catch (Throwable e) {
            result.setSuccess(Boolean.FALSE);
            result.setErrorInfo(e.getMessage());
            result.setLog("split bill update voucher flag failed :" + e.getMessage());
            if (Objects.nonNull(handle)) handle.markRollback();
        } finally {
            if (Objects.nonNull(handle)) handle.close();
        }
        return result;
    }

    /**
     * 存入开关记录
     */
    public void insertBillParam() {
        SqlBuilder insertBillParamTypeSqlBuilder = new SqlBuilder();
        insertBillParamTypeSqlBuilder.append("INSERT INTO T_FA_BILLPARAM_TYPE(FID,FBIZAPPID,FDESCRIPTION,FBIZCLOUDID,FNUMBER,FNAME)");
        insertBillParamTypeSqlBuilder.append("VALUES (1785474173255325987,'83bfebc800001aac',' ','83bfebc8000002ac',"
                + ResManager.loadKDString("'split.bill.voucher.flag.data.upgrade.limit','拆分单记账标识历史数据升级限制');", "SplitBillUpdateVoucherFlagUpgradeService_0", "fi-fa-upgradeservice"));
        DB.execute(FA_DB_ROUTE, insertBillParamTypeSqlBuilder);
        SqlBuilder insertBillParamSqlBuilder = new SqlBuilder();
        insertBillParamSqlBuilder.append("INSERT INTO T_FA_BILLPARAM");
        insertBillParamSqlBuilder.append("(FID, FPARAM, FVALUE, FDESCRIPTION, FBIZCLOUDID, FBIZAPPID, FPARAMTYPEID, FENABLE)");
        // This FID is the one noRun queries, and FPARAMTYPEID points at the type row inserted just
        // above.
        insertBillParamSqlBuilder.append("VALUES(1716861765398171111, 'SPLIT_BILL_VOUCHER_FLAG_DATA_WRITE_BACK', " + ResManager.loadKDString("'true', '拆分单记账标识历史数据升级是否成功', '83bfebc8000002ac', '83bfebc800001aac', 1785474173255325987, '1');", "SplitBillUpdateVoucherFlagUpgradeService_1", "fi-fa-upgradeservice"));
        DB.execute(FA_DB_ROUTE, insertBillParamSqlBuilder);
    }

    /**
     * 获取开关数据
     * @return 开关值为 true 时返回 true
     */
    public boolean noRun() {
        SqlBuilder sqlBuilder = new SqlBuilder();
        // No row, or any value other than 'true', returns false; only the first row is read.
        sqlBuilder.append("SELECT fvalue FROM t_fa_billparam WHERE fid = 1716861765398171111");
        try (DataSet dataSet = DB.queryDataSet(CLASS_NAME, FA_DB_ROUTE, sqlBuilder)) {
            if (dataSet.hasNext()){
                String fvalue = dataSet.next().getString("fvalue");
                return "true".equals(fvalue);
            }
        }
        return false;
    }

    /**
     * 更新记账标识
     * 单据状态为 C 的拆分单记账标识置为 A
     */
    private void updateVoucherFlag() {
        log.info("开始更新记账标识");
        SqlBuilder updateVoucherFlagASqlBuilder = new SqlBuilder();
        // One statement sets flag A on every bill in status C, whatever flag it had before; no row
        // count is logged.
        updateVoucherFlagASqlBuilder.append("UPDATE t_fa_assetsplitbill");
        updateVoucherFlagASqlBuilder.append("SET fvoucherflag = 'A'");
        updateVoucherFlagASqlBuilder.append("WHERE fbillstatus = 'C'");
        DB.execute(FA_DB_ROUTE, updateVoucherFlagASqlBuilder);
        log.info("更新记账标识结束");
    }
}
