/*
 * Rewrites historical asset split bill data in the fa database once, inside one transaction.
 * afterExecuteSqlWithResult checks a switch row in t_fa_billparam through noRun and returns at
 * once if it already reads 'true'. Otherwise updateSplitBillData fills in the depreciation use of
 * before-split entries, copies fields from each entry's source financial and physical cards into
 * its after-split entries, and copies bar codes from the after-split physical cards.
 * insertBillParam then writes the switch row, and only then is the transaction committed, so after
 * a failed run noRun still returns false.
 */
package kd.fi.fa.upgradeservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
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
 * <p> 资产拆分单处理拆分后的分录历史数据 </p>
 */
public class SplitBillDataWriteBackUpgradeService implements IUpgradeService {

    /**
     * Passed as the first argument to every DB.queryDataSet call in this class.
     */
    private static final String CLASS_NAME = "kd.fi.fa.upgradeservice.SplitBillDataWriteBackUpgradeService";

    private static final Log log = LogFactory.getLog(SplitBillDataWriteBackUpgradeService.class);

    /**
     * Every query and update in this class uses this "fa" route.
     */
    private static final DBRoute FA_DB_ROUTE = DBRoute.of("fa");
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        TXHandle handle = null;
        try {
            // TX.required joins or opens a transaction. The switch check and every write below run
            // under it, and the finally block closes the handle on every path, including the early
            // return.
            handle = TX.required();
            // When the switch row already reads 'true', the upgrade is skipped and reported as a
            // success; nothing has been written, so nothing is committed.
            if (noRun()) {
                result.setSuccess(Boolean.TRUE);
                result.setLog("split bill data write finish");
                return result;
            }
            // The data updates come before the switch insert, so the switch can only be committed
            // together with them.
            updateSplitBillData();
            insertBillParam();
            handle.commit();
        } catch (Throwable e) {
            result.setSuccess(Boolean.FALSE);
            result.setErrorInfo(e.getMessage());
            result.setLog("split bill data write failed :" + e.getMessage());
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
        // Writes the parameter type row that the switch row below refers to through FPARAMTYPEID.
        SqlBuilder insertBillParamTypeSqlBuilder = new SqlBuilder();
        insertBillParamTypeSqlBuilder.append("INSERT INTO T_FA_BILLPARAM_TYPE(FID,FBIZAPPID,FDESCRIPTION,FBIZCLOUDID,FNUMBER,FNAME)");
        // Everything after the fixed IDs, including the number and name, passes through
        // ResManager.loadKDString as one resource text, so the appended SQL fragment is whatever
        // that call returns.
        insertBillParamTypeSqlBuilder.append("VALUES (1723328973255325987,'83bfebc800001aac',' ','83bfebc8000002ac',"
                + ResManager.loadKDString("'split.bill.history.data.upgrade.limit','拆分单历史数据升级限制');", "SplitBillDataWriteBackUpgradeService_0", "fi-fa-upgradeservice"));
        DB.execute(FA_DB_ROUTE, insertBillParamTypeSqlBuilder);
        SqlBuilder insertBillParamSqlBuilder = new SqlBuilder();
        // The switch row's FID is the value noRun looks up, and its FVALUE is 'true', so once this
        // is committed noRun returns true on later runs.
        insertBillParamSqlBuilder.append("INSERT INTO T_FA_BILLPARAM");
        insertBillParamSqlBuilder.append("(FID, FPARAM, FVALUE, FDESCRIPTION, FBIZCLOUDID, FBIZAPPID, FPARAMTYPEID, FENABLE)");
        insertBillParamSqlBuilder.append("VALUES(1716861765398084573, 'SPLIT_BILL_HISTORY_DATA_UPGRADE', " + ResManager.loadKDString("'true', '拆分单历史数据升级是否成功', '83bfebc8000002ac', '83bfebc800001aac', 1723328973255325987, '1');", "SplitBillDataWriteBackUpgradeService_1", "fi-fa-upgradeservice"));
        DB.execute(FA_DB_ROUTE, insertBillParamSqlBuilder);
    }

    /**
     * 执行拆分单数据更新
     */
    public void updateSplitBillData() {
        DataSet baseDataSet = getBaseDataSet();
        // Used twice: updateAssetSplitEntry reads a copy of it, which leaves this DataSet unread
        // for the left join below.
        DataSet assetSplitEntryDepreUseIdDS = getAssetSplitEntryDepreUseIdDataSet();
        // 更新拆分前分录的折旧用途
        updateAssetSplitEntry(assetSplitEntryDepreUseIdDS);
        // 关联获得拆分前分录的折旧用途
        DataSet finish = baseDataSet.leftJoin(assetSplitEntryDepreUseIdDS)
                .on("fentryid", "fentryid")
                .select(baseDataSet.getRowMeta().getFieldNames(), new String[]{"fdepreuseid"})
                .finish();
        // 更新拆分后分录
        updateAssetSplitEntryD(finish);
        // 更新拆分后分录的条形码
        updateSplitEntryDBarCode();
    }

    /**
     * 更新拆分后分录的条形码
     */
    private void updateSplitEntryDBarCode() {
        SqlBuilder sqlBuilder = new SqlBuilder();
        // Unlike getBaseDataSet, this query has no bill status filter, so after-split entries on
        // bills of any status take the bar code of the physical card their frealcardid points to.
        sqlBuilder.append("SELECT c.fdetailid,d.fbarcode FROM t_fa_assetsplitbill a"); // 拆分单
        sqlBuilder.append("INNER JOIN t_fa_assetsplitentry b"); // 拆分前分录
        sqlBuilder.append("ON a.fid = b.fid");
        sqlBuilder.append("INNER JOIN t_fa_assetsplitentry_d c"); // 拆分后分录
        sqlBuilder.append("ON b.fentryid = c.fentryid");
        sqlBuilder.append("INNER JOIN t_fa_card_real d"); // 拆分后分录对应的实物卡片
        sqlBuilder.append("ON c.frealcardid = d.fid;");
        DataSet dataSet = DB.queryDataSet(CLASS_NAME, FA_DB_ROUTE, sqlBuilder);
        log.info("开始更新拆分后分录的条形码");
        List<Object[]> updateParams = new ArrayList<>(16);
        for (Row row : dataSet) {
            String fbarcode = row.getString("fbarcode");
            Long fdetailid = row.getLong("fdetailid");
            updateParams.add(new Object[]{fbarcode, fdetailid});
        }
        // All rows are collected into updateParams before the DataSet is closed, so the batch
        // update runs only after the query is finished.
        dataSet.close();
        // With no matching rows, the batch call is skipped and zero is logged; the other two
        // update methods follow the same rule.
        if (updateParams.isEmpty()) {
            log.info("更新拆分后分录的条形码结束, 一共更新数据：0 条");
            return;
        }
        String updateSql = "UPDATE t_fa_assetsplitentry_d SET fbarcode = ? WHERE fdetailid = ? ";
        // One UPDATE runs per collected pair of bar code and detail ID; a null bar code is written
        // as null.
        DB.executeBatch(FA_DB_ROUTE, updateSql, updateParams);
        log.info("更新拆分后分录的条形码结束, 一共更新数据：" + updateParams.size() + " 条");
    }

    /**
     * 更新拆分单拆分后的数据
     * 使用拆分后分录ID去匹配
     * @param dataSet DataSet
     */
    private void updateAssetSplitEntryD(DataSet dataSet) {
        log.info("开始更新拆分单拆分后的数据");
        List<Object[]> updateParams = new ArrayList<>(16);
        // Each row becomes one parameter array whose order must match the placeholders in
        // updateSql: 27 values, ending with fdetailid for the WHERE clause.
        for (Row row : dataSet) {
            // Nulls are replaced before writing: 0 for IDs and the sequence, "0" for flags, a
            // single space for text, and BigDecimal.ZERO for amounts. The two dates, fcurrencyid
            // and fdepremethodid are written as null when absent.
            int fseq = row.getInteger("fseq") == null ? 0 : row.getInteger("fseq");
            // fissourcecard arrives from the CASE in getBaseDataSet as 1 or 0 and is read here as
            // a string.
            String fissourcecard = row.getString("fissourcecard") == null ? "0" : row.getString("fissourcecard");
            long fassetcatid = row.getLong("fassetcatid") == null ? 0L : row.getLong("fassetcatid");
            Date frealaccountdate = row.getDate("frealaccountdate");
            long foriginmethodid = row.getLong("foriginmethodid") == null ? 0L : row.getLong("foriginmethodid");
            long fsupplierid = row.getLong("fsupplierid") == null ? 0L : row.getLong("fsupplierid");
            long fstoreplaceid = row.getLong("fstoreplaceid") == null ? 0L : row.getLong("fstoreplaceid");
            long fusestatusid = row.getLong("fusestatusid") == null ? 0L : row.getLong("fusestatusid");
            long fheadusepersonid = row.getLong("fheadusepersonid") == null ? 0L : row.getLong("fheadusepersonid");
            long fheadusedeptid = row.getLong("fheadusedeptid") == null ? 0L : row.getLong("fheadusedeptid");
            long fcostcentrerid = row.getLong("fcostcentrerid") == null ? 0L : row.getLong("fcostcentrerid");
            long fproductlineid = row.getLong("fproductlineid") == null ? 0L : row.getLong("fproductlineid");
            String fisfacility = row.getString("fisfacility") == null ? "0" : row.getString("fisfacility");
            String fisstoraged = row.getString("fisstoraged") == null ? "0" : row.getString("fisstoraged");
            // fdepreuseid is null for rows that found no match in the left join in
            // updateSplitBillData, so those entries get 0.
            long fdepreuseid = row.getLong("fdepreuseid") == null ? 0L : row.getLong("fdepreuseid");
            Date ffinaccountdate = row.getDate("ffinaccountdate");
            BigDecimal fpreusingamount = row.getBigDecimal("fpreusingamount") == null ? BigDecimal.ZERO : row.getBigDecimal("fpreusingamount");
            BigDecimal fmonthaccumdeprechg = row.getBigDecimal("fmonthaccumdeprechg") == null ? BigDecimal.ZERO : row.getBigDecimal("fmonthaccumdeprechg");
            String model = row.getString("fmodel") == null ? " " : row.getString("fmodel");
            long forg = row.getLong("forg") == null ? 0L : row.getLong("forg");
            long fassetunitid = row.getLong("fassetunitid") == null ? 0L : row.getLong("fassetunitid");
            Long fcurrencyid = row.getLong("fcurrencyid");
            String fremark = row.getString("fremark") == null ? " " : row.getString("fremark");
            Long fdepremethodid = row.getLong("fdepremethodid");
            BigDecimal fdepredamount = row.getBigDecimal("fdepredamount") == null ? BigDecimal.ZERO : row.getBigDecimal("fdepredamount");
            String fpicturepath = row.getString("fpicturepath") == null ? " " : row.getString("fpicturepath");
            long fdetailid = row.getLong("fdetailid") == null ? 0L : row.getLong("fdetailid");
            updateParams.add(new Object[]{fseq, fissourcecard, fassetcatid, frealaccountdate, foriginmethodid, fsupplierid, fstoreplaceid, fusestatusid, fheadusepersonid, fheadusedeptid, fcostcentrerid, fproductlineid, fisfacility, fisstoraged, fdepreuseid, ffinaccountdate, fpreusingamount, fmonthaccumdeprechg, model, forg, fassetunitid, fcurrencyid, fremark, fdepremethodid, fdepredamount, fpicturepath, fdetailid});
        }
        if (updateParams.isEmpty()) {
            log.info("更新拆分单拆分后的数据结束, 一共更新数据：0 条");
            return;
        }
        // fseq is written to findex and forg to forgid; every other column has the name of the
        // field it was read from.
        String updateSql = "UPDATE t_fa_assetsplitentry_d SET findex = ?, fissourcecard = ?, fassetcatid = ?, " +
                "frealaccountdate = ?, foriginmethodid = ?, fsupplierid = ?, fstoreplaceid = ?, fusestatusid = ?, " +
                "fheadusepersonid = ?, fheadusedeptid = ?, fcostcentrerid = ?, fproductlineid = ?, fisfacility = ?, " +
                "fisstoraged = ?, fdepreuseid = ?, ffinaccountdate = ?, fpreusingamount = ?, fmonthaccumdeprechg = ?, " +
                "fmodel = ?, forgid = ?, fassetunitid = ?, fcurrencyid = ?, fremark = ?, fdepremethodid = ?, " +
                "fdepredamount = ?, fpicturepath = ?" +
                "WHERE fdetailid = ? ";
        DB.executeBatch(FA_DB_ROUTE, updateSql, updateParams);
        log.info("更新拆分单拆分后的数据结束, 一共更新数据：" + updateParams.size() + " 条");
    }

    /**
     * 获取拆分前分录的折旧用途
     * @return 拆分前分录ID及其财务卡片的折旧用途
     */
    private DataSet getAssetSplitEntryDepreUseIdDataSet() {
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("SELECT");
        sqlBuilder.append("a.fentryid,");
        sqlBuilder.append("b.fdepreuseid");
        sqlBuilder.append("FROM t_fa_assetsplitentry a");
        sqlBuilder.append("LEFT JOIN t_fa_card_fin b");
        sqlBuilder.append("ON a.ffincardid = b.fid");
        // Because b.fdepreuseid must not be null, entries without a matching financial card are
        // dropped. Only before-split entries whose financial card has a depreciation use are
        // returned.
        sqlBuilder.append("WHERE a.ffincardid IS NOT NULL AND b.fdepreuseid IS NOT NULL");
        return DB.queryDataSet(CLASS_NAME, FA_DB_ROUTE, sqlBuilder);
    }

    /**
     * 更新拆分前分录的折旧用途
     * @param assetSplitEntryDepreUseIdDS DataSet
     */
    private void updateAssetSplitEntry(DataSet assetSplitEntryDepreUseIdDS) {
        log.info("开始更新拆分前分录的折旧用途");
        List<Object[]> updateParams = new ArrayList<>(16);
        // Iterates a copy, so the passed DataSet is still unread when updateSplitBillData joins it
        // afterwards.
        for (Row row : assetSplitEntryDepreUseIdDS.copy()) {
            Long fdepreuseid = row.getLong("fdepreuseid");
            Long fentryid = row.getLong("fentryid");
            updateParams.add(new Object[]{fdepreuseid, fentryid});
        }
        if (updateParams.isEmpty()) {
            log.info("更新拆分前分录的折旧用途结束, 一共更新数据：0 条");
            return;
        }
        // Copies each financial card's depreciation use onto its before-split entry, matched by
        // fentryid.
        String updateSql = "UPDATE t_fa_assetsplitentry SET fdepreuseid = ? WHERE fentryid = ? ";
        DB.executeBatch(FA_DB_ROUTE, updateSql, updateParams);
        log.info("更新拆分前分录的折旧用途结束, 一共更新数据：" + updateParams.size() + " 条");
    }

    /**
     * 获取"拆分前分录"并联查"拆分后分录"
     * 拆分单状态须为 A、B、C
     * 获取拆分后分录的ID、序号，以及源财务卡片、源实物卡片的相关字段
     * @return DataSet
     */
    private DataSet getBaseDataSet() {
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("SELECT");
        sqlBuilder.append("c.fdetailid,"); // 拆分后分录的ID
        sqlBuilder.append("c.fentryid,"); // 拆分前分录的ID
        sqlBuilder.append("c.fseq,"); // 拆分后分录的序号
        // The after-split entry with sequence 1 is marked as the source card (1); every other
        // sequence gets 0.
        sqlBuilder.append("CASE WHEN c.fseq = 1 THEN 1 ELSE 0 END fissourcecard,"); // 拆分后是否源卡片
        sqlBuilder.append("e.fpicturepath,"); // 图片路径
        // For sequence 1, the before-split accumulated depreciation is subtracted from the entry's
        // own; other sequences keep their own value. Example: with a before-split value of 300,
        // sequence 1 holding 100 gives -200, and sequence 2 holding 200 gives 200.
        sqlBuilder.append("CASE WHEN c.fseq = 1 then c.faccumdepre - b.faccumdepre ELSE c.faccumdepre END fmonthaccumdeprechg,"); // 拆分后的折旧
        sqlBuilder.append("d.fassetcatid,"); // 所属资产类别
        sqlBuilder.append("e.frealaccountdate,"); // 实际入账日期
        sqlBuilder.append("e.foriginmethodid,"); // 取得方式
        sqlBuilder.append("e.fsupplierid,"); // 供应商
        sqlBuilder.append("e.fstoreplaceid,"); // 存放地点
        sqlBuilder.append("e.fusestatusid,"); // 使用状态
        sqlBuilder.append("e.fheadusepersonid,"); // 责任人
        sqlBuilder.append("e.fheadusedeptid,"); // 责任部门
        sqlBuilder.append("e.fcostcentrerid,"); // 成本/费用中心
        sqlBuilder.append("e.fproductlineid,"); // 归属产品线
        sqlBuilder.append("e.fisfacility,");
        sqlBuilder.append("e.fisstoraged,"); // 存仓
        sqlBuilder.append("d.ffinaccountdate,"); // 财务入账日期
        sqlBuilder.append("d.fpreusingamount,"); // 预计总工作量
        sqlBuilder.append("e.fmodel,"); // 型号
        sqlBuilder.append("d.forg,"); // 组织
        sqlBuilder.append("e.fassetunitid,"); // 计量单位
        sqlBuilder.append("d.fcurrencyid,"); // 币别
        sqlBuilder.append("e.fremark,"); // 备注
        sqlBuilder.append("d.fdepremethodid,"); // 折旧方法
        sqlBuilder.append("d.fdepredamount");
        // The inner joins return an after-split entry only when its bill, its before-split entry
        // and both source cards exist, and the status filter limits this to bills in status A, B
        // or C.
        sqlBuilder.append("FROM t_fa_assetsplitbill a"); // 拆分单
        sqlBuilder.append("INNER JOIN t_fa_assetsplitentry b"); // 拆分前分录
        sqlBuilder.append("ON a.fid = b.fid");
        sqlBuilder.append("INNER JOIN t_fa_assetsplitentry_d c"); // 拆分后分录
        sqlBuilder.append("ON b.fentryid = c.fentryid");
        sqlBuilder.append("INNER JOIN t_fa_card_fin d"); // 源财务卡片
        sqlBuilder.append("ON b.ffincardid = d.fid");
        sqlBuilder.append("INNER JOIN t_fa_card_real e"); // 源实物卡片
        sqlBuilder.append("ON b.frealcardid = e.fid");
        sqlBuilder.append("WHERE a.fbillstatus IN ('A','B','C');");
        return DB.queryDataSet(CLASS_NAME, FA_DB_ROUTE, sqlBuilder);
    }

    /**
     * 获取开关数据
     * @return 开关值为 true 时返回 true
     */
    public boolean noRun() {
        SqlBuilder sqlBuilder = new SqlBuilder();
        // Looks up the switch row by the FID that insertBillParam writes. Only the first row is
        // read; a missing row or any value other than 'true' returns false, so the upgrade runs.
        sqlBuilder.append("SELECT fvalue FROM t_fa_billparam WHERE fid = 1716861765398084573");
        // The try-with-resources closes the DataSet on both return paths.
        try (DataSet dataSet = DB.queryDataSet(CLASS_NAME, FA_DB_ROUTE, sqlBuilder)) {
            if (dataSet.hasNext()){
                String fvalue = dataSet.next().getString("fvalue");
                return "true".equals(fvalue);
            }
        }
        return false;
    }
}
